/*
 * Drives the Web browser activity under Robolectric, standing in for the page engine.
 * ShadowLastWebView records each loaded URL, engineLoads pushes a history entry and fires the page
 * callbacks, and idle() drains the main looper after each action so posted work runs. restart()
 * clears the static context, settings and bookmark lists before every test, so each one starts
 * like a new process; tearDown closes whatever activity is still open. The tests cover opening
 * links and search words, the window drawer and back navigation, bookmark and history lists with
 * selection actions, drawer switches, login and certificate dialogs, long-press and download
 * hand-offs to AEditor, video probing against a local HTTP server, the options menu, and the size
 * limits of the window and history lists.
 */
package com.dv.get;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dv.get.all.ReceiverBrow;
import com.dv.get.download.AuthStore;
import com.dv.get.download.Bookmark;
import com.dv.get.download.BookmarkFiles;
import com.dv.get.download.BookmarkStore;
import com.dv.get.download.DownloadThread;
import com.google.android.material.tabs.TabLayout;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.ShadowLastWebView.class)
public class WebTest {
    /** The page engine's stand-in, which also keeps the view that loaded last (Web keeps its hidden views to itself). */
    @Implements(WebView.class)
    public static class ShadowLastWebView extends ShadowWebView {
        /**
         * This is static, so a test can reach a view that was never put into the page area. It is
         * not reset between tests and holds whichever view loaded most recently.
         */
        static WebView last;
        @RealObject WebView real;
        /**
         * Calling super first keeps the shadow's own record of the URL, which loaded() reads,
         * before the view is noted.
         */
        @Implementation @Override protected void loadUrl(String url) { super.loadUrl(url); last = real; }
    }

    /**
     * Held in a field so tearDown can close the activity; null means there is nothing to close.
     */
    private ActivityController<Web> c;
    private Web web;

    /** A new process: no context, settings or bookmarks in memory (BookmarkFiles reads its files again). */
    static void restart() throws Exception {
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        Pref.store = null;
        // Both fields are static, hence the null receiver. setAccessible lets the reset work
        // whatever their access modifiers are.
        Field loaded = BookmarkFiles.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Field lists = BookmarkStore.class.getDeclaredField("lists");
        lists.setAccessible(true);
        // lists holds one list per tab index, as BookmarkStore.list(tab) returns them. Clearing
        // them empties memory only; the files stay, so what comes back depends on BookmarkFiles
        // reading again.
        for (ArrayList<?> l : (ArrayList<?>[]) lists.get(null)) l.clear();
    }

    @Before public void setUp() throws Exception { restart(); }
    /**
     * c is null when no activity was started, or when a test already destroyed its own and nulled
     * the field, so destroy never runs twice.
     */
    @After public void tearDown() { if (c != null) c.pause().stop().destroy(); }

    private Web start(Intent i) {
        // setup() runs the lifecycle up to resumed and visible; the following idle lets posted
        // start-up work, such as the first load, run before the test looks.
        c = Robolectric.buildActivity(Web.class, i).setup();
        idle();
        return web = c.get();
    }

