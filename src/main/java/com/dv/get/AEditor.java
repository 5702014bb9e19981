/*
 * Collects a URL, file name and target folder for one download and either adds it as a new task or
 * writes the changes back into the task AProp handed over. onCreate picks the item or link, fills
 * the fields and, for a new link, launches a header request whose results come back as local
 * broadcasts to the receiver, which fills in size and name. APath and ASite are opened with the
 * current field values through the public statics, and APath reports its choice back through the
 * same receiver. OK or Cancel both end in leave(), which reopens AProp when the edit came from
 * there.
 */
package com.dv.get;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dv.get.download.AuthStore;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;
import com.dv.get.download.DownloadThread;
import com.souca.idm.R;

/**
 * The download editor: a new download from a link (intent data or EXTRA_TEXT), a blank one, or the
 * task AProp hands over. OK adds the task and has Back start it, or saves the edited task.
 */
public class AEditor extends AppCompatActivity implements View.OnClickListener {

    /** Edited item (null for a new download), the task whose header refresh the editor waits for, and the next queued one. */
    public static DownloadItem item, editedTask, pendingTask;
    /** Target of the edit for APath: url and fileName (null = unset), path ("" = default), catsFlag ("true"/"false"/""). */
    public static String url, fileName, path = "", catsFlag = "";
    /** Set before starting ASite from the editor (null = nothing to edit). */
    public static String initialHost, initialPath;
    /** rootIndex -1 = unknown; startPosition / startListHash: the Main.selection item AProp hands over. */
    public static int rootIndex = -1, startPosition;
    /**
     * Sum of the hash codes of the first and last Main.selection items at hand-over time; onCreate
     * accepts the hand-over only while the list still gives the same sum.
     */
    public static long startListHash;
    /** open: the editor is showing; active: an edit started from AProp's selection. */
    public static volatile boolean open;
    /**
     * Not volatile, unlike open: it is set in onCreate and cleared in leave(), both on the main
     * thread.
     */
    public static boolean active;

    private EditText urlEdit, nameEdit, pathEdit;
    private TextView sizeText;
    // the folder chosen in APath, "" = the site's or the default one; page and cookie sent by Web
    private String folder = "", backup, cookie;
    // Web's ModeEdit: 0 from its link menu, where the page is open; a link from elsewhere may reopen Web (1)
    private int mode;

    /**
     * Registered for "editor-path", "editor-size" and "editor-next"; the last two share the else
     * branch, which only acts while a header request of this editor is pending.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("editor-path")) {
                // Without extras only the settings changed. A "name" extra marks a document tree,
                // which a task cannot hold.
                String p = intent.getStringExtra("path");
                if (p != null && intent.getStringExtra("name") == null) {
                    path = p;
                    catsFlag = intent.getStringExtra("text");
                    // Drops the last path segment, e.g. "/sdcard/Dl/x.zip" gives "/sdcard/Dl"; a
                    // path without '/' gives "" through the Math.max guard.
                    folder = p.substring(0, Math.max(p.lastIndexOf('/'), 0));
                }
                showPath();
            } else if (editedTask != null) {
                // The header request ended: its size, and its name unless the user changed it.
                if (editedTask.size != 0) sizeText.setText(AppUtils.formatSize(editedTask.size));
                // The name is replaced only while the field still holds the last known fileName;
                // assigning fileName too keeps the next comparison matching, so a second broadcast
                // can update it again.
                if (nameEdit.getText().toString().equals(fileName)) nameEdit.setText(fileName = editedTask.name);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setTheme, because getThemeId reads Pref, which init loads.
        AppUtils.init(getApplicationContext());
        setTheme(AppUtils.getThemeId());
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_editor);
        AdManager.onActivityCreate(this);

        urlEdit = findViewById(R.id.editor_url);
        nameEdit = findViewById(R.id.editor_name);
        pathEdit = findViewById(R.id.editor_path);
        sizeText = findViewById(R.id.editor_size);
        pathEdit.setOnClickListener(this);
        findViewById(R.id.editor_site).setOnClickListener(this);
        findViewById(R.id.editor_okay).setOnClickListener(this);
        findViewById(R.id.editor_canc).setOnClickListener(this);

        // A link comes as the data of a VIEW, or as the text of a share, Web or the clipboard watch.
        Intent in = getIntent();
        String link = in.getDataString();
        if (link == null) link = in.getStringExtra(Intent.EXTRA_TEXT);
        backup = in.getStringExtra("Backup");
        cookie = in.getStringExtra("Cookie");
        mode = in.getIntExtra("ModeEdit", 1);
        // These statics outlive the previous editor, so they are reset before the hand-over check
        // and the field setup read them.
        item = editedTask = null;
        path = catsFlag = "";
        rootIndex = -1;
        APath.currentPath = "";
        // AProp's hand-over counts once, so a later start without a link is a new download.
        if (link == null && Main.selection != null && startPosition < Main.selection.size()
                && startListHash == Main.selection.get(0).hashCode() + Main.selection.get(Main.selection.size() - 1).hashCode()) {
            item = Main.selection.get(startPosition);
            active = true;
            startListHash = 0;
        }
        // Priority: the handed-over item, then the link (its first http/https/ftp URL), else "".
        url = item != null ? item.url : link == null ? "" : AppUtils.normalizeUrl(link.trim());
        fileName = item != null ? item.name : in.getStringExtra("com.android.extra.filename");
        if (fileName == null) fileName = AppUtils.nameFromUrl(url);
        urlEdit.setText(url);
        nameEdit.setText(fileName);
        showPath();

        IntentFilter filter = new IntentFilter("editor-path");
        filter.addAction("editor-size");
        filter.addAction("editor-next");
        // Registered before the header request below is launched, so its end broadcast is not
        // missed.
        AppUtils.registerReceiver(receiver, filter);
        // The service runs the downloads and the size request.
        if (!Back.running) AppUtils.startService(this);
        // Only a new download with a real link and a non-empty name gets a header request; a URL
        // ending in '/' gives an empty name and skips it.
        if (item == null && AppUtils.isLink(url) && fileName.length() != 0) {
            final DownloadItem d = editedTask = new DownloadItem().init(url, fileName);
            // as a download does before its header request, so the server's name may replace one without a type
            d.fileType = AppUtils.fileType(fileName);
            new Thread() {
                @Override
                public void run() {
                    // A header request ends at once while the service is not running yet.
                    for (int i = 0; i < 50 && !Back.running; i++) AppUtils.sleep(100);
                    new DownloadThread(d).launch();
                }
            }.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        open = true;
        AdManager.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        open = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppUtils.unregisterReceiver(receiver);
        // Releases the header-request task this editor created; the static is cleared so the
        // receiver ignores late broadcasts.
        if (editedTask != null) editedTask.release();
        editedTask = null;
        super.onDestroy();
    }

    /**
     * The folder chosen in APath. Without one, "" where the site's settings, the default tree or
     * the edited task decide, else the remembered or default folder, with the category sub-folder
     * when categories are on.
     */
    private String target() {
        String u = urlEdit.getText().toString().trim();
        // The folder (possibly "") is returned whenever something else decides the place: a chosen
        // folder, an edited task, site settings for the host, or a saved document tree.
        if (folder.length() != 0 || item != null || AuthStore.find(AppUtils.hostOf(u)) != null || Pref.savedPathUri().length() != 0) return folder;
        // catsFlag "true" has length 4, so it forces categories on and "false" forces them off; ""
        // falls back to Pref.cats. E.g. with categories on and name "a.mp3", the result is the
        // base folder + "/Music".
        return AppUtils.displayPath(catsFlag.length() != 0 ? catsFlag.length() == 4 : Pref.cats, Pref.fixedPath.length() != 0 ? Pref.fixedPath : Pref.downDirs,
                AppUtils.rootIndexOf(nameEdit.getText().toString().trim()), "/");
    }

