package com.dv.get;

import androidx.appcompat.app.AppCompatActivity;

import com.dv.get.download.DownloadItem;

/** The download editor. For now only the state other classes share with it. */
public class AEditor extends AppCompatActivity {

    /** Edited item (null for a new download), the task whose header refresh the editor waits for, and the next queued one. */
    public static DownloadItem item, editedTask, pendingTask;
    /** Target of the edit for APath: url and fileName (null = unset), path ("" = default), catsFlag ("true"/"false"/""). */
    public static String url, fileName, path = "", catsFlag = "";
    /** Set before starting ASite from the editor (null = nothing to edit). */
    public static String initialHost, initialPath;
    /** rootIndex -1 = unknown; startPosition / startListHash: the Main.selection item AProp hands over. */
    public static int rootIndex = -1, startPosition;
    public static long startListHash;
    /** open: the editor is showing; active: an edit started from AProp's selection. */
    public static volatile boolean open;
    public static boolean active;
}