    /** The notification's browser button: its broadcast reaches ReceiverBrow, which starts the browser. */
    private static Intent fromNotification() {
        // The intent is empty, as the notification's broadcast would be. The activity the receiver
        // starts is then taken from the application's queue of started activities.
        new ReceiverBrow().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        return started();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The WebView the page area shows, or null. */
    private WebView page() {
        RelativeLayout p = web.findViewById(R.id.brow_page);
        // Only child 0 is read. An empty page area means no window page is shown, as after tapping
        // the first window.
        return p.getChildCount() == 0 ? null : (WebView) p.getChildAt(0);
    }

    private static String loaded(WebView v) { return shadowOf(v).getLastLoadedUrl(); }

    /** What the page engine does for a load: a history entry, then the page callbacks. */
    private static void engineLoads(WebView v) {
        String url = loaded(v);
        // The shadow builds no history on its own, so the entry is pushed before the callbacks,
        // letting back navigation and the drawer see the page.
        shadowOf(v).pushEntryToHistory(url);
        WebViewClient client = shadowOf(v).getWebViewClient();
        client.onPageStarted(v, url, null);
        client.onPageFinished(v, url);
        // Runs whatever the page callbacks posted to the main looper, such as updating the window
        // list and history.
        idle();
    }

    private AutoCompleteTextView edit() { return web.getSupportActionBar().getCustomView().findViewById(R.id.linkEdit); }

    private void type(String text) {
        AutoCompleteTextView e = edit();
        e.setText(text);
        // Only the ACTION_DOWN of Enter is sent; that is enough for the field to load its text.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    @Test
    public void opensIncomingUrlTypedUrlAndSearchWords() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a.html")));
        assertEquals("http://127.0.0.1/a.html", loaded(page()));
        type("127.0.0.1/b.html");
        assertEquals("http://127.0.0.1/b.html", loaded(page()));
        // Text with a space is treated as search words: the space is encoded as %20 in the query.
        type("cheap flights");
        assertEquals("https://www.google.com/search?q=cheap%20flights", loaded(page()));
        // one browser: a later start reaches the running one (its windows and views are static)
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, web.getPackageManager().getActivityInfo(web.getComponentName(), 0).launchMode);
        // The link is taken from the middle of free text in EXTRA_TEXT, not from the intent's
        // data.
        c.newIntent(new Intent().putExtra(Intent.EXTRA_TEXT, "look at http://127.0.0.1/c.html please"));
        idle();
        WebView v = page();
        assertEquals("http://127.0.0.1/c.html", loaded(v));
        c.newIntent(fromNotification()); // no link: the page stays
        idle();
        assertSame(v, page());
    }

