package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.services.FileDownloadService;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: does the host's part for the game's Lua scripts. It launches AppActivity, then
 * makes the static calls that a Lua script would, one a line of the file named by -Dcalls:
 * class TAB method TAB arg TAB arg... (blank lines and lines starting with # are skipped), printing
 * each call and what it returned. After the last call it runs on for -Dwait milliseconds.
 * Run it with: mvn -q test -Dtest=LuaHost -Dcalls=FILE [-Dwait=MS]
 */
@RunWith(RobolectricTestRunner.class)
public class LuaHost {
    /**
     * Main-looper time after each call, so posted UI work and callbacks print before the next line
     * runs.
     */
    private static final long AFTER_EACH_CALL_MS = 300;

    /** Hands FileDownloader's bound service to the app, as Robolectric does not start it by itself. */
    public static void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, FileDownloadService.SeparateProcessService.class);
        // The service runs in the test's own process, and its binder answers the app's bind call.
        FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    /** Runs the main looper for about ms milliseconds of real time, moving its clock on as well. */
    public static void runLooper(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // This runs at least once, so ms 0 still idles the looper one pass.
        do {
            // Each pass moves the looper clock on 50 ms but sleeps only 20 ms, so delayed work
            // runs ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void run() throws Exception {
        bindDownloadService();
        Robolectric.buildActivity(AppActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Only a # in the first column marks a comment. An indented # is still read as a call.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Arguments are split on tabs only, so they may contain spaces. split drops empty
            // arguments at the end of a line.
            String[] parts = line.split("\t");
            // Methods match by name and argument count only, so among overloads with the same
            // count the first one found is used.
            Method method = findMethod(Class.forName(parts[0]), parts[1], parts.length - 2);
            Object[] args = new Object[parts.length - 2];
            for (int i = 0; i < args.length; i++) {
                args[i] = convert(parts[i + 2], method.getParameterTypes()[i]);
            }
            System.out.println("call " + parts[0] + "." + parts[1]
                    + "(" + String.join(", ", Arrays.asList(parts).subList(2, parts.length)) + ")");
            // These are static calls, hence the null target.
            Object result = method.invoke(null, args);
            System.out.println("  -> " + (method.getReturnType() == void.class ? "(void)" : result));
            runLooper(AFTER_EACH_CALL_MS);
        }
        // -Dwait defaults to 0, so the run ends right after the last call's 300 ms.
        runLooper(Long.getLong("wait", 0));
    }

    private static Method findMethod(Class<?> type, String name, int argCount) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == argCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + argCount + " arguments");
    }

    /**
     * int, float and boolean are parsed, and any other type gets the raw text. A bad number
     * throws, and any boolean text but "true" gives false.
     */
    private static Object convert(String value, Class<?> type) {
        if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == float.class) {
            return Float.parseFloat(value);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(value);
        }
        return value;
    }
}
