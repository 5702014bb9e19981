/*
 * Drives Main through Robolectric's activity lifecycle and checks which view fills its ad slot and
 * which analytics events the Tracker records. Each test starts from MainTest.fresh() with the
 * recorded events and remote settings emptied. It then sets preferences or remote values, launches
 * Main from the package's launch intent and idles the main looper so delayed ad work runs. Leaving
 * Main and coming back, or opening the editor from it, moves the ad logic forward. Afterwards the
 * tests read the slot's children, the latest toast and the preferences.
 */
package com.dv.get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appbrain.RemoteSettings;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;
import com.souca.idm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Ads and analytics on Main and the editor, on the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * The one Robolectric application; its package manager supplies the launch intent that starts
     * Main.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch(); tearDown pauses and stops it unless a test set it to null after taking Main
     * off screen itself.
     */
    private ActivityController<Main> main;

    @Before
    public void setUp() throws Exception {
        // Tracker.sent and RemoteSettings.values are static and survive from test to test in the
        // JVM, so both are emptied before each test.
        MainTest.fresh();
        Tracker.sent.clear();
        RemoteSettings.values.clear();
    }

    /** Main leaves the screen, so nothing of AdManager's stays pending for the next test. */
    @After
    public void tearDown() {
        if (main != null) main.pause().stop();
        // Remote values are cleared here as well as in setUp, so values a test put do not outlive
        // it.
        RemoteSettings.values.clear();
    }

    /**
     * Runs the main-looper tasks that fall due within the given milliseconds, moving Robolectric's
     * clock forward by that much; idle(0) runs only what is due now.
     */
    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    private ViewGroup launch() {
        // setup() takes Main through create, start and resume; the following one-second idle lets
        // delayed banner loading finish before the slot is read.
        main = Robolectric.buildActivity(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle(1000);
        return main.get().findViewById(R.id.adLayout);
    }

    /** The labels of the events sent for a category/action. */
    private static List<String> labels(String category, String action) {
        // Iterates while holding the list's own lock and keeps labels in the order they were sent,
        // so callers can compare positions with indexOf.
        List<String> r = new ArrayList<>();
        synchronized (Tracker.sent) {
            for (Map<String, String> e : Tracker.sent) if (category.equals(e.get("category")) && action.equals(e.get("action"))) r.add(e.get("label"));
        }
        return r;
    }

    @Test
    public void mainShowsTheFirstBannerOfItsQueueAndTracksTheUser() {
        ViewGroup ad = launch();
        // No remote settings: the queue is AdMob then AppBrain, so the AdMob banner is shown.
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());
        assertTrue(ad.getChildAt(0) instanceof AdView);
        // A first launch is expected to send exactly one Main/New event.
        assertEquals(1, labels("Main", "New").size());
    }

    @Test
    public void disableBannerTakesTheAdPlaceAfterAnInterstitial() {
        ViewGroup ad = launch();
        // Leaving Main loads an interstitial (3.5 s later); coming back shows it on focus.
        main.pause().stop();
        idle(4000);
        main.restart().resume();
        idle(1000);
        assertEquals(1, ad.getChildCount());
        View disable = ad.getChildAt(0);
        // After the interstitial the slot holds the inflated REMOVE ADS panel with its close
        // button hidden, and RATE_ADS21_DIS has become 1.
        assertEquals("REMOVE ADS", ((TextView) disable.findViewById(R.id.ads_title)).getText().toString());
        assertEquals(View.GONE, disable.findViewById(R.id.ads_close).getVisibility());
        assertEquals(1, AppUtils.prefs().getInt("RATE_ADS21_DIS", 0));
        // The click is expected to show the str04 toast and to raise RATE_ADS21_DIS from 1 to 6.
        disable.performClick();
        // idle(0) runs what the click posted without moving time.
        idle(0);
        assertEquals(app.getString(R.string.str04), ShadowToast.getTextOfLatestToast());
        assertEquals(6, AppUtils.prefs().getInt("RATE_ADS21_DIS", 0));
    }

    @Test
    public void editorTakesTheBannerMainPreloaded() {
        // Remote order: AdMob on Main, a Max banner preloaded for the editor ("e").
        RemoteSettings.values.put("B7_DEF", "e=AB,AM:");
        RemoteSettings.values.put("B_GAI", "UA-1");
        ViewGroup ad = launch();
        assertTrue(ad.getChildAt(0) instanceof AdView);
        // The editor opened more than 6 s after Main's banner: Main's leaving preloads the Max banner.
        AppUtils.editor().putLong("BANNER_RELOAD", 0).commit();
        main.get().findViewById(R.id.main_add).performClick();
        // The intent Main's add button started; it is used to build AEditor.
        Intent edit = shadowOf(app).getNextStartedActivity();
        // Main is paused before the editor is created and stopped only afterwards, the order the
        // platform uses when one activity opens another.
        main.pause();
        AEditor editor = Robolectric.buildActivity(AEditor.class, edit).setup().get();
        main.stop();
        idle(1000);
        ViewGroup adEdit = editor.findViewById(R.id.adLayoutEdit);
        assertEquals(View.VISIBLE, adEdit.getVisibility());
        assertEquals(1, adEdit.getChildCount());
        assertTrue(adEdit.getChildAt(0) instanceof AdView);
        // The editor shows an AdView instance different from Main's, not Main's banner moved
        // across.
        assertFalse(adEdit.getChildAt(0) == ad.getChildAt(0));
        List<String> sent = labels("OTH", "ev12");
        // In the OTH/ev12 labels the load event must come before the edit-show event; the list's
        // text is the failure message.
        assertTrue(sent.toString(), sent.indexOf("_111 Admax - load") < sent.indexOf("_115 Admax - edit show"));
        // Main is already stopped here, so tearDown must not pause and stop it again.
        main = null;
    }

    @Test
    public void adsModeOffShowsNothing() {
        // ADS_MODE 0 turns ads off even though a remote order is set.
        AppUtils.editor().putInt("ADS_MODE", 0).commit();
        RemoteSettings.values.put("B7_DEF", "e=AB,AM:");
        ViewGroup ad = launch();
        main.pause().stop();
        idle(4000);
        main.restart().resume();
        idle(1000);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());
        // With ads off the test expects one Main/Pay event.
        assertEquals(1, labels("Main", "Pay").size());
    }
}
