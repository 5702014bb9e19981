/*
 * Each service test gets a fresh process-like state and shared helpers from here. setUp points
 * AppUtils at the application, forgets the task list, clears screen flags and sets DOWN_MAXT to 0
 * before Pref.load() reads it. Tests add tasks with task() and start Back through start(). They
 * step its background monitor with tick(), which waits for Back.tickCounter to change and then
 * drains the main looper. shown() and text() read the notification it posted, and tearDown
 * destroys the service and nulls every static a test may have set.
 */
package com.dv.get;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dv.get.download.ConfigWriter;
import com.dv.get.download.ConfigWriterTest;
import com.dv.get.download.DownloadItem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** Shared set-up of the service tests: a fresh process state, tasks, and the monitor's ticks. */
public abstract class BackTestBase {
    /**
     * Static so the static helpers can set it; tearDown destroys it and sets it to null.
     */
    protected static ServiceController<Back> sc;

    /** A fresh process: app context, empty task list, settings; queued tasks never launch (no downloads run here). */
    @Before
    public void setUp() throws Exception {
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        AppUtils.contentIntent = null;
        reload();
        Main.visible = Main.listVisible = AEditor.open = false;
        Back.tickCounter = 0;
        AppUtils.editor().putInt("DOWN_MAXT", 0).commit();
        Pref.load();
    }

    /** Ends the service and leaves no tasks or state behind for other tests. */
    @After
    public void tearDown() throws Exception {
        AppUtils.keepRunning = false;
        // The service is destroyed only while it still reports running, so a test that already
        // destroyed it is not destroyed twice.
        if (sc != null && Back.running) sc.destroy();
        sc = null;
        reload();
        Main.visible = Main.listVisible = false;
        Main.pendingItems = null;
        AppUtils.appContext = null;
        AppUtils.contentIntent = null;
        Pref.store = null;
    }

    protected static DownloadItem task(String name, int state) {
        // Each task joins the shared list, so its position follows creation order; that order is
        // what the pos extra indexes.
        DownloadItem d = new DownloadItem().init("http://127.0.0.1/" + name, name);
        d.state = state;
        ConfigWriter.add(d);
        return d;
    }

    /** Starts the service as the app does, through AppUtils.startService, and lets its monitor tick once. */
    protected static Back start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric startService only records the intent; building the service from that
        // same intent runs create and a first start command.
        AppUtils.startService(app);
        sc = Robolectric.buildService(Back.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        tick();
        return sc.get();
    }

    /** Waits for the monitor's next one-second tick and runs what it posted to the main thread (the first
     *  run, slower while classes load, may take in a second tick). */
    protected static void tick() throws InterruptedException {
        // Waits for the counter to change rather than sleeping a full second, then gives posts 50
        // ms to land before idling the looper.
        int t = Back.tickCounter;
        waitFor(() -> Back.tickCounter != t);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier c) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s, then asserts, so a timeout fails the test.
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(c.getAsBoolean());
    }

    protected static Notification shown() {
        NotificationManager nm = (NotificationManager) AppUtils.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is shown, as after destroy.
        return shadowOf(nm).getNotification(AppUtils.notificationId);
    }

    /**
     * Null when the extra is absent.
     */
    protected static String text(Notification n, String key) { CharSequence s = n.extras.getCharSequence(key); return s == null ? null : s.toString(); }

    /** Forgets the tasks in memory, as a new process would; the next use reads tasks.json. */
    protected static void reload() throws Exception {
        ConfigWriterTest.restart();
    }
}
