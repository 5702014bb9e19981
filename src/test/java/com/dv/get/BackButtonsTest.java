/*
 * Checks the service's notification buttons and the finished-download receiver by firing their
 * PendingIntents and reading what was started. click() sends an action, runs the main looper and
 * returns the next started activity. It returns null when the action only changes state. The first
 * test turns every button on and walks the seven buttons in order. The second saves a task to
 * disk, drops it and the app context, and sends ReceiverOpen's broadcast as a cold process would
 * get it.
 */
package com.dv.get;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dv.get.all.ReceiverOpen;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackButtonsTest extends BackTestBase {

    /**
     * Returns null for buttons that act in a receiver or service, and the target activity's intent
     * for buttons that open a screen.
     */
    private static Intent click(Notification.Action a) throws Exception {
        a.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachNotificationButtonReachesItsReceiver() throws Exception {
        // Turns on every NOTE_BUTT_ flag; Pref.load() must follow so the service reads them when
        // it builds the notification.
        for (int i = 0; i < 8; i++) AppUtils.putBoolean("NOTE_BUTT_" + i, true);
        Pref.load();
        DownloadItem waiting = task("a.zip", 0), running = task("b.zip", 1);
        Notification.Action[] b = shadowOf(start()).getLastForegroundNotification().actions;
        assertEquals(7, b.length);
        assertEquals("Start all", b[0].title.toString());
        assertEquals("Exit", b[6].title.toString());

        // Start all moves the waiting task to 3 (queued, as DOWN_MAXT is 0); the next button
        // brings both tasks back to 0.
        assertNull(click(b[0]));
        assertEquals(3, waiting.state);
        assertNull(click(b[1]));
        assertEquals(0, waiting.state);
        assertEquals(0, running.state);
        assertEquals(AEditor.class.getName(), click(b[2]).getComponent().getClassName());

        ShadowAlarmManager am = shadowOf((AlarmManager) AppUtils.appContext.getSystemService(Context.ALARM_SERVICE));
        // The plan button toggles scheduling: the first press turns it on with two alarms, one of
        // them carrying ACTION_PLANNING_START; the second turns it off and cancels all alarms.
        assertNull(click(b[3]));
        assertTrue(Pref.scheduleEnabled);
        assertTrue(AppUtils.getPref("SCHD_FLAG"));
        assertEquals(2, am.getScheduledAlarms().size());
        assertTrue(am.getScheduledAlarms().stream().anyMatch(a -> "com.dv.get.ACTION_PLANNING_START".equals(shadowOf(a.operation).getSavedIntent().getAction())));
        click(b[3]);
        assertFalse(Pref.scheduleEnabled);
        assertEquals(0, am.getScheduledAlarms().size());

        assertEquals(Pref.class.getName(), click(b[4]).getComponent().getClassName());
        assertEquals(Web.class.getName(), click(b[5]).getComponent().getClassName());
        // Exit clears keepRunning and stops the Back service.
        assertNull(click(b[6]));
        assertFalse(AppUtils.keepRunning);
        assertEquals(Back.class.getName(), shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void finishedDownloadNotificationOpensTheFile() throws Exception {
        DownloadItem d = task("report.pdf", 2);
        d.path = "/sdcard/Download/report.pdf";
        ConfigWriter.save();
        reload();                       // a new process: the task list only on disk, no app context
        AppUtils.appContext = null;
        Context c = RuntimeEnvironment.getApplication();
        // The request code is the task id and the extra carries only the name; the path must come
        // from the task saved to tasks.json.
        PendingIntent.getBroadcast(c, d.id, new Intent(c, ReceiverOpen.class).putExtra("name", d.name), PendingIntent.FLAG_UPDATE_CURRENT).send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The VIEW intent carries a file URI of the saved path and a type matching the .pdf
        // extension.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("file:///sdcard/Download/report.pdf"), open.getData());
        assertEquals("application/pdf", open.getType());
    }
}
