package com.dv.get;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private static final long HOUR = 3600000L;
    private Application app;
    private ShadowAlarmManager alarms;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeepStateTest.freshProcess();
        AppUtils.editor().putInt("DOWN_MAXT", 0).putLong("SCHD_STAR", 2 * HOUR).putLong("SCHD_STOP", 3 * HOUR).commit();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
    }

    /** The armed alarm with this action (and extra name), or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action, String name) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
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
        return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
    }

    @Test
    public void globalPlanArmedAtServiceStartRunsTasksAndTogglesWhenItsAlarmsFire() throws Exception {
        AppUtils.editor().putBoolean("SCHD_FLAG", true).putBoolean("SCHD_WIFI", true).putBoolean("SCHD_EXIT", true).commit();
        Pref.reset();
        DownloadItem a = DeepStateTest.task("a.zip", 0), skipped = DeepStateTest.task("b.zip", 0);
        skipped.skipSchedule = true;
        ServiceController<Back> service = DeepStateTest.startService();
        ShadowAlarmManager.ScheduledAlarm start = alarm("START", null), stop = alarm("STOP", null);
        long now = System.currentTimeMillis();
        assertEquals(2 * HOUR, sinceMidnight(start.triggerAtTime));
        assertEquals(3 * HOUR, sinceMidnight(stop.triggerAtTime));
        assertTrue(start.triggerAtTime > now && start.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);

        fire(start);
        assertEquals(3, a.state);
        assertEquals(0, skipped.state);
        assertTrue(wifi.isWifiEnabled());

        fire(stop);
        assertEquals(0, a.state);
        assertFalse(wifi.isWifiEnabled());
        for (int k = 0; k < 30 && !shadowOf(service.get()).isStoppedBySelf(); k++) Thread.sleep(100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void taskPlanRunsOnlyThatTaskAndAOncePlanIsDroppedAfterItsStop() throws Exception {
        Pref.reset();
        DownloadItem other = DeepStateTest.task("a.zip", 0), planned = DeepStateTest.task("b.zip", 0);
        planned.scheduled = planned.scheduleOnce = planned.firstToggle = true;
        AppUtils.updateSchedule();
        assertNull(alarm("START", null));
        fire(alarm("START", "b.zip"));
        assertEquals(3, planned.state);
        assertEquals(0, other.state);
        assertTrue(wifi.isWifiEnabled());
        fire(alarm("STOP", "b.zip"));
        assertEquals(0, planned.state);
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
        DeepStateTest.freshProcess();
        Pref.store = null;
        Pref.scheduleEnabled = false;
        AppUtils.appContext = null;
        fire(start);
        assertEquals(3, ConfigWriter.findByName("a.zip").state);
    }
}
