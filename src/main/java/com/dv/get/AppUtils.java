/*
 * Static services for the rest of the app, all running on the one application context that init
 * stores, so init (or attachActivity) must run before anything else here. Settings go through the
 * default SharedPreferences that Pref also reads; toasts are posted to the main looper, so any
 * thread may call them. Text helpers turn URLs into hosts and file names and names into category
 * indexes that the folder helpers use for sub-folders. The service calls prepare and release
 * around its run to start and end the widget redraw loop, whose PendingIntent and AlarmManager are
 * kept in shared statics.
 */
package com.dv.get;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.system.Os;
import android.system.StructStatVfs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;
import com.dv.get.download.Scheduler;
import com.souca.idm.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app-wide helper, also reached as AppHelper (which must stay empty). Everything is static: the application
 * context, resources, the settings store Pref uses, toasts, activity and service starts, local broadcasts,
 * notifications, formatting, URL and file-name rules, device state and switches, the widget loop, dialogs, styling.
 */
public class AppUtils {
    /**
     * Protected rather than private so AppHelper can extend it; no instance is needed for any
     * member.
     */
    protected AppUtils() {}

    public static Context appContext;
    /** Keeps Back's monitor loop alive; clearing it ends the loop and the service. */
    public static volatile boolean keepRunning;
    private static final Handler main = new Handler(Looper.getMainLooper());

    // ---- lifecycle

