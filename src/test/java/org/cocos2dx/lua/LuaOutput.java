package org.cocos2dx.lua;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/** Captures standard output, where the engine stand-in prints each call into Lua. */
public class LuaOutput extends ExternalResource {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        // Autoflush, so text() sees each line as soon as it is printed.
        System.setOut(new PrintStream(buffer, true));
    }

    @Override
    protected void after() {
        // Restores the stream captured in before, so other tests print normally again.
        System.setOut(original);
    }

    public String text() {
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper up to timeoutMs until the text is printed; true when it came. */
    public boolean await(String expected, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!text().contains(expected) && System.currentTimeMillis() < end) {
            // The looper has to run while waiting, because the expected callbacks are posted to
            // it.
            LuaHost.runLooper(50);
        }
        // Checked once more after the deadline, so output that arrives on the last pass still
        // counts.
        return text().contains(expected);
    }
}
