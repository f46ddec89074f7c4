/*
 * Robolectric tests for the CDN download, the HTTP request helper, copying packaged assets, and
 * the Lua success/failure callback pair. A local HTTP server on a free port serves /file.bin and
 * /echo, records each /echo request for checking, and answers 404 for any other path. Results are
 * checked through the text that calls into Lua print to standard output, which the LuaOutput rule
 * captures, and through the files written.
 */
package com.velbedor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.cocos2dx.lib.FZZippedAssetsFix;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaHost;
import org.cocos2dx.lua.LuaOutput;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** CDN download, HTTP request, packaged asset and Lua callback pair. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private static final byte[] SERVED = "served file bytes\n".getBytes(StandardCharsets.UTF_8);
    @Rule
    public LuaOutput lua = new LuaOutput();
    private HttpServer server;
    private String base;
    private String lastRequest;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int status = 404;
            if (exchange.getRequestURI().getPath().equals("/file.bin")) {
                body = SERVED;
                status = 200;
            } else if (exchange.getRequestURI().getPath().equals("/echo")) {
                // lastRequest joins method, X-Token header and body with spaces, e.g. "POST t1
                // a=1&b=2".
                try (InputStream in = exchange.getRequestBody()) {
                    lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token")
                            + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                body = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);
                status = 200;
            }
            // A length of -1 tells HttpServer there is no body; 0 would instead mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void cdnDownloadSavesTheFileOrReportsTheError() throws Exception {
        // Robolectric does not start the downloader's service, so it is bound by hand before the
        // first download.
        LuaHost.bindDownloadService();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        String savePath = new File(activity.getCacheDir(), "cdn").getAbsolutePath() + "/";

        AppActivity.cdnDownload(base + "/file.bin", savePath, "file.bin", 51, 52);
        // On success handle 51 gets savePath + fileName, then both handles are released, success
        // first.
        assertTrue(lua.text(), lua.await("Lua function 51 called with \"" + savePath + "file.bin\"\n"
                + "Lua function 51 released\nLua function 52 released", 20000));
        assertEquals(new String(SERVED, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File(savePath, "file.bin").toPath()), StandardCharsets.UTF_8));
        // The progress dialog must be dismissed once the download ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AppActivity.cdnDownload(base + "/missing.bin", savePath, "missing.bin", 53, 54);
        // For a 404 only the failure handle 54 is called, its message carries the status, and no
        // file is left behind.
        assertTrue(lua.text(), lua.await("Lua function 54 called with", 20000));
        assertTrue(lua.text(), lua.text().contains("404"));
        assertFalse(lua.text().contains("Lua function 53 called"));
        assertFalse(new File(savePath, "missing.bin").exists());
    }

    @Test
    public void httpResultSendsBodyAndHeaderAndJoinsReplyLines() {
        // Reply lines are joined without their line breaks: "line one\nline two\n" comes back as
        // "line oneline two".
        assertEquals("line oneline two",
                HTTPHelper.getHttpResult(base + "/echo", "a=1&b=2", "POST", new Pair<>("X-Token", "t1")));
        assertEquals("POST t1 a=1&b=2", lastRequest);
        // With the server stopped the request fails, and getHttpResult returns an empty string
        // instead of throwing.
        server.stop(0);
        assertEquals("", HTTPHelper.getHttpResult(base + "/echo", "a=1", "POST", null));
    }

    @Test
    public void packagedAssetIsCopiedWithItsFolderAndOpened() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        File copy = FZZippedAssetsFix.fileFromAsset(activity, "sample/asset.txt");
        // The copy lands in the cache directory under the asset's own relative path, folder
        // included.
        assertEquals(new File(activity.getCacheDir(), "sample/asset.txt"), copy);
        byte[] expected;
        try (InputStream in = activity.getAssets().open("sample/asset.txt")) {
            expected = in.readAllBytes();
        }
        AssetFileDescriptor afd = FZZippedAssetsFix.AFDfromAssets(activity, "sample/asset.txt");
        try (FileInputStream in = afd.createInputStream()) {
            assertEquals(new String(expected, StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A compressed stream reports fewer bytes available than it holds.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write(expected);
        }
        // copy has to read until the end of the stream; a copy sized by available() would miss
        // bytes with this gzip input.
        FZZippedAssetsFix.copy(new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray())), copy);
        assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void payCallBackReportsOneOutcomeAndReleases() {
        // FailedCallBack calls only the failure handle, then releases both, success handle first.
        new PayCallBack(61, 62).FailedCallBack("no");
        assertTrue(lua.text().contains("Lua function 62 called with \"no\"\nLua function 61 released\nLua function 62 released"));
        // With success handle 0 no call is printed, and the output still ends with failure handle
        // 64's release.
        new PayCallBack(0, 64).SuccessCallBack("yes");
        assertFalse(lua.text().contains("called with \"yes\""));
        assertTrue(lua.text().endsWith("Lua function 64 released\n"));
    }
}
