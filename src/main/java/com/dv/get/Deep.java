/*
 * Home-screen widget provider that also serves as the app's broadcast receiver for boot, battery,
 * charger, Wi-Fi and scheduling events. onReceive dispatches on the intent action: system events
 * start or stop downloads through DownloadItem and ConfigWriter, the widget-update action redraws
 * every widget instance via onUpdate and, on API 19 and later, re-arms a one-second alarm, and the
 * planning actions start or stop scheduled downloads. The static flags wifiConnected and
 * chargeLimitReached hold the last seen Wi-Fi and charge state, so start and stop work runs only
 * on a change, not on every repeated broadcast. onEnabled and onDisabled switch the periodic
 * widget updates on and off through AppHelper while Back.running is set.
 */
package com.dv.get;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.dv.get.download.ConfigWriter;
import com.dv.get.download.DownloadItem;
import com.souca.idm.R;

import java.util.Date;

public class Deep extends AppWidgetProvider {
    /**
     * Parallel arrays of the three widget rows: index n names the progress bar and label of row n,
     * so no more than three downloads can be shown.
     */
    private static int widgetBarIds[] = new int[]{R.id.widBar1, R.id.widBar2, R.id.widBar3};
    private static int widgetTextIds[] = new int[]{R.id.widText1, R.id.widText2, R.id.widText3};
    /**
     * Last Wi-Fi state seen by onReceive; being static, it lasts only as long as the process and
     * starts false in a new one.
     */
    public static boolean wifiConnected = false;
    /**
     * Whether the last battery reading was above Pref.chargeLimit; each new reading is compared
     * with it so the resume and pause branches fire once per crossing.
     */
    public static boolean chargeLimitReached = false;

