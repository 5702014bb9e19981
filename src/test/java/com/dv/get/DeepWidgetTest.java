/*
 * Tests for the home-screen widget provider Deep, driven under Robolectric. Each test creates a
 * widget through the shadow widget manager, changes task or service state, and reads the rendered
 * view back with getViewFor. The first test follows the widget through the Back service's whole
 * life: task rows, the one-second refresh alarm, the tap into Main, and the idle view after the
 * service is destroyed. The second sends the update broadcast by hand to check the idle schedule
 * line. Both begin with DeepStateTest.freshProcess so static state from earlier tests does not
 * leak in.
 */
package com.dv.get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;
import com.souca.idm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DeepWidgetTest {

    @Test
    public void widgetShowsActiveDownloadsWhileServiceRunsAndOpensMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeepStateTest.freshProcess();
        // Four tasks of 1000 bytes at 250, 500, 750 and 1000 bytes done, all with state 1, the
        // value a started task holds in the other tests.
        for (int k = 1; k <= 4; k++) {
            DownloadItem d = new DownloadItem().init("http://127.0.0.1/f" + k, "f" + k + ".zip");
            d.state = 1; d.size = 1000; d.downloaded = 250 * k;
            ConfigWriter.add(d);
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(Deep.class, R.layout.back_widget);

        ServiceController<Back> service = DeepStateTest.startService();
        shadowOf(Looper.getMainLooper()).idle();
        View v = widgets.getViewFor(id);
        // Rows follow insertion order, so row 1 shows f1 and row 3 shows f3.
        assertEquals("f1.zip", ((TextView) v.findViewById(R.id.widText1)).getText().toString());
        assertEquals("f3.zip", ((TextView) v.findViewById(R.id.widText3)).getText().toString());
        // Bar 2 belongs to f2 at 500 of 1000 bytes, and 240 is its value on the bar's scale.
        assertEquals(240, ((ProgressBar) v.findViewById(R.id.widBar2)).getProgress());
        // The idle background stays hidden while tasks are listed. It only reappears once the
        // service is gone.
        assertEquals(View.GONE, v.findViewById(R.id.widFon).getVisibility());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals("com.dv.get.ACTION_WIDGET_UPDATE", shadowOf(next.operation).getSavedIntent().getAction());
        // The refresh is expected exactly 1000 ms after the current elapsed time, so the clock
        // must not move between the service start and this check.
        assertEquals(SystemClock.elapsedRealtime() + 1000, next.triggerAtTime);
        // The data is changed before the alarm fires, which proves that the refresh rereads the
        // live task list.
        ConfigWriter.getItem(0).downloaded = 500;
        alarms.fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idle();
        v = widgets.getViewFor(id);
        // f1 is now at 500 of 1000 bytes, the same ratio f2 had, so it shows the same 240.
        assertEquals(240, ((ProgressBar) v.findViewById(R.id.widBar1)).getProgress());
        // After firing, exactly one alarm is armed: each refresh re-arms itself instead of
        // stacking alarms.
        assertEquals(1, alarms.getScheduledAlarms().size());

        v.findViewById(R.id.widLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Destroying the service must restore the idle view, hide the rows and cancel the refresh
        // alarm.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        v = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, v.findViewById(R.id.widFon).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.widText1).getVisibility());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void idleWidgetShowsTheScheduleWhileServiceRunsWithPlanOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeepStateTest.freshProcess();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(Deep.class, R.layout.back_widget);
        // With no service running, a new widget starts on its idle background.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widFon).getVisibility());
        Pref.scheduleEnabled = true;
        // The flags are set directly instead of starting Back, so that the broadcast sees a
        // running service with the plan on.
        Back.running = true;
        app.sendBroadcast(new Intent(app, Deep.class).setAction("com.dv.get.ACTION_WIDGET_UPDATE"));
        shadowOf(Looper.getMainLooper()).idle();
        View v = widgets.getViewFor(id);
        assertEquals(View.GONE, v.findViewById(R.id.widFon).getVisibility());
        // Only the tail is compared: the start and stop times after the last two separators.
        assertTrue(((TextView) v.findViewById(R.id.widSchd)).getText().toString().endsWith("  |  1:00:00  |  7:00:00"));
    }
}
