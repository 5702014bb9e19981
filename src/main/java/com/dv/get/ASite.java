/*
 * An activity that edits per-host download settings: host name, save location (a local path or a
 * document URI), user agent, load level, thread count, speed limit and three option flags. Typing
 * or picking a host runs a text watcher that looks the host up in AuthStore and loads either the
 * stored Credentials or preference defaults into shared static fields, then refreshes every
 * control. Seek bars, checkboxes, list dialogs and the "site-path" broadcast write into those same
 * static fields and mark them changed. The add button creates, updates or deletes the entry, and a
 * task repeating every 200 ms keeps its icon in step with that state.
 */
package com.dv.get;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.dv.get.download.AuthStore;
import com.dv.get.download.Credentials;
import com.dv.get.download.Session;
import com.souca.idm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The edited settings live in static fields, so the static helpers notifyEditorChanged and
 * buildOptionsSummary can use them without an instance.
 */
public class ASite extends AppCompatActivity implements View.OnClickListener {
    private AppCompatActivity activity;
    private AlertDialog dialog;
    private LayoutInflater layoutInflater;
    private Handler handler;
    private Runnable refreshTask;

    /**
     * Stored entry matching hostName, or null when the store has none; null puts the add button in
     * add mode.
     */
    private static Credentials currentSite;
    /**
     * changed is set by user edits and cleared whenever a host is loaded, saved or deleted.
     * fromEditor comes from the "text" extra, which defaults to true.
     */
    private static boolean changed, fromEditor;

    /**
     * These values are seeded by the host text watcher and copied back into currentSite by the add
     * button. A non-empty pathUri takes precedence over localPath for display and for choosing
     * which picker opens.
     */
    public static String hostName = "", localPath = "", userAgent = "", pathUri = "";
    /**
     * Seek bars keep loadLevel in 1..3, threadCount in 1..9 and speedLimit in 16..961. A 0 from a
     * stored entry makes the watcher display the Pref default instead.
     */
    public static int loadLevel, threadCount, speedLimit, optionMode;
    public static boolean autoRetry, wifiOnly;

    /**
     * Mode codes passed to openDialog to choose which dialog it builds.
     */
    private final int hostListMode = 1, userListMode = 2, confirmMode = 3;
    private EditText hostEdit, pathEdit, optionsEdit, userEdit;
    private ImageButton addButton;
    private SeekBar loadSeek, threadSeek, speedSeek;
    private TextView loadText, threadText, speedText;

    //-------------------------------------------------------------------------------------------

