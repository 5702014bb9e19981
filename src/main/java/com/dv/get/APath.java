/*
 * Lets the user pick a destination folder by browsing local directories, and hands the choice back
 * to whichever screen opened it. onCreate reads AEditor, ASite, Pref and AuthStore state to choose
 * the starting folder in the static currentPath and the full target path in intentPath. onResume
 * then calls refresh, which creates the folder and rebuilds the list of its subfolders. Row taps,
 * the bookmark list and the new-folder dialog all change currentPath and refresh again. OK sends
 * the result as a local "editor-path" or "site-path" Intent, or in card mode stores it as the
 * download directory, then finishes. A folder picked with the system tree picker comes back
 * through onActivityResult.
 */
package com.dv.get;

import android.app.AlertDialog;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dv.get.download.AuthStore;
import com.dv.get.download.Bookmark;
import com.dv.get.download.BookmarkFiles;
import com.dv.get.download.BookmarkStore;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.Credentials;
import com.souca.idm.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * The activity is its own Comparator so that fillList can sort directory entries with
 * Arrays.sort(mFiles, this).
 */
public class APath
    extends AppCompatActivity
    implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        Comparator
{

    /**
     * listMode, deleteMode and addMode are the values accepted by openDialog to choose which side
     * dialog it builds.
     */
    private final int listMode = 1;
    private final int deleteMode = 2;
    private final int addMode = 3;
    /**
     * The side dialog currently shown by openDialog. dismissDialog closes it and sets it back to
     * null.
     */
    private AlertDialog dialog;
    private AppCompatActivity activity;
    private LayoutInflater inflater;
    private ListView listView;
    private TextView titleView;
    private Button loadButton;
    private Button kitkatLoadButton;
    private Button okayButton;
    private Button cancelButton;
    private CheckBox catsCheckBox;
    private CheckBox rememberCheckBox;

    /**
     * sourceUri and fileName are copied from AEditor.item when one exists, otherwise from AEditor.
     * When both are empty, the option checkboxes are disabled, and in editor mode the OK button
     * stays disabled.
     */
    private String sourceUri;
    private String fileName;
    private String host;
    /**
     * Folder root index passed to AppUtils.displayPath whenever a path is built or shown.
     */
    private int rootIndex;
    /**
     * Full target path: a folder plus "/" plus fileName. In editor mode it is sent as the "path"
     * extra.
     */
    private String intentPath;
    /**
     * Credentials stored for the source host, if any. When non-null, onCreate takes the read-only
     * branch and OK does not touch the fixed path.
     */
    private Credentials cachedEntry;
    /**
     * Holds "true", "false" or "". The code tests length() == 4, which matches only "true", to
     * mean the categories option is on.
     */
    private String catsFlag;

    /**
     * editorMode chooses between the "editor-path" and "site-path" broadcasts. cardMode means the
     * pick sets Pref.downDirs instead.
     */
    public static boolean editorMode = true;
    public static boolean cardMode = false;

    /**
     * Static, so the folder survives between openings of this activity. onCreate, the click
     * handlers and the dialogs all update it.
     */
    public static String currentPath = "";


