/*
 * Tests how the Deep receiver reacts to charger, battery and Wi-Fi broadcasts, sent either through
 * the started service or straight to a new Deep instance. freshProcess, startService and task are
 * public so other test classes can use them. battery() builds a level out of 100, and wifi()
 * builds a network-state intent carrying Wi-Fi info. receive() delivers one intent and drains the
 * main looper so posted toasts and task changes show. With DOWN_MAXT at 0, started tasks end in
 * state 3 without a download.
 */
package com.dv.get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.dv.get.download.ConfigWriter;
import com.dv.get.download.ConfigWriterTest;
import com.dv.get.download.DownloadItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class DeepStateTest {

    /** The statics a new process starts with (the test JVM keeps them from test to test). */
    public static void freshProcess() throws Exception {
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        AppUtils.keepRunning = false;
        AppUtils.contentIntent = null;
        AppUtils.widgetEnabled = false;
        AppUtils.alarmManager = null;
        AppUtils.alarmIntent = null;
        Back.running = false;
        // Deep keeps the last seen Wi-Fi and charge state in these statics; they must start false
        // so the first broadcast is read against a known state.
        Deep.wifiConnected = Deep.chargeLimitReached = false;
        ConfigWriterTest.restart();
        Pref.reset();
    }

    /** Starts Back as the app does (AppUtils.startService). */
    public static ServiceController<Back> startService() {
        AppUtils.startService(AppUtils.appContext);
        // Like BackTestBase.start, but without waiting for a monitor tick.
        return Robolectric.buildService(Back.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    /** A task in the given state; with DOWN_MAXT 0 a start leaves it queued (3) without a download. */
    public static DownloadItem task(String name, int state) {
        DownloadItem d = new DownloadItem().init("http://127.0.0.1/" + name, name);
        d.state = state;
        ConfigWriter.add(d);
        return d;
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshProcess();
        // Written after the preferences are loaded, so tests that change preferences call
        // Pref.reset() again.
        AppUtils.editor().putInt("DOWN_MAXT", 0).commit();
    }

    private static Intent battery(int level) {
        // A scale of 100 makes the level a percentage.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    private static Intent wifi(boolean connected) {
        // Builds Wi-Fi-type info marked available, connected or disconnected in both its detailed
        // and its coarse state.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
            connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private void receive(Intent i) {
        // A new receiver each time, so any memory of earlier broadcasts lives in Deep's statics.
        new Deep().onReceive(app, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chargerConnectAndDisconnectStartAndStopTasksThroughTheServiceReceiver() throws Exception {
        AppUtils.putBoolean("POWR_FLAG", true);
        Pref.reset();
        DownloadItem a = task("a.zip", 0);
        ServiceController<Back> service = startService();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.state);                      // suspended at start-up
        // Waits up to 5 s for the service's start-up to set Pref.powerControl; only after that
        // does a connect start tasks.
        for (int k = 0; k < 50 && !Pref.powerControl; k++) Thread.sleep(100);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, a.state);
        assertEquals("Auto control: Charger state changed", ShadowToast.getTextOfLatestToast());
        // Unplugging stops the task again.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.state);
        service.destroy();
    }

    @Test
    public void stickyBatteryAndWifiStatesSeenAtServiceStartActOnNothing() throws Exception {
        AppUtils.editor().putBoolean("WIFI_FLAG", true).putInt("BATT_LIMT", 50).putBoolean("BATT_RESU", true).commit();
        Pref.reset();
        DownloadItem a = task("a.zip", 0), b = task("b.zip", 0);
        b.pausedByBattery = true;
        // Sticky broadcasts are replayed when the service registers: 90% is above the 50 limit,
        // and Wi-Fi is up.
        app.sendStickyBroadcast(battery(90));
        app.sendStickyBroadcast(wifi(true));
        ServiceController<Back> service = startService();
        // Waits until the service has loaded BATT_LIMT.
        for (int k = 0; k < 50 && Pref.chargeLimit == 0; k++) Thread.sleep(100);
        assertTrue(Pref.wifiControl && Pref.batteryResume);
        // The replay only records state: neither task starts, not even b marked pausedByBattery,
        // yet both Deep flags become true.
        assertEquals(0, a.state);
        assertEquals(0, b.state);
        assertTrue(Deep.wifiConnected && Deep.chargeLimitReached);
        service.destroy();
    }

    @Test
    public void batteryActsOnlyWhenCrossingTheLimit() throws Exception {
        AppUtils.editor().putInt("BATT_LIMT", 50).putBoolean("BATT_RESU", true).commit();
        Pref.reset();
        DownloadItem running = task("a.zip", 1), stopped = task("b.zip", 0);
        // 80 is above 50, so the reached flag is set; nothing was paused by the battery, so
        // nothing resumes.
        receive(battery(80));
        assertTrue(Deep.chargeLimitReached);
        assertEquals(0, stopped.state);                // nothing was paused by the battery
        receive(battery(50));                          // 50 is not above the limit
        assertEquals(0, running.state);
        // Only the running task is paused and marked; the stopped one is left alone.
        assertTrue(running.pausedByBattery);
        assertFalse(stopped.pausedByBattery);
        assertEquals("Paused: Battery below limit", ShadowToast.getTextOfLatestToast());
        // Rising above the limit again restarts only the marked task, to 3.
        receive(battery(60));
        assertEquals(3, running.state);
        assertEquals(0, stopped.state);
        assertEquals("Resumed: Battery charged", ShadowToast.getTextOfLatestToast());
        // Running again, so the next reading at the same level can be seen to leave it alone.
        running.state = 1;
        receive(battery(60));                          // no edge, no action
        assertEquals(1, running.state);
        Pref.chargeLimit = 0;                          // off: the level is tracked only
        receive(battery(10));
        assertEquals(1, running.state);
    }

    @Test
    public void wifiControlStartsAllOnConnectAndStopsAllOnLossOnce() throws Exception {
        // Set directly without Pref.reset(), so only Wi-Fi control is on.
        Pref.wifiControl = true;
        DownloadItem a = task("a.zip", 0), b = task("b.zip", 4);
        // Connecting starts every task, including b in state 4, to 3.
        receive(wifi(true));
        assertEquals(3, a.state);
        assertEquals(3, b.state);
        assertEquals("Auto control: Wi-Fi state changed", ShadowToast.getTextOfLatestToast());
        a.state = 0;
        // A second connect is no change, so a, stopped by hand, stays at 0.
        receive(wifi(true));
        assertEquals(0, a.state);
        // Losing Wi-Fi stops all tasks, and b goes from 3 to 0.
        receive(wifi(false));
        assertEquals(0, b.state);
        assertFalse(Deep.wifiConnected);
    }

    @Test
    public void wifiPauseAndResumeRestartOnlyTheTasksTheLossStopped() throws Exception {
        Pref.wifiPause = Pref.wifiResume = true;
        // Starting connected makes the next broadcast a loss.
        Deep.wifiConnected = true;
        DownloadItem running = task("a.zip", 1), stopped = task("b.zip", 0);
        receive(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));   // no network info counts as lost
        assertEquals(0, running.state);
        assertTrue(running.pausedByNetwork);
        assertEquals("Wi-Fi only: Downloads paused: Wi-Fi lost", ShadowToast.getTextOfLatestToast());
        receive(wifi(true));
        // Reconnecting restarts only the task marked pausedByNetwork.
        assertEquals(3, running.state);
        assertEquals(0, stopped.state);
    }

    @Test
    public void wifiOnlyModePausesAndResumesWifiOnlyTasks() throws Exception {
        // These three preferences turn on the mode the test name describes; Pref.reset() loads
        // them.
        AppUtils.editor().putBoolean("SITE_OPTC", true).putInt("WIFI_ONLY", 1).putBoolean("WIFI_ORES", true).commit();
        Pref.reset();
        Deep.wifiConnected = true;
        DownloadItem running = task("a.zip", 1);
        // Losing Wi-Fi pauses the running task and sets pausedByWifi rather than pausedByNetwork.
        receive(wifi(false));
        assertEquals(0, running.state);
        assertTrue(running.pausedByWifi);
        receive(wifi(true));
        // Reconnecting restarts it to 3 and shows the Resumed on Wi-Fi toast.
        assertEquals(3, running.state);
        assertEquals("Resumed: Resumed on Wi-Fi", ShadowToast.getTextOfLatestToast());
    }
}