    private BroadcastReceiver pathReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Marks the settings as edited before storing the path. The "name" extra is present
            // only when onActivityResult rebroadcasts a picker URI; then only the URI's last path
            // segment is shown.
            changed = true;
            String path = intent.getStringExtra("path");
            String uriMarker = intent.getStringExtra("name");
            if (uriMarker != null) {
                pathUri = path;
                pathEdit.setText(Uri.parse(pathUri).getLastPathSegment());
            } else {
                localPath = path;
                pathEdit.setText(localPath);
            }
        }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate. On failure super.onCreate is still called,
        // because an activity must call it even when it finishes at once.
        try {
            AppUtils.init(this.getApplicationContext());
            this.setTheme(AppUtils.getThemeId());
        } catch (Throwable e) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or the window feature request fails.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        fromEditor = true;
        try {
            // A false "text" extra means the screen was not opened from the editor, so the initial
            // host and path are cleared and the form starts blank.
            fromEditor = getIntent().getBooleanExtra("text", true);
        } catch (Throwable ignored) {}
        if (!fromEditor) {
            AEditor.initialHost = "";
            AEditor.initialPath = "";
        }

        // Without both initial values there is nothing to load, so the screen closes.
        if (AEditor.initialPath == null || AEditor.initialHost == null) {
            finish();
            return;
        }

        try {
            setContentView(R.layout.activity_site);
        } catch (Throwable ignored1) {
            finish();
            return;
        }

        activity = this;
        AppUtils.attachActivity(activity);
        layoutInflater = getLayoutInflater();
        //initialize view
        AppUtils.styleScrollView((NestedScrollView) findViewById(R.id.scrollview));

        hostEdit = (EditText) findViewById(R.id.site_host_name);
        pathEdit  = (EditText) findViewById(R.id.site_path_edit);
        optionsEdit = (EditText) findViewById(R.id.site_down_edit);
        userEdit  = (EditText) findViewById(R.id.site_user_edit);

        AppUtils.setDrawableEnd(pathEdit, R.drawable.menu_folder);
        AppUtils.setDrawableEnd(optionsEdit, R.drawable.menu_drop);
        AppUtils.setDrawableEnd(userEdit, R.drawable.menu_drop);

        hostEdit.setOnKeyListener(new AppUtils.KeyListenerHelper());
        pathEdit.setOnClickListener(this);
        optionsEdit.setOnClickListener(this);
        userEdit.setOnClickListener(this);



        loadText = (TextView) findViewById(R.id.site_load_text);
        threadText = (TextView) findViewById(R.id.site_thrd_text);
        speedText = (TextView) findViewById(R.id.site_sped_text);

        //setup seekbars
        loadSeek = (SeekBar) findViewById(R.id.site_load_seek);
        threadSeek = (SeekBar) findViewById(R.id.site_thrd_seek);
        speedSeek = (SeekBar) findViewById(R.id.site_sped_seek);

        // Progress is offset by one: load progress 0..2 maps to levels 1..3, and thread progress
        // 0..8 maps to 1..9 threads.
        loadSeek.setMax(2);
        threadSeek.setMax(8);
        // speed runs from 16 to 961; the top value means no limit
        speedSeek.setMax(945);


        //setup site list and buttons
        addButton = (ImageButton) findViewById(R.id.site_host_add);
        addButton.setOnClickListener(this);
        ImageButton listButton = (ImageButton) findViewById(R.id.site_host_list);
        AppUtils.styleImageButton(listButton);
        listButton.setOnClickListener(this);
        Button closeButton = (Button) findViewById(R.id.site_canc);
        AppUtils.setButtonText(closeButton, R.string.s018);
        AppUtils.styleButton(closeButton, true);
        closeButton.setOnClickListener(this);


        //listeners
        hostEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public final void afterTextChanged(Editable s) {
                // The trimmed text becomes hostName in the same expression that looks it up. A
                // null result takes the defaults branch. Both branches clear changed, so loading a
                // host never counts as an edit.
                currentSite = AuthStore.find(hostName = s.toString().trim());
                if (currentSite == null) {
                    localPath = Pref.downDirs.substring(0);
                    userAgent = AppUtils.defaultUserAgent();
                    loadLevel = Pref.defaultLoadLevel();
                    threadCount = Pref.defaultThreadCount();
                    speedLimit = Pref.defaultSpeedLimit();
                    pathUri = Pref.savedPathUri();
                    changed = false;
                    optionMode = Pref.savedOptionMode();
                    autoRetry = Pref.savedAutoRetry;
                    wifiOnly = Pref.savedWifiOnly;
                } else {
                    localPath = currentSite.localPath;
                    userAgent = currentSite.userAgent;
                    loadLevel = currentSite.loadLevel;
                    threadCount = currentSite.threadCount;
                    speedLimit = currentSite.speedLimit;
                    pathUri = currentSite.pathUri;
                    changed = false;
                    optionMode = currentSite.optionMode;
                    autoRetry = currentSite.autoRetry;
                    wifiOnly = currentSite.wifiOnly;
                }

                // The display prefers the URI's last segment, then localPath, then the Pref
                // download folder when localPath is empty.
                pathEdit.setText(pathUri.length() != 0 ? Uri.parse(pathUri).getLastPathSegment() :
                        localPath.length() != 0 ? localPath : Pref.downDirs.substring(0));
                optionsEdit.setText(buildOptionsSummary());
                userEdit.setText(userAgent.length() != 0 ? userAgent : AppUtils.defaultUserAgent());
                // A stored 0 falls back to the default. Progress is the value minus one, so
                // threadCount 4 sets progress 3. When the progress actually changes, the seek bar
                // listener runs and writes the shown value back into the static field without
                // setting changed.
                int val = loadLevel != 0 ? loadLevel : Pref.defaultLoadLevel();
                loadSeek.setProgress(val - 1);
                AppUtils.setTextSafe(loadText, " " + val);
                AppUtils.setTextVisible(loadText, true);
                val = threadCount != 0 ? threadCount : Pref.defaultThreadCount();
                threadSeek.setProgress(val - 1);
                AppUtils.setTextSafe(threadText, " " + val);
                AppUtils.setTextVisible(threadText, true);
                // Speed progress is the value minus 16: 16 gives progress 0, and 961 gives
                // progress 945 and the text "MAX".
                val = speedLimit != 0 ? speedLimit : Pref.defaultSpeedLimit();
                speedSeek.setProgress(val - 16);
                AppUtils.setTextSafe(speedText, " " + (val == 961 ? "MAX" : AppUtils.formatSpeed(val)));
                AppUtils.setTextVisible(speedText, true);
            }});

        loadSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar s, int v, boolean b) {
                // changed is not set here because programmatic setProgress calls from the watcher
                // also arrive here. Only releasing the thumb in onStopTrackingTouch marks an edit.
                loadLevel = v + 1;
                AppUtils.setTextSafe(loadText, " " + loadLevel);
                AppUtils.setTextVisible(loadText, true);
            }
            @Override
            public final void onStartTrackingTouch(SeekBar s) { }

            @Override
            public final void onStopTrackingTouch(SeekBar s) {
                changed = true;
            }});

        threadSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar s, int v, boolean b) {
                threadCount = v + 1;
                AppUtils.setTextSafe(threadText, " " + threadCount);
                AppUtils.setTextVisible(threadText, true);
            }
            @Override
            public final void onStartTrackingTouch(SeekBar s) { }
            @Override
            public final void onStopTrackingTouch(SeekBar s) {
                changed = true;
            }});

        speedSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar s, int v, boolean b) {
                // Progress 945 gives 961, which is shown as "MAX" rather than as a formatted
                // speed.
                speedLimit = v + 16;
                AppUtils.setTextSafe(speedText, " " + (speedLimit == 961 ? "MAX": AppUtils.formatSpeed(speedLimit)));
                AppUtils.setTextVisible(speedText, true);
            }
            @Override
            public final void onStartTrackingTouch(SeekBar s) { }
            @Override
            public final void onStopTrackingTouch(SeekBar s) {
                changed = true;
            }});

        // Setting the text fires the watcher, which loads this host's settings into the fields and
        // controls. The listeners above are already attached at that point.
        hostName = AppUtils.cleanHost(AEditor.initialHost);
        hostEdit.setText(hostName);
        // Registered here and unregistered in onDestroy, so paths from APath or the picker reach
        // pathEdit while the activity exists.
        AppUtils.registerReceiver(pathReceiver, new IntentFilter("site-path"));
    }

    @Override
    public void onDestroy() {
        AppUtils.unregisterReceiver(pathReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back notifies the editor (when opened from it) and drops any unsaved edits.
        notifyEditorChanged();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new handler is created on each resume. The runnable re-posts itself every 200 ms until
        // onPause removes it and nulls the handler.
        handler = new Handler();
        refreshTask = new Runnable() {
            @Override
            public final void run() {
                if (handler == null || null == handler) {
                    return;
                }
                // With no stored entry or with unsaved edits, the button shows add; otherwise it
                // shows the stop icon, meaning a press deletes the entry.
                addButton.setImageResource(currentSite == null || changed ? R.drawable.menu_add : R.drawable.menu_stop);
                ((TextView) findViewById(R.id.site_host_word)).setText(currentSite == null || changed ? R.string.s012 : R.string.ac004);
                AppUtils.styleImageButton(addButton);
                handler.postDelayed(refreshTask, 200);
            }};
        refreshTask.run();
    }

    @Override
    protected void onPause() {
        // Pausing dismisses any dialog, stops the refresh loop and closes Session.
        dismissDialog();
        if (handler != null && null != handler) {
            handler.removeCallbacks(refreshTask);
        }
        handler = null; refreshTask = null;
        Session.close();
        super.onPause();
    }

    /**
     * Sends "editor-path" only when opened from the editor. It always clears changed, so the add
     * button returns to delete mode for a stored host.
     */
    static void notifyEditorChanged() {
        if (fromEditor) {
            AppUtils.sendLocal(new Intent("editor-path"));
        }
        changed = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.site_host_add:

                // With an empty host name, nothing is saved or deleted.
                if (hostName.length() == 0) {
                    break;
                }
                // There are three outcomes. With no entry, a new one is created and saved. With an
                // entry and no edits, that entry is deleted. With an entry and edits, the current
                // values are copied into it. For example, a stored host whose thread seek bar was
                // moved gets the update, and pressing again with nothing changed deletes it.
                boolean toadd = currentSite == null, todelete = !toadd && !changed;
                if (todelete) {
                    AppUtils.toast(R.string.s075);
                    // The entry is removed from both the store and Session. Nulling currentSite
                    // makes the refresh task switch the button to add.
                    AuthStore.delete(currentSite);
                    Session.remove(currentSite);
                    currentSite = null;
                    notifyEditorChanged();
                    break;
                }
                if (toadd) {
                    currentSite = new Credentials();
                }
                // Field values are copied into the entry object, whether it is new or was found by
                // AuthStore.find.
                currentSite.hostName = hostName.substring(0);
                currentSite.localPath = localPath.substring(0);
                currentSite.userAgent = userAgent.substring(0);
                currentSite.loadLevel = loadLevel;
                currentSite.threadCount = threadCount;
                currentSite.speedLimit = speedLimit;
                currentSite.pathUri = pathUri.substring(0);
                currentSite.optionMode = optionMode;
                currentSite.autoRetry = autoRetry;
                currentSite.wifiOnly = wifiOnly;

                // Only a new entry is passed to AuthStore.save and Session.add. An update just
                // changes the fields of the object already found and shows a toast.
                if (toadd) {
                    AppUtils.toast(R.string.s073);
                    AuthStore.save(currentSite);
                    Session.add(currentSite);
                } else {
                    AppUtils.toast(R.string.s074);
                }
                notifyEditorChanged();
                break;
            case R.id.site_host_list:
                openDialog(hostListMode);
                break;

            case R.id.site_path_edit:
                // With a URI location, the system picker opens, and its result returns through
                // onActivityResult. Otherwise APath opens in plain mode and reports back through
                // the "site-path" broadcast.
                if (pathUri.length() != 0) {
                    AppUtils.showPathPicker(activity);
                } else {
                    Intent intent = new Intent(AppUtils.appContext, APath.class);
                    APath.cardMode = APath.editorMode  = false;
                    APath.currentPath = "";
                    AppUtils.startActivity(intent);
                }
                break;

            case R.id.site_down_edit:
                // The constructor builds and shows the dialog itself, so the instance is not kept.
                new OptionsDialog();
                break;

            case R.id.site_user_edit:
                openDialog(userListMode);
                break;

            case R.id.site_canc:
                // After a 50 ms delay, unsaved edits with a non-empty host field trigger a
                // confirmation prompt. Otherwise the editor is notified and the screen closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (changed && hostEdit.getText().toString().trim().length() != 0) {
                            openDialog(confirmMode);
                        } else {
                            notifyEditorChanged();
                            finish();
                        }
                    }}, 50);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keeps only the read and write grant bits the picker actually gave and makes them
        // persistent. The URI is then rebroadcast with the "name" marker so pathReceiver treats it
        // as a URI. Any failure is ignored and the path stays as it was.
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                try {
                    getContentResolver().takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    AppUtils.sendLocal(new Intent("site-path").putExtra("path", uri.toString()).putExtra("name", "name"));
                } catch (Throwable ignored) { }
            }
        }
    }

    //-------------------------------------------------------------------------------------------


    private static String buildOptionsSummary() {
        // Joins the enabled option labels with "; " and drops the trailing separator. With
        // optionMode 1 and wifiOnly set, the result is "label1; label3". With none enabled, the
        // result is the s076 text.
        String str = "";
        if (optionMode == 1) {
            str += AppUtils.getString(R.string.s122) + "; ";
        }
        if (autoRetry) {
            str += AppUtils.getString(R.string.s204) + "; ";
        }
        if (wifiOnly) {
            str += AppUtils.getString(R.string.s290) + "; ";
        }
        if (str.endsWith("; ")) {
            str = str.substring(0, str.length() - 2);
        }
        // formatLabel is applied only to a non-empty list of labels.
        return str.length() != 0 ? AppUtils.formatLabel(str) : AppUtils.getString(R.string.s076);
    }

    /**
     * Dismiss failures are ignored, and the field is always reset so later calls see no open
     * dialog.
     */
    private void dismissDialog() {
        try {
            if (dialog != null) dialog.dismiss();
        } catch (Throwable ignored) {
        }
        dialog = null;
    }

    public final void openDialog(final int mode) {
        // Dialogs are not shown on a finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (mode == hostListMode) {
            // Host names are read from AuthStore.listAll(0); an empty list shows no dialog. The
            // preselection is the first name equal to hostName ignoring case, or -1 for none.
            List<String> list = new ArrayList<>();
            for (Credentials credential : AuthStore.listAll(0)) {
                list.add(credential.hostName);
            }
            String[] items = list.toArray(new String[list.size()]);
            if (items.length == 0) return;

            int selection = -1;
            for (int i = 0; i < items.length; i++) {
                if (hostName.compareToIgnoreCase(items[i]) == 0) {
                    selection = i;
                    break;
                }
            }
            dialog = AppUtils.dialogs.showList(activity, R.string.s714, items, selection, new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialog();
                    // hostEdit.setText runs the text watcher, which loads the picked host's
                    // settings and clears changed again.
                    changed = true;
                    hostEdit.setText(items[position]);
                }});
            return;
        }

        if (mode == userListMode) {
            int selection = -1;
            // The default agent maps to row 0 and the custom agent to row 6. Any other value is
            // searched among the first seven preset names, and no match leaves -1.
            if (userAgent.compareToIgnoreCase(AppUtils.defaultAgent) == 0) {
                selection = 0;
            } else
            if (userAgent.compareToIgnoreCase(Pref.customAgent) == 0) {
                selection = 6;
            } else {
                String[] presets = AppUtils.agentNames();
                for (int i = 0; i < 7; i++) {
                    if (userAgent.compareToIgnoreCase(presets[i]) == 0) {
                        selection = i;
                        break;
                    }
                }
            }
            dialog = AppUtils.dialogs.showList(activity, R.string.s700, AppUtils.agentList(),
                    selection, new AdapterView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dismissDialog();
                            changed = true;
                            // Rows 0 and 6 map to the default and custom agents; any other row
                            // indexes the preset names directly.
                            if (position == 0) {
                                userAgent = AppUtils.defaultAgent;
                            } else if (position == 6) {
                                userAgent = Pref.customAgent;
                            } else {
                                userAgent = AppUtils.agentNames()[position];
                            }
                            userEdit.setText(userAgent);
                        }});
            return;
        }

        if (mode == confirmMode) {
            // A confirmation for leaving with unsaved edits. Cancel only closes the prompt. Leave
            // waits 50 ms, notifies the editor and finishes without saving.
            View dview = layoutInflater.inflate(R.layout.activity_dialog ,null);
            ((TextView) dview.findViewById(R.id.dialog_title)).setText(R.string.s619);
            Button cancelButton = (Button) dview.findViewById(R.id.dialog_canc);
            Button leaveButton = (Button ) dview.findViewById(R.id.dialog_okay);
            AppUtils.styleButton(cancelButton, true);
            AppUtils.styleButton(leaveButton, true);
            AppUtils.setButtonText(cancelButton, R.string.s017);
            AppUtils.setButtonText(leaveButton, R.string.s016);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    dismissDialog();
                }});
            leaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    dismissDialog();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            notifyEditorChanged();
                            finish();
                        }}, 50);
                }});
            try {
                dialog = AppUtils.showDialog(activity, dview);
            } catch (Throwable ignored) {
                dialog = null;
            }
            return;
        }
    }

    //-------------------------------------------------------------------------------------------

    public final class OptionsDialog {
        /**
         * Builds a dialog from the shared layout with only the OK button and three checkboxes; the
         * unused fourth to sixth boxes are hidden. Each toggle writes its static field, sets
         * changed and refreshes the summary in optionsEdit.
         */
        public OptionsDialog() {
            if (activity == null || activity.isFinishing()) {
                dialog = null;
                return;
            }
            View dview = layoutInflater.inflate(R.layout.activity_dialog ,null);
            ((TextView) dview.findViewById(R.id.dialog_title)).setText(R.string.s200);
            dview.findViewById(R.id.dialog_canc).setVisibility(View.GONE);
            Button okayButton = (Button) dview.findViewById(R.id.dialog_okay);
            AppUtils.styleButton(okayButton, true);
            AppUtils.setButtonText(okayButton, R.string.s018);
            okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    dismissDialog();
            }});



            View checkView = layoutInflater.inflate(R.layout.dialog_check ,null);
            final CheckBox checkbox1 = (CheckBox) checkView.findViewById(R.id.pcheck1);
            final CheckBox checkbox2 = (CheckBox) checkView.findViewById(R.id.pcheck2);
            final CheckBox checkbox3 = (CheckBox) checkView.findViewById(R.id.pcheck3);
            (checkView.findViewById(R.id.pcheck4)).setVisibility(View.GONE);
            (checkView.findViewById(R.id.pcheck5)).setVisibility(View.GONE);
            (checkView.findViewById(R.id.pcheck6)).setVisibility(View.GONE);
            checkbox1.setText(AppUtils.getString(R.string.s122));
            checkbox2.setText(AppUtils.getString(R.string.s204));
            checkbox3.setText(AppUtils.getString(R.string.s290));
            // Initial states are set before the listeners are attached, so showing the dialog does
            // not count as an edit.
            checkbox1.setChecked(optionMode == 1);
            checkbox2.setChecked(autoRetry);
            checkbox3.setChecked(wifiOnly);
            checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean b) {
                    // The first checkbox maps to optionMode 1 when checked and 0 when cleared.
                    optionMode = b ? 1 : 0;
                    changed = true;
                    optionsEdit.setText(buildOptionsSummary());
                }});
            checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean b) {
                    autoRetry = b;
                    changed = true;
                    optionsEdit.setText(buildOptionsSummary());
                }});
            checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean b) {
                    wifiOnly = b;
                    changed = true;
                    optionsEdit.setText(buildOptionsSummary());
                }});


            try {
                // If showing fails, dialog is left null so dismissDialog has nothing to close.
                dialog = AppUtils.showCustomDialog(activity, dview, checkView);
            } catch (Throwable ignored) {
                dialog = null;
            }
            return;
        }
    }
}
