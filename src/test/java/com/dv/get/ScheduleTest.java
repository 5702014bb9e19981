/*
 * Tests for the download schedule, where the global plan and per-task plans arm alarms whose
 * ACTION_PLANNING_START and STOP intents reach the app. Firing those alarms queues or stops tasks,
 * switches Wi-Fi, drops once-only plans and can make Back stop itself. setUp keeps a limit of 0,
 * so a started task only reaches the queued state 3 and no network is needed. It sets the plan to
 * 2:00 and 3:00 and turns Wi-Fi off. The last test raises the limit and serves a real file with
 * range requests to check a full download.
 */
package com.dv.get;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    private Application app;
    private ShadowAlarmManager alarms;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeepStateTest.freshProcess();
        // The plan times are stored as milliseconds since midnight: 2 * HOUR = 7,200,000 means
        // 2:00 and 3 * HOUR means 3:00.
        AppUtils.editor().putInt("DOWN_MAXT", 0).putLong("SCHD_STAR", 2 * HOUR).putLong("SCHD_STOP", 3 * HOUR).commit();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
    }

    /** The armed alarm with this action (and extra name), or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action, String name) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // A null name matches only the global alarms, which carry no name extra. A name
            // matches the alarm of the task with that file name.
            if (i.getAction().equals("com.dv.get.ACTION_PLANNING_" + action) && (name == null ? !i.hasExtra("name") : name.equals(i.getStringExtra("name")))) return a;
        }
        return null;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm a) {
        alarms.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long sinceMidnight(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        // Local time of day in ms, e.g. 02:00:00.000 gives ((2 * 60 + 0) * 60 + 0) * 1000 + 0 =
        // 7,200,000 = 2 * HOUR.
        return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
    }

    @Test
    public void globalPlanArmedAtServiceStartRunsTasksAndTogglesWhenItsAlarmsFire() throws Exception {
        AppUtils.editor().putBoolean("SCHD_FLAG", true).putBoolean("SCHD_WIFI", true).putBoolean("SCHD_EXIT", true).commit();
        // Pref.reset runs after the commit, so the plan values just written are read again.
        Pref.reset();
        DownloadItem a = DeepStateTest.task("a.zip", 0), skipped = DeepStateTest.task("b.zip", 0);
        // A task marked to skip the schedule must stay stopped when the global plan starts.
        skipped.skipSchedule = true;
        ServiceController<Back> service = DeepStateTest.startService();
        ShadowAlarmManager.ScheduledAlarm start = alarm("START", null), stop = alarm("STOP", null);
        long now = System.currentTimeMillis();
        assertEquals(2 * HOUR, sinceMidnight(start.triggerAtTime));
        assertEquals(3 * HOUR, sinceMidnight(stop.triggerAtTime));
        // The start alarm is the next 2:00 within the coming day, never one in the past.
        assertTrue(start.triggerAtTime > now && start.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);

        fire(start);
        assertEquals(3, a.state);
        assertEquals(0, skipped.state);
        // With SCHD_WIFI on, Wi-Fi is switched on at start and off at stop.
        assertTrue(wifi.isWifiEnabled());

        fire(stop);
        assertEquals(0, a.state);
        assertFalse(wifi.isWifiEnabled());
        // With SCHD_EXIT on, the service stops itself after the stop alarm, which the test polls
        // for up to 3 s (30 × 100 ms).
        for (int k = 0; k < 30 && !shadowOf(service.get()).isStoppedBySelf(); k++) Thread.sleep(100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void taskPlanRunsOnlyThatTaskAndAOncePlanIsDroppedAfterItsStop() throws Exception {
        Pref.reset();
        DownloadItem other = DeepStateTest.task("a.zip", 0), planned = DeepStateTest.task("b.zip", 0);
        // The task gets its own plan, marked once-only.
        planned.scheduled = planned.scheduleOnce = planned.firstToggle = true;
        AppUtils.updateSchedule();
        // The global plan is off, so only the task's named alarms are armed.
        assertNull(alarm("START", null));
        fire(alarm("START", "b.zip"));
        assertEquals(3, planned.state);
        assertEquals(0, other.state);
        assertTrue(wifi.isWifiEnabled());
        fire(alarm("STOP", "b.zip"));
        assertEquals(0, planned.state);
        // A once-only plan is dropped at its stop, which leaves no alarm armed.
        assertFalse(planned.scheduled);
        assertFalse(wifi.isWifiEnabled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void planAlarmWakingANewProcessReadsTheSettingsAndTasks() throws Exception {
        AppUtils.putBoolean("SCHD_FLAG", true);
        Pref.reset();
        DeepStateTest.task("a.zip", 0);
        AppUtils.updateSchedule();
        ShadowAlarmManager.ScheduledAlarm start = alarm("START", null);
        // All in-memory state is wiped, appContext included, so the receiver must reload settings
        // and tasks from storage.
        DeepStateTest.freshProcess();
        Pref.store = null;
        Pref.scheduleEnabled = false;
        AppUtils.appContext = null;
        fire(start);
        // The old object is gone after the wipe, so the task is looked up again by name.
        assertEquals(3, ConfigWriter.findByName("a.zip").state);
    }

    @Test
    public void taskPlanFiredWhileTheServiceIsDownStartsItAndTheFileArrives() throws Exception {
        byte[] data = new byte[100000];
        new Random(3).nextBytes(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A header "bytes=500-" gives ["500", ""]: substring(6) drops "bytes=", and the -1
            // limit keeps the empty end, which then means the last byte, 99999.
            String[] r = ex.getRequestHeaders().getFirst("Range").substring(6).split("-", -1);
            int from = Integer.parseInt(r[0]), to = r[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(r[1]));
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            // 206 is sent with the exact length of the slice being served.
            ex.sendResponseHeaders(206, to - from + 1);
            try (OutputStream o = ex.getResponseBody()) { o.write(data, from, to - from + 1); }
        });
        server.start();
        // Three tasks may run at once, and files go to the app's files dir.
        AppUtils.editor().putInt("DOWN_MAXT", 3).putString("DOWN_DIRS", app.getFilesDir().getPath()).commit();
        Pref.reset();
        DownloadItem planned = new DownloadItem().init("http://127.0.0.1:" + server.getAddress().getPort() + "/plan.bin", "plan.bin");
        planned.scheduled = true;
        ConfigWriter.add(planned);
        AppUtils.updateSchedule();
        fire(alarm("START", "plan.bin"));
        assertEquals(3, planned.state);                 // queued until the service it brought up runs it
        // The START alarm started Back, so the service is built from that same intent.
        ServiceController<Back> service = Robolectric.buildService(Back.class, shadowOf(app).getNextStartedService()).create();
        // The test polls for up to 15 s (300 × 50 ms) for state 2, idling the main looper each
        // round so the service's posted work runs.
        for (int k = 0; k < 300 && planned.state != 2; k++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        service.destroy();
        server.stop(0);
        // The saved file must equal the served bytes exactly.
        assertArrayEquals(data, Files.readAllBytes(new File(planned.path).toPath()));
    }
}
