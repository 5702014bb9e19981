/*
 * Tests crash reporting end to end. An uncaught exception on a new thread must pass through
 * CrashHandler into exactly one .report file in ReportConfig.dir. It is then posted as a form with
 * project_id and an escaped data field to a local HttpServer that ReportConfig.url points at, and
 * the file is deleted once the server answers. The server holds its answer on a latch, so the file
 * can be seen on disk between the post and the reply. The second test feeds ReportBuilder.build
 * hand-made cause chains to check how stack frames decide force_close, info and the
 * package_version suffix.
 */
package com.dv.get.all;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dv.get.AApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionIsWrittenThenPostedAndDeleted() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AApp);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // each test's application wraps the handler of the one before: start from one handler, as a process does
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> { });
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        Map<String, String> form = new HashMap<>();
        CountDownLatch received = new CountDownLatch(1), answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; it is read back when ReportConfig.url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Decodes the url-encoded body into form; split with a limit of 2 keeps any '=' that
            // is part of a value.
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            received.countDown();
            // Holds the 200 back until the test has counted the report file, so the file cannot be
            // deleted first; after 10 s it answers anyway, so the handler thread never hangs.
            try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        ReportConfig.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
        try {
            Thread t = new Thread(() -> {
                // A three-level cause chain whose innermost message holds a quote and a newline,
                // so the posted data can be checked for escaping at every level.
                throw new IllegalStateException("outer", new IOException("middle",
                        new IllegalArgumentException("say \"hi\"\nbye")));
            });
            t.start();
            t.join();
            assertTrue(received.await(10, TimeUnit.SECONDS));
            File[] files = ReportConfig.dir.listFiles((d, n) -> n.endsWith(".report"));
            // Exactly one report exists while the server still withholds its reply.
            assertEquals(1, files.length);
            answer.countDown();
            String data = form.get("data");
            assertEquals("54", form.get("project_id"));
            assertTrue(data.contains("name:\"java.lang.IllegalStateException\""));
            assertTrue(data.contains("name:\"java.io.IOException\""));
            // In the posted data the innermost message must read say \"hi\"\nbye, with the quote
            // and the newline each escaped by a backslash.
            assertTrue(data.contains("name:\"java.lang.IllegalArgumentException\",message:\"say \\\"hi\\\"\\nbye\""));
            // Polls up to 50 × 100 ms = 5 s for the file to go after the reply is released.
            for (int i = 0; i < 50 && files[0].exists(); i++) Thread.sleep(100);
            assertFalse(files[0].exists());
        } finally {
            // Released again here so that a failed assertion still frees the server thread; a
            // second countDown on a latch already at zero does nothing.
            answer.countDown();
            server.stop(0);
        }
    }

    /**
     * Builds a RuntimeException whose only stack frame names className, chained to cause, so each
     * test controls which class appears at each level of the chain.
     */
    private static Throwable from(String className, Throwable cause) {
        Throwable t = new RuntimeException("x", cause);
        t.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "m", "F.java", 1)});
        return t;
    }

    @Test
    public void builderMarksForceCloseInfoAndKindFromFrames() {
        // A java.lang frame over a Google ads frame: expected info "n", force_close 1 and the
        // version with suffix "a".
        String ads = ReportBuilder.build(from("java.lang.Object", from("com.google.android.gms.ads.X", null)), true, null);
        assertTrue(ads.contains("info:\"n\""));
        assertTrue(ads.contains("force_close:1"));
        assertTrue(ads.contains("package_version:\"" + ReportConfig.version + "a\""));

        // A lone com.appbrain frame gives suffix "b".
        String brain = ReportBuilder.build(from("com.appbrain.Y", null), true, null);
        assertTrue(brain.contains("package_version:\"" + ReportConfig.version + "b\""));

        // A com.dv.get frame on the outer throwable wins over the appbrain frame in its cause:
        // force_close 0, no info, and the bare version.
        String own = ReportBuilder.build(from("com.dv.get.Back", from("com.appbrain.Y", null)), true, null);
        assertTrue(own.contains("force_close:0"));
        assertFalse(own.contains("info:"));
        assertTrue(own.contains("package_version:\"" + ReportConfig.version + "\""));

        // With false and "i", the given info is kept; a chain with only a java.lang frame still
        // gets suffix "a", so "a" does not need an ads frame.
        String caught = ReportBuilder.build(from("java.lang.Object", null), false, "i");
        assertTrue(caught.contains("info:\"i\""));
        assertTrue(caught.contains("package_version:\"" + ReportConfig.version + "a\""));
    }
}
