/*
 * Tests for Main, the task list screen, and the screens and service it opens: AProp, ANote,
 * AEditor and Back. Each test rebuilds the static state with fresh(), launches Main the way the
 * launcher would, then clicks its buttons and list rows. It checks the next started activity or
 * service, the task states and Main's static flags. Two tests run a local HttpServer on a free
 * port, so a real request can be held open or the share target checked. Main and its companions
 * keep much of their state in static fields, so fresh() must run before launch() in every test.
 */
package com.dv.get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dv.get.download.ConfigWriter;
import com.dv.get.download.ConfigWriterTest;
import com.dv.get.download.DownloadItem;
import com.souca.idm.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** A fresh process: this test's app context, the given tasks only, no selection, the power notes already seen. */
    static void fresh(DownloadItem... tasks) throws Exception {
        // Robolectric gives each test a new Application. AppUtils.appContext is pointed at this
        // one, since the static still holds the last test's.
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.appContext = app;
        ConfigWriterTest.restart();
        // The tasks are added in argument order, which is the order of the list rows.
        for (DownloadItem d : tasks) ConfigWriter.add(d);
        // Clears the selection and the pending list, so that no button handler acts on items an
        // earlier test selected.
        Main.selection = Main.pendingItems = null;
        // AProp.listHash is another static that survives between tests, so it is zeroed with the
        // rest.
        AProp.listHash = 0L;
        // Both power notes are marked as seen, so that launch() does not open an ANote over Main.
        // powerNotesShowOnceEach turns them back on.
        AppUtils.setNoteEnabled("NOTE_POWERMD", false);
        AppUtils.setNoteEnabled("NOTE_BATTERY", false);
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Main as the launcher starts it. */
    private static ActivityController<Main> launch() {
        // setup() runs create, start and resume with the package manager's launch intent, matching
        // a tap on the launcher icon.
        return Robolectric.buildActivity(Main.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
    }

    private static DownloadItem task(String url) { return new DownloadItem().init(url, url.substring(url.lastIndexOf('/') + 1)); }

    private static void click(android.app.Activity a, int id) { a.findViewById(id).performClick(); }

    private static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void launcherShowsTasksStartsBackAndTracksTheScreen() throws Exception {
        fresh(task("http://127.0.0.1/a.zip"), task("http://127.0.0.1/b.mp4"));
        ActivityController<Main> c = launch();
        Main main = c.get();
        ListView list = main.findViewById(R.id.main_list);
        assertEquals(2, list.getCount());
        // A row's text starts with the file name, a newline and the state word.
        assertTrue(((TextView) list.getAdapter().getView(1, null, list)).getText().toString().startsWith("b.mp4\nStopped"));
        assertEquals(Back.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Launching Main starts Back and sets every shown and running flag.
        assertTrue(Main.visible && Main.listVisible && Main.isActive && AppUtils.keepRunning);

        // refreshed while shown: a task added elsewhere appears within a second
        DownloadItem added = task("http://127.0.0.1/c.pdf");
        // 50 of 200 bytes is 25%, the figure the row must show below.
        added.size = 200; added.downloaded = 50;
        ConfigWriter.add(added);
        // Advancing the main looper one second lets the periodic refresh pick up the task added
        // outside the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("c.pdf\nStopped  25%  200 B", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());

        // Each pair holds a button id and the index of the screen class it must open in the array
        // below.
        for (int[] open : new int[][] {{R.id.main_add, 0}, {R.id.main_brow, 1}, {R.id.main_pref, 2}}) {
            click(main, open[0]);
            assertEquals(new Class[] {AEditor.class, Web.class, Pref.class}[open[1]].getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }

        // Pausing clears only isActive. Stopping clears visible and listVisible.
        c.pause();
        assertFalse(Main.isActive);
        c.stop();
        assertFalse(Main.visible || Main.listVisible);
    }

    @Test
    public void selectedTaskStartsThroughBackAndStops() throws Exception {
        // asked fires when the server receives the request. release keeps the handler waiting, so
        // the download stays open until the stop click.
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        // Port 0 asks the system for any free port. The real port is read back for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.countDown();
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            // The handler answers 404 with no body (length -1), and only after release or a
            // ten-second wait.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        DownloadItem other = task(base + "/other.zip"), file = task(base + "/file.zip");
        fresh(other, file);
        Main main = launch().get();
        // The services started by the launch are dropped, so the next one read is the start
        // request.
        shadowOf(app()).clearStartedServices();
        ((ListView) main.findViewById(R.id.main_list)).performItemClick(null, 1, 1);
        click(main, R.id.main_start);
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(-3, start.getIntExtra("pos", 0));
        // startCommand calls the service's start handling directly, so task states can be checked
        // right after it.
        ServiceController<Back> back = Robolectric.buildService(Back.class, start).create().startCommand(0, 1);
        try {
            // Only the selected task has moved to state 1, and the pending list has been used up.
            assertEquals(1, file.state);
            assertEquals(0, other.state);
            assertNull(Main.pendingItems);
            // The test waits until the download has reached the server, so the stop click meets a
            // live transfer.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            click(main, R.id.main_stop);
            assertEquals(0, file.state);
        } finally {
            // The handler is released before the service and server shut down, or its thread would
            // sit out the full ten seconds.
            release.countDown();
            back.destroy();
            server.stop(0);
        }
    }

    @Test
    public void propertiesShowTheSelectedTasksOneAtATime() throws Exception {
        DownloadItem b = task("http://127.0.0.1/b.mp4");
        b.sourceUrl = "http://127.0.0.1";   // a source with no path
        fresh(task("http://127.0.0.1/a.zip"), b);
        Main main = launch().get();
        ListView list = main.findViewById(R.id.main_list);
        // Both rows are selected, in order. The properties screen pages through them in that
        // order.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        click(main, R.id.main_prop);
        AProp prop = Robolectric.buildActivity(AProp.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // S011 is set after AProp is set up, so the one-second idle is what the screen must react
        // to.
        AppUtils.putBoolean("S011", true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The position label reads index/count.
        assertEquals("1/2", text(prop, R.id.prop_pos));
        assertEquals("a.zip", text(prop, R.id.t011));
        click(prop, R.id.prop_right);
        assertEquals("2/2", text(prop, R.id.prop_pos));
        assertEquals("b.mp4", text(prop, R.id.t011));
        click(prop, R.id.prop_right);
        // A further right tap at the last item stays on 2/2 and does not wrap.
        assertEquals("2/2", text(prop, R.id.prop_pos));

        // details show every row and its box; a box flips its preference, which hides the row again outside details
        assertEquals(View.GONE, prop.findViewById(R.id.l010).getVisibility());
        click(prop, R.id.prop_pref);
        assertEquals(View.VISIBLE, prop.findViewById(R.id.l010).getVisibility());
        // The source row shows the URL exactly as set, with no path added.
        assertEquals("http://127.0.0.1", text(prop, R.id.t604));
        assertEquals(View.VISIBLE, prop.findViewById(R.id.c011).getVisibility());
        // Unticking the box writes false to S011, so its row is hidden again once details are
        // closed.
        click(prop, R.id.c011);
        assertFalse(AppUtils.getPref("S011"));
        click(prop, R.id.prop_pref);
        assertEquals(View.GONE, prop.findViewById(R.id.l011).getVisibility());

        click(prop, R.id.prop_edit);
        assertEquals(AEditor.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The editor opens on the item shown last, position 1 of the selection.
        assertEquals(1, AEditor.startPosition);
        // The two hash codes are added as int before the cast, so an overflowing sum wraps before
        // it becomes long, and the editor is expected to compute it the same way.
        assertEquals((long) (Main.selection.get(0).hashCode() + Main.selection.get(1).hashCode()), AEditor.startListHash);
    }

    @Test
    public void shareListSendsTheTaskLinkToTheChosenApp() throws Exception {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // Two activities that accept ACTION_SEND of any type are registered, so the share list has
        // targets to show.
        for (String name : new String[] {"org.example.mail/.Send", "org.example.chat/.Share"}) {
            ComponentName cn = ComponentName.unflattenFromString(name);
            pm.addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
            f.addDataType("*/*");
            pm.addIntentFilterForActivity(cn, f);
        }
        fresh(task("http://127.0.0.1/a.zip"), task("http://127.0.0.1/b.mp4"));
        Main main = launch().get();
        ((ListView) main.findViewById(R.id.main_list)).performItemClick(null, 1, 1);
        click(main, R.id.main_share);
        Intent open = shadowOf(app()).getNextStartedActivity();
        // The share screen receives the selected row's position, here 1.
        assertEquals(1, open.getIntExtra("pos", -1));
        ANote note = Robolectric.buildActivity(ANote.class, open).setup().get();
        ListView targets = note.findViewById(R.id.dialog_list);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < targets.getCount(); i++)
            labels.add(((TextView) targets.getAdapter().getView(i, null, targets).findViewById(R.id.share_label)).getText() + "");
        assertTrue(labels.contains("org.example.mail.Send"));
        int chat = labels.indexOf("org.example.chat.Share");
        targets.performItemClick(null, chat, chat);
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.chat", sent.getComponent().getPackageName());
        // The chosen app receives the task's URL as EXTRA_STREAM, and the share screen finishes
        // itself after sending.
        assertEquals(Uri.parse("http://127.0.0.1/b.mp4"), sent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(note.isFinishing());
    }

    @Test
    public void emptySelectionIsRefused() throws Exception {
        fresh(task("http://127.0.0.1/a.zip"), task("http://127.0.0.1/b.mp4"));
        Main main = launch().get();
        // With nothing selected, both AProp and ANote finish right after setup instead of showing.
        click(main, R.id.main_prop);
        assertTrue(Robolectric.buildActivity(AProp.class, shadowOf(app()).getNextStartedActivity()).setup().get().isFinishing());
        click(main, R.id.main_share);
        assertTrue(Robolectric.buildActivity(ANote.class, shadowOf(app()).getNextStartedActivity()).setup().get().isFinishing());
    }

    @Test
    public void powerNotesShowOnceEach() throws Exception {
        fresh();
        AppUtils.setNoteEnabled("NOTE_POWERMD", true);
        AppUtils.setNoteEnabled("NOTE_BATTERY", true);
        // noteShown is a private static of ANote, reached by reflection so each run can reset it.
        Field shownOnce = ANote.class.getDeclaredField("noteShown");
        shownOnce.setAccessible(true);
        // Power save mode is switched on, which is what makes the first note apply.
        shadowOf((PowerManager) app().getSystemService(Application.POWER_SERVICE)).setIsPowerSaveMode(true);
        String[] seen = new String[3];
        for (int run = 0; run < 3; run++) {
            shownOnce.set(null, true);  // a new process
            launch();
            Intent i = shadowOf(app()).getNextStartedActivity();
            // A null intent means this launch opened no note.
            seen[run] = i == null ? null : i.getStringExtra("name");
            if (run == 0) {
                ANote note = Robolectric.buildActivity(ANote.class, i).setup().get();
                assertEquals(app().getString(R.string.s660), text(note, R.id.dialog_mess));
                click(note, R.id.dialog_okay);
                // OK on the first note opens the system battery saver settings.
                assertEquals("android.settings.BATTERY_SAVER_SETTINGS", shadowOf(app()).getNextStartedActivity().getAction());
            }
        }
        // Each note shows once, one per launch: the power mode note first, the battery note next,
        // then nothing.
        assertEquals("NOTE_POWERMD", seen[0]);
        assertEquals("NOTE_BATTERY", seen[1]);
        assertNull(seen[2]);
    }

    @Test
    public void speedGraphFollowsSettingAndExitStopsTheService() throws Exception {
        fresh(task("http://127.0.0.1/a.zip"));
        AppUtils.putBoolean("SGRAPH", true);
        Main main = launch().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_graph).getVisibility());
        // updateStats runs to completion off the main thread. The looper is then idled so anything
        // it handed to the main thread is applied.
        Thread monitor = new Thread(Main::updateStats);
        monitor.start();
        monitor.join();
        shadowOf(Looper.getMainLooper()).idle();
        // No task has moved any data, so the totals and the speed are all zero.
        assertEquals("0 B / 0 B  0 B/s", text(main, R.id.main_stats));

        Main.shownTask = ConfigWriter.getItem(0);
        // The local "main-next" broadcast must clear the task shown in the graph.
        AppUtils.sendLocal(new Intent("main-next"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Main.shownTask);

        // Exit sets closing and finishing, clears keepRunning and stops Back.
        click(main, R.id.main_exit);
        assertTrue(Main.closing && Main.finishing && main.isFinishing());
        assertFalse(AppUtils.keepRunning);
        assertEquals(Back.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
