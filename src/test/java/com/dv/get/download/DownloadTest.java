package com.dv.get.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dv.get.AEditor;
import com.dv.get.AppUtils;
import com.dv.get.Back;
import com.dv.get.Pref;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads started as the app starts them, with Back running, from a test server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 307,323 bytes, last index 307322; the fixed seed gives the same bytes every run, and the odd
     * length leaves a short last 8 KiB piece.
     */
    static final byte[] DATA = new byte[300 * 1024 + 123];
    static { new Random(7).nextBytes(DATA); }

    HttpServer server;
    /** "name range" of each request, and when it came. */
    final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    final List<Long> times = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stalled replies wait on this latch until tearDown opens it.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts flaky* requests other than the 0-255 probe: the first one stalls and the second gets
     * 503.
     */
    final AtomicInteger flaky = new AtomicInteger();
    volatile int pause;     // ms after each 8 KiB piece
    ServiceController<Back> back;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppUtils.appContext = app;
        AppUtils.contentIntent = null;  // notifications go to this test's application
        forgetTasks();
        Pref.reset();
        Pref.downDirs = app.getFilesDir().getPath();
        // Serves DATA under any name, honouring Range. "missing*" answers 404; "stall*" and
        // "flaky*" stop half way through their first full reply; "flaky*" answers the next
        // request with 503. "moved*" redirects to "/a/moved*", and that to "b/c.bin" beside it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The name is the path without its leading slash; range is null when the client sent
            // none.
            String name = ex.getRequestURI().getPath().substring(1), range = ex.getRequestHeaders().getFirst("Range");
            seen.add(name + " " + range);
            times.add(System.currentTimeMillis());
            // The 0-255 probe is left out of the count, so k is 1 on the first full request and 2
            // on the next.
            int k = name.startsWith("flaky") && !"bytes=0-255".equals(range) ? flaky.incrementAndGet() : 0;
            // && binds tighter than ||: a stall* reply halts only for "bytes=0-", so a resume with
            // any other range runs to the end.
            boolean halt = k == 1 || name.startsWith("stall") && "bytes=0-".equals(range);
            // "moved.bin" is sent to the absolute "/a/moved.bin", and that reply gives the
            // relative "b/c.bin", which resolves against /a/ to "a/b/c.bin"; that name has no
            // "moved", so it is served.
            if (name.contains("moved")) { ex.getResponseHeaders().add("Location", name.startsWith("a/") ? "b/c.bin" : "/a/" + name); ex.sendResponseHeaders(302, -1); ex.close(); return; }
            if (name.startsWith("missing") || k == 2) { ex.sendResponseHeaders(name.startsWith("missing") ? 404 : 503, -1); ex.close(); return; }
            int from = 0, to = DATA.length - 1;
            if (range != null) {
                // Drops "bytes=". The -1 limit keeps the empty part, so "bytes=0-" gives from 0
                // with to left at 307322, and "bytes=0-255" gives 0 to 255.
                String[] r = range.substring(6).split("-", -1);
                from = Integer.parseInt(r[0]);
                // An end past the file is clamped to the last byte.
                if (r[1].length() != 0) to = Math.min(to, Integer.parseInt(r[1]));
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + DATA.length);
            }
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
            // The Content-Length is the inclusive range length; 206 is sent for ranged requests
            // and 200 otherwise.
            ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                for (int p = from; p <= to; p += 8192) {
                    out.write(DATA, p, Math.min(8192, to - p + 1));
                    out.flush();
                    if (pause != 0) Thread.sleep(pause);
                    // Halts after writing the piece that starts at or past byte 153661. From 0,
                    // that piece starts at 155648 (19 × 8192), so 163840 bytes have been sent when
                    // it waits.
                    if (p >= DATA.length / 2 && halt) gate.await();
                }
            } catch (Exception ignored) {}
            ex.close();
        });
        // A thread per request, so a reply blocked on the gate does not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The service is created but not started; each test starts tasks itself.
        back = Robolectric.buildService(Back.class, new Intent()).create();
    }

    @After
    public void tearDown() throws Exception {
        // The gate opens first, so handler threads blocked in gate.await can finish before the
        // server stops.
        gate.countDown();
        back.destroy();
        server.stop(0);
        // The tasks are cleared again so the next test begins with an empty list.
        forgetTasks();
    }

    /** Empties the task list in memory, as in a new process. */
    static void forgetTasks() throws Exception {
        Field f = ConfigWriter.class.getDeclaredField("items");
        f.setAccessible(true);
        ((ArrayList<?>) f.get(null)).clear();
        f = ConfigWriter.class.getDeclaredField("loaded");
        f.setAccessible(true);
        f.set(null, false);
    }

    String url(String name) { return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name; }

    DownloadItem add(String name) {
        DownloadItem d = new DownloadItem().init(url(name), name);
        ConfigWriter.add(d);
        return d;
    }

    /** Lets 100 ms pass, on the wall and the Android clock, running what is due on the main thread. */
    static void pass() throws InterruptedException {
        Thread.sleep(100);
        // Advances the Android clock by 100 ms and runs every main-thread message that falls due
        // in that time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Waits until the task is in the state and its thread has ended. */
    void waitState(DownloadItem d, int state) throws InterruptedException {
        long t = System.currentTimeMillis();
        // Also requires completedTime to be at or after the start of the wait, so a state left
        // from earlier does not end the wait; up to 300 passes, about 30 s.
        for (int i = 0; i < 300 && (d.state != state || d.completedTime < t); i++) pass();
        assertEquals(d.errorText + " " + seen, state, d.state);
    }

    static void assertFile(DownloadItem d) throws Exception {
        assertArrayEquals(DATA, Files.readAllBytes(new File(d.path).toPath()));
    }

    static void threads(int n, int minChunkKb) {
        // Writes the SITE_THRD and DOWN_PART settings that the test names call the thread count
        // and the minimum chunk size in KiB.
        AppUtils.editor().putInt("SITE_THRD", n).putInt("DOWN_PART", minChunkKb).commit();
    }

    @Test
    public void fileArrivesByteForByteWithOneAndWithFourThreads() throws Exception {
        threads(1, 256);
        DownloadItem one = add("one.bin");
        // Starts the task through Back's intent, with pos 0 naming the first task in the list.
        back.withIntent(new Intent().putExtra("pos", 0)).startCommand(0, 1);
        waitState(one, 2);
        assertFile(one);
        // With one thread, one 0-255 probe is followed by a single open-ended request.
        assertEquals(Arrays.asList("one.bin bytes=0-255", "one.bin bytes=0-"), seen);
        assertEquals(DATA.length, one.size);
        assertTrue(one.speed > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(one.path));
        assertNotNull(shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(one.id));

        seen.clear();
        threads(4, 64);
        DownloadItem four = add("four.bin");
        four.start();
        waitState(four, 2);
        assertFile(four);
        // Worker threads send requests in any order, so the list is sorted as strings before
        // comparing.
        Collections.sort(seen);
        // 307323 / 4 = 76830 per segment: bounds fall at 76830, 153660 and 230490, and the first
        // and last requests are open-ended.
        assertEquals(Arrays.asList("four.bin bytes=0-", "four.bin bytes=0-255", "four.bin bytes=153660-230489",
            "four.bin bytes=230490-", "four.bin bytes=76830-153659"), seen);
    }

    @Test
    public void relativeRedirectsKeepThePortAndTheFolder() throws Exception {
        DownloadItem d = add("moved.bin");
        d.start();
        waitState(d, 2);
        assertFile(d);
        // The relative Location was resolved against the /a/ folder on the same port.
        assertTrue(seen.toString(), seen.contains("a/b/c.bin bytes=0-"));
    }

    @Test
    public void notFoundAndChecksumMismatchEndInStateFour() throws Exception {
        DownloadItem missing = add("missing.bin");
        missing.start();
        waitState(missing, 4);
        assertEquals("Client error (Not found)", missing.errorText);

        DownloadItem bad = add("bad.bin");
        // The server sends DATA intact, so any failure here comes from this md5 not matching.
        bad.md5 = "0123456789abcdef0123456789abcdef";
        bad.start();
        waitState(bad, 4);
        assertEquals("Checksum mismatch", bad.errorText);
    }

    @Test
    public void stoppedDownloadStartedAgainResumesAfterTheBytesOnDisk() throws Exception {
        // the first reply stalls half way; its worker gives up only after its 3 s read timeout
        threads(1, 256);
        AppUtils.editor().putInt("DOWN_TOUT", 3).commit();
        DownloadItem d = add("stall.bin");
        d.start();
        // Waits up to 10 s until half of DATA has arrived, which is where the reply stalls.
        for (int i = 0; i < 1000 && d.downloaded < DATA.length / 2; i++) Thread.sleep(10);
        pause = 200;
        assertTrue(d.stop());
        assertTrue(d.start());
        waitState(d, 2);
        assertFile(d);
        // The resume asks for exactly the bytes after the 163840 written before the stall, and it
        // sends no second 0-255 probe.
        assertEquals(Arrays.asList("stall.bin bytes=0-255", "stall.bin bytes=0-", "stall.bin bytes=163840-307322"), seen);
    }

    @Test
    public void headersOnlyFetchFillsSizeAndNameAndTellsTheEditor() throws Exception {
        // The task is not added to ConfigWriter, and its name "x" should be replaced from the
        // reply.
        DownloadItem d = new DownloadItem().init(url("head.bin"), "x");
        // Cleared again at the end, so later tests see no edited task.
        AEditor.editedTask = d;
        final List<String> got = new ArrayList<>();
        AppUtils.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i.getAction()); }
        }, new IntentFilter("editor-size"));
        new DownloadThread(d).launch();
        for (int i = 0; i < 100 && got.isEmpty(); i++) pass();
        // Exactly one "editor-size" broadcast is expected.
        assertEquals(Collections.singletonList("editor-size"), got);
        assertEquals(DATA.length, d.size);
        // The name comes from the Content-Disposition header the server sets.
        assertEquals("head.bin", d.fileName);
        // Only the 0-255 probe is sent: fetching headers never asks for the body.
        assertEquals(Collections.singletonList("head.bin bytes=0-255"), seen);
        AEditor.editedTask = null;
    }

    @Test
    public void segmentsAreNoSmallerThanTheMinimumAndEachEndsWhereTheNextBegins() throws Exception {
        // With 8 threads and a 128 KiB minimum, 307323 / 8 = 38415 is below 131072, so segments
        // stay at 131072 bytes: three of them, the last holding the remaining 45179.
        threads(8, 128);
        DownloadItem d = add("split.bin");
        d.start();
        waitState(d, 2);
        assertFile(d);
        assertEquals(3, d.chunks.count());
        long[][] want = {{0, 131071}, {131072, 262143}, {262144, DATA.length - 1}};
        for (int i = 0; i < 3; i++) {
            Chunk c = d.chunks.list.get(i);
            assertEquals(want[i][0], c.start);
            assertEquals(want[i][1], c.end);
            // A finished chunk is expected to have its position equal to its end.
            assertEquals(c.end, c.position);
            assertEquals(2, c.state);
        }
        assertEquals(DATA.length, d.chunks.getDownloaded());
    }

    @Test
    public void failureAfterProgressIsRetriedAfterEightSeconds() throws Exception {
        threads(1, 256);
        AppUtils.editor().putBoolean("SITE_OPTB", true).putInt("DOWN_TOUT", 3).commit();
        Pref.reset();
        DownloadItem d = add("flaky.bin");
        d.start();
        // Polls up to 30 s for subState 1, the countdown to a retry.
        for (int i = 0; i < 3000 && d.subState != 1; i++) Thread.sleep(10);
        // the reply stalled half way, the worker's next request got 503: the task now counts down
        assertEquals(d.errorText, 1, d.subState);
        assertEquals(1, d.state);
        assertTrue(d.retryWait >= 7);
        waitState(d, 2);
        assertFile(d);
        // Four requests: the probe, the stalled full reply, the 503, and the retry that completes.
        assertEquals(4, seen.size());
        // times[2] is the 503 and times[3] the retry, so the gap must be between 8 and 10 s.
        long wait = times.get(3) - times.get(2);   // from the 503 to the next request
        assertTrue(String.valueOf(wait), wait >= 8000 && wait < 10000);
    }

    @Test
    public void tasksBeyondTheLimitWaitQueuedAndStartWhenOneEnds() throws Exception {
        // DOWN_MAXT 1 allows one running task, per the test's name.
        AppUtils.editor().putInt("DOWN_MAXT", 1).commit();
        // 20 ms per 8 KiB piece keeps the first task running (about 38 pieces, roughly 0.75 s)
        // while the states are checked.
        pause = 20;
        DownloadItem first = add("q1.bin"), second = add("q2.bin");
        // pos -2 starts both tasks in one command; the limit should leave the second queued in
        // state 3 until the first ends.
        back.withIntent(new Intent().putExtra("pos", -2)).startCommand(0, 1);
        assertEquals(1, first.state);
        assertEquals(3, second.state);
        waitState(first, 2);
        waitState(second, 2);
        assertFile(second);
    }
}
