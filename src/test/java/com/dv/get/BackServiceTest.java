/*
 * Exercises the Back service through BackTestBase: its foreground and progress notifications, the
 * pos extra of start commands, the rotating title, the idle exit and the hand-off of tasks to
 * alarms. Tests set statics such as Back.tickCounter, Back.idleTicks, Pref flags and Main.visible
 * directly. They then call tick() so the monitor reads those statics on its next second. Because
 * DOWN_MAXT is 0 no download runs, and a started task stays in state 3.
 */
package com.dv.get;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.dv.get.download.Chunk;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackServiceTest extends BackTestBase {

    @Test
    public void serviceShowsActiveDownloadAndStopsTasksOnDestroy() throws Exception {
        // RESU_FLAG, loaded by Pref.load(), makes the service resume stopped tasks at start, which
        // is why b goes from 0 to 3.
        AppUtils.putBoolean("RESU_FLAG", true);
        Pref.load();
        DownloadItem a = task("a.zip", 1), b = task("b.zip", 0);
        // a is mid-download, with one chunk ending at byte 999 and positioned at 250, so destroy
        // has unsaved progress to write.
        a.size = 1000; a.downloaded = 250; a.speed = 2048; a.remaining = 61000; // progress not yet saved
        Chunk c = new Chunk(); c.end = 999; c.position = 250; a.chunks.add(c);

        Back back = start();
        Notification fg = shadowOf(back).getLastForegroundNotification();
        assertEquals("Ready", text(fg, Notification.EXTRA_TITLE));
        assertEquals(3, fg.actions.length); // default buttons: start all, stop all, exit
        Notification n = shown();
        assertEquals("a.zip", text(n, Notification.EXTRA_SUB_TEXT));
        // 250 of 1000 gives 25%, 2048 B/s shows as 2.0 KB/s, and 61000 ms remaining shows as
        // 0:01:01.
        assertEquals("25%  |  250 B/1000 B  |  2.0 KB/s  |  0:01:01", text(n, Notification.EXTRA_TITLE));
        waitFor(() -> b.state == 3); // resumed on start

        // Destroy stops every task and removes the progress notification; after reload the saved
        // downloaded count is 250.
        sc.destroy();
        assertFalse(Back.running);
        assertEquals(0, a.state);
        assertEquals(0, b.state);
        assertNull(shown());
        reload();
        assertEquals(250, ConfigWriter.getItem(0).downloaded);
    }

    @Test
    public void posExtraChoosesWhatStarts() {
        DownloadItem a = task("a.zip", 0), b = task("b.mp4", 0), c = task("c.mp4", 0), d = task("d.zip", 0);
        b.fileType = 1; c.fileType = 1;
        Application app = RuntimeEnvironment.getApplication();
        // pos 3 starts only the fourth task added, d.
        sc = Robolectric.buildService(Back.class, new Intent(app, Back.class).putExtra("pos", 3)).create().startCommand(0, 1);
        assertEquals(3, d.state);
        // pos 4 is past the last index and changes nothing.
        sc.withIntent(new Intent().putExtra("pos", 4)).startCommand(0, 2); // out of range
        // pos -1 with type 1 starts the tasks whose fileType is 1, b and c, and leaves a stopped.
        sc.withIntent(new Intent().putExtra("pos", -1).putExtra("type", 1)).startCommand(0, 3);
        assertEquals(0, a.state); assertEquals(3, b.state); assertEquals(3, c.state);
        b.state = c.state = d.state = 0;
        Main.pendingItems = new ArrayList<>(Arrays.asList(a, c));
        // pos -3 starts the tasks in Main.pendingItems and then sets that list to null.
        sc.withIntent(new Intent().putExtra("pos", -3)).startCommand(0, 4);
        assertNull(Main.pendingItems);
        assertEquals(3, a.state); assertEquals(0, b.state); assertEquals(3, c.state);
        // pos -2 brings b and d, the tasks still stopped, to 3.
        sc.withIntent(new Intent().putExtra("pos", -2)).startCommand(0, 5);
        assertEquals(3, b.state); assertEquals(3, d.state);
    }

    @Test
    public void titleCyclesThroughActiveDownloadsEveryFiveTicks() throws Exception {
        task("a.zip", 1); task("b.zip", 1); task("c.zip", 0);
        start();
        // Only the two running tasks are numbered; the stopped c never appears.
        assertEquals("1. a.zip", text(shown(), Notification.EXTRA_SUB_TEXT));
        // The shown task changes on the fifth tick, then wraps from the last active task back to
        // the first.
        for (int i = 0; i < 4; i++) tick();
        assertEquals("1. a.zip", text(shown(), Notification.EXTRA_SUB_TEXT));
        tick();
        assertEquals("2. b.zip", text(shown(), Notification.EXTRA_SUB_TEXT));
        for (int i = 0; i < 5; i++) tick();
        assertEquals("1. a.zip", text(shown(), Notification.EXTRA_SUB_TEXT));

        // With notifSummary the sub text is dropped and the title gives task counts.
        Pref.notifSummary = true;
        tick();
        assertNull(text(shown(), Notification.EXTRA_SUB_TEXT));
        assertEquals("Queued 3  |  Active 2", text(shown(), Notification.EXTRA_TITLE));
        // With a plan on, the title shows two times instead of counts.
        Pref.scheduleEnabled = true;
        tick();
        assertEquals("1:00:00  |  7:00:00", text(shown(), Notification.EXTRA_TITLE));
        Pref.notifSummary = Pref.scheduleEnabled = false;
        tick();
        assertEquals("1. a.zip", text(shown(), Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void idleTicksEndTheServiceAfterTheSetMinutes() throws Exception {
        // AUTO_EXIT 1 sets the limit; from 58 idle ticks the service keeps running at 59 and quits
        // when the count reaches 60.
        AppUtils.editor().putInt("AUTO_EXIT", 1).commit();
        Pref.load();
        DownloadItem a = task("a.zip", 1);
        Back back = start();
        tick();
        assertEquals(0, Back.idleTicks); // a download runs
        a.state = 0;
        // Each idle tick adds one, while a running download or a visible Main resets the count to
        // 0.
        tick(); tick();
        assertEquals(2, Back.idleTicks);
        Main.visible = true;
        tick();
        assertEquals(0, Back.idleTicks);
        Main.visible = false;
        Pref.scheduleEnabled = true;
        Back.idleTicks = 59;
        tick();
        // At 59 with a plan on, the next tick does not end the service.
        assertTrue(AppUtils.keepRunning); // a plan keeps the service up
        Pref.scheduleEnabled = false;
        Back.idleTicks = 58;
        tick();
        assertTrue(AppUtils.keepRunning);
        tick();
        assertFalse(AppUtils.keepRunning);
        // Clearing keepRunning ends with the service calling stopSelf.
        waitFor(() -> shadowOf(back).isStoppedBySelf());
    }

    @Test
    public void everyNinthTickHandsRunningTasksAndEveryThirdCycleAllTasksToScheduler() throws Exception {
        DownloadItem a = task("a.zip", 1), b = task("b.zip", 0);
        start();
        ShadowAlarmManager am = shadowOf((AlarmManager) AppUtils.appContext.getSystemService(Context.ALARM_SERVICE));
        // Only tasks marked scheduled get alarms.
        a.scheduled = b.scheduled = true;
        // With tickCounter 8 the next tick is a ninth; cycleCounter 0 hands over only the running
        // task a, which gives two alarms.
        Back.tickCounter = 8; Back.cycleCounter = 0;
        tick();
        assertEquals(2, am.getScheduledAlarms().size()); // a's start and stop
        // cycleCounter 2 makes this the third cycle, so all tasks are handed over and b adds two
        // more alarms.
        Back.tickCounter = 8; Back.cycleCounter = 2;
        tick();
        assertEquals(4, am.getScheduledAlarms().size());
    }
}