    /**
     * Case-insensitive name ordering. For example, "alpha" sorts before "Beta", even though a
     * plain compareTo would put "Beta" first.
     */
    @Override
    public int compare(Object o1, Object o2) {
        return ((File) o1).getName().compareToIgnoreCase(((File) o2).getName());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If theme setup throws, super.onCreate is still called before finish, because an Activity
        // must call through to super.onCreate.
        try {
            AppUtils.init(getApplicationContext());
            setTheme(AppUtils.getThemeId());
        } catch (Throwable ignore) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView on the next lines.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        inflater = getLayoutInflater();

        try {
            setContentView(R.layout.activity_dialog);
        } catch (Throwable ignore) {
            finish();
            return;
        }

        // Outside card mode, the screen depends on AEditor.fileName and AEditor.url, so it closes
        // if either is null.
        if (!cardMode && (AEditor.fileName == null || AEditor.url == null)) {
            finish();
            return;
        }

        View dv = findViewById(R.id.dialog_path);
        titleView = findViewById(R.id.dialog_title);
        okayButton = findViewById(R.id.dialog_okay);
        cancelButton = findViewById(R.id.dialog_canc);
        AppUtils.setButtonText(okayButton, R.string.s016);
        AppUtils.setButtonText(cancelButton, R.string.s017);
        AppUtils.setButtonEnabled(okayButton, true);
        AppUtils.setButtonEnabled(cancelButton, true);
        okayButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        rememberCheckBox = dv.findViewById(R.id.path_reme);
        catsCheckBox = dv.findViewById(R.id.path_cats);
        rememberCheckBox.setOnClickListener(this);
        catsCheckBox.setOnClickListener(this);

        // Only one load button is wired. Where a folder picker is available, it opens the system
        // picker, whose result arrives in onActivityResult. On KitKat, the button instead jumps
        // straight to AppUtils.kitkatPath.
        if (AppUtils.canPickFolder()) {
            loadButton = findViewById(R.id.dialog_load);
            AppUtils.setButtonText(loadButton, R.string.s501);
            AppUtils.setButtonEnabled(loadButton, true);
            loadButton.setVisibility(View.VISIBLE);
            loadButton
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    AppUtils.pickFolder(activity);
                                }
                            }
                    );
        } else if (AppUtils.isKitkat()) {
            kitkatLoadButton = findViewById(R.id.dialog_load);
            AppUtils.setButtonText(kitkatLoadButton, R.string.s501);
            AppUtils.setButtonEnabled(kitkatLoadButton, true);
            kitkatLoadButton
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public final void onClick(View v) {
                                    // Jumps to the KitKat folder, rebuilds intentPath for it,
                                    // refreshes the list, then persists settings with
                                    // ConfigWriter.write.
                                    currentPath = AppUtils.kitkatPath.substring(0);
                                    intentPath = filePath(currentPath);
                                    refresh();
                                    ConfigWriter.write();
                                }
                            }
                    );
        }

        ImageButton folderButton = dv.findViewById(R.id.path_adds);
        ImageButton listButton = dv.findViewById(R.id.path_list);
        AppUtils.styleImageButton(folderButton);
        AppUtils.styleImageButton(listButton);
        folderButton.setOnClickListener(this);
        listButton.setOnClickListener(this);

        listView = findViewById(R.id.dialog_list);
        listView.setVisibility(View.VISIBLE);
        AppUtils.styleList(listView);
        listView.setOnItemClickListener(this);
        listView.setDividerHeight(0);

        // Card mode hides the options panel and forces catsFlag to "false", then returns before
        // any AEditor fields are read.
        if (cardMode) {
            dv.setVisibility(View.GONE);
            catsFlag = "false";
            return;
        }

        dv.setVisibility(View.VISIBLE);
        AppUtils.setMargins(findViewById(R.id.dialog_header), R.dimen.dialog_margin, R.dimen.dialog_margin, R.dimen.dialog_margin, R.dimen.dialog_bottom);

        // An existing item being edited takes precedence over the loose AEditor url and file name.
        if (AEditor.item != null) {
            sourceUri = AEditor.item.url.substring(0);
            fileName = AEditor.item.fileName.substring(0);
        } else {
            sourceUri = AEditor.url.substring(0);
            fileName = AEditor.fileName.substring(0);
        }
        host = AppUtils.hostOf(sourceUri);
        cachedEntry = AuthStore.find(host);

        // Read-only branch, used for an existing item, for site mode, or when credentials exist
        // for the host. It picks the start folder and disables and unchecks both checkboxes.
        // Stored credentials with an empty localPath fall back to Pref.downDirs.
        if (cachedEntry != null || !editorMode || AEditor.item != null) {
            catsFlag = "";
            if (AEditor.item != null) {
                rootIndex = AEditor.item.rootIndex != -1 ? AEditor.item.rootIndex : AppUtils.rootIndexOf(fileName);
                // An item with its own path gets "false". Otherwise it uses the item's catsFlag,
                // or Pref.cats when that is empty. For example, with an empty path and empty
                // catsFlag and Pref.cats true, the result is "true".
                catsFlag = (AEditor.item.path.length() == 0) ? (AEditor.item.catsFlag.length() != 0 ? AEditor.item.catsFlag.substring(0) : (Pref.cats ? "true" : "false")) : "false";
                intentPath = (AEditor.item.path.length() != 0) ? AEditor.item.path.substring(0) : filePath(Pref.fixedPath.length() != 0 ? Pref.fixedPath : Pref.downDirs);
                currentPath = AppUtils.folderOf(catsFlag.length() == 4, intentPath);
            } else if (!editorMode) {
                currentPath = ASite.localPath.length() == 0 ? Pref.downDirs : ASite.localPath.substring(0);
            } else {
                if (cachedEntry != null) {
                    currentPath = cachedEntry.localPath.length() == 0 ? Pref.downDirs : cachedEntry.localPath.substring(0);
                }
            }

            catsCheckBox.setEnabled(false);
            rememberCheckBox.setEnabled(false);
            catsCheckBox.setChecked(false);
            rememberCheckBox.setChecked(false);
            // An item that already has a path keeps it, so the system-picker button is hidden.
            if (loadButton != null
                    && AEditor.item != null
                    && AEditor.item.path.length() != 0) {

                loadButton.setVisibility(View.GONE);
            }
            return;
        }

        // New download in editor mode: AEditor's root index, categories flag and path are used,
        // with the preferences as fallbacks.
        rootIndex = AEditor.rootIndex != -1 ? AEditor.rootIndex : AppUtils.rootIndexOf(fileName);
        catsFlag = AEditor.catsFlag.length() != 0 ? AEditor.catsFlag.substring(0) : (Pref.cats ? "true" : "false");

        // Without an explicit path, the target is built from the remembered fixed path if set,
        // else from the default download directory.
        intentPath = AEditor.path.length() != 0 ? AEditor.path.substring(0) : filePath(Pref.fixedPath.length() != 0 ? Pref.fixedPath : Pref.downDirs);
        // currentPath is static, so it keeps the folder from the previous opening and is derived
        // from intentPath only when empty; a kept folder is also where the file goes.
        if (currentPath.length() == 0)
            currentPath = AppUtils.folderOf(catsFlag.length() == 4, intentPath);
        else intentPath = filePath(currentPath);

        // With neither file name nor URL there is nothing to save, so both options are turned off.
        if (fileName.length() == 0 && sourceUri.length() == 0) {
            catsCheckBox.setEnabled(false);
            rememberCheckBox.setEnabled(false);
            catsCheckBox.setChecked(false);
            rememberCheckBox.setChecked(false);
        } else {
            // Categories can only be toggled while no fixed path is remembered. The remember box
            // mirrors whether a fixed path exists.
            catsCheckBox.setEnabled(Pref.fixedPath.length() == 0);
            rememberCheckBox.setEnabled(true);
            catsCheckBox.setChecked(catsFlag.length() == 4);
            rememberCheckBox.setChecked(Pref.fixedPath.length() != 0);
        }
    }


    /**
     * Refreshing here means the listing is rebuilt after onCreate and whenever the activity
     * returns, including from the system picker.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }


    /**
     * Closes any open side dialog before the activity pauses.
     */
    @Override
    protected void onPause() {
        dismissDialog();
        super.onPause();
    }


    /**
     * Handles the tree URI from the system folder picker. It keeps only the read and write grant
     * bits from the result flags when taking the persistable permission. The activity finishes
     * only if every step succeeds; any exception leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri treeUri = data.getData();
        if (treeUri == null) return;
        try {
            getContentResolver()
                    .takePersistableUriPermission(
                            treeUri, (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                    );
            // Routing mirrors the OK button: card mode stores the URI under "CARD_PATH", editor
            // mode sends it with catsFlag, and site mode sends the path alone.
            if (cardMode) {
                AppUtils.putString("CARD_PATH", treeUri.toString());
            } else if (editorMode) {
                AppUtils.sendLocal(
                        new Intent("editor-path")
                                .putExtra("path", treeUri.toString())
                                .putExtra("text", catsFlag)
                                .putExtra("name", "name")
                );
            } else {
                AppUtils.sendLocal(
                        new Intent("site-path")
                                .putExtra("path", treeUri.toString())
                                .putExtra("name", "name")
                );
            }
            finish();
        } catch (Throwable ignore) {
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Checking "remember" stores the current folder as the fixed path, and unchecking
            // clears it. The target and folder are then recomputed from the fixed path or
            // downDirs. An "editor-path" Intent with no extras is sent for a new editor download.
            case R.id.path_reme:
                Pref.setFixedPath(rememberCheckBox.isChecked() ? currentPath.substring(0) : "");
                catsCheckBox.setEnabled(Pref.fixedPath.length() == 0);
                intentPath = filePath(Pref.fixedPath.length() != 0 ? Pref.fixedPath : Pref.downDirs);
                currentPath = AppUtils.folderOf(catsFlag.length() == 4, intentPath);
                refresh();
                if (editorMode && AEditor.item == null) {
                    AppUtils.sendLocal(new Intent("editor-path"));
                }
                break;
            // The new categories choice is saved both in Pref.cats and under "CATS_FLAG". The
            // folder is rebuilt through filePath and folderOf so the flag takes effect on it.
            case R.id.path_cats:
                Pref.cats = catsCheckBox.isChecked();
                catsFlag = Pref.cats ? "true" : "false";
                intentPath = filePath(currentPath);
                currentPath = AppUtils.folderOf(catsFlag.length() == 4, intentPath);
                refresh();
                AppUtils.putBoolean("CATS_FLAG", Pref.cats);
                if (editorMode && AEditor.item == null) {
                    AppUtils.sendLocal(new Intent("editor-path"));
                }
                break;
            case R.id.path_adds:
                openDialog(addMode);
                break;
            case R.id.path_list:
                openDialog(listMode);
                break;
            case R.id.dialog_okay:
                // In card mode the chosen folder becomes the download directory, and any stored
                // tree URI is cleared.
                if (cardMode) {
                    Pref.downDirs = currentPath.substring(0);
                    AppUtils.putString("DOWN_DIRS", Pref.downDirs);
                    AppUtils.putString("CARD_PATH", "");
                } else {
                    if (cachedEntry == null
                            && editorMode
                            && AEditor.item == null) {

                        // For a new editor download with a fixed path remembered, the fixed path
                        // follows the folder chosen now.
                        if (Pref.fixedPath.length() != 0 && catsFlag.length() != 0) Pref.setFixedPath(currentPath.substring(0));
                    }
                    if (editorMode) {
                        AppUtils.sendLocal(
                                new Intent("editor-path")
                                        .putExtra("path", intentPath)
                                        .putExtra("text", catsFlag)
                        );
                    } else {
                        AppUtils.sendLocal(
                                new Intent("site-path")
                                        .putExtra("path", currentPath)
                        );
                    }
                }
                // Every chosen folder other than the default one goes into the type-2 bookmark
                // history. An existing entry for the same path is removed first. Otherwise, once
                // more than 32 entries exist, the one at index 32 is removed. For example, 33
                // entries lose index 32 before the new Bookmark is built.
                if (currentPath.length() != 0 && currentPath.compareToIgnoreCase(Pref.downDirs) != 0) {
                    Bookmark staleBookmark = BookmarkStore.find(2, currentPath);
                    if (staleBookmark == null) {
                        ArrayList<Bookmark> pathBookmarks = BookmarkStore.list(2);
                        if (pathBookmarks.size() > 32) {
                            staleBookmark = pathBookmarks.get(32);
                        }
                    }
                    if (staleBookmark != null) {
                        BookmarkStore.removeOne(staleBookmark);
                        BookmarkFiles.delete(staleBookmark);
                    }
                    new Bookmark(2, currentPath, "");
                }
                // finish is posted 50 ms later on a Handler instead of being called directly.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public final void run() {
                                finish();
                            }
                        },
                        50
                );
                // When the download directory equals the KitKat folder, a note is posted 250 ms
                // later, after the 50 ms finish.
                if (AppUtils.isKitkat() && AppUtils.kitkatPath.compareTo(Pref.downDirs) == 0) {
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    ANote.showNote("NOTE_KITKATE");
                                }
                            },
                            250
                    );
                }
                break;
            case R.id.dialog_canc:
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public final void run() {
                                finish();
                            }
                        },
                        50
                );
                break;
        }
    }


    /**
     * mkdirs creates the folder and any missing parents, and its result is ignored. fillList then
     * lists the folder whether or not creation succeeded.
     */
    private void refresh() {
        new File(currentPath).mkdirs();
        fillList();
    }


    /**
     * Every recomputation of intentPath goes through here, so the target always ends in fileName
     * and follows the current catsFlag and rootIndex.
     */
    private String filePath(String path) {
        // Example: if displayPath gives "/sdcard/Download" and fileName is "a.zip", the result
        // is "/sdcard/Download/a.zip".
        return AppUtils.displayPath(catsFlag.length() == 4, path, rootIndex, "/") + "/" + fileName;
    }


    /**
     * The row's second text view holds the absolute path bound by fillList. For the ".." row, that
     * is the parent folder.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        currentPath = ((TextView) view.findViewById(R.id.folder_item2)).getText().toString();
        intentPath = filePath(currentPath);
        refresh();
    }


    /**
     * Rebuilds the title, the folder rows and the OK button state for currentPath.
     */
    private void fillList() {
        titleView.setText(
                AppUtils.displayPath(catsFlag.length() != 0 && catsFlag.length() == 4, currentPath, rootIndex, " + /")
        );
        List<HashMap<String, String>> paths = new Vector<HashMap<String, String>>();
        HashMap<String, String> file;
        // For example, "/sdcard/Download" gives "/sdcard". Both "/sdcard" (slash at index 0) and
        // "" (no slash) give "/".
        int lastSlash = currentPath.lastIndexOf("/");
        String parent = (lastSlash > 0) ? currentPath.substring(0, lastSlash) :
                ("/");
        file = new HashMap<String, String>();
        file.put("name", "..");
        file.put("path", parent);
        paths.add(file);
        // listFiles returns null when the path is not a readable directory. In that case only the
        // ".." row is shown.
        File[] mFiles = new File(currentPath).listFiles();
        if (mFiles != null) {
            Arrays.sort(mFiles, this);
            for (int i = 0; i < mFiles.length; ++i) {
                File f = mFiles[i];
                if (f.isDirectory()) {
                    file = new HashMap<String, String>();
                    file.put("name", f.getName());
                    file.put("path", f.getAbsolutePath());
                    paths.add(file);
                }
            }
        }
        // The KitKat shortcut is hidden while the list already shows the KitKat folder.
        if (kitkatLoadButton != null) {
            kitkatLoadButton.setVisibility(currentPath.compareTo(AppUtils.kitkatPath) == 0 ? View.GONE : View.VISIBLE);
        }

        // the folder is usable only if a test file can be written to it
        boolean writable = true;
        try {
            // The probe file is opened in "rw" mode, closed and deleted. Any exception marks the
            // folder unwritable.
            File t = new File(currentPath, "123456.789");
            new RandomAccessFile(t, "rw").close();
            t.delete();
        } catch (Throwable ignore) {
            writable = false;
        }
        // OK needs a writable folder. In editor mode outside card mode, it also needs a file name
        // or URL.
        AppUtils.setButtonEnabled(okayButton, !(!cardMode && fileName.length() == 0 && sourceUri.length() == 0 && editorMode) && writable);
        // "name" fills folder_item1 and "path" fills folder_item2, which onItemClick reads back.
        listView.setAdapter(
                new SimpleAdapter(
                        this,
                        paths,
                        R.layout.item_path,
                        new String[] {"name", "path"},
                        new int[] {R.id.folder_item1, R.id.folder_item2}
                )
        );
    }


    /**
     * Dismissal errors are swallowed, and dialog is always reset to null so a later call cannot
     * dismiss it twice.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable ignore) {
            }
        }
        dialog = null;
    }


    /**
     * Every mode inflates the same dialog layout and shows only the parts it needs. Nothing opens
     * once the activity is finishing.
     */
    private void openDialog(int mode) {
        if (activity == null || activity.isFinishing()) return;
        final View dv = inflater.inflate(R.layout.activity_dialog, null);
        TextView tv = dv.findViewById(R.id.dialog_title);
        final EditText et = dv.findViewById(R.id.dialog_edit1);
        Button cb = ((Button) dv.findViewById(R.id.dialog_canc));
        final Button ob = ((Button) dv.findViewById(R.id.dialog_okay));
        AppUtils.setButtonText(cb, R.string.s017);
        AppUtils.setButtonText(ob, R.string.s016);
        AppUtils.setButtonEnabled(cb, true);
        AppUtils.setButtonEnabled(ob, true);
        cb.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dismissDialog();
                    }
                }
        );
        // List mode offers downDirs, the KitKat folder if it differs, and then the bookmarked
        // folders.
        if (mode == listMode) {
            int selected = -1;
            StringBuilder list = new StringBuilder(Pref.downDirs);
            if (AppUtils.isKitkat() && AppUtils.kitkatPath.compareTo(Pref.downDirs) != 0) {
                list.append("\n" + AppUtils.kitkatPath);
            }
            ArrayList<Bookmark> pathBookmarks = BookmarkStore.list(2);
            for (Bookmark b : pathBookmarks) {
                list.append("\n" + b.url);
            }
            // When the joined text passes 128 characters, an extra s021 entry is put at the top.
            // For example, "/sdcard/Download" (16) plus two 60-character bookmarks, each adding
            // 61, gives 138.
            if (list.length() > 128) {
                list.insert(0, AppUtils.getString(R.string.s021) + "\n");
            }
            final String[] _items = list.toString().split("\n");
            // Preselects the first entry equal to currentPath, ignoring case, or -1 if none
            // matches.
            for (int i = 0; i < _items.length; ++i) {
                if (currentPath.compareToIgnoreCase(_items[i]) == 0) {
                    selected = i;
                    break;
                }
            }
            dialog =
                    AppUtils.dialogs.showList(
                            this.activity,
                            R.string.s604,
                            _items,
                            selected,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    dismissDialog();
                                    // Picking the s021 entry switches to delete mode instead of
                                    // navigating.
                                    if (_items[i].compareToIgnoreCase(AppUtils.getString(R.string.s021)) == 0) {
                                        openDialog(deleteMode);
                                    } else {
                                        // The picked folder goes through filePath and folderOf
                                        // with the current categories flag, so currentPath may
                                        // differ from the text picked.
                                        intentPath = filePath(_items[i]);
                                        currentPath = AppUtils.folderOf(catsFlag.length() != 0 && catsFlag.length() == 4, intentPath);
                                        refresh();
                                    }
                                }
                            }
                    );
        } else if (mode == deleteMode) {
            // Delete mode shows nothing when there is no history. Confirming clears every type-2
            // bookmark and shows a toast.
            ArrayList<Bookmark> pathBookmarks = BookmarkStore.list(2);
            int size = pathBookmarks.size();
            if (size == 0) return;

            tv.setText(R.string.s088);
            ob.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            dismissDialog();
                            BookmarkStore.clearHistory(2);
                            AppUtils.toast(R.string.s075);
                        }
                    }
            );
            // If showing fails, dialog stays null so dismissDialog has nothing to close.
            try {
                dialog = AppUtils.showDialog(this.activity, dv);
            } catch (Throwable ignore) {
                dialog = null;
            }
        } else if (mode == addMode) {
            // Add mode asks for a subfolder name. OK is enabled only while the trimmed text is
            // non-empty.
            et.setOnKeyListener(new AppUtils.KeyListenerHelper());
            et.setVisibility(View.VISIBLE);
            et.addTextChangedListener(
                    new TextWatcher() {
                        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        public final void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        public final void afterTextChanged(Editable s) {
                            AppUtils.setButtonEnabled(ob, s.toString().trim().length() != 0);
                        }
                    }
            );
            // Setting the empty text fires afterTextChanged, which disables OK until something is
            // typed.
            et.setText("");
            tv.setText(R.string.s124);
            ob.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            dismissDialog();
                            if (et.getText().toString().trim().length() > 0) {
                                // For example, "/sdcard/Download" with " Music " typed becomes
                                // "/sdcard/Download/Music". refresh then creates it via mkdirs.
                                currentPath = currentPath + "/" + et.getText().toString().trim();
                                intentPath = filePath(currentPath);
                                refresh();
                            }
                        }
                    }
            );
            try {
                dialog = AppUtils.showDialog(this.activity, dv);
                // The keyboard is raised only after showDialog returns without throwing.
                AppUtils.showKeyboard(dialog);
            } catch (Throwable ignore) {
                dialog = null;
            }
        }
    }

}