    @Override
    public void onUpdate(Context ctxt, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(ctxt, appWidgetManager, appWidgetIds);
        // Every entry point fills AppHelper.appContext first, since a broadcast can arrive in a
        // process where nothing else has set it.
        if (AppHelper.appContext == null && ctxt != null) {
            AppHelper.appContext = ctxt.getApplicationContext();
        }
        if (AppHelper.appContext == null) {
            return;
        }
        if (ctxt == null) {
            return;
        }
        // An empty id list means no widget instance is left, so it is handled like removal of the
        // last one.
        if (appWidgetIds.length == 0) {
            onDisabled(ctxt);
            return;
        }
        RemoteViews views = new RemoteViews(AppHelper.appContext.getPackageName(), R.layout.back_widget);
        Intent intent = new Intent(AppHelper.appContext, Deep.class).setAction("com.dv.get.ACTION_WIDGET_RECEIVER");
        // A tap anywhere on the widget sends ACTION_WIDGET_RECEIVER back to this class, which
        // onReceive turns into opening Main.
        views.setOnClickPendingIntent(R.id.widLayout, PendingIntent.getBroadcast(AppHelper.appContext, 5, intent, 0));
        // Rows start hidden and are shown only as items fill them, so rows left over from an
        // earlier, longer list disappear.
        for (int i = 0; i < 3; i++) {
            views.setViewVisibility(widgetBarIds[i], View.GONE);
            views.setViewVisibility(widgetTextIds[i], View.GONE);
        }
        int n = 0;
        for (DownloadItem item : ConfigWriter.getListCopy(1)) {
            // Progress is scaled to a 480-step bar, and the long literal keeps the product in long
            // arithmetic so large byte counts don't overflow: 500 of 2000 bytes gives 500*480/2000
            // = 120 steps, a quarter. A zero size would divide by zero, so it and any phase other
            // than 0 get an empty bar of max 1.
            if (item.size != 0 && item.phase == 0) {
                views.setProgressBar(widgetBarIds[n], 480, (int) (item.downloaded * 480L / item.size), false);
            } else {
                views.setProgressBar(widgetBarIds[n], 1, 0, false);
            }
            views.setTextViewText(widgetTextIds[n], item.name);
            views.setViewVisibility(widgetBarIds[n], View.VISIBLE);
            views.setViewVisibility(widgetTextIds[n], View.VISIBLE);
            n++;
            // Stops after the third row; a fourth would run past the three-entry id arrays.
            if (n == 3) {
                break;
            }
        }
        // With no rows shown the widget shows either the schedule line or widFon; with rows it
        // shows neither.
        if (n == 0) {
            if (Back.running && Pref.scheduleEnabled) {
                // The schedule line is today's date, the start time and the stop time, separated
                // by "  |  ".
                views.setTextViewText(R.id.widSchd, AppHelper.dateFormat.format(new Date()) + "  |  " + AppHelper.formatTime(Pref.scheduleStart) + "  |  " + AppHelper.formatTime(Pref.scheduleStop));
                views.setViewVisibility(R.id.widSchd, View.VISIBLE);
                views.setViewVisibility(R.id.widFon, View.GONE);
            } else {
                views.setViewVisibility(R.id.widSchd, View.GONE);
                views.setViewVisibility(R.id.widFon, View.VISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.widSchd, View.GONE);
            views.setViewVisibility(R.id.widFon, View.GONE);
        }
        try {
            // The same RemoteViews goes to every instance, so all copies of the widget look alike;
            // any failure here is dropped.
            for (int i = 0; i < appWidgetIds.length; i++) {
                appWidgetManager.updateAppWidget(appWidgetIds[i], views);
            }
        } catch (Throwable ignored) {}
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context ctxt, Intent intent) {
        super.onReceive(ctxt, intent);
        if (AppHelper.appContext == null && ctxt != null) {
            AppHelper.appContext = ctxt.getApplicationContext();
        }
        if (AppHelper.appContext == null) {
            return;
        }
        if (ctxt == null) {
            return;
        }
        // An alarm may wake a new process, where the settings are not read yet.
        if (Pref.store == null) Pref.load();
        // A partial wake lock keeps the CPU running while the broadcast is handled; a failure to
        // get it leaves wl null or unheld, and handling goes on without it.
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) AppHelper.appContext.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.dv.adm:wakelock");
            wl.acquire();
        } catch (Throwable ignored) {}
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // On boot, a stored SERV_AUTO flag starts the app and shows a notice; without it the
            // process ends itself straight away.
            if (AppHelper.getPref("SERV_AUTO")) {
                AppHelper.autoStart(AppHelper.appContext);
                AppHelper.showNotice(R.string.s264, R.string.s265);
            } else {
                Process.killProcess(Process.myPid());
                try {
                    if (wl != null && wl.isHeld()) {
                        wl.release();
                    }
                } catch (Throwable ignored) {}
                AppHelper.log("ADM KILLED");
                return;
            }
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            int level = 0;
            int scale = 0;
            try {
                // Missing extras default to 100 of 100; a scale of 0 is skipped below to avoid
                // dividing by zero.
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            } catch (Throwable ignored) {}
            if (scale != 0) {
                // This is percent charge: level 45 of scale 50 gives 90, and anything above
                // chargeLimit counts as reached.
                boolean isLimitReached = level * 100 / scale > Pref.chargeLimit;
                // A chargeLimit of 0 turns off the battery actions, but the flag below is still
                // kept in step with the reading.
                if (Pref.chargeLimit != 0) {
                    if (isLimitReached && !Deep.chargeLimitReached && Pref.batteryResume) {
                        Deep.chargeLimitReached = true;
                        boolean hasEnabled = false;
                        // Crossing above the limit restarts only items marked pausedByBattery; the
                        // && means start() is called just for those, and hasEnabled becomes true
                        // if any start() returned true.
                        for (DownloadItem item : ConfigWriter.getListCopy(0)) {
                            hasEnabled |= item.pausedByBattery && item.start();
                        }
                        if (hasEnabled) {
                            AppHelper.showNotice(R.string.s288, R.string.s743);
                        }
                    } else if (!isLimitReached && Deep.chargeLimitReached) {
                        Deep.chargeLimitReached = false;
                        boolean hasDisabled = false;
                        // Dropping back below the limit calls stop() on every item and stores its
                        // result in pausedByBattery, so only items whose stop() returned true are
                        // candidates for restart on the next upward crossing.
                        for (DownloadItem item : ConfigWriter.getList(0)) {
                            hasDisabled |= item.pausedByBattery = item.stop();
                        }
                        if (hasDisabled) {
                            AppHelper.showNotice(R.string.s294, R.string.s295);
                        }
                    }
                }
                // Keeps the flag matching the reading even when the branches above did not run,
                // for example with chargeLimit 0 or batteryResume off, so the next crossing is
                // still seen as a change.
                if (isLimitReached && !Deep.chargeLimitReached) {
                    Deep.chargeLimitReached = true;
                } else if (!isLimitReached && Deep.chargeLimitReached) {
                    Deep.chargeLimitReached = false;
                }
            }
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            // With powerControl on, plugging in starts the list through ConfigWriter.start and
            // unplugging stops it through stopAll; the notice appears only when those calls return
            // true.
            if (Pref.powerControl && ConfigWriter.start(ConfigWriter.getListCopy(0))) {
                AppHelper.showNotice(R.string.s292, R.string.s297);
            }
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            if (Pref.powerControl && ConfigWriter.stopAll(ConfigWriter.getList(0))) {
                AppHelper.showNotice(R.string.s292, R.string.s297);
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Connecting and other in-between states count as neither connected nor off, so they
            // change nothing; a missing NetworkInfo counts as off.
            boolean isWifi = networkInfo != null && networkInfo.isConnected();
            boolean isWifiOff = networkInfo == null || networkInfo.getState() == NetworkInfo.State.DISCONNECTED;
            // With neither wifiControl nor wifiPause set, only wifi-only mode applies: items for
            // which isWifiOnly() holds are paused when Wi-Fi goes off and, if wifiOnlyResume is
            // set, restarted when it comes back.
            if (!Pref.wifiControl && !Pref.wifiPause) {
                if (Pref.wifiOnlyMode != 0) {
                    if (isWifi && !Deep.wifiConnected && Pref.wifiOnlyResume) {
                        Deep.wifiConnected = true;
                        boolean hasEnabled = false;
                        for (DownloadItem item : ConfigWriter.getListCopy(0)) {
                            hasEnabled |= item.pausedByWifi && item.isWifiOnly() && item.start();
                        }
                        if (hasEnabled) {
                            AppHelper.showNotice(R.string.s288, R.string.s742);
                        }
                    } else if (isWifiOff && Deep.wifiConnected) {
                        Deep.wifiConnected = false;
                        boolean hasDisabled = false;
                        for (DownloadItem item : ConfigWriter.getList(0)) {
                            // The assignment runs for every item, so pausedByWifi is cleared on
                            // items that are not wifi-only or whose stop() returned false.
                            hasDisabled |= item.pausedByWifi = item.isWifiOnly() && item.stop();
                        }
                        if (hasDisabled) {
                            AppHelper.showNotice(R.string.s294, R.string.s731);
                        }
                    }
                }
            } else if (isWifi && !Deep.wifiConnected && (Pref.wifiControl || Pref.wifiResume)) {
                Deep.wifiConnected = true;
                if (Pref.wifiControl) {
                    if (ConfigWriter.start(ConfigWriter.getListCopy(0))) {
                        AppHelper.showNotice(R.string.s292, R.string.s293);
                    }
                } else {
                    boolean hasEnabled = false;
                    for (DownloadItem item : ConfigWriter.getListCopy(0)) {
                        hasEnabled |= item.pausedByNetwork && item.start();
                    }
                    if (hasEnabled) {
                        AppHelper.showNotice(R.string.s288, R.string.s742);
                    }
                }
            } else if (isWifiOff && Deep.wifiConnected && (Pref.wifiControl || Pref.wifiPause)) {
                Deep.wifiConnected = false;
                if (Pref.wifiControl) {
                    if (ConfigWriter.stopAll(ConfigWriter.getList(0))) {
                        AppHelper.showNotice(R.string.s292, R.string.s293);
                    }
                } else {
                    boolean hasDisabled = false;
                    for (DownloadItem item : ConfigWriter.getList(0)) {
                        hasDisabled |= item.pausedByNetwork = item.stop();
                    }
                    if (hasDisabled) {
                        AppHelper.showNotice(R.string.s290, R.string.s291);
                    }
                }
            }
            // Records the new state whichever branch ran, so a later broadcast with the same state
            // does not repeat the actions above.
            if (isWifi && !Deep.wifiConnected) {
                Deep.wifiConnected = true;
            } else if (isWifiOff && Deep.wifiConnected) {
                Deep.wifiConnected = false;
            }
        }
        // Checked as separate chains after the system actions; each compares a different action
        // string, so at most one block across the three chains does work.
        if (action.compareTo("com.dv.get.ACTION_WIDGET_UPDATE") == 0) {
            try {
                ComponentName thisWidget = new ComponentName(AppHelper.appContext.getPackageName(), Deep.class.getName());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AppHelper.appContext);
                // Redraws every instance of this provider by passing all its ids to onUpdate.
                onUpdate(ctxt, appWidgetManager, appWidgetManager.getAppWidgetIds(thisWidget));
                // From API 19 the next refresh is set with setExact one second ahead on the
                // elapsed-realtime clock, which does not wake a sleeping device; an exception
                // anywhere in this block skips that re-arm.
                if (Build.VERSION.SDK_INT >= 19 && AppHelper.alarmManager != null && AppHelper.alarmIntent != null) {
                    AppHelper.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + 1000,
                            AppHelper.alarmIntent);
                }
            } catch (Throwable ignored) {}
        } else if (action.compareTo("com.dv.get.ACTION_WIDGET_RECEIVER") == 0) {
            AppHelper.startActivity(new Intent(AppHelper.appContext, Main.class));
        }
        if (action.compareTo("com.dv.get.ACTION_PLANNING_START") == 0) {
            // An empty or missing "name" extra means the whole schedule rather than one item.
            String name = "";
            if (intent != null) {
                name = intent.getStringExtra("name");
            }
            // A named item is started on its own, and its firstToggle and secondToggle turn Wi-Fi
            // and mobile data on for it.
            if (name != null && name.length() != 0) {
                DownloadItem item = ConfigWriter.findByName(name);
                if (item != null) {
                    item.start();
                    if (item.firstToggle) {
                        AppHelper.setWifi(true);
                    }
                    if (item.secondToggle) {
                        AppHelper.setMobileData(true);
                    }
                }
            } else if (Pref.scheduleEnabled) {
                // The global schedule starts every item in state 0 unless skipSchedule is set,
                // then turns on Wi-Fi or mobile data as the schedule prefs ask.
                for (DownloadItem item : ConfigWriter.getList(0)) {
                    if (item.state == 0 && !item.skipSchedule) {
                        item.start();
                    }
                }
                if (Pref.scheduleWifi) {
                    AppHelper.setWifi(true);
                }
                if (Pref.scheduleData) {
                    AppHelper.setMobileData(true);
                }
            }
        } else if (action.compareTo("com.dv.get.ACTION_PLANNING_STOP") == 0) {
            String name = "";
            if (intent != null) {
                name = intent.getStringExtra("name");
            }
            if (name != null && name.length() != 0) {
                DownloadItem item = ConfigWriter.findByName(name);
                if (item != null) {
                    item.stop();
                    // A one-time item loses its scheduled flag once its stop action arrives.
                    if (item.scheduleOnce) {
                        item.scheduled = false;
                    }
                    // The item's toggles are undone only when countTasks(1) and countTasks(3) are both zero.
                    if (ConfigWriter.countTasks(1) + ConfigWriter.countTasks(3) == 0) {
                        if (item.firstToggle) {
                            AppHelper.setWifi(false);
                        }
                        if (item.secondToggle) {
                            AppHelper.setMobileData(false);
                        }
                        if (item.thirdToggle) {
                            // thirdToggle clears AppHelper.keepRunning.
                            AppHelper.keepRunning = false;
                        }
                    }
                }
            } else if (Pref.scheduleEnabled) {
                for (DownloadItem item : ConfigWriter.getList(0)) {
                    // Stops every item whose state is not 0 and that lacks skipSchedule; a
                    // one-time schedule then turns itself off and saves SCHD_FLAG false so the
                    // setting persists.
                    if (item.state != 0 && !item.skipSchedule) {
                        item.stop();
                    }
                }
                if (Pref.scheduleOnce) {
                    Pref.scheduleEnabled = false;
                    AppHelper.putBoolean("SCHD_FLAG", false);
                }
                if (Pref.scheduleWifi) {
                    AppHelper.setWifi(false);
                }
                if (Pref.scheduleData) {
                    AppHelper.setMobileData(false);
                }
                // scheduleExit clears AppHelper.keepRunning, as thirdToggle does for a single
                // item.
                if (Pref.scheduleExit) {
                    AppHelper.keepRunning = false;
                }
            }
            // Runs after every stop action, whether or not a named item was found or the schedule
            // was enabled.
            AppHelper.refreshState();
        }
        try {
            // Releases the wake lock taken at the start; every path after it was taken ends here
            // except the boot branch that returns early.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (AppHelper.appContext == null && context != null) {
            AppHelper.appContext = context.getApplicationContext();
        }
        if (AppHelper.appContext == null) {
            return;
        }
        // The first instance placed on the home screen sets widgetEnabled; periodic updates start
        // here only if Back.running is set.
        AppHelper.widgetEnabled = true;
        if (Back.running) {
            AppHelper.startWidgetUpdates();
        }
    }

    @Override
    public void onDisabled(Context ctxt) {
        if (AppHelper.appContext == null && ctxt != null) {
            AppHelper.appContext = ctxt.getApplicationContext();
        }
        if (AppHelper.appContext == null) {
            return;
        }
        // Stops periodic updates only if Back.running is set, before clearing widgetEnabled and
        // handing on to the superclass.
        if (Back.running) {
            AppHelper.stopWidgetUpdates(false);
        }
        AppHelper.widgetEnabled = false;
        super.onDisabled(ctxt);
    }
}
