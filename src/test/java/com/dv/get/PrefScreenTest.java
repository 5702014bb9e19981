/*
 * Tests that the settings screen Pref writes values the rest of the app then obeys. These cover
 * the Back notification buttons, the download limit, the charger rule, the schedule alarm and the
 * theme. The helpers tap list rows by preference key and fill number dialogs as a user would,
 * idling the main looper after each step so the effects have landed before any assertion. Static
 * settings and tasks are reset both before and after every test.
 */
package com.dv.get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dv.get.all.ReceiverPlan;
import com.dv.get.all.ReceiverStart;
import com.dv.get.all.ReceiverStop;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.ConfigWriterTest;
import com.dv.get.download.DownloadItem;
import com.souca.idm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class PrefScreenTest {
    /**
     * A field initialiser runs for each test instance, so it holds that test's own Application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Forgets the settings and tasks in memory, as a new process would (before, and after for the next class). */
    @Before @After
    public void freshProcess() throws Exception {
        AppUtils.appContext = app;
        // contentIntent and Pref.store are cleared so they are rebuilt against this test's app.
        AppUtils.contentIntent = null;
        Pref.store = null;
        ConfigWriterTest.restart();
    }

    private static Pref open() {
        Pref p = Robolectric.buildActivity(Pref.class).setup().get();
        // Idling finishes any work posted during setup before the first tap.
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    /** Taps the item of the given key in the screen's list, as a user does. */
    static void tap(Pref p, String key) {
        ListView list = p.getListView();
        // Rows are matched by identity with the key's Preference object, not by position, so a
        // change in row order does not break the helper.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (p.findPreference(key) == list.getAdapter().getItem(i)) list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the number item, types the value into its dialog and confirms it. */
    static void enter(Pref p, String key, String value) {
        tap(p, key);
        ((EditTextPreference) p.findPreference(key)).getEditText().setText(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String receiver(Notification.Action a) {
        // The action's PendingIntent is unpacked to the receiver class it targets.
        return shadowOf(a.actionIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void fourthNotificationButtonUntickOneAndTheServiceShowsTheThreeChosen() {
        Pref p = open();
        tap(p, "NOTE_BUTT_S");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox exit = d.findViewById(R.id.pcheck6), plan = d.findViewById(R.id.pcheck3);
        assertTrue(exit.isChecked());                 // start, stop and exit are the defaults
        plan.performClick();                          // a fourth one
        assertTrue(plan.isChecked());
        assertFalse(exit.isChecked());                // the highest checked slot above the changed one goes
        // The summary lists the checked buttons in slot order.
        assertEquals("Start all, Stop all, Schedule", p.findPreference("NOTE_BUTT_S").getSummary().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());

        AppUtils.keepRunning = false;
        Back back = Robolectric.buildService(Back.class).create().get();
        // Back's foreground notification carries exactly the three chosen actions, in slot order.
        Notification n = shadowOf(back).getLastForegroundNotification();
        assertEquals(3, n.actions.length);
        assertEquals(ReceiverStart.class.getName(), receiver(n.actions[0]));
        assertEquals(ReceiverStop.class.getName(), receiver(n.actions[1]));
        assertEquals(ReceiverPlan.class.getName(), receiver(n.actions[2]));
    }

    @Test
    public void aChangeOnTheScreenIsWhatTheJobsThenDo() {
        Pref p = open();
        // downloads: at most 0 at once, typed into the number dialog, keeps a started task queued
        enter(p, "DOWN_MAXT", "0");
        DownloadItem task = new DownloadItem().init("http://127.0.0.1/a.zip", "a.zip");
        ConfigWriter.add(task);
        // start() reports success, yet with a limit of 0 the task waits in state 3.
        assertTrue(task.start());
        assertEquals(3, task.state);

        // power rule: the charger going away stops tasks only once the box is ticked
        Intent off = new Intent(Intent.ACTION_POWER_DISCONNECTED);
        // Deep is called directly with the charger-off intent. While the box is unticked, nothing
        // changes.
        new Deep().onReceive(app, off);
        assertEquals(3, task.state);
        // Tapping the checkbox row turns POWR_FLAG on, so the same intent now stops the task.
        tap(p, "POWR_FLAG");
        new Deep().onReceive(app, off);
        assertEquals(0, task.state);

        // schedule: turning it on arms the start alarm for Deep
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // No alarm exists before the schedule is turned on.
        assertEquals(null, alarms.getNextScheduledAlarm());
        tap(p, "SCHD_FLAG");
        // Other alarms may be armed too, so the test only requires one with the start action.
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a ->
            "com.dv.get.ACTION_PLANNING_START".equals(shadowOf(a.operation).getSavedIntent().getAction())));
    }

    @Test
    public void anotherThemeRestartsTheScreenWithIt() {
        Pref p = open();
        // Theme 1 is expected to give ThemeBlack. The screen finishes and restarts itself with the
        // new theme.
        enter(p, "THEM_MODE", "1");
        assertTrue(p.isFinishing());
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(Pref.class.getName(), again.getComponent().getClassName());
        Pref q = Robolectric.buildActivity(Pref.class, again).setup().get();
        assertEquals(R.style.ThemeBlack, (int) shadowOf(q).callGetThemeResId());
    }
}
