/*
 * Shows the task list from ConfigWriter and runs the buttons that act on its checked rows. While
 * the screen is resumed, a handler loop reloads the list once a second, and a "main-next"
 * broadcast also reloads it, keeping each checked task checked across reloads. Starting hands the
 * checked tasks to Back through the static pendingItems and a "pos" extra of -3, and properties
 * hands them to AProp through selection. The static flags are set in the lifecycle callbacks so
 * other threads can tell whether the screen is shown, active or exiting, and shown lets Back's
 * monitor thread push totals through updateStats.
 */
package com.dv.get;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dv.get.all.CustomGraph;
import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;
import com.souca.idm.R;

import java.util.ArrayList;

/** The main screen (launcher): the task list with its checked selection, and the actions on it. */
public class Main extends AppCompatActivity implements View.OnClickListener {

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

    /**
     * Every id here gets the light icon tint and this activity as its click listener, and
     * onClick's switch handles each one.
     */
    private static final int[] BUTTONS = {R.id.main_add, R.id.main_start, R.id.main_stop, R.id.main_prop,
        R.id.main_share, R.id.main_brow, R.id.main_pref, R.id.main_exit};
    /**
     * The instance on screen between onStart and onStop, and null while hidden, so updateStats
     * drops updates when nothing is shown; it is volatile because the monitor thread reads it.
     */
    private static volatile Main shown;
    /**
     * Pref.theme as it was when this instance was created; onResume compares it with the current
     * value.
     */
    private int startTheme;
    private ListView list;
    private ArrayAdapter<DownloadItem> adapter;
    private CustomGraph graph;
    private TextView stats;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms until onPause removes it; onResume restarts the loop by calling
     * run directly, so the first reload happens at once.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override public void run() { refresh(); handler.postDelayed(this, 1000); }
    };
    /**
     * Clearing shownTask first ends the header-only refresh that Main started, then the list is
     * reloaded.
     */
    private final BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { shownTask = null; refresh(); }
    };

    /** Called each second from Back's monitor thread after CustomGraph's totals change; the screen shows them. */
    public static void updateStats() {
        // Reads shown once into a local, so the posted runnable uses one instance even if onStop
        // clears the field before it runs.
        final Main m = shown;
        if (m != null) m.runOnUiThread(new Runnable() {
            @Override public void run() {
                // Writes transferred bytes over total size, then the current speed, from
                // CustomGraph's static totals.
                m.stats.setText(AppUtils.formatSize(CustomGraph.totalTransferred) + " / "
                    + AppUtils.formatSize(CustomGraph.totalSize) + "  " + AppUtils.formatSpeed(CustomGraph.currentSpeed));
                m.graph.invalidate();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppUtils.init must come first because Pref.load reads AppUtils.appContext, and setTheme
        // must come before super.onCreate so the theme reaches the views it inflates.
        AppUtils.init(getApplicationContext());
        Pref.load();
        setTheme(AppUtils.getThemeId());
        startTheme = Pref.theme;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The exit flags are static and outlive a finished instance in the same process, so a new
        // screen clears them.
        closing = finishing = false;
        AppUtils.startService(this);

        for (int id : BUTTONS) {
            AppUtils.tintIconLight((ImageView) findViewById(id));
            findViewById(id).setOnClickListener(this);
        }
        graph = (CustomGraph) findViewById(R.id.main_graph);
        stats = (TextView) findViewById(R.id.main_stats);
        list = (ListView) findViewById(R.id.main_list);
        // The platform's multiple-choice row supplies the check mark; getView only replaces its
        // text with the name, the status label picked by d.state and, when the size is known
        // (nonzero), the percent and the size.
        list.setAdapter(adapter = new ArrayAdapter<DownloadItem>(this, android.R.layout.simple_list_item_multiple_choice) {
            @Override public View getView(int p, View v, ViewGroup g) {
                TextView t = (TextView) super.getView(p, v, g);
                DownloadItem d = getItem(p);
                t.setText(d.name + "\n" + AppUtils.formatLabel(AppUtils.getStatusNames()[d.state])
                    + (d.size != 0 ? "  " + AppUtils.getPercent(d) + "%  " + AppUtils.formatSize(d.size) : ""));
                return t;
            }
        });
        // Registered here and unregistered in onDestroy, so a broadcast also reloads the list
        // while the screen is stopped.
        AppUtils.registerReceiver(nextReceiver, new IntentFilter("main-next"));

        // One-time notes about the power settings that can stop downloads (ANote shows one per process).
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isPowerSaveMode()) ANote.showNote("NOTE_POWERMD");
        if (Build.VERSION.SDK_INT >= 23 && !pm.isIgnoringBatteryOptimizations(getPackageName())) ANote.showNote("NOTE_BATTERY");

        // A paid user has the ads off; a new one has not yet ended a session of the service.
        if (!AppUtils.adsAllowed()) AdManager.trackMainPay(); else if (Pref.getStartCounter() == 0) AdManager.trackMainNew(); else AdManager.trackMainOld();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = listVisible = true;
        shown = this;
        // AdManager's onActivityStart drops what its onActivityCreate left pending, so the banner and the interstitial
        // on focus are set up each time Main comes on screen, and dropped (with the preload for the editor) as it leaves.
        AdManager.onActivityCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is applied only in onCreate, so a theme changed meanwhile restarts the screen.
        if (startTheme != Pref.theme) { recreate(); return; }
        isActive = true;
        // The graph and the stats line are shown or hidden together, following the SGRAPH flag.
        int g = AppUtils.hasFlag("SGRAPH") ? View.VISIBLE : View.GONE;
        graph.setVisibility(g);
        stats.setVisibility(g);
        refreshTask.run();
        AdManager.onActivityResume();
    }

    @Override
    protected void onPause() {
        isActive = false;
        // Records whether this pause is the screen leaving for good, so other code can tell an
        // exit from a pause.
        finishing = isFinishing();
        handler.removeCallbacks(refreshTask);
        AdManager.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        visible = listVisible = false;
        // Clears shown only if it still points here, so a newer instance that started before this
        // one stopped keeps its place.
        if (shown == this) shown = null;
        AdManager.onActivityStart(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppUtils.unregisterReceiver(nextReceiver);
        super.onDestroy();
    }

    /** The checked tasks, in list order. */
    private ArrayList<DownloadItem> checked() {
        ArrayList<DownloadItem> r = new ArrayList<>();
        SparseBooleanArray c = list.getCheckedItemPositions();
        // getCheckedItemPositions is keyed by position, so walking 0 to getCount returns the
        // checked tasks in list order; an empty selection gives an empty list.
        for (int i = 0; i < adapter.getCount(); i++) if (c.get(i)) r.add(adapter.getItem(i));
        return r;
    }

    /** Reloads the list from ConfigWriter, keeping the checked tasks; a task a download thread selected is checked,
     *  the last one to end is scrolled to. */
    private void refresh() {
        ArrayList<DownloadItem> sel = checked();
        // selectedTask is added once and then cleared, so a download thread's choice checks its
        // task at the next reload only.
        if (selectedTask != null) { sel.add(selectedTask); selectedTask = null; }
        // Change notices are off during clear and addAll so the list is not redrawn empty in
        // between; the single notifyDataSetChanged below redraws it once.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(ConfigWriter.getAll());
        list.clearChoices();
        // Checks are restored by matching tasks with contains, not by position, so they follow a
        // task that moved; tasks no longer returned by getAll lose their check.
        for (int i = 0; i < adapter.getCount(); i++) if (sel.contains(adapter.getItem(i))) list.setItemChecked(i, true);
        adapter.notifyDataSetChanged();
        // Math.max clamps a negative index from indexOf to 0, so a task that is no longer listed
        // scrolls to the top.
        if (lastTask != null) { list.setSelection(Math.max(0, ConfigWriter.indexOf(lastTask))); lastTask = null; }
    }

    @Override
    public void onClick(View v) {
        // The selection is taken before the action, so the action works on what the user had
        // checked.
        ArrayList<DownloadItem> sel = checked();
        switch (v.getId()) {
            case R.id.main_add: AppUtils.startActivity(new Intent(AppUtils.appContext, AEditor.class)); break;
            case R.id.main_start:
                pendingItems = sel;
                AppUtils.keepRunning = true;
                startService(new Intent(this, Back.class).putExtra("pos", -3));
                break;
            case R.id.main_stop: ConfigWriter.stopAll(sel); break;
            case R.id.main_prop:
                selection = sel;
                AppUtils.startActivity(new Intent(AppUtils.appContext, AProp.class));
                break;
            // Passes -1 when nothing is checked, otherwise the ConfigWriter position of the first
            // checked task.
            case R.id.main_share: ANote.launchForPosition(sel.isEmpty() ? -1 : ConfigWriter.indexOf(sel.get(0))); break;
            case R.id.main_brow: AppUtils.startActivity(new Intent(AppUtils.appContext, Web.class)); break;
            case R.id.main_pref: AppUtils.startActivity(new Intent(AppUtils.appContext, Pref.class)); break;
            case R.id.main_exit:
                // Back's onDestroy stops every task; with closing and finishing set they post no notifications.
                closing = finishing = true;
                AppUtils.keepRunning = false;
                stopService(new Intent(this, Back.class));
                finish();
                break;
        }
        // Every click, exit included, ends with a reload so the rows show the new states.
        refresh();
    }
}