    private void showPath() {
        String f = target();
        // With no folder from target(), the site settings decide, asked with the edited item or a
        // throwaway item for the typed URL.
        pathEdit.setText(f.length() != 0 ? f : AuthStore.getFolder(item != null ? item
                : new DownloadItem().init(urlEdit.getText().toString().trim(), "")));
    }

    @Override
    public void onClick(View v) {
        // Read before every branch so APath and ASite see the current field values through the
        // statics.
        url = urlEdit.getText().toString().trim();
        fileName = nameEdit.getText().toString().trim();
        switch (v.getId()) {
            case R.id.editor_path:
                APath.editorMode = true;
                APath.cardMode = false;
                AppUtils.startActivity(new Intent(AppUtils.appContext, APath.class));
                break;
            case R.id.editor_site:
                initialHost = AppUtils.hostOf(url);
                initialPath = path;
                AppUtils.startActivity(new Intent(AppUtils.appContext, ASite.class));
                break;
            case R.id.editor_okay:
                // A blank name field falls back to the URL's last segment.
                if (fileName.length() == 0) fileName = AppUtils.nameFromUrl(url);
                // An empty or non-link URL, or one without a file name, adds nothing.
                if (!AppUtils.isLink(url) || fileName.length() == 0) break;
                if (item != null) {
                    item.url = url;
                    item.name = fileName;
                    // The stored path is replaced only when a folder was picked in APath;
                    // otherwise the task keeps its old path.
                    if (folder.length() != 0) item.path = folder + "/" + fileName;
                    ConfigWriter.save();
                } else {
                    DownloadItem d = new DownloadItem().init(url, fileName);
                    String f = target();
                    // An empty target stores "" as the path, leaving the place to the site
                    // settings or default tree.
                    d.path = f.length() != 0 ? f + "/" + fileName : "";
                    d.catsFlag = catsFlag;
                    d.backupUrl = d.referrerPage = backup != null ? backup : "";
                    d.cookie = cookie != null ? cookie : "";
                    d.mode = mode;
                    ConfigWriter.add(d);
                    // Back starts the task by its index once it runs; a download stops while it does not.
                    AppUtils.keepRunning = true;
                    // The task's list index is passed so Back can start exactly this one.
                    startService(new Intent(this, Back.class).putExtra("pos", ConfigWriter.indexOf(d)));
                }
                leave();
                break;
            case R.id.editor_canc:
                leave();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /** An edit started from AProp goes back to it. */
    private void leave() {
        // Clearing active first means a second leave() call, e.g. Back pressed again, does not
        // reopen AProp.
        if (active) {
            active = false;
            AppUtils.startActivity(new Intent(AppUtils.appContext, AProp.class));
        }
        finish();
    }
}
