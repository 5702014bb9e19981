/*
 * Robolectric end-to-end checks of the add-download flow. A link reaches AEditor by share or by
 * direct Intent, APath and ASite feed it, and OK hands a task to the Back service, which downloads
 * from a local HttpServer. setUp points the default download folder into the app files dir and
 * starts a server that serves a fixed 1 MiB random body with range support. forget resets
 * ConfigWriter and AuthStore state by reflection before and after each test. Views are driven by
 * id, idle runs the main looper, and short sleeps wait for the download threads.
 */
package com.dv.get;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dv.get.download.AuthStore;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.ConfigWriterTest;
import com.dv.get.download.DownloadItem;
import com.dv.get.all.ReceiverAdd;
import com.dv.get.download.Session;
import com.souca.idm.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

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

@RunWith(RobolectricTestRunner.class)
public class AEditorTest {
    /**
     * 1 MiB filled from a fixed seed in setUp, so every run serves the same bytes and downloaded
     * files can be compared byte for byte.
     */
    private final byte[] body = new byte[1 << 20];
    private Application app;
    private HttpServer server;
    private ServiceController<Back> back;
    private String link;
    /**
     * The server's handler thread stores the last User-Agent it saw, and the test thread reads it,
     * hence volatile.
     */
    private volatile String agent;
    /**
     * Synchronized because requests are handled on the server's threads while the test reads the
     * list; each entry is a Range header, or null when none was sent.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private File down;

    /**
     * Reflective access to private statics such as Session.loaded and AuthStore.lists.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** As in a new process: no tasks or sites in memory. */
    private static void forget() throws Exception {
        // With Session.loaded false the next Session.init reads sites.json again, and emptying
        // both lists drops the entries held in memory.
        ConfigWriterTest.restart();
        field(Session.class, "loaded").set(null, false);
        for (List<?> l : (List<?>[]) field(AuthStore.class, "lists").get(null)) l.clear();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppUtils works through this static context, so it is set before forget and Pref.load use
        // it.
        AppUtils.appContext = app;
        forget();
        down = new File(app.getFilesDir(), "Download");
        // Stored before Pref.load, so the loaded preferences take this folder as the default
        // target.
        AppUtils.putString("DOWN_DIRS", down.getPath());
        Pref.load();

        // The test's own server on 127.0.0.1, answering ranges.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, and link is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            agent = ex.getRequestHeaders().getFirst("User-Agent");
            String range = ex.getRequestHeaders().getFirst("Range"), path = ex.getRequestURI().getPath();
            ranges.add(range);
            int from = 0, to = body.length - 1;
            if (range != null) {
                // Parses "bytes=FROM-TO" after the 6-character prefix; limit -1 keeps an empty TO,
                // so "bytes=524288-" gives from 524288 and to 1048575, the last byte.
                String[] r = range.substring(6).split("-", -1);
                from = Integer.parseInt(r[0]);
                if (!r[1].isEmpty()) to = Integer.parseInt(r[1]);
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // "/get/N" names its file report-N.zip; "/page" is a web page
            if (path.startsWith("/get/")) ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=report-" + path.substring(5) + ".zip");
            ex.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html" : "application/octet-stream");
            // 206 for a range request and 200 otherwise; the range is inclusive, so bytes=0-255
            // sends 256 bytes.
            ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            // Write errors are ignored so an aborted client connection does not throw out of the
            // handler.
            try (OutputStream o = ex.getResponseBody()) { o.write(body, from, to - from + 1); } catch (Exception ignored) { }
        });
        server.start();
        link = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/data.bin";
    }

    @After
    public void tearDown() throws Exception {
        if (back != null) back.destroy();
        // Main.selection is static and some tests set it, so it is cleared before the next test.
        Main.selection = null;
        server.stop(0);
        forget();
    }

    /**
     * Runs everything queued on Robolectric's paused main looper, such as results posted back to
     * activities.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private <T extends android.app.Activity> T next(Class<T> c) {
        // Takes the next activity the app asked for and builds it from that same Intent, so its
        // extras arrive as they would in use.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** In the open APath: a new folder under the current one. */
    private static void addFolder(APath path, String name) {
        path.findViewById(R.id.path_adds).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.dialog_edit1)).setText(name);
        // OK in the dialog creates the folder and moves APath into it.
        d.findViewById(R.id.dialog_okay).performClick();
    }

    private static void pickNewFolder(APath path, String name) {
        addFolder(path, name);
        // OK in APath returns the folder to the caller; idle delivers that result to the waiting
        // activity.
        path.findViewById(R.id.dialog_okay).performClick();
        idle();
    }

    private static String text(android.app.Activity a, int id) { return ((EditText) a.findViewById(id)).getText().toString(); }

    /** OK in the editor; Back, started as the editor asks, runs the new task until it ends in the given state. */
    private DownloadItem addAndRun(AEditor editor, int end) throws Exception {
        // Any earlier service is destroyed, so the new one is built from the start command this OK
        // sends.
        if (back != null) back.destroy();
        int n = ConfigWriter.getCount();
        editor.findViewById(R.id.editor_okay).performClick();
        assertEquals(n + 1, ConfigWriter.getCount());
        Intent start = null;
        // Drains every started-service Intent and keeps the last, the one sent by this OK.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) start = s;
        // startCommand runs onStartCommand with flags 0 and start id 1 on the freshly created
        // service.
        back = Robolectric.buildService(Back.class, start).create().startCommand(0, 1);
        DownloadItem task = ConfigWriter.getItem(n);
        // Polls up to 300 times at 50 ms, about 15 s, until completedTime is set, idling the main
        // looper each round so posted work runs.
        for (int i = 0; i < 300 && task.completedTime == 0; i++) { Thread.sleep(50); idle(); }  // its thread ended
        // errorText is the assertion message, so a wrong end state shows the task's error.
        assertEquals(task.errorText, end, task.state);
        return task;
    }

    private AEditor editor(String url) {
        // EXTRA_TEXT carries the URL straight into the editor, without the share step.
        return Robolectric.buildActivity(AEditor.class, new Intent(app, AEditor.class).putExtra(Intent.EXTRA_TEXT, url)).setup().get();
    }

    @Test
    public void linkSharedWithTheAppDownloadsIntoTheFolderChosenInAPath() throws Exception {
        // The share goes to the other AEditor entry activity, which forwards to this package's
        // AEditor; next() then builds that forwarded activity.
        Robolectric.buildActivity(com.dv.adm.AEditor.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look: " + link)).setup();
        AEditor editor = next(AEditor.class);
        // Only the link is kept from "Look: ...", and the name is the last path segment.
        assertEquals(link, text(editor, R.id.editor_url));
        assertEquals("data.bin", text(editor, R.id.editor_name));

        editor.findViewById(R.id.editor_path).performClick();
        pickNewFolder(next(APath.class), "picked");
        assertEquals(down + "/picked", text(editor, R.id.editor_path));

        DownloadItem task = addAndRun(editor, 2);
        assertArrayEquals(body, Files.readAllBytes(new File(down, "picked/data.bin").toPath()));
        assertEquals(new File(down, "picked/data.bin").getPath(), task.path);
    }

    @Test
    public void siteSettingsSavedForTheHostAreWhatItsNextDownloadUses() throws Exception {
        AEditor editor = editor(link);
        editor.findViewById(R.id.editor_site).performClick();
        ASite site = next(ASite.class);
        assertEquals("127.0.0.1", text(site, R.id.site_host_name));
        ((SeekBar) site.findViewById(R.id.site_thrd_seek)).setProgress(1);
        site.findViewById(R.id.site_user_edit).performClick();
        // Choice 2 in the user dialog selects AppUtils.agentNames()[2], which the server must see
        // as User-Agent at the end.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        site.findViewById(R.id.site_path_edit).performClick();
        pickNewFolder(next(APath.class), "site");
        site.findViewById(R.id.site_host_add).performClick();
        idle();
        assertEquals(down + "/site", text(editor, R.id.editor_path));

        DownloadItem task = addAndRun(editor, 2);
        assertArrayEquals(body, Files.readAllBytes(new File(down, "site/data.bin").toPath()));
        // two threads, where the default is three: two chunks
        assertEquals(2, task.chunks.count());
        assertEquals(AppUtils.agentNames()[2], agent);
    }

    @Test
    public void sizeIsShownOnceTheHeadersOfTheLinkArrive() throws Exception {
        AEditor editor = editor(link);
        // The editor started the service when it opened; building the service from that Intent
        // lets its header request reach the server.
        back = Robolectric.buildService(Back.class, shadowOf(app).getNextStartedService()).create();
        TextView size = editor.findViewById(R.id.editor_size);
        // Polls up to 200 times at 50 ms, about 10 s, until the size field is filled.
        for (int i = 0; i < 200 && size.getText().length() == 0; i++) { Thread.sleep(50); idle(); }
        assertEquals(AppUtils.formatSize(body.length), size.getText().toString());
    }

    /** The editor's name field once the headers of the url arrived, after a name was typed (or none). */
    private String nameOnceSized(String url, String typed) throws Exception {
        ActivityController<AEditor> c = Robolectric.buildActivity(AEditor.class, new Intent(app, AEditor.class).putExtra(Intent.EXTRA_TEXT, url)).setup();
        EditText name = c.get().findViewById(R.id.editor_name);
        if (typed != null) name.setText(typed);
        back = Robolectric.buildService(Back.class, shadowOf(app).getNextStartedService()).create();
        TextView size = c.get().findViewById(R.id.editor_size);
        for (int i = 0; i < 200 && size.getText().length() == 0; i++) { Thread.sleep(50); idle(); }
        // The service and the activity are torn down so the next call starts from scratch.
        back.destroy();
        c.pause().stop().destroy();
        return name.getText().toString();
    }

    @Test
    public void nameTheServerGivesReplacesTheLinksUnlessOneWasTyped() throws Exception {
        String get = link.replace("files/data.bin", "get/7");
        // The link's last segment is "7", and with nothing typed the Content-Disposition name
        // report-7.zip replaces it.
        assertEquals("report-7.zip", nameOnceSized(get, null));
        // A typed name survives the arrival of the headers.
        assertEquals("mine.bin", nameOnceSized(get, "mine.bin"));
        // nameOnceSized already destroyed the service, so the reference is cleared and tearDown
        // does not destroy it twice.
        back = null;
    }

    @Test
    public void sharedLinkAnsweringWithAPageOpensItInWebUnlessWebSentIt() throws Exception {
        String page = link.replace("files/data.bin", "page");
        Robolectric.buildActivity(com.dv.adm.AEditor.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, page)).setup();
        // The text/html answer ends the task in state 4, and the page is handed to Web instead.
        addAndRun(next(AEditor.class), 4);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra(Intent.EXTRA_TEXT));
        // from Web's link menu, where the page is open already
        addAndRun(Robolectric.buildActivity(AEditor.class, new Intent(app, AEditor.class)
                .putExtra(Intent.EXTRA_TEXT, page).putExtra("ModeEdit", 0)).setup().get(), 4);
        // With ModeEdit in the Intent the same error starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openFileTickedInTheSettingsOpensTheFinishedFileAndAPropNamesIt() throws Exception {
        // Taps the S111 entry on the settings screen before any download.
        PrefScreenTest.tap(Robolectric.buildActivity(Pref.class).setup().get(), "S111");
        // The .zip name makes MimeTypeMap give application/zip as the view type.
        DownloadItem task = addAndRun(editor(link.replace("data.bin", "data.zip")), 2);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(new File(task.path)), open.getData());
        assertEquals("application/zip", open.getType());
        // AProp shows the tasks in Main.selection.
        Main.selection = new ArrayList<>(Collections.singletonList(task));
        AProp prop = Robolectric.buildActivity(AProp.class).setup().get();
        prop.findViewById(R.id.prop_pref).performClick();
        assertEquals("Open file", ((TextView) prop.findViewById(R.id.t270)).getText().toString());
    }

    @Test
    public void threadsSetInTheSettingsAreWhatAHostWithoutItsOwnEntryGets() throws Exception {
        // The global thread count, 2, is what a host without an entry of its own gets.
        PrefScreenTest.enter(Robolectric.buildActivity(Pref.class).setup().get(), "SITE_THRD", "2");
        AEditor editor = editor(link);
        editor.findViewById(R.id.editor_site).performClick();
        assertEquals(" 2", ((TextView) next(ASite.class).findViewById(R.id.site_thrd_text)).getText().toString());
        addAndRun(editor, 2);
        ranges.removeIf(r -> r.endsWith("-255"));   // the header requests
        Collections.sort(ranges);
        // Two threads split 1,048,576 bytes at 524,288, so the chunks open at 0 and at the half,
        // both with no end given.
        assertEquals(Arrays.asList("bytes=0-", "bytes=524288-"), ranges);
    }

    @Test
    public void downloadFolderChosenInTheSettingsIsWhereTheNextDownloadLands() throws Exception {
        MainTest.fresh();
        new File(down, "mine").mkdirs();
        Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.main_pref).performClick();
        // Builds Pref from the Intent that Main sent when its settings button was clicked.
        ActivityController<Pref> pref = Robolectric.buildActivity(Pref.class, shadowOf(app).getNextStartedActivity()).setup();
        PrefScreenTest.tap(pref.get(), "DOWN_DIRS");
        APath path = next(APath.class);
        assertEquals(down.getPath(), ((TextView) path.findViewById(R.id.dialog_title)).getText().toString());
        ListView list = path.findViewById(R.id.dialog_list);
        // Clicks the row whose path ends in /mine.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.folder_item2)).getText().toString().endsWith("/mine")) { list.performItemClick(row, i, i); break; }
        }
        path.findViewById(R.id.dialog_okay).performClick();
        idle();
        // Pause and resume so the summary is read after the chosen folder came back.
        pref.pause().resume();
        assertEquals(down + "/mine", pref.get().findPreference("DOWN_DIRS").getSummary().toString());

        AEditor editor = editor(link);
        assertEquals(down + "/mine", text(editor, R.id.editor_path));
        addAndRun(editor, 2);
        assertArrayEquals(body, Files.readAllBytes(new File(down, "mine/data.bin").toPath()));
    }

    @Test
    public void categoriesAndTheFolderRememberedInAPathMakeTheDefaultTarget() {
        AEditor editor = editor(link);
        // With categories off, the target is the download folder itself.
        assertEquals(down.getPath(), text(editor, R.id.editor_path));
        editor.findViewById(R.id.editor_path).performClick();
        APath path = next(APath.class);
        // Turning on categories puts data.bin under the Other category folder.
        path.findViewById(R.id.path_cats).performClick();
        idle();
        assertEquals(down + "/Other", text(editor, R.id.editor_path));
        addFolder(path, "kept");
        // path_reme remembers the folder now shown, kept, as the base for later targets; cancel
        // then leaves without picking.
        path.findViewById(R.id.path_reme).performClick();
        path.findViewById(R.id.dialog_canc).performClick();
        idle();
        editor.findViewById(R.id.editor_okay).performClick();
        // The remembered base, then the category folder, then the name.
        assertEquals(down + "/kept/Other/data.bin", ConfigWriter.getItem(0).path);
    }

    @Test
    public void okInAPathOpenedAgainWithoutMovingTakesTheFolderItShows() {
        AEditor editor = editor(link);
        editor.findViewById(R.id.editor_path).performClick();
        APath path = next(APath.class);
        addFolder(path, "elsewhere");
        // Cancel after creating a folder still leaves APath on it for the next time it opens.
        path.findViewById(R.id.dialog_canc).performClick();
        idle();
        editor.findViewById(R.id.editor_path).performClick();
        path = next(APath.class);
        assertEquals(down + "/elsewhere", ((TextView) path.findViewById(R.id.dialog_title)).getText().toString());
        path.findViewById(R.id.dialog_okay).performClick();
        idle();
        assertEquals(down + "/elsewhere", text(editor, R.id.editor_path));
    }

    @Test
    public void taskHandedOverByAPropIsSavedOnceAndALaterBlankStartIsNew() {
        DownloadItem task = new DownloadItem().init(link, "data.bin");
        ConfigWriter.add(task);
        Main.selection = new ArrayList<>(Collections.singletonList(task));
        // Edit in AProp opens the editor on the selected task.
        Robolectric.buildActivity(AProp.class).setup().get().findViewById(R.id.prop_edit).performClick();
        AEditor editor = next(AEditor.class);
        assertEquals(link, text(editor, R.id.editor_url));
        ((EditText) editor.findViewById(R.id.editor_name)).setText("renamed.bin");
        editor.findViewById(R.id.editor_okay).performClick();
        // The count stays 1: the task is updated in place rather than added a second time.
        assertEquals(1, ConfigWriter.getCount());
        assertEquals("renamed.bin", task.name);
        // After OK the editor returns to AProp.
        next(AProp.class);

        // ReceiverAdd with an empty Intent opens a blank editor whose URL field must not carry the
        // edited task's link.
        new ReceiverAdd().onReceive(app, new Intent());
        assertEquals("", text(next(AEditor.class), R.id.editor_url));
    }

    @Test
    public void emptyOrNonLinkUrlAddsNothing() {
        AEditor editor = Robolectric.buildActivity(AEditor.class, new Intent(app, AEditor.class)).setup().get();
        editor.findViewById(R.id.editor_okay).performClick();
        // OK with an empty URL adds nothing.
        assertEquals(0, ConfigWriter.getCount());
        ((EditText) editor.findViewById(R.id.editor_url)).setText("no link here");
        ((EditText) editor.findViewById(R.id.editor_name)).setText("a.zip");
        editor.findViewById(R.id.editor_okay).performClick();
        // Text with no link in it adds nothing either, even with a name filled in.
        assertEquals(0, ConfigWriter.getCount());
    }
}
