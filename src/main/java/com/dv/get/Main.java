package com.dv.get;

import androidx.appcompat.app.AppCompatActivity;

import com.dv.get.download.DownloadItem;

import java.util.ArrayList;

/** The main screen (launcher). For now only the state other classes share with it. */
public class Main extends AppCompatActivity {

    /** Items shown by AProp (set before starting it, null after a cancel). */
    public static ArrayList<DownloadItem> selection;
    /** Items Back starts for pos -3, then clears. */
    public static ArrayList<DownloadItem> pendingItems;
    /** visible: the screen is shown (onStart..onStop); listVisible: its download list is on screen;
     *  isActive: onResume..onPause; closing and finishing: the screen is exiting. */
    public static volatile boolean visible, listVisible, isActive, closing, finishing;
    /** The item whose header-only refresh Main started ("main-next" follows). */
    public static DownloadItem shownTask;
    /** Written by download threads when a task ends (Pref.keepSelection chooses which). */
    public static volatile DownloadItem selectedTask, lastTask;

    /** Called each second from Back's monitor thread after CustomGraph's totals change; the screen shows them. */
    public static void updateStats() {}
}