    /** Setup before an activity sets its theme: the context, the settings, the KitKat folder. */
    public static void init(Context c) {
        // The first context wins; later calls leave it unchanged.
        if (appContext == null) appContext = c;
        if (Pref.store == null) Pref.load();
        // getExternalFilesDirs lists one entry per volume, and an unmounted one is null, so only a
        // present last volume sets kitkatPath.
        if (isKitkat()) { File[] d = c.getExternalFilesDirs(null); if (d[d.length - 1] != null) kitkatPath = d[d.length - 1].getPath(); }
    }
    /**
     * Any failure during setup, including loading the settings, reports not ready instead of
     * throwing.
     */
    public static boolean isReady(Context c) { try { init(c); return Pref.store != null; } catch (Throwable e) { return false; } }
    public static void attachActivity(AppCompatActivity a) { if (appContext == null) appContext = a.getApplicationContext(); }
    public static int getThemeId() { return Pref.theme == 0 ? R.style.ThemeLight : R.style.ThemeBlack; }
    /**
     * keepRunning is set before the start so the service's loop does not end at once.
     */
    public static void startService(Context c) { keepRunning = true; c.startService(new Intent(c, Back.class)); }
    public static void autoStart(Context c) { startService(c); }
    /** Arms or cancels the schedule alarms after the plan settings changed. */
    public static void updateSchedule() { Scheduler.init(); }
    /** After a planning stop: re-arms passed alarms for their next time, drops those no longer wanted. */
    public static void refreshState() { Scheduler.update(ConfigWriter.getAll()); }
    public static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }
    public static void log(String s) { Log.d("ADM", s); }
    /** Service start: the widget loop runs while widgets are placed. */
    public static void prepare() {
        // |= keeps the flag once set; a failing widget query leaves it unchanged rather than
        // clearing it.
        try { widgetEnabled |= AppWidgetManager.getInstance(appContext).getAppWidgetIds(new ComponentName(appContext, Deep.class)).length != 0; } catch (Throwable ignored) {}
        if (widgetEnabled) startWidgetUpdates();
    }
    /** Service stop: ends the widget loop; redraw shows the widgets once more, now idle. */
    public static void release(boolean redraw) { if (widgetEnabled) stopWidgetUpdates(redraw); }
    /** Service stop: silences a sound still playing. */
    public static void releaseAll() { if (ringtone != null) ringtone.stop(); ringtone = null; }

    // ---- resources and settings

    public static String getString(int id) { return appContext.getString(id); }
    /**
     * Order matters: the index is DownloadItem.state, so 0 is "stopped" and 5 "updating".
     */
    private static final String[] STATES = {"stopped", "downloading", "complete", "queued", "error", "updating"};
    /**
     * Index 0..6 is what fileType returns and what displayPath appends as a sub-folder.
     */
    private static final String[] CATS = {"Other", "Video", "Music", "Images", "Documents", "Archives", "Programs"};
    /** Names of DownloadItem.state 0..5. */
    public static String[] getStatusNames() { return STATES; }
    /** Names of the fileType categories, also their sub-folders. */
    public static String[] getCategoryNames() { return CATS; }
    /** The default store, the same one Pref.load reads. */
    public static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(appContext); }
    public static SharedPreferences.Editor editor() { return prefs().edit(); }
    public static boolean getPref(String key) { return prefs().getBoolean(key, false); }
    public static boolean hasFlag(String key) { return getPref(key); }
    public static void togglePref(String key) { putBoolean(key, !getPref(key)); }
    /**
     * commit writes synchronously, so a following read of prefs() already sees the value.
     */
    public static void putBoolean(String key, boolean v) { editor().putBoolean(key, v).commit(); }
    public static void putString(String key, String v) { editor().putString(key, v).commit(); }
    /** A note may show until it is switched off, so an unknown one is on. */
    public static boolean isNoteEnabled(String name) { return prefs().getBoolean(name, true); }
    public static void setNoteEnabled(String name, boolean on) { putBoolean(name, on); }

    // ---- activities, broadcasts, toasts

    /** Starts from the app context in a new task; a start that fails shows the s063 error toast. */
    public static void startActivity(Intent i) {
        // NEW_TASK is needed because appContext is not an activity; the catch turns any failing
        // start into a long toast.
        try { appContext.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Throwable e) { errorToast(R.string.s063); }
    }
    public static void sendLocal(Intent i) { LocalBroadcastManager.getInstance(appContext).sendBroadcast(i); }
    public static void registerReceiver(BroadcastReceiver r, IntentFilter f) { LocalBroadcastManager.getInstance(appContext).registerReceiver(r, f); }
    public static void unregisterReceiver(BroadcastReceiver r) { LocalBroadcastManager.getInstance(appContext).unregisterReceiver(r); }
    /** Toasts go through the main looper, so any thread may call them; errors stay longer. */
    private static void show(String s, int length) { main.post(() -> Toast.makeText(appContext, s, length).show()); }
    public static void toast(int id) { show(getString(id), Toast.LENGTH_SHORT); }
    public static void errorToast(int id) { show(getString(id), Toast.LENGTH_LONG); }
    public static void showMessage(String s) { show(s, Toast.LENGTH_SHORT); }
    public static void showMessage(String s, boolean error) { show(s, error ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT); }
    public static void showToast(String s, boolean error) { showMessage(s, error); }
    /** Notice after an automatic action: "title: text". */
    public static void showNotice(int title, int text) { show(getString(title) + ": " + getString(text), Toast.LENGTH_LONG); }

    // ---- dialogs

    public static final Dialogs dialogs = new Dialogs();
    public static class Dialogs {
        /** Single-choice list; checked is the preselected row, -1 none. A tap goes to l. */
        public AlertDialog showList(AppCompatActivity a, int title, String[] items, int checked, AdapterView.OnItemClickListener l) {
            // The single-choice callback only gives a position; it is turned into an item click
            // with the row's view (position minus the first visible one) and the position doubling
            // as the id.
            return new AlertDialog.Builder(a).setTitle(title).setSingleChoiceItems(items, checked, (d, p) -> {
                ListView v = ((AlertDialog) d).getListView();
                l.onItemClick(v, v.getChildAt(p - v.getFirstVisiblePosition()), p, p);
            }).show();
        }
    }
    /** A dialog whose whole content is v (activity_dialog brings its own title and buttons). */
    public static AlertDialog buildDialog(AppCompatActivity a, View v) { return new AlertDialog.Builder(a).setView(v).create(); }
    public static void showDialog(AlertDialog d) { d.show(); }
    public static AlertDialog showDialog(AppCompatActivity a, View v) { AlertDialog d = buildDialog(a, v); d.show(); return d; }
    /** As showDialog, with body placed in the frame above its buttons. */
    public static AlertDialog showCustomDialog(AppCompatActivity a, View frame, View body) {
        // The body is inserted at the index of the button bar in its parent, so it sits just above
        // the buttons; frame must contain R.id.dialog_butts.
        View b = frame.findViewById(R.id.dialog_butts);
        ViewGroup g = (ViewGroup) b.getParent();
        g.addView(body, g.indexOfChild(b));
        return showDialog(a, frame);
    }
    public static void showKeyboard(AlertDialog d) { d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); }
    /** Enter in a one-line field closes the keyboard instead of adding a line. */
    public static class KeyListenerHelper implements View.OnKeyListener {
        @Override public boolean onKey(View v, int code, KeyEvent e) {
            // Returns true for both key down and up so Enter never reaches the field; the keyboard
            // is hidden only on up.
            if (code != KeyEvent.KEYCODE_ENTER) return false;
            if (e.getAction() == KeyEvent.ACTION_UP) ((InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
    }
    /**
     * The tree picker needs API 21 or higher.
     */
    public static boolean canPickFolder() { return Build.VERSION.SDK_INT >= 21; }
    /** The system folder picker; the tree URI arrives in a.onActivityResult. */
    public static void pickFolder(AppCompatActivity a) { a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1); }
    public static void showPathPicker(AppCompatActivity a) { pickFolder(a); }

    // ---- styling (colours follow Pref.theme)

    private static int color(int light, int black) { return appContext.getResources().getColor(Pref.theme == 0 ? light : black); }
    /**
     * ARGB colours: a translucent dark on the light theme, a translucent white on the black theme.
     */
    private static int iconColor() { return Pref.theme == 0 ? 0x8A000000 : 0xB3FFFFFF; }
    /**
     * mutate first so the filter does not change the same drawable used elsewhere; a null drawable
     * is returned as is.
     */
    private static Drawable tint(Drawable d) { if (d != null) (d = d.mutate()).setColorFilter(iconColor(), PorterDuff.Mode.SRC_IN); return d; }
    /**
     * Dimen id 0 means no spacing, as resources never use id 0.
     */
    private static int px(int dimen) { return dimen == 0 ? 0 : appContext.getResources().getDimensionPixelSize(dimen); }
    public static void styleScrollView(NestedScrollView v) { v.setFillViewport(true); v.setBackgroundColor(Pref.backColor); }
    public static void setDrawableEnd(EditText e, int id) { e.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, tint(appContext.getResources().getDrawable(id)), null); }
    public static void tintIcon(ImageView v) { v.setColorFilter(iconColor()); }
    /** Icons of the bottom bar, which sits on the primary colour. */
    public static void tintIconLight(ImageView v) { v.setColorFilter(0xFFFFFFFF); }
    public static void styleImageButton(ImageButton b) { tintIcon(b); }
    public static void tintButton(ImageButton b) { tintIcon(b); }
    public static void setButtonText(Button b, int id) { b.setText(id); }
    public static void styleButton(Button b, boolean accent) { b.setTextColor(accent ? color(R.color.light_accent, R.color.black_accent) : iconColor()); }
    public static void setButtonEnabled(Button b, boolean on) {
        b.setEnabled(on);
        // Disabled buttons take the theme's disable colour instead of the accent.
        b.setTextColor(on ? color(R.color.light_accent, R.color.black_accent) : color(R.color.light_disable, R.color.black_disable));
    }
    public static void setTextSafe(TextView v, String s) { if (v != null) v.setText(s != null ? s : ""); }
    public static void showText(TextView v, String s) { setTextSafe(v, s); }
    public static void setText(TextView v, String s) { setTextSafe(v, s); }
    public static void setTextVisible(TextView v, boolean on) { v.setVisibility(on ? View.VISIBLE : View.GONE); }
    public static void setTextBold(TextView v, boolean bold) { v.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL); }
    public static void setTextColor(TextView v, int c) { v.setTextColor(c); }
    public static void setIcon(ImageView v, int id) { v.setImageResource(id); }
    public static void styleList(ListView l) { l.setDivider(new ColorDrawable(color(R.color.light_disable, R.color.black_disable))); l.setDividerHeight(1); }
    /** Margins and padding are given as dimen ids, 0 for none. */
    public static void setMargins(View v, int l, int t, int r, int b) {
        // The cast requires the view's parent to give margin layout params.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        p.setMargins(px(l), px(t), px(r), px(b));
        v.setLayoutParams(p);
    }
    public static void setPadding(View v, int l, int t, int r, int b) { v.setPadding(px(l), px(t), px(r), px(b)); }
    /**
     * Only icons are tinted; items without one pass a null through tint unchanged.
     */
    public static void styleMenu(Menu m) { for (int i = 0; i < m.size(); i++) tint(m.getItem(i).getIcon()); }
    public static void styleSubMenu(SubMenu m) { styleMenu(m); }

    // ---- formatting

    public static String formatSize(long b) {
        // Values below 1024, negatives included, are shown as plain bytes.
        if (b < 1024) return b + " B";
        // Unit index from the highest set bit: 1536 has bit 10 highest, so u = 10 / 10 = 1 and the
        // result is "1.5 KB"; 1048576 (bit 20) gives u = 2 and "1.0 MB".
        int u = (63 - Long.numberOfLeadingZeros(b)) / 10;
        return String.format("%.1f %cB", b / Math.pow(1024, u), "KMGTPE".charAt(u - 1));
    }
    public static String formatSpeed(long b) { return formatSize(b) + "/s"; }
    /**
     * Grouped digits in the default locale, e.g. 1234567 gives "1,234,567 B" in English.
     */
    public static String formatBytes(long b) { return String.format("%,d B", b); }
    public static String formatSpeedBytes(long b) { return formatBytes(b) + "/s"; }
    public static String formatLong(long n) { return String.format("%,d", n); }
    /**
     * Capitalises the first character only; "" is returned as is.
     */
    public static String formatLabel(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }
    /** Milliseconds as h:mm:ss: elapsed and remaining times, and the schedule's times after midnight. */
    public static String formatTime(long ms) { long s = ms / 1000; return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }
    /** Percent done; throws on size 0 (unknown), which callers leave out. */
    public static int getPercent(DownloadItem d) { return (int) (d.downloaded * 100 / d.size); }
    /** Speed-limit index 16..960 is KiB/s (961, no limit, is never passed); returns bytes/s. */
    public static int getSpeedForIndex(int i) { return i * 1024; }

    // ---- URLs, hosts, file names, types

    private static final Pattern LINK = Pattern.compile("(?i)\\b(https?|ftp)://\\S+");
    /** Incoming URL or shared text: the first link in it, else the text. */
    public static String normalizeUrl(String u) { Matcher m = LINK.matcher(u); return m.find() ? m.group() : u; }
    /** Looks like a link: a scheme, or a dotted name without blanks (the browser adds http://). */
    public static boolean isUrl(String s) { return s.matches("(?i)[a-z][a-z0-9+.-]*://\\S+|[^\\s/]+\\.\\S+"); }
    /**
     * Stricter than isUrl: only http, https or ftp followed by non-blank text counts.
     */
    public static boolean isLink(String s) { return s.matches("(?i)(https?|ftp)://\\S+"); }
    public static boolean isAbsoluteUrl(String s) { return s.matches("(?i)https?://.*"); }
    /** Host without "www." (names windows, bookmarks and their icon files), or the URL itself. */
    public static String displayName(String url) { String h = Uri.parse(url).getHost(); return h == null ? url : h.startsWith("www.") ? h.substring(4) : h; }
    /** Site-settings key of a URL. */
    public static String hostOf(String url) { return cleanHost(url); }
    /** Bare lower-case host of a host or URL: no scheme, user, port or path. */
    public static String cleanHost(String s) { return s.trim().toLowerCase().replaceFirst("^[a-z][a-z0-9+.-]*://", "").replaceFirst("^[^/]*@", "").replaceFirst("[:/?#].*", ""); }
    private static final String[] BLOCKED = {"youtube.com", "youtu.be"};
    private static final String[] HOSTERS = {"mega.nz", "mediafire.com", "rapidgator.net", "uploaded.net", "4shared.com", "zippyshare.com",
        "turbobit.net", "nitroflare.com", "uptobox.com", "1fichier.com"};
    /**
     * Matches the listed host itself or any subdomain, e.g. "cdn.x.org" matches "x.org" but
     * "badx.org" does not.
     */
    private static boolean listed(String[] l, String host) { host = cleanHost(host); for (String h : l) if (host.equals(h) || host.endsWith("." + h)) return true; return false; }
    /** Sites whose media the browser does not pick up. */
    public static boolean isBlocked(String name) { return listed(BLOCKED, name); }
    /** File hosters: their web pages are not taken for the file, and a 4xx means an expired link. */
    public static boolean isKnownName(String host) { return listed(HOSTERS, host); }
    /** Not a host name (optionally with a port) to connect to. */
    public static boolean isBadHost(String host) { return !host.matches("[\\w.-]+(:\\d*)?"); }
    /** Lower-case header tokens that make an HTML reply a file anyway. */
    public static boolean isBlockedType(ArrayList<String> l) { for (String s : l) if (s.startsWith("attachment") || s.contains("octet-stream")) return true; return false; }
    /**
     * Percent-decoding only; other characters stay as they are.
     */
    public static String decodeBody(String s) { return Uri.decode(s); }
    /** Last path segment of a URL without query or fragment, decoded and cleaned. */
    public static String nameFromUrl(String u) { String p = u.replaceFirst("[?#].*", ""); return cleanFileName(Uri.decode(p.substring(p.lastIndexOf('/') + 1))); }
    public static String fileName(String u) { return nameFromUrl(u); }
    public static String extractName(String u) { return nameFromUrl(u); }
    /**
     * Characters that file systems commonly refuse, plus ASCII control codes.
     */
    private static final String ILLEGAL = "[\\\\/:*?\"<>|\\x00-\\x1f]";
    /** Header or URL name: surrounding quotes and blanks dropped, illegal characters as "_". */
    public static String cleanFileName(String s) { return s.replaceAll("^[\\s'\"]+|[\\s'\"]+$", "").replaceAll(ILLEGAL, "_"); }
    /**
     * Unlike cleanFileName, quotes and blanks at either end are kept.
     */
    public static String normalizeFileName(String s) { return s.replaceAll(ILLEGAL, "_"); }
    /** Second try at a name the file system refused: ASCII only, at most 64 characters before the extension. */
    public static String alternativeFileName(String s) {
        // A dot at index 0 is not taken as the extension start, so ".config" is all base name.
        int d = s.lastIndexOf('.');
        // \w is ASCII here, so "фото.jpeg" becomes "____.jpeg"; the extension keeps only letters,
        // digits, '_' and '.'.
        String b = (d > 0 ? s.substring(0, d) : s).replaceAll("[^\\w .-]", "_"), e = d > 0 ? s.substring(d).replaceAll("[^\\w.]", "_") : "";
        return (b.length() > 64 ? b.substring(0, 64) : b) + e;
    }
    /** The last segment has a name and an extension of 1 to 5 letters or digits. */
    public static boolean isFileName(String s) { return s.substring(s.lastIndexOf('/') + 1).matches("[^?*:|\"<>]+\\.[A-Za-z0-9]{1,5}"); }
    /** Query parameters that may carry the file name. */
    public static final String[] nameParams = {"filename=", "file=", "name=", "title=", "fn="};
    /**
     * Each list is padded with spaces so a lookup of " ext " matches whole extensions only; index
     * 0 stays empty for "unknown".
     */
    private static final String[] EXTS = {"", " 3gp avi flv m4v mkv mov mp4 mpeg mpg ts webm wmv ", " aac flac m4a mp3 ogg opus wav wma ",
        " bmp gif jpeg jpg png svg webp ", " doc docx epub pdf ppt pptx rtf txt xls xlsx ", " 7z bz2 gz rar tar tgz xz zip ", " apk deb dmg exe iso msi "};
    /** Category of a file name by its extension (index into getCategoryNames), 0 unknown. */
    public static int fileType(String name) {
        // Only the last extension counts, so "a.tar.gz" is looked up as "gz".
        int d = name.lastIndexOf('.');
        // No dot gives "  ", which no list contains, so the result is 0.
        String e = " " + (d < 0 ? "" : name.substring(d + 1).toLowerCase()) + " ";
        // Searches from the end down to 1, e.g. "clip.MP4" lowercases to " mp4 " and returns 1.
        for (int i = EXTS.length - 1; i > 0; i--) if (EXTS[i].contains(e)) return i;
        return 0;
    }
    public static int rootIndexOf(String name) { return fileType(name); }
    /**
     * Counts case-insensitively over every task, so a count of 1 can be the task itself.
     */
    public static int duplicateCount(String name) { int n = 0; for (DownloadItem d : ConfigWriter.getAll()) if (d.name.equalsIgnoreCase(name)) n++; return n; }

    // ---- folders

    public static boolean isKitkat() { return Build.VERSION.SDK_INT == 19; }
    /** App folder on the last volume, the only place on the SD card KitKat lets the app write. */
    public static String kitkatPath = "";
    /** Path with the category sub-folder appended when categories are on and the index is known. */
    public static String displayPath(boolean cats, String path, int root, String sep) { return cats && root >= 0 && root < CATS.length ? path + sep + CATS[root] : path; }
    /** Folder of a file path, above its category sub-folder when categories are on. */
    public static String folderOf(boolean cats, String file) {
        // No '/' in the file path gives "" through the Math.max guard.
        String f = file.substring(0, Math.max(file.lastIndexOf('/'), 0));
        // E.g. cats on, "/d/Video/a.mp4" gives "/d"; a last folder that is not a category name is
        // kept.
        return cats && Arrays.asList(CATS).contains(f.substring(f.lastIndexOf('/') + 1)) ? f.substring(0, Math.max(f.lastIndexOf('/'), 0)) : f;
    }
    /** Free bytes where the file goes: the document's volume or the local folder; unknown counts as plenty. */
    public static long getFreeSpace(String documentUri, String path) {
        try {
            // An empty document URI means a local file path, measured through its parent folder.
            if (documentUri.length() == 0) return new File(path).getParentFile().getUsableSpace();
            try (ParcelFileDescriptor f = appContext.getContentResolver().openFileDescriptor(Uri.parse(documentUri), "r")) {
                StructStatVfs s = Os.fstatvfs(f.getFileDescriptor());
                // Available blocks times block size; a failure anywhere falls through to
                // Long.MAX_VALUE, so a space check never refuses.
                return s.f_bavail * s.f_bsize;
            }
        } catch (Throwable e) { return Long.MAX_VALUE; }
    }
    /**
     * Nothing is scanned when now is false or the task has no local path.
     */
    public static void scanFile(DownloadItem d, boolean now) { if (now && d.path.length() != 0) MediaScannerConnection.scanFile(appContext, new String[] {d.path}, null, null); }

    // ---- user agents (chooser order; 0 is the built-in one, 2 the desktop one, 6 the custom one of Pref)

    public static final String defaultAgent = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    /**
     * The last entry is "" as the slot for the custom agent held in Pref.
     */
    private static final String[] AGENTS = {defaultAgent,
        "Mozilla/5.0 (Android 10; Mobile; rv:120.0) Gecko/120.0 Firefox/120.0",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:120.0) Gecko/20100101 Firefox/120.0",
        "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
        "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1", ""};
    public static String[] agentNames() { return AGENTS; }
    public static String[] userAgents() { return AGENTS; }
    public static String[] agentList() { return new String[] {"Default", "Android Firefox", "Desktop Chrome", "Desktop Firefox", "iPhone", "iPad", "Custom"}; }
    /** The agent chosen in the settings: a preset, or the custom one (mode 6) when set. */
    public static String defaultUserAgent() {
        int m = Pref.userAgentMode();
        // Mode 6 with no custom text, mode 0 or any value outside 1..6 all use defaultAgent.
        return m == 6 && Pref.customAgent.length() != 0 ? Pref.customAgent : m > 0 && m < 6 ? AGENTS[m] : defaultAgent;
    }
    public static String defaultAgent() { return defaultUserAgent(); }

    // ---- notifications

    public static NotificationManager notificationManager;
    /** The service notification; downloads use their task ids, far below it. */
    public static final int notificationId = Integer.MAX_VALUE;
    /**
     * Channel id used for every notification; the channel itself is created only on API 26 and
     * above.
     */
    public static final String channelId = "adm";
    /** Tap action of download notifications: opens Main. */
    public static PendingIntent contentIntent;
    /** Manager, channel and tap action, made once. */
    public static synchronized void initNotifications() {
        // contentIntent doubles as the done flag, and synchronized keeps two threads from creating
        // things twice.
        if (contentIntent != null) return;
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) notificationManager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.app_main), NotificationManager.IMPORTANCE_LOW));
        // Request code 2 keeps this PendingIntent apart from the widget alarm's code 3.
        contentIntent = PendingIntent.getActivity(appContext, 2, new Intent(appContext, Main.class), 0);
    }

    // ---- device state and switches

    /** The active network, or null. */
    public static NetworkInfo network() { return ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(); }
    /**
     * Connected over Wi-Fi only; other non-mobile types do not count here.
     */
    public static boolean isWifiConnected() { NetworkInfo n = network(); return n != null && n.isConnected() && n.getType() == ConnectivityManager.TYPE_WIFI; }
    /** Wi-Fi-only and roaming rules: connected, and not over mobile data. */
    public static boolean isNetworkAllowed() { NetworkInfo n = network(); return n != null && n.isConnected() && n.getType() != ConnectivityManager.TYPE_MOBILE; }
    /** Network rule: connected at all. */
    public static boolean isConnectionAllowed() { NetworkInfo n = network(); return n != null && n.isConnected(); }
    /** Charge above Pref.chargeLimit percent. */
    public static boolean isChargeLimitReached() {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent b = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int s = b == null ? 0 : b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // E.g. level 45 of scale 100 gives 45 %, reached when the limit is below 45; a missing
        // broadcast gives scale 0 and false.
        return s > 0 && b.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / s > Pref.chargeLimit;
    }
    /**
     * Takes effect only where the platform still lets apps switch Wi-Fi.
     */
    public static void setWifi(boolean on) { ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on); }
    /** Needs MODIFY_PHONE_STATE, held only by system apps; elsewhere nothing changes. */
    public static void setMobileData(boolean on) { try { ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(on); } catch (Throwable ignored) {} }
    private static Ringtone ringtone;
    public static void playSound(boolean on) {
        // The ringtone is kept so releaseAll can stop it; a device without a default sound leaves
        // it null.
        if (on && (ringtone = RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))) != null) ringtone.play();
    }
    /**
     * Vibrates for a fixed 300 ms.
     */
    public static void vibrate(boolean on) { if (on) ((Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300); }
    /** Screen diagonal in inches (AdManager's banner thresholds 6 and 8). */
    public static double screenDensity() { DisplayMetrics m = appContext.getResources().getDisplayMetrics(); return Math.hypot(m.widthPixels / m.xdpi, m.heightPixels / m.ydpi); }
    /** Screen width in dp. */
    public static double screenWidth() { DisplayMetrics m = appContext.getResources().getDisplayMetrics(); return m.widthPixels / m.density; }
    /** Ads are shown in ads mode 9 only. */
    public static boolean adsAllowed() { return Pref.getAdsMode() == 9; }

    // ---- widget loop: Deep redraws on each ACTION_WIDGET_UPDATE and re-arms alarmIntent one second later

    public static final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Set by startWidgetUpdates and cleared by stopWidgetUpdates; null means no loop is running.
     */
    public static AlarmManager alarmManager;
    public static PendingIntent alarmIntent;
    public static boolean widgetEnabled;
    /**
     * A fresh intent each time, with the action that Deep handles.
     */
    private static Intent widgetUpdate() { return new Intent(appContext, Deep.class).setAction("com.dv.get.ACTION_WIDGET_UPDATE"); }
    public static void startWidgetUpdates() {
        alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent Deep re-arms after each redraw.
        alarmIntent = PendingIntent.getBroadcast(appContext, 3, widgetUpdate(), 0);
        // The first redraw is sent at once; later ones follow from the alarm.
        appContext.sendBroadcast(widgetUpdate());
    }
    /** Ends the loop; redraw draws the widgets once more. */
    public static void stopWidgetUpdates(boolean redraw) {
        // Cancelling the PendingIntent removes any alarm still set for it.
        if (alarmManager != null && alarmIntent != null) alarmManager.cancel(alarmIntent);
        alarmManager = null;
        alarmIntent = null;
        // A final broadcast with no PendingIntent held, so the widgets redraw once more.
        if (redraw) appContext.sendBroadcast(widgetUpdate());
    }
}
