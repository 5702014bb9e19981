/*
 * Serves as both the settings screen and the static holder of every setting. load() reads the
 * default SharedPreferences into static fields and runs again whenever a key changes, so the rest
 * of the app reads fields and not the store. Small getters read less-used keys straight from the
 * store, and setters commit through the shared editor. The notification-buttons item opens a
 * dialog of eight check boxes, each with its own listener that writes one NOTE_BUTT_ key and
 * refreshes the item summary; boxes 1 to 7 also keep at most three checked. The dialog's OK button
 * dismisses it through handleButtonClick.
 */
package com.dv.get;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.souca.idm.R;

import java.util.HashMap;
import java.util.Map;

/** The settings screen. Every setting lives here as a static field, read by load() from the app's default store. */
public class Pref extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set together with editor by load; st() runs load on first use, so the static getters and
     * setters work before any screen has opened.
     */
    public static SharedPreferences store;
    public static SharedPreferences.Editor editor;

    // service notification: content, buttons (NOTE_BUTT_0 is the labels box of the buttons dialog)
    public static boolean notifEnabled, notifSummary, notifButtons, notifButtonLabels, notifPercent, notifDone,
        notifTotal, notifSpeed, notifTime, notifLeft, noteButton0, noteButton1, noteButton2, noteButton3,
        noteButton4, noteButton5, noteButton6, noteButton7;
    // per-download notifications; quietActive is runtime state (a quiet period is on)
    public static boolean showNotifications, showPercent, showDone, showSize, showSpeed, showTime, showLeft,
        quietMode, quietActive;
    // service: idle exit, clipboard, resume, top window overlay
    public static int autoExitMinutes, topBackColor, topProgressColor, topTextSize, topTextColor, topWidth,
        topHeight, topAlignX, topAlignY, topAlpha, topX, topY;
    public static boolean watchClipboard, resumeOnStart, topWindow, topPercent, topDone, topTotal, topSpeed,
        topTime, topLeft;
    // battery, power and Wi-Fi rules (Deep); schedule (times are milliseconds after midnight)
    public static int chargeLimit, wifiOnlyMode;
    public static boolean batteryResume, powerControl, wifiControl, wifiPause, wifiResume, wifiOnlyResume,
        scheduleEnabled, scheduleOnce, scheduleWifi, scheduleData, scheduleExit;
    public static long scheduleStart, scheduleStop;
    // download engine
    public static boolean preallocate, averageSpeed, waitWifi, waitNetwork, waitRoaming, soundDone, vibrateDone,
        soundError, vibrateError, keepSelection, interceptHtml, renameByHeader;
    public static int waitNetworkMode, waitRoamingMode;
    public static Map<String, String> mimeTypes;
    // browser and theme (colours follow the theme)
    public static int theme, backColor, listBackground, listTextColor, progressColor, progressWidth;
    public static boolean sideDrawer, swapFooter, openInTabs, findEnabled, loadImages, javaScript, history,
        desktopMode;
    public static String customAgent;
    // folders and site defaults
    public static String downDirs, fixedPath;
    public static boolean cats, savedAutoRetry, savedWifiOnly;

    /**
     * Set in onCreate and used by NoteButtonsListener to inflate the dialog, so that listener only
     * works on a created screen.
     */
    LayoutInflater inflater;
    /**
     * The dialog last opened by showViewDialog; handleButtonClick dismisses it and sets it to
     * null.
     */
    private AlertDialog dialog;
    /**
     * The theme this screen was built with; a saved theme that differs from it restarts the
     * screen.
     */
    private int shownTheme;

    /** One item per setting (res/xml/preferences), stored under the keys load() reads. */
    @Override
    protected void onCreate(Bundle b) {
        AppUtils.init(getApplicationContext());
        load();
        // Theme 0 picks the light style and any other value the black one; this must happen before
        // super.onCreate to take effect.
        setTheme((shownTheme = theme) == 0 ? R.style.ThemeLight : R.style.ThemeBlack);
        super.onCreate(b);
        inflater = getLayoutInflater();
        addPreferencesFromResource(R.xml.preferences);
        findPreference("DOWN_DIRS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                // The folder chooser in card mode, at the current folder: its OK saves the default folder.
                APath.cardMode = true;
                // APath reads these static fields when it starts, so they are set before
                // startActivity.
                APath.currentPath = downDirs;
                startActivity(new Intent(Pref.this, APath.class));
                return true;
            }
        });
        PreferenceScreen s = (PreferenceScreen) findPreference("NOTE_BUTT_S");
        s.setOnPreferenceClickListener(new NoteButtonsListener(this, s));
        // The summary is filled at once, so the item lists the enabled buttons before the dialog
        // is ever opened.
        updateSummary(this, s, 8);
        // From here on, every committed change, including those from the button dialog and the
        // static setters, runs onSharedPreferenceChanged until onDestroy unregisters it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The summary is set on every return to the screen, so a folder chosen in APath shows
        // without a restart.
        findPreference("DOWN_DIRS").setSummary(downDirs);
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /** A change reaches the jobs at once: the settings are read again, the schedule re-armed, a new theme restarts the screen. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Every change rereads all settings, which also replaces store and editor with fresh
        // objects.
        load();
        // key can be null, so it is checked before startsWith; only keys starting with SCHD_
        // re-arm the schedule.
        if (key != null && key.startsWith("SCHD_")) AppUtils.updateSchedule();
        // The isFinishing check keeps later change events, arriving while the restart is under
        // way, from starting the screen a second time.
        if (theme != shownTheme && !isFinishing()) {
            finish();
            // Turning off both the exit transition and the start animation makes the restart look
            // like an in-place redraw.
            overridePendingTransition(0, 0);
            startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        }
    }

    private static SharedPreferences st() { if (store == null) load(); return store; }
    private static boolean b(String key, boolean def) { return st().getBoolean(key, def); }
    private static int i(String key, int def) { return st().getInt(key, def); }
    /**
     * st() makes sure editor exists; commit writes at once, and with the screen's listener
     * registered it also triggers a full load.
     */
    private static void put(String key, int v) { st(); editor.putInt(key, v).commit(); }

    /** Reads every setting; needs only AppUtils.appContext, so the service can call it. */
    public static void load() {
        store = PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
        editor = store.edit();
        notifEnabled = b("NOTE_FLAG", true); notifSummary = b("NOTE_SUMM", false); notifButtons = b("NOTE_BUTT", true);
        // notifButtonLabels and noteButton0 both read NOTE_BUTT_0; the box 0 listener sets only
        // noteButton0, and notifButtonLabels follows at the next load.
        notifButtonLabels = noteButton0 = b("NOTE_BUTT_0", false);
        noteButton1 = b("NOTE_BUTT_1", true); noteButton2 = b("NOTE_BUTT_2", true); noteButton3 = b("NOTE_BUTT_3", false);
        noteButton4 = b("NOTE_BUTT_4", false); noteButton5 = b("NOTE_BUTT_5", false); noteButton6 = b("NOTE_BUTT_6", false);
        noteButton7 = b("NOTE_BUTT_7", true);
        notifPercent = b("NOTE_PERC", true); notifDone = b("NOTE_DONE", true); notifTotal = b("NOTE_SIZE", true);
        notifSpeed = b("NOTE_SPED", true); notifTime = b("NOTE_TIME", false); notifLeft = b("NOTE_LEFT", true);
        showNotifications = b("DOWN_NOTE", true); showPercent = b("DOWN_PERC", true); showDone = b("DOWN_DONE", true);
        showSize = b("DOWN_SIZE", true); showSpeed = b("DOWN_SPED", true); showTime = b("DOWN_TIME", false);
        showLeft = b("DOWN_LEFT", true); quietMode = b("QUIE_FLAG", false);
        autoExitMinutes = i("AUTO_EXIT", 0); watchClipboard = b("CLIP_FLAG", false); resumeOnStart = b("RESU_FLAG", false);
        topWindow = b("TOPW_FLAG", false); topBackColor = i("TOPW_BACK", 0xFF212121); topProgressColor = i("TOPW_PROG", 0xFF1E88E5);
        // With no saved width, the overlay takes the screen width in pixels at load time.
        topTextSize = i("TOPW_TEXT", 10); topTextColor = i("TOPW_TCOL", 0xFFFFFFFF); topWidth = i("TOPW_WIDE", screenWidth());
        topHeight = i("TOPW_HIGH", 6); topAlignX = i("TOPW_ALGX", 0); topAlignY = i("TOPW_ALGY", 0); topAlpha = i("TOPW_ALPH", 100);
        topX = i("TOPW_XPOS", 0); topY = i("TOPW_YPOS", 0); topPercent = b("TOPW_PERC", true); topDone = b("TOPW_DONE", false);
        topTotal = b("TOPW_SIZE", false); topSpeed = b("TOPW_SPED", true); topTime = b("TOPW_TIME", false); topLeft = b("TOPW_LEFT", false);
        chargeLimit = i("BATT_LIMT", 0); batteryResume = b("BATT_RESU", false); powerControl = b("POWR_FLAG", false);
        wifiControl = b("WIFI_FLAG", false); wifiPause = b("WIFI_STOP", false); wifiResume = b("WIFI_STAR", false);
        wifiOnlyMode = i("WIFI_ONLY", 0); wifiOnlyResume = b("WIFI_ORES", false);
        // As times after midnight, the defaults are 3600000 ms (01:00) for the start and 25200000
        // ms (07:00) for the stop.
        scheduleEnabled = b("SCHD_FLAG", false); scheduleStart = store.getLong("SCHD_STAR", 3600000L);
        scheduleStop = store.getLong("SCHD_STOP", 25200000L); scheduleOnce = b("SCHD_ONCE", false);
        scheduleWifi = b("SCHD_WIFI", false); scheduleData = b("SCHD_DATA", false); scheduleExit = b("SCHD_EXIT", false);
        preallocate = b("DOWN_PREA", false); averageSpeed = b("DOWN_AVER", true); waitWifi = b("WAIT_WIFI", true);
        waitNetwork = b("WAIT_NETW", false); waitNetworkMode = i("WAIT_NETM", 0); waitRoaming = b("WAIT_ROAM", false);
        waitRoamingMode = i("WAIT_ROMM", 0); soundDone = b("SOUN_DONE", false); vibrateDone = b("VIBR_DONE", false);
        soundError = b("SOUN_ERRO", false); vibrateError = b("VIBR_ERRO", false); keepSelection = b("KEEP_SELE", false);
        interceptHtml = b("HTML_FLAG", true); renameByHeader = b("NAME_HEAD", true);
        theme = i("THEM_MODE", 0); sideDrawer = b("BROW_SIDE", false); swapFooter = b("BROW_SWAP", false);
        openInTabs = b("BROW_TABS", true); findEnabled = b("BROW_FIND_2", true); loadImages = b("BROW_IMAG", true);
        javaScript = b("BROW_JAVA", true); history = b("BROW_HIST", true); desktopMode = b("BROW_DESK", false);
        customAgent = store.getString("AGEN_TEXT", "");
        // With no saved folder, the default is the path of the platform's public Downloads
        // directory.
        downDirs = store.getString("DOWN_DIRS", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
        fixedPath = store.getString("FIXD_PATH", ""); cats = b("CATS_FLAG", false);
        savedAutoRetry = b("SITE_OPTB", false); savedWifiOnly = b("SITE_OPTC", false);
        // The colours are not stored; they follow theme, so each load recomputes them (0 light,
        // any other value dark).
        backColor = theme == 0 ? 0xFFFAFAFA : 0xFF303030;
        listBackground = theme == 0 ? 0xFFFFFFFF : 0xFF212121;
        listTextColor = theme == 0 ? 0xDE000000 : 0xDEFFFFFF;
        progressColor = theme == 0 ? 0xFF1E88E5 : 0xFF64B5F6;
        // Measured again on every load, so it follows the current display width.
        progressWidth = screenWidth();
        // The MIME map is built only once per process; later loads keep the same map.
        if (mimeTypes == null) {
            Map<String, String> m = new HashMap<>();
            String[] t = {"application/pdf", "pdf", "application/zip", "zip", "application/x-rar-compressed", "rar",
                "application/x-7z-compressed", "7z", "application/vnd.android.package-archive", "apk",
                "application/x-bittorrent", "torrent", "application/msword", "doc", "text/plain", "txt",
                "image/jpeg", "jpg", "image/png", "png", "image/gif", "gif", "image/webp", "webp",
                "audio/mpeg", "mp3", "audio/mp4", "m4a", "audio/ogg", "ogg", "video/mp4", "mp4",
                "video/webm", "webm", "video/x-matroska", "mkv", "video/3gpp", "3gp", "video/x-msvideo", "avi"};
            // The array holds pairs of MIME type and extension, so stepping by 2 maps, for
            // example, "video/mp4" to "mp4".
            for (int k = 0; k < t.length; k += 2) m.put(t[k], t[k + 1]);
            mimeTypes = m;
        }
    }

    /** Drops the loaded state and reads every setting again. */
    public static void reset() { store = null; load(); }

    /**
     * widthPixels follows the current orientation, so callers get different values in portrait and
     * in landscape.
     */
    public static int screenWidth() { return AppUtils.appContext.getResources().getDisplayMetrics().widthPixels; }
    /**
     * These getters read the store on every call, so they see the latest commit without a load;
     * each default applies only while the key is unset.
     */
    public static int getAdsMode() { return i("ADS_MODE", 9); }
    public static int userAgentMode() { return i("AGEN_MODE", 0); }
    public static void setUserAgentMode(int v) { put("AGEN_MODE", v); }
    public static int getRateCounter() { return i("RATE_COUNT", 0); }
    public static void setRateCounter(int v) { put("RATE_COUNT", v); }
    public static int getStartCounter() { return i("STAR_COUNT", 0); }
    public static void setStartCounter(int v) { put("STAR_COUNT", v); }
    public static int getCompletedCount() { return i("DONE_COUNT", 0); }
    public static void setCompletedCount(int v) { put("DONE_COUNT", v); }
    public static int timeoutSeconds() { return i("DOWN_TOUT", 30); }
    public static int maxAttempts() { return i("DOWN_RETR", 10); }
    public static int maxDownloads() { return i("DOWN_MAXT", 3); }
    public static int minChunkKb() { return i("DOWN_PART", 256); }
    public static int defaultLoadLevel() { return i("SITE_LOAD", 2); }
    public static int defaultThreadCount() { return i("SITE_THRD", 3); }
    public static int defaultSpeedLimit() { return i("SITE_SPED", 961); }
    public static String savedPathUri() { return st().getString("CARD_PATH", ""); }
    public static int savedOptionMode() { return i("SITE_OPTA", 0); }
    /**
     * Updates the field and the stored value in one expression, so the field matches the store
     * without waiting for a load.
     */
    public static void setFixedPath(String v) { st(); editor.putString("FIXD_PATH", fixedPath = v).commit(); }

    /** Refreshes an item of the screen; which 8 is the notification-buttons item, summed up by its enabled buttons. */
    static void updateSummary(Pref p, PreferenceScreen s, int which) {
        // on and ids run in parallel: each enabled button adds its label, with ", " between
        // labels, so buttons 1, 2 and 7 give three labels in that order; noteButton0 is not shown,
        // and with none enabled the summary is empty.
        boolean[] on = {noteButton1, noteButton2, noteButton3, noteButton4, noteButton5, noteButton6, noteButton7};
        int[] ids = {R.string.s019, R.string.s020, R.string.s012, R.string.s250, R.string.s001, R.string.s002, R.string.s103};
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < on.length; k++) if (on[k]) sb.append(sb.length() == 0 ? "" : ", ").append(AppUtils.getString(ids[k]));
        s.setSummary(sb);
    }

    /** Shows a dialog with the title and content view; its button goes to handleButtonClick. */
    static AlertDialog showViewDialog(Pref p, int title, View view) {
        // getButton returns the button only after show, so the listener is attached afterwards;
        // replacing the button's click listener means OK reaches handleButtonClick, which does the
        // dismissing.
        p.dialog = new AlertDialog.Builder(p).setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null).show();
        p.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DialogOkListener(p));
        return p.dialog;
    }

    void handleButtonClick() {
        // Clearing the field lets the dialog object be collected.
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    /**
     * Opens a dialog of eight check boxes, each bound to one noteButton flag. Because showHint is
     * cleared after first use, the s229 toast appears at most once per listener instance.
     */
    static final class NoteButtonsListener implements Preference.OnPreferenceClickListener 
    {
        final Pref pref;
        final PreferenceScreen screen;
        private CheckBox labelsBox;
        CheckBox startBox;
        CheckBox stopBox;
        CheckBox addBox;
        CheckBox planBox;
        CheckBox prefBox;
        CheckBox browserBox;
        CheckBox exitBox;
        /**
         * Set once per listener; the listener is built once in onCreate, so the s229 toast shows
         * at most once per screen instance, whichever box is touched first.
         */
        boolean showHint;

        NoteButtonsListener(Pref pref, PreferenceScreen screen)
        {
            this.pref = pref;
            this.screen = screen;
            showHint = true;
        }

        @Override
        public final boolean onPreferenceClick(Preference preference)
        {
            // A new view is inflated on every click, so the box fields always point at the boxes
            // of the dialog now open.
            View view = pref.inflater.inflate(R.layout.dialog_check, null);
            labelsBox = (CheckBox)view.findViewById(R.id.pcheck0);
            startBox = (CheckBox)view.findViewById(R.id.pcheck1);
            stopBox = (CheckBox)view.findViewById(R.id.pcheck2);
            addBox = (CheckBox)view.findViewById(R.id.pcheck7);
            planBox = (CheckBox)view.findViewById(R.id.pcheck3);
            prefBox = (CheckBox)view.findViewById(R.id.pcheck4);
            browserBox = (CheckBox)view.findViewById(R.id.pcheck5);
            exitBox = (CheckBox)view.findViewById(R.id.pcheck6);
            // these three views are made visible explicitly
            labelsBox.setVisibility(View.VISIBLE);
            addBox.setVisibility(View.VISIBLE);
            view.findViewById(R.id.pview0).setVisibility(View.VISIBLE);
            labelsBox.setText(AppHelper.getString(R.string.s751));
            startBox.setText(AppHelper.getString(R.string.s019));
            stopBox.setText(AppHelper.getString(R.string.s020));
            addBox.setText(AppHelper.getString(R.string.s012));
            planBox.setText(AppHelper.getString(R.string.s250));
            prefBox.setText(AppHelper.getString(R.string.s001));
            browserBox.setText(AppHelper.getString(R.string.s002));
            exitBox.setText(AppHelper.getString(R.string.s103));

            // Boxes are checked before listeners attach, so loading the saved state writes nothing
            // back.
            labelsBox.setChecked(Pref.noteButton0);

            startBox.setChecked(Pref.noteButton1);
            stopBox.setChecked(Pref.noteButton2);
            addBox.setChecked(Pref.noteButton3);
            planBox.setChecked(Pref.noteButton4);
            prefBox.setChecked(Pref.noteButton5);
            browserBox.setChecked(Pref.noteButton6);
            exitBox.setChecked(Pref.noteButton7);

            labelsBox.setOnCheckedChangeListener(new NoteButton0Listener(this));
            startBox.setOnCheckedChangeListener(new NoteButton1Listener(this));
            stopBox.setOnCheckedChangeListener(new NoteButton2Listener(this));
            addBox.setOnCheckedChangeListener(new NoteButton3Listener(this));
            planBox.setOnCheckedChangeListener(new NoteButton4Listener(this));
            prefBox.setOnCheckedChangeListener(new NoteButton5Listener(this));
            browserBox.setOnCheckedChangeListener(new NoteButton6Listener(this));
            exitBox.setOnCheckedChangeListener(new NoteButton7Listener(this));

            // The dialog needs only an OK button, since every box saves itself the moment it
            // changes.
            showViewDialog(pref, R.string.s230, view);


            return true;
        }

        /**
         * This is called after a box has been saved, and index is that box's slot in checkBoxes below.
         */
        static void limitButtons(NoteButtonsListener listener, int index)
        {
            if(listener.showHint)
            {
                listener.showHint = false;
                AppHelper.toast(R.string.s229);
            }

            // noteButton0 is not part of this count.
            int count = Pref.noteButton1 ? 1 : 0;
            if(Pref.noteButton2)
                count++;
            if(Pref.noteButton3)
                count++;
            if(Pref.noteButton4)
                count++;
            if(Pref.noteButton5)
                count++;
            if(Pref.noteButton6)
                count++;
            if(Pref.noteButton7)
                count++;
            // no more than three of these boxes stay checked: untick one away from the changed box
            if(count >= 4)
            {
                CheckBox checkBoxes[] = new CheckBox[7];
                checkBoxes[0] = listener.startBox;
                checkBoxes[1] = listener.stopBox;
                checkBoxes[2] = listener.addBox;
                checkBoxes[3] = listener.planBox;
                checkBoxes[4] = listener.prefBox;
                checkBoxes[5] = listener.browserBox;
                checkBoxes[6] = listener.exitBox;
                // Example: with index 2 and four boxes checked, the highest checked slot from 6 down
                // to 4 is cleared, or else the lowest from 0 up to index-2. Slots index-1 to index+1
                // are never cleared, but with four checked at least one lies outside them. Clearing a
                // box fires its own listener, which counts three and stops.
                for(int j = 6; j > index + 1; j--)
                {
                    if(checkBoxes[j].isChecked())
                    {
                        checkBoxes[j].setChecked(false);
                        return;
                    }
                }
                // This loop runs only when nothing above index+1 was checked; for index 6 it
                // clears the lowest checked box in slots 0 to 4, and for index 0 or 1 it checks
                // nothing.
                for(int k = 0; k < index - 1; k++)
                {
                    if(checkBoxes[k].isChecked())
                    {
                        checkBoxes[k].setChecked(false);
                        return;
                    }
                }
            }
        }
    }

    static final class NoteButton0Listener implements CompoundButton.OnCheckedChangeListener 
    {
        final NoteButtonsListener listener;

        NoteButton0Listener(NoteButtonsListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // This saves box 0 to NOTE_BUTT_0 in memory and in storage. This box is left out of the
            // three-box limit.
            Pref.editor.putBoolean("NOTE_BUTT_0", Pref.noteButton0 = isChecked).commit();
            // The summary ignores box 0, so this refresh leaves it unchanged; the call is made the
            // same way as for the other boxes.
            updateSummary(listener.pref, listener.screen, 8);
            if(listener.showHint)
            {
                listener.showHint = false;
                AppHelper.toast(R.string.s229);
            }
        }
    }

    static final class NoteButton1Listener implements CompoundButton.OnCheckedChangeListener 
    {
        final NoteButtonsListener listener;

        NoteButton1Listener(NoteButtonsListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // This saves NOTE_BUTT_1, then applies the three-box limit with this box as slot 0.
            Pref.editor.putBoolean("NOTE_BUTT_1", Pref.noteButton1 = isChecked).commit();
            updateSummary(listener.pref, listener.screen, 8);
            // A box cleared inside limitButtons fires its own listener, which saves false,
            // refreshes the summary and calls limitButtons again with three or fewer checked, so
            // nothing more is cleared.
            NoteButtonsListener.limitButtons(listener, 0);
        }
    }

    static final class NoteButton2Listener implements CompoundButton.OnCheckedChangeListener 
    {
        final NoteButtonsListener listener;

        NoteButton2Listener(NoteButtonsListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // This saves NOTE_BUTT_2, then applies the three-box limit with this box as slot 1.
            Pref.editor.putBoolean("NOTE_BUTT_2", Pref.noteButton2 = isChecked).commit();
            updateSummary(listener.pref, listener.screen, 8);
            // Slot 1 sits next to slots 0 and 2, so only slots 3 to 6 can be cleared here.
            NoteButtonsListener.limitButtons(listener, 1);
        }
    }

    static final class NoteButton3Listener implements CompoundButton.OnCheckedChangeListener 
    {
        final NoteButtonsListener listener;

        NoteButton3Listener(NoteButtonsListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // This saves NOTE_BUTT_3, then applies the three-box limit with this box as slot 2.
            Pref.editor.putBoolean("NOTE_BUTT_3", Pref.noteButton3 = isChecked).commit();
            updateSummary(listener.pref, listener.screen, 8);
            // As slot 2, this box matches the example inside limitButtons: slots 1 to 3 stay, and
            // slots 6 to 4 are tried first, then slot 0.
            NoteButtonsListener.limitButtons(listener, 2);
        }
    }

    static final class NoteButton4Listener implements CompoundButton.OnCheckedChangeListener 
    {
        final NoteButtonsListener listener;

        NoteButton4Listener(NoteButtonsListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // This saves NOTE_BUTT_4, then applies the three-box limit with this box as slot 3.
            Pref.editor.putBoolean("NOTE_BUTT_4", Pref.noteButton4 = isChecked).commit();
            updateSummary(listener.pref, listener.screen, 8);
            // As slot 3, slots 2 to 4 stay; slots 6 and 5 are tried first, then slots 0 and 1.
            NoteButtonsListener.limitButtons(listener, 3);
        }
    }

    static final class NoteButton5Listener implements CompoundButton.OnCheckedChangeListener 
    {
        final NoteButtonsListener listener;

        NoteButton5Listener(NoteButtonsListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // This saves NOTE_BUTT_5, then applies the three-box limit with this box as slot 4.
            Pref.editor.putBoolean("NOTE_BUTT_5", Pref.noteButton5 = isChecked).commit();
            updateSummary(listener.pref, listener.screen, 8);
            // As slot 4, slots 3 to 5 stay; slot 6 is tried first, then slots 0 to 2.
            NoteButtonsListener.limitButtons(listener, 4);
        }
    }

    static final class NoteButton6Listener implements CompoundButton.OnCheckedChangeListener 
    {
        final NoteButtonsListener listener;

        NoteButton6Listener(NoteButtonsListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // This saves NOTE_BUTT_6, then applies the three-box limit with this box as slot 5.
            Pref.editor.putBoolean("NOTE_BUTT_6", Pref.noteButton6 = isChecked).commit();
            updateSummary(listener.pref, listener.screen, 8);
            // As slot 5, slots 4 to 6 stay, so only slots 0 to 3 can be cleared, lowest first.
            NoteButtonsListener.limitButtons(listener, 5);
        }
    }

    static final class NoteButton7Listener implements CompoundButton.OnCheckedChangeListener 
    {
        final NoteButtonsListener listener;

        NoteButton7Listener(NoteButtonsListener listener)
        {
            this.listener = listener;
        }

        @Override
        public final void onCheckedChanged(CompoundButton button, boolean isChecked)
        {
            // This saves NOTE_BUTT_7, then applies the three-box limit with this box as slot 6.
            Pref.editor.putBoolean("NOTE_BUTT_7", Pref.noteButton7 = isChecked).commit();
            updateSummary(listener.pref, listener.screen, 8);
            // As slot 6, the first loop in limitButtons never runs, and the lowest checked slot
            // from 0 to 4 is cleared.
            NoteButtonsListener.limitButtons(listener, 6);
        }
    }

    static final class DialogOkListener implements View.OnClickListener {

        /**
         * Holds the Pref that opened the dialog, because handleButtonClick works on that
         * instance's dialog field.
         */
        final Pref pref;

        DialogOkListener(Pref pref)
        {
            this.pref = pref;
        }

        @Override
        public final void onClick(View view)
        {
            // Every click, from whichever view, goes to handleButtonClick on the owning Pref.
            pref.handleButtonClick();
        }
    }
}