    @Test
    public void intentWithTheShownUrlKeepsThePage() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a.html")));
        WebView v = page();
        engineLoads(v);
        // Same URL as the shown page: no new view is made, so the page identity holds.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a.html")));
        idle();
        assertSame(v, page());
    }

    private ExpandableListView drawer() { return web.findViewById(R.id.brow_drawer_list); }

    /** Row i of the drawer's window group, as the list shows it. */
    private View windowRow(int i) {
        ExpandableListView l = drawer();
        return l.getExpandableListAdapter().getChildView(0, i, false, null, l);
    }

    private void tapWindow(int i) {
        // The flat position is 1 + i because the group header occupies position 0 before child i;
        // the id passed is i.
        drawer().performItemClick(windowRow(i), 1 + i, i);
        idle();
    }

    private String windowTitle(int i) { return ((TextView) windowRow(i).findViewById(R.id.win_title)).getText().toString(); }

    private int windowCount() { return drawer().getExpandableListAdapter().getChildrenCount(0); }

    @Test
    public void windowsAreListedShownClosedAndBackWalksHistory() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a1.html")));
        WebView a = page();
        engineLoads(a);
        // One load gives two rows: the first window and the page's. Only the first row hides its
        // close button, so it cannot be closed.
        assertEquals(2, windowCount());
        assertEquals(View.GONE, windowRow(0).findViewById(R.id.win_close).getVisibility());
        assertEquals(View.VISIBLE, windowRow(1).findViewById(R.id.win_close).getVisibility());
        type("http://127.0.0.1/a2.html");
        engineLoads(a);
        // Loading a2 in the same window replaces its entry rather than adding a row.
        assertEquals(2, windowCount());

        tapWindow(0); // the first window: no page, the bookmark tabs
        assertNull(page());
        type("http://127.0.0.1/b.html");
        WebView b = page();
        assertNotSame(a, b);
        engineLoads(b);
        // The newest window is listed at row 1, older ones after it; a row's title shows the page
        // URL.
        assertEquals(3, windowCount());
        assertEquals("http://127.0.0.1/b.html", windowTitle(1));
        assertEquals("http://127.0.0.1/a2.html", windowTitle(2));

        tapWindow(2);
        assertSame(a, page());
        // Row 1 is b at this point, being the newest window.
        windowRow(1).findViewById(R.id.win_close).performClick(); // closes b
        idle();
        assertEquals(2, windowCount());
        assertEquals("http://127.0.0.1/a2.html", windowTitle(1));

        web.onBackPressed(); // a2 -> a1
        // The first back press has history to walk, so it calls goBack once instead of closing the
        // window.
        assertEquals(1, shadowOf(a).getGoBackInvocations());
        web.onBackPressed(); // no history left: the window closes
        idle();
        assertEquals(1, windowCount());
        assertNull(page());
        // With no window left but the first, the bookmark pager shows again.
        assertEquals(View.VISIBLE, web.findViewById(R.id.brow_viewpager).getVisibility());
    }

    private void menu(int id) {
        web.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    /** Lets the refresh task tick (about every 100 ms) till the list of a tab is filled, and lays it out. */
    private RecyclerView list(int tab) throws InterruptedException {
        idle();
        for (Fragment f : web.getSupportFragmentManager().getFragments()) {
            Web.PageFragment p = (Web.PageFragment) f;
            // Each fragment carries its tab index in its arguments; fragments for other tabs are
            // skipped.
            if (p.getArguments().getInt("  |  ") != tab) continue;
            // Waits in real time, up to 50 tries of 100 ms (about 5 s), idling after each, and
            // stops as soon as the adapter has rows.
            for (int k = 0; k < 50 && p.adapter.getItemCount() == 0; k++) { Thread.sleep(100); idle(); }
            // Measuring and laying out at 480x800 makes the RecyclerView create its view holders;
            // without this, row() finds none.
            p.recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            p.recycler.layout(0, 0, 480, 800);
            return p.recycler;
        }
        return null;
    }

    /**
     * This only works for positions laid out by list(); for others the holder is null and itemView
     * throws.
     */
    private static View row(RecyclerView l, int i) { return l.findViewHolderForAdapterPosition(i).itemView; }

    private static String rowTitle(RecyclerView l, int i) { return ((TextView) row(l, i).findViewById(R.id.book_name)).getText().toString(); }

    @Test
    public void bookmarksAndHistorySurviveRestartAndOpen() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a.html")));
        engineLoads(page());
        menu(R.id.menu_book);
        // menu_book adds the shown page to the bookmarks and confirms with this toast.
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        type("http://localhost/b.html");
        engineLoads(page());
        // The first activity is destroyed before restart so the second start is a new instance; c
        // is reassigned by start.
        c.pause().stop().destroy();

        restart();
        start(fromNotification());
        TabLayout tabs = web.findViewById(R.id.brow_tablayout);
        // Both lists are read after restart, so their rows come from the files written before.
        RecyclerView bookmarks = list(0), history = list(1);
        assertEquals("BOOKMARKS (1)", tabs.getTabAt(0).getText().toString());
        // Tab labels carry the list sizes: one bookmark, two history entries, newest first.
        assertEquals("HISTORY (2)", tabs.getTabAt(1).getText().toString());
        assertEquals("http://localhost/b.html", rowTitle(history, 0));
        assertEquals("http://127.0.0.1/a.html", rowTitle(history, 1));
        assertEquals("http://127.0.0.1/a.html", rowTitle(bookmarks, 0));
        ListAdapter hosts = edit().getAdapter();
        // The link field's suggestions hold one entry per host visited, in the order checked
        // below.
        assertEquals(2, hosts.getCount());
        assertEquals("127.0.0.1", hosts.getItem(0));
        assertEquals("localhost", hosts.getItem(1));

        ListView drop = new ListView(web); // the suggestions' drop-down
        drop.setAdapter(hosts);
        edit().getOnItemClickListener().onItemClick(drop, null, 0, 0);
        assertEquals("http://127.0.0.1/a.html", loaded(page()));
        row(history, 0).performClick();
        assertEquals("http://localhost/b.html", loaded(page()));
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    private static void click(AlertDialog d, int id) { d.findViewById(id).performClick(); idle(); }

    /**
     * Entries are added from last to first, so urls[0] ends at the top of list 1. For example,
     * history("c","b","a") gives c, b, a; this relies on each new Bookmark in list 1 going on top,
     * as the 512-entry test shows.
     */
    private static void history(String... urls) { for (int k = urls.length - 1; k >= 0; k--) new Bookmark(1, urls[k], "t" + k); }

    private static String urls(int tab) {
        StringBuilder b = new StringBuilder();
        // The common prefix is stripped so the order reads as short words such as "c a b".
        for (Bookmark m : BookmarkStore.list(tab)) b.append(m.url.replace("http://127.0.0.1/", "")).append(' ');
        return b.toString().trim();
    }

    @Test
    public void selectedRowsAreRemovedMovedEditedAndReloaded() throws Exception {
        history("http://127.0.0.1/c", "http://127.0.0.1/b", "http://127.0.0.1/a");
        start(fromNotification());
        ((ViewPager) web.findViewById(R.id.brow_viewpager)).setCurrentItem(1);
        RecyclerView l = list(1);
        // The long press selects row 2, which is a, and shows the bottom action bar.
        assertTrue(row(l, 2).performLongClick()); // a
        assertEquals(View.VISIBLE, web.findViewById(R.id.brow_bottom).getVisibility());
        // Up moves a above b; down then restores c b a.
        web.findViewById(R.id.contex_up).performClick();
        assertEquals("c a b", urls(1));
        web.findViewById(R.id.contex_down).performClick();
        assertEquals("c b a", urls(1));

        web.findViewById(R.id.contex_edit).performClick();
        AlertDialog d = dialog();
        assertEquals("http://127.0.0.1/a", ((EditText) d.findViewById(R.id.dialog_edit2)).getText().toString());
        ((EditText) d.findViewById(R.id.dialog_edit1)).setText("Page A");
        click(d, R.id.dialog_okay);
        // After the moves, a is at index 2, and the dialog's first field renames it.
        assertEquals("Page A", BookmarkStore.list(1).get(2).title);

        l = list(1);
        row(l, 1).performLongClick(); // b
        web.findViewById(R.id.contex_remove).performClick();
        idle();
        assertEquals("c a", urls(1));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        l = list(1);
        row(l, 0).performLongClick(); // c
        web.findViewById(R.id.contex_anew).performClick();
        // contex_anew loads c in a view that never enters the page area, so only ShadowLastWebView
        // can reach it.
        WebView hidden = ShadowLastWebView.last;
        assertEquals("http://127.0.0.1/c", loaded(hidden));
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        WebChromeClient chrome = shadowOf(hidden).getWebChromeClient();
        chrome.onReceivedTitle(hidden, "Page C");
        chrome.onReceivedIcon(hidden, icon);
        // The title and icon the hidden view received are written into history entry c, and the
        // finished load ends selection mode, hiding the bottom bar.
        shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "http://127.0.0.1/c");
        Bookmark c0 = BookmarkStore.list(1).get(0);
        assertEquals("Page C", c0.title);
        assertSame(icon, c0.icon);
        assertEquals(View.GONE, web.findViewById(R.id.brow_bottom).getVisibility());
    }

    private boolean menuShows(int id) {
        MenuItem m = ((Toolbar) web.findViewById(R.id.brow_toolbar)).getMenu().findItem(id);
        return m != null && m.isVisible();
    }

    @Test
    public void drawerSwitchesAreSavedAndAppliedOnTheNextLoad() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a.html")));
        WebView a = page();
        engineLoads(a);
        assertEquals(1, BookmarkStore.list(1).size());
        // The pop-up message carries a WebViewTransport of a; the activity puts the new window's
        // view into it, as checked two lines down.
        Message popup = new Handler(Looper.getMainLooper()).obtainMessage();
        popup.obj = a.new WebViewTransport();
        assertTrue(shadowOf(a).getWebChromeClient().onCreateWindow(a, false, true, popup)); // tabs on: a new window takes it
        assertNotSame(a, page());
        assertSame(page(), ((WebView.WebViewTransport) popup.obj).getWebView());
        ExpandableListView l = drawer();
        View switches = l.getExpandableListAdapter().getChildView(1, 0, true, null, l);
        // Each of the six switches is clicked once, flipping its saved boolean: five become false
        // and BROW_DESK becomes true.
        for (int id : new int[] {R.id.check_select_w1, R.id.check_select_w2, R.id.check_select_w3, R.id.check_select_w4, R.id.check_select_w5, R.id.check_select_w6})
            switches.findViewById(id).performClick();
        SharedPreferences p = AppUtils.prefs();
        assertFalse(p.getBoolean("BROW_FIND_2", true));
        assertFalse(p.getBoolean("BROW_IMAG", true));
        assertFalse(p.getBoolean("BROW_JAVA", true));
        assertFalse(p.getBoolean("BROW_HIST", true));
        assertTrue(p.getBoolean("BROW_DESK", false));
        assertFalse(p.getBoolean("BROW_TABS", true));
        // Turning history off emptied the history list, which held one entry.
        assertEquals(0, BookmarkStore.list(1).size());

        WebView v = page();
        // The new settings do not touch view a; they take effect on v at its next load.
        assertTrue(a.getSettings().getJavaScriptEnabled());
        type("http://127.0.0.1/b.html");
        assertFalse(v.getSettings().getLoadsImagesAutomatically());
        assertFalse(v.getSettings().getJavaScriptEnabled());
        // The user agent is the one at index 2 of AppUtils.userAgents() once BROW_DESK is on.
        assertEquals(AppUtils.userAgents()[2], v.getSettings().getUserAgentString());
        engineLoads(v);
        // With history off, the finished load adds no entry.
        assertEquals(0, BookmarkStore.list(1).size());
        shadowOf(v).getWebViewClient().onLoadResource(v, "http://127.0.0.1/clip.mp4");
        idle();
        assertFalse(menuShows(R.id.menu_auto));
        // With tabs off, onCreateWindow still returns true, but it shows a toast and keeps the
        // current page instead of opening a window.
        assertTrue(shadowOf(v).getWebChromeClient().onCreateWindow(v, false, true, Message.obtain()));
        idle();
        assertEquals("Pop-up blocked", ShadowToast.getTextOfLatestToast());
        assertSame(v, page());
    }

    /** What the page engine hands over with an HTTP login request: it records the answer. */
    static final class Auth extends HttpAuthHandler {
        String answer;
        /**
         * User and password are joined with ":" so one string records the answer.
         */
        @Override public void proceed(String user, String password) { answer = user + ":" + password; }
        @Override public void cancel() { answer = "cancel"; }
    }

    /**
     * Records what the activity answered to a certificate error, as Auth does for logins.
     */
    static final class Ssl extends SslErrorHandler {
        String answer;
        @Override public void proceed() { answer = "proceed"; }
        @Override public void cancel() { answer = "cancel"; }
    }

    @Test
    public void httpLoginIsAskedStoredAndReusedAndSslErrorsAsk() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/secret/")));
        WebView v = page();
        WebViewClient client = shadowOf(v).getWebViewClient();
        Auth first = new Auth();
        // The first request for this host finds no stored login, so the sign-in dialog opens.
        client.onReceivedHttpAuthRequest(v, first, "127.0.0.1", "realm");
        AlertDialog d = dialog();
        assertEquals("Sign in", ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
        ((EditText) d.findViewById(R.id.dialog_edit1)).setText("bob");
        ((EditText) d.findViewById(R.id.dialog_edit2)).setText("pw");
        click(d, R.id.dialog_okay);
        assertEquals("bob:pw", first.answer);
        // The login is stored per host, so the same answer can be given again without asking.
        assertEquals("pw", AuthStore.credentialsFor("127.0.0.1").password);

        for (int k = 0; k < 4; k++) { // the stored login is tried four times in a row
            Auth again = new Auth();
            client.onReceivedHttpAuthRequest(v, again, "127.0.0.1", "realm");
            assertEquals("bob:pw", again.answer);
            // No new dialog opens while the stored login is being reused.
            assertSame(d, dialog());
        }
        Auth fifth = new Auth();
        client.onReceivedHttpAuthRequest(v, fifth, "127.0.0.1", "realm");
        // The fifth request gets no automatic answer; a new dialog asks instead, and cancelling it
        // leaves the activity clear for the checks below.
        assertNull(fifth.answer);
        assertNotSame(d, dialog());
        click(dialog(), R.id.dialog_canc);

        Ssl ssl = new Ssl();
        SslCertificate cert = new SslCertificate("127.0.0.1", "test", "20200101000000Z", "20210101000000Z");
        // SSL_EXPIRED selects the expired-certificate message, followed by the question.
        client.onReceivedSslError(v, ssl, new SslError(SslError.SSL_EXPIRED, cert, "https://127.0.0.1/"));
        d = dialog();
        assertEquals("The certificate has expired.\nContinue anyway?", ((TextView) d.findViewById(R.id.dialog_mess)).getText().toString());
        click(d, R.id.dialog_okay);
        assertEquals("proceed", ssl.answer);
        Ssl other = new Ssl();
        client.onReceivedSslError(v, other, new SslError(SslError.SSL_UNTRUSTED, cert, "https://127.0.0.1/"));
        // An untrusted certificate also asks; cancelling passes cancel to that handler.
        click(dialog(), R.id.dialog_canc);
        assertEquals("cancel", other.answer);
    }

    @Test
    public void aSecondSslErrorOrLoginCancelsTheOpenDialogsRequest() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/")));
        WebView v = page();
        WebViewClient client = shadowOf(v).getWebViewClient();
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("127.0.0.1", "test", "20200101000000Z", "20210101000000Z"), "https://127.0.0.1/");
        Ssl first = new Ssl(), second = new Ssl();
        client.onReceivedSslError(v, first, error);
        AlertDialog d = dialog();
        // A second error cancels the first handler and dismisses its dialog; the new dialog then
        // answers the second handler.
        client.onReceivedSslError(v, second, error);
        assertEquals("cancel", first.answer);
        assertFalse(d.isShowing());
        click(dialog(), R.id.dialog_okay);
        assertEquals("proceed", second.answer);

        Auth one = new Auth(), two = new Auth();
        client.onReceivedHttpAuthRequest(v, one, "localhost", "realm");
        d = dialog();
        // Logins follow the same rule: the second request cancels the first and dismisses its
        // dialog.
        client.onReceivedHttpAuthRequest(v, two, "localhost", "realm");
        assertEquals("cancel", one.answer);
        assertFalse(d.isShowing());
    }

    private static Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    private static void longPress(WebView v, int type, String url) {
        // The hit-test result is set before the long-click listener runs, because the listener
        // reads it to know what was pressed.
        shadowOf(v).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        assertTrue(shadowOf(v).getOnLongClickListener().onLongClick(v)); // the engine's delegate passes the long press on
        idle();
    }

    @Test
    public void longPressOnLinkOpensNewWindowBookmarksOrDownloads() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/page.html")));
        WebView v = page();
        engineLoads(v);
        // A cookie for the shown page; it is passed on to the editor with the link.
        CookieManager.getInstance().setCookie("http://127.0.0.1/page.html", "sid=7");
        String link = "http://127.0.0.1/files/movie.zip";

        longPress(v, WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        assertEquals(link, ((TextView) dialog().findViewById(R.id.dialog_title)).getText().toString());
        // dialog_load hands the link to AEditor with ModeEdit 0, the shown page as Backup, and
        // that page's cookie.
        click(dialog(), R.id.dialog_load);
        Intent i = started();
        assertEquals(AEditor.class.getName(), i.getComponent().getClassName());
        assertEquals(link, i.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, i.getIntExtra("ModeEdit", -1));
        assertEquals("http://127.0.0.1/page.html", i.getStringExtra("Backup"));
        assertEquals("sid=7", i.getStringExtra("Cookie"));

        longPress(v, WebView.HitTestResult.IMAGE_TYPE, link);
        // For an image, okay leads to a bookmark dialog pre-filled with the link's last path
        // segment; confirming adds it to list 0.
        click(dialog(), R.id.dialog_okay);
        AlertDialog d = dialog();
        assertEquals("movie.zip", ((EditText) d.findViewById(R.id.dialog_edit1)).getText().toString());
        click(d, R.id.dialog_okay);
        assertEquals(link, BookmarkStore.list(0).get(0).url);
        assertEquals("movie.zip", BookmarkStore.list(0).get(0).title);

        longPress(v, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, link);
        // For an image link, dialog_canc opens the link in a new window.
        click(dialog(), R.id.dialog_canc);
        WebView w = page();
        assertNotSame(v, w);
        assertEquals(link, loaded(w));
        engineLoads(w);
        // Three windows: the first, v and w.
        assertEquals(3, windowCount());
    }

    @Test
    public void pageDownloadGoesToTheEditorAndTheActivityCloses() {
        // as DownloadThread2 opens a link that answered with a web page
        start(new Intent().putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/get?id=5").putExtra("ModeEdit", 1));
        WebView v = page();
        engineLoads(v);
        CookieManager.getInstance().setCookie("http://127.0.0.1/get?id=5", "k=v");
        // The download URL differs from the page; the editor receives it, with the ModeEdit the
        // browser was started with, the page as Backup and the page's cookie.
        shadowOf(v).getDownloadListener().onDownloadStart("http://127.0.0.1/real.bin", "agent", "attachment", "application/octet-stream", 10);
        Intent i = started();
        assertEquals(AEditor.class.getName(), i.getComponent().getClassName());
        assertEquals("http://127.0.0.1/real.bin", i.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, i.getIntExtra("ModeEdit", -1));
        assertEquals("http://127.0.0.1/get?id=5", i.getStringExtra("Backup"));
        assertEquals("k=v", i.getStringExtra("Cookie"));
        assertTrue(web.isFinishing()); // started for that page, and it was the only one
    }

    @Test
    public void foundVideoIsProbedAndOfferedInTheMenu() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the video URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger probes = new AtomicInteger();
        server.createContext("/", ex -> {
            probes.incrementAndGet();
            ex.getResponseHeaders().add("Content-Type", "video/mp4");
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"Holiday.mp4\"");
            // The total in Content-Range depends on the path: 8192 for "big", 4096 otherwise. Each
            // answer is 206 with 256 body bytes.
            ex.getResponseHeaders().add("Content-Range", "bytes 0-255/" + (ex.getRequestURI().getPath().contains("big") ? 8192 : 4096));
            ex.sendResponseHeaders(206, 256);
            ex.getResponseBody().write(new byte[256]);
            ex.close();
        });
        server.start();
        // the browser is opened from Main or the service's notification: the service runs
        ServiceController<Back> back = Robolectric.buildService(Back.class).create();
        try {
            start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/page.html")));
            WebView v = page();
            engineLoads(v);
            assertFalse(menuShows(R.id.menu_auto));
            String video = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/big.mp4";
            shadowOf(v).getWebViewClient().onLoadResource(v, video.replace("big", "small"));  // the smaller one first
            shadowOf(v).getWebViewClient().onLoadResource(v, video);
            // The stylesheet is not probed: only the two video URLs reach the server, as the probe
            // count shows.
            shadowOf(v).getWebViewClient().onLoadResource(v, "http://127.0.0.1/style.css");
            idle();
            // The probes run on DownloadThread instances; each is joined for up to 5 s before the
            // results are checked.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof DownloadThread) t.join(5000);
            assertEquals(2, probes.get());
            assertTrue(menuShows(R.id.menu_auto));
            menu(R.id.menu_auto);
            Intent i = started();
            assertEquals(AEditor.class.getName(), i.getComponent().getClassName());
            // Of the two videos, the one offered is the big one, with the file name taken from
            // Content-Disposition.
            assertEquals(video, i.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("Holiday.mp4", i.getStringExtra("com.android.extra.filename"));
            assertEquals("http://127.0.0.1/page.html", i.getStringExtra("Backup"));
        } finally { back.destroy(); server.stop(0); }
    }

    @Test
    public void optionsMenuActs() {
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "org.example.chat";
        share.activityInfo.name = "org.example.chat.Send";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), share);
        Web.shareTargets.clear();
        start(fromNotification()); // the bookmark tabs
        type("http://127.0.0.1/a1.html");
        WebView v = page();
        engineLoads(v);
        type("http://127.0.0.1/a2.html");
        engineLoads(v);
        WebChromeClient chrome = shadowOf(v).getWebChromeClient();
        chrome.onProgressChanged(v, 40);
        idle();
        // While loading (progress 40) stop shows and reload is hidden; at 100 it is the other way
        // round.
        assertTrue(menuShows(R.id.menu_stop));
        assertFalse(menuShows(R.id.menu_anew));
        chrome.onProgressChanged(v, 100);
        idle();
        assertFalse(menuShows(R.id.menu_stop));
        assertTrue(menuShows(R.id.menu_anew));

        menu(R.id.menu_back);
        assertEquals(1, shadowOf(v).getGoBackInvocations());
        menu(R.id.menu_forward);
        assertEquals(1, shadowOf(v).getGoForwardInvocations());
        menu(R.id.menu_back);
        menu(R.id.menu_anew); // reload: the page in front is a1 again
        assertEquals("http://127.0.0.1/a1.html", loaded(v));

        menu(R.id.menu_home);
        assertEquals(Main.class.getName(), started().getComponent().getClassName());
        menu(R.id.menu_pref);
        assertEquals(Pref.class.getName(), started().getComponent().getClassName());
        menu(R.id.menu_open);
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://127.0.0.1/a1.html", i.getDataString());

        // Share targets are filled after a delay; advancing the main looper by 600 ms lets that
        // run.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // share targets fill in
        // The share target is added to the toolbar menu with id -1, and selecting that id sends
        // the page.
        MenuItem target = ((Toolbar) web.findViewById(R.id.brow_toolbar)).getMenu().findItem(-1);
        assertEquals("org.example.chat.Send", Web.shareTargets.get(0).activityName);
        assertNotNull(target);
        menu(-1);
        i = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("org.example.chat.Send", i.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a1.html", i.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.menu_close);
        assertNull(page());
        // Closing the only page window leaves just the first window and the bookmark tabs.
        assertEquals(1, windowCount());
        web.findViewById(R.id.footer_pref).performClick(); // the tabs' menu keeps these in the drawer's footer
        assertEquals(Pref.class.getName(), started().getComponent().getClassName());
        assertFalse(web.isFinishing());
        menu(R.id.menu_exit);
        // Exit finishes the activity after a delay; advancing by 60 ms is enough.
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        assertTrue(web.isFinishing());
    }

    @Test
    public void listRebindsAllRowsOnlyWhenItsSignatureChanges() throws Exception {
        history("http://127.0.0.1/a", "http://127.0.0.1/b");
        start(fromNotification());
        RecyclerView l = list(1);
        Web.WindowsAdapter adapter = (Web.WindowsAdapter) l.getAdapter();
        int[] rebinds = {0};
        // Counts whole-list change notifications, not per-row ones.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() { @Override public void onChanged() { rebinds[0]++; } });
        BookmarkStore.list(1).get(0).title = "renamed"; // same rows: only those on screen are bound again
        // Same rows in the same order: no whole-list change, yet the visible row shows the new
        // title.
        adapter.refreshData();
        assertEquals(0, rebinds[0]);
        assertEquals("renamed", rowTitle(l, 0));
        Collections.swap(BookmarkStore.list(1), 0, 1); // same rows, other order
        // Same rows in another order change the signature: one whole-list change.
        adapter.refreshData();
        assertEquals(1, rebinds[0]);
        Web.selected.add(BookmarkStore.list(1).get(0)); // a selection counts too
        adapter.refreshData();
        assertEquals(2, rebinds[0]);
        // selected is static, so it is cleared to keep later tests free of a selection.
        Web.selected.clear();
    }

    @Test
    public void windowListKeepsTheFirstWindowAndAtMost17() {
        start(fromNotification());
        // Each round opens the first window and loads a new page, adding a window each time.
        for (int k = 0; k < 20; k++) {
            tapWindow(0);
            type("http://127.0.0.1/p" + k);
            engineLoads(page());
        }
        // The list is capped at 17: the first window plus the 16 newest, so p19 sits at row 1 and
        // p4 at row 16, while p0 to p3 are dropped.
        assertEquals(17, windowCount());
        assertEquals("New window", windowTitle(0));
        assertEquals("http://127.0.0.1/p19", windowTitle(1));
        assertEquals("http://127.0.0.1/p4", windowTitle(16));
    }

    @Test
    public void historyHoldsAt512AndARevisitMovesToTheTop() throws Exception {
        String[] urls = new String[512];
        for (int k = 0; k < 512; k++) urls[k] = "http://127.0.0.1/h" + k;
        // The 512 entries fill the list, with h0 at the top and h511 at the end.
        history(urls);
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/new")));
        WebView v = page();
        engineLoads(v);
        assertEquals(512, BookmarkStore.list(1).size());
        // The new visit goes on top and pushes h511 out, so the size stays 512 and h510 is now
        // last.
        assertEquals("http://127.0.0.1/new", BookmarkStore.list(1).get(0).url);
        assertEquals("http://127.0.0.1/h510", BookmarkStore.list(1).get(511).url);
        type("http://127.0.0.1/h7");
        engineLoads(v);
        // A revisit moves h7 to the top without growing the list or duplicating the entry.
        assertEquals(512, BookmarkStore.list(1).size());
        assertEquals("http://127.0.0.1/h7", BookmarkStore.list(1).get(0).url);
        assertEquals("http://127.0.0.1/new", BookmarkStore.list(1).get(1).url);
        c.pause().stop().destroy();
        c = null;
        // After restart the list is read again from the files, keeping the size and the order.
        restart();
        assertEquals(512, BookmarkStore.list(1).size());
        assertEquals("http://127.0.0.1/h7", BookmarkStore.list(1).get(0).url);
    }
}
