/*
 * Shows banner and full-screen ads for the Main activity and any other activity (handled as the
 * editor), and sends ad events to Google Analytics. The static lifecycle hooks drive it:
 * refreshQueue turns remote AppBrain settings into ordered lists of provider codes, then
 * processBannerQueue and processInterQueue pop entries and try each provider in turn. A false
 * return or a load-failed callback moves on to the next entry. All state is static and shared by
 * both activities: banner views, cached interstitials with load times, queues, and flags such as
 * interShowing and interLoading.
 */
package com.dv.get;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.appbrain.BannerListener;
import com.appbrain.InterstitialBuilder;
import com.appbrain.InterstitialListener;
import com.appbrain.RemoteSettings;
import com.dv.get.all.CrashHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.souca.idm.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public final class AdManager {
    // -- ads --
    public static void trackMainNew() { sendEvent("Main", "New"); }
    /**
     * These three public methods each send one "Main" event through sendEvent; the only difference
     * is the action text.
     */
    public static void trackMainOld() { sendEvent("Main", "Old"); }
    public static void trackMainPay() { sendEvent("Main", "Pay"); }
    /**
     * Uses a fixed tracker id and labels the event with the installed versionName. Any failure,
     * including a failed package lookup, goes to CrashHandler and is not rethrown, so analytics
     * cannot break the calling lifecycle code.
     */
    private static void sendEvent(String category, String action) {
        try {
            GoogleAnalytics.getInstance(AppHelper.appContext).newTracker("UA-00000000-0")
                    .send(new HitBuilders.EventBuilder()
                    .setCategory(category).setAction(action)
                    .setLabel(AppHelper.appContext.getPackageManager().getPackageInfo(AppHelper.appContext.getPackageName(), 0).versionName).build());
        } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
    }
    /**
     * Each banner event goes to bannerGaId with countryGroup as category, bannerVariant as action
     * and the text as label. Labels ending in "show" also go to bannerGaShowId, so that tracker
     * counts only impressions. For example, "11 Admob - show" is sent twice, while "12 Admob -
     * error" is sent once.
     */
    private static void trackBannerEvent(String label) {
        sendTrackerEvent(bannerGaId, countryGroup, bannerVariant, label);
        if (label.endsWith("show")) {
            sendTrackerEvent(bannerGaShowId, countryGroup, bannerVariant, label);
        }
    }
    /**
     * Same two-tracker split as trackBannerEvent, but using the interstitial ids and interVariant.
     */
    private static void trackInterEvent(String label) {
        sendTrackerEvent(interGaId, countryGroup, interVariant, label);
        if (label.endsWith("show")) {
            sendTrackerEvent(interGaShowId, countryGroup, interVariant, label);
        }
    }
    private static void sendTrackerEvent(String gaId, String category, String variant, String action) {
        // The tracker ids start empty and are only filled by refreshQueue from remote config.
        // Until then, every tracked ad event is silently dropped.
        if (gaId.isEmpty()) return;
        try {
            GoogleAnalytics.getInstance(AppHelper.appContext).newTracker(gaId)
                    .send(new HitBuilders.EventBuilder()
                    .setCategory(category).setAction(variant).setLabel(action).build());
        } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
    }
    /**
     * A Main activity resets ad state, clears banners and, after 400 ms, tries to show an
     * interstitial and then load a banner. Any other activity gets AppBrain initialised. In ads
     * mode 9 it also gets, after 400 ms, a cached interstitial or a preloaded banner, if the flags
     * written by refreshQueue allow it.
     */
    public static void onActivityCreate(Activity activity) {
        if (activity == null) return;
        // The activity counts as Main only when its simple class name is exactly "Main"; every
        // other class takes the editor branch.
        boolean isMain = activity.getClass().getSimpleName().compareTo("Main") == 0;
        if (isMain) mainActivity = activity; else editActivity = activity;
        if (!isMain) {
            initAppBrain(editActivity);
            // Ads mode 9 is the switch that enables ad work here. processBannerQueue and
            // maybeLoadInterstitial check the same value.
            if (Pref.getAdsMode() == 9) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // INTER_EDITOR is set by refreshQueue when the interstitial config prefix
                        // contains "e".
                        if (AppHelper.prefs().getBoolean("INTER_EDITOR", false)) {
                            if (interstitialMob != null && interstitialMob.isLoaded() && !interLoading) {
                                // A load time of 0 means no load callback has stamped the ad, so
                                // the age check is bypassed. Otherwise the ad is shown only within
                                // adLimitMs (12 hours) of loading. An older ad is discarded
                                // instead of being shown.
                                if (admobInterLoadTime == 0 || (System.currentTimeMillis() - admobInterLoadTime <= adLimitMs)) {
                                    try {
                                        interstitialMob.show();
                                        markInterShown();
                                        trackInterEvent("15 Admob - edit show");
                                    } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
                                } else clearAdmobInterstitial();
                            }
                        }
                        if (AppHelper.prefs().getBoolean("BANNER_EDITOR", false)) {
                            // Only a banner preloaded on the main path (maxLoaded) that has not
                            // yet been attached is shown, and only while no interstitial is
                            // showing.
                            if (maxBanner != null && maxLoaded && !bannerShown && !interShowing) {
                                if (maxBannerLoadTime == 0 || (System.currentTimeMillis() - maxBannerLoadTime <= adLimitMs)) {
                                    try {
                                        RelativeLayout maxLayout = (RelativeLayout)editActivity.findViewById(R.id.adLayoutEdit);
                                        // A View can have only one parent, so the banner is
                                        // detached from any previous container before it is added
                                        // here. The indexOfChild check stops the same view from
                                        // being added twice.
                                        if (maxLayout != null && maxLayout.indexOfChild(maxBanner) == -1) {
                                            if (maxBanner.getParent() != null) {
                                                ((ViewGroup)maxBanner.getParent()).removeView(maxBanner);
                                            }
                                            maxLayout.removeAllViews();
                                            maxLayout.addView(maxBanner);
                                            maxLayout.setVisibility(View.VISIBLE);
                                            trackBannerEvent("_115 Admax - edit show");
                                            // Marking the banner as shown makes the next
                                            // hideBanners destroy it instead of keeping it for
                                            // later reuse.
                                            bannerShown = true;
                                        }
                                    } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
                                } else destroyMaxBanner();
                            }
                        }
                    }
                }, 400);
            }
            return;
        }
        // The new Handler is bound to this thread's looper. Its hashCode later serves as the focus
        // token, and onActivityStart for Main cancels its pending work and nulls it.
        mainHandler = new Handler();
        adContainer = (RelativeLayout) mainActivity.findViewById(R.id.adLayout);
        // A fresh Main screen starts with no interstitial counted as showing or loading, so the
        // delayed block below is free to show one.
        interShowing = false; interJustShown = false; interLoading = false;
        // Clears leftover banners from a previous screen. An unshown preloaded banner survives
        // (see hideBanners).
        hideBanners();
        initAppBrain(mainActivity);
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // This branch applies only when the config did not ask for showing on resume.
                // Passing interQueueCopy, not interQueue, makes processInterQueue take its show
                // path.
                if (Main.isActive && !interLoading && !AppHelper.prefs().getBoolean("INTER_RESUME", false)) {
                    trackBannerEvent("02 Main - focus");
                    processInterQueue(interQueueCopy);
                }
                // editQueue is not interQueue, so it is rebuilt from the banner config. It is the
                // queue that processBannerQueue(false) consumes.
                refreshQueue(editQueue);
                if (interShowing) {
                    try {
                        // The disable banner is placed here as a side effect. When it is placed,
                        // the wait before the real banner grows from 6000 to 9000 ms so it stays
                        // visible longer.
                        final long delta = loadDisableBanner() ? 9000 : 6000;
                        new Thread() {
                            public void run() {
                                // The token records which handler started the wait. After the
                                // sleep, the reload runs only if the same handler is still
                                // present. For example, an interstitial click sets focusToken to 0
                                // in sendInterClick. The check then fails, and no banner reload
                                // follows the click.
                                if (mainHandler != null) focusToken = mainHandler.hashCode();
                                AppHelper.sleep(delta);
                                try {
                                    if (mainHandler != null && focusToken == mainHandler.hashCode()) {
                                        // Clears the showing flag early; markInterShown's own
                                        // thread would clear it only after 9 s.
                                        interShowing = false;
                                        // View changes must happen on the handler's thread, not on
                                        // this background thread, so the reload is posted back.
                                        mainHandler.post(new Runnable() {
                                            @Override public void run() {
                                                trackBannerEvent("06 Main - try");
                                                // Passing false stamps BANNER_RELOAD without
                                                // checking it. An onActivityStart arriving within 6
                                                // s then skips its own reload.
                                                throttleBannerReload(false);
                                                processBannerQueue(false);
                                            }
                                        });
                                    }
                                } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
                            }
                        }.start();
                    } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
                } else {
                    if (mainHandler != null) trackBannerEvent("05 Main - next");
                    throttleBannerReload(false);
                    processBannerQueue(false);
                }
            }
        }, 400);
        // Zeroing the elapsed counters makes the first refresh of a new banner wait the full
        // bannerRefreshMs.
        admobElapsed = 0; maxElapsed = 0;
        // Fills the saved main-queue copy in place from the banner config. The copy is not
        // replaced afterwards, because it is not the mainQueue list itself.
        refreshQueue(mainQueueCopy);
        trackBannerEvent("01 Main - create");
    }
    /**
     * For a non-Main activity, after 400 ms: maybe preload an interstitial; unless a banner reload
     * happened within 6 s, rebuild mainQueue and run the preload path if Main is gone. For Main:
     * drop the create-time handler, maybe preload an interstitial, clear banners and run the
     * preload path, subject to the same 6 s throttle.
     */
    public static void onActivityStart(Activity activity) {
        if (activity == null) return;
        boolean isMain = activity.getClass().getSimpleName().compareTo("Main") == 0;
        if (isMain) mainActivity = activity; else editActivity = activity;
        if (!isMain) {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    maybeLoadInterstitial();
                    if (throttleBannerReload(true)) return;
                    refreshQueue(mainQueue);
                    // The preload path runs from here only when there is no live Main activity.
                    if (mainActivity == null || mainActivity.isFinishing()) {
                        hideBanners(); processBannerQueue(true);
                    }
                }
            }, 400);
            return;
        }
        // Removing callbacks cancels anything still posted on the old handler. With the handler
        // null, processBannerQueue(false) returns early and the focus thread's token check fails,
        // until onActivityCreate makes a new handler.
        if (mainHandler != null) { mainHandler.removeCallbacksAndMessages(null); mainHandler = null; }
        if (interJustShown) { interJustShown = false; }
        // When INTER_RESUME is set, preloading happens in onActivityPause instead.
        if (!AppHelper.prefs().getBoolean("INTER_RESUME", false)) maybeLoadInterstitial();
        hideBanners();
        // In check mode the stamp is compared without being rewritten first. For example, a stamp
        // at t=10000 and a call at t=14000 gives 4000 < 6000, so the reload is skipped.
        if (throttleBannerReload(true)) return;
        refreshQueue(mainQueue);
        // The main path skips AB and AP entries and only preloads an AM banner without attaching
        // it (see loadMaxBanner).
        processBannerQueue(true);
    }
    /**
     * Restores the container colour, resumes the banner and restarts the refresh timer for
     * whichever banner is attached. The remaining delay uses the elapsed time saved at pause. When
     * INTER_RESUME is set, it also tries the show path after 300 ms, if a Main handler still
     * exists.
     */
    public static void onActivityResume() {
        if (adContainer != null) adContainer.setBackgroundColor(Pref.backColor);
        if (admobBanner != null) admobBanner.resume();
        if (adContainer != null) {
            if (admobBanner != null && adContainer.indexOfChild(admobBanner) != -1) scheduleAdmobRefresh();
            if (maxBanner != null && adContainer.indexOfChild(maxBanner) != -1) scheduleMaxRefresh();
        }
        if (mainHandler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (Main.isActive && !interLoading && AppHelper.prefs().getBoolean("INTER_RESUME", false)) {
                        trackBannerEvent("09 Main - resume");
                        processInterQueue(interQueueCopy);
                    }
                }
            }, 300);
        }
    }
    /**
     * The pause time fields hold the moment the last refresh was scheduled. For example, with a
     * 60000 ms refresh scheduled at t=0 and a pause at t=45000, elapsed becomes 45000. The refresh
     * then fires 15000 ms after resume.
     */
    public static void onActivityPause() {
        if (admobBanner != null) admobBanner.pause();
        long now = System.currentTimeMillis();
        if (adContainer != null) {
            if (admobBanner != null && adContainer.indexOfChild(admobBanner) != -1) admobElapsed += now - admobPauseTime;
            if (maxBanner != null && adContainer.indexOfChild(maxBanner) != -1) maxElapsed += now - maxPauseTime;
        }
        // This preload pairs with the resume-time show in onActivityResume.
        if (AppHelper.prefs().getBoolean("INTER_RESUME", false)) maybeLoadInterstitial();
    }
    private static Handler admobRefreshHandler, maxRefreshHandler;
    /**
     * The elapsed values accumulate on-screen time toward the next refresh across pauses. The
     * pause time values are stamped by the schedule methods, not by a pause.
     */
    private static long admobElapsed, maxElapsed, admobPauseTime, maxPauseTime;
    /**
     * adLimitMs is 12 h = 43,200,000 ms and limits the age of cached banners and interstitials.
     * maxBannerLoadTime is stamped only when a main-path preload finishes, and 0 means unstamped.
     */
    private static long maxBannerLoadTime = 0, adLimitMs = 12*60*60*1000;
    private static AdView admobBanner, maxBanner;
    private static AppBrainBanner appBrainBanner;
    /**
     * maxLoaded means a main-path preload finished and is held for later use. bannerShown means
     * that view has since been attached.
     */
    private static boolean maxLoaded, bannerShown;
    /**
     * The admob banner, disable banner and AppBrain banner are removed. The max banner is kept
     * only while it is preloaded and not yet shown (the condition reduces to !maxLoaded ||
     * bannerShown), so a later screen can still show it.
     */
    private static void hideBanners() {
        destroyAdmobBanner();
        if (!maxLoaded || (maxLoaded && bannerShown)) destroyMaxBanner();
        removeDisableBanner();
        destroyAppBrainBanner();
    }
    /**
     * Returns true only in check mode when the last stamp is under 6000 ms old; that path writes
     * nothing. Every other path stamps now and returns false. commit() writes synchronously, so
     * the next check sees the new stamp.
     */
    private static boolean throttleBannerReload(boolean checkOnly) {
        long now = System.currentTimeMillis();
        if (checkOnly && now - AppHelper.prefs().getLong("BANNER_RELOAD", 0) < 6000) return true;
        AppHelper.editor().putLong("BANNER_RELOAD", now).commit();
        return false;
    }
    /**
     * The true/main path consumes mainQueue, and the false/display path consumes editQueue. Each
     * call pops one entry and dispatches on its prefix. It recurses to the next entry when an
     * entry is skipped or its load call returns false. A request that was sent ends the chain; its
     * failure callback re-enters here later. The recursion stays under one lock, which works
     * because Java monitors are reentrant.
     */
    private static void processBannerQueue(boolean isMainAd) {
        ArrayList<String> store = isMainAd ? mainQueue : editQueue;
        if (Pref.getAdsMode() != 9) return;
        synchronized (store) {
            if (store.size() == 0) return;
            // The display path needs the Main handler, so nothing is loaded after onActivityStart
            // for Main has dropped it.
            if (!isMainAd && mainHandler == null) return;
            String nextAd = store.get(0);
            store.remove(0);
            if (nextAd.startsWith(ITEM_ADMOB)) {
                // AB entries are skipped on the main path. On the display path, true means a
                // request was sent and its listener decides what happens next.
                if (isMainAd || !loadAdmobBanner()) processBannerQueue(isMainAd);
            } else if (nextAd.startsWith(ITEM_MAX)) {
                if (loadMaxBanner(isMainAd, nextAd)) return;
                else processBannerQueue(isMainAd);
            } else if (nextAd.startsWith(ITEM_APPBRAIN)) {
                // An AP entry ends the chain either way. On the main path it is consumed without
                // loading anything.
                if (!isMainAd) loadAppBrainBanner();
            } else processBannerQueue(isMainAd);
        }
    }
    /**
     * The container holds one banner at a time, so any previous child is removed first. The rule
     * added to main_coordinator places the content above the ad container so the banner does not
     * cover it. This requires that layout's params to be RelativeLayout.LayoutParams.
     */
    private static void attachBannerView(View bannerView) {
        if (adContainer == null || adContainer.indexOfChild(bannerView) != -1) return;
        if (bannerView.getParent() != null) ((ViewGroup)bannerView.getParent()).removeView(bannerView);
        adContainer.removeAllViews();
        adContainer.addView(bannerView);
        adContainer.setVisibility(View.VISIBLE);
        if (bannerView == maxBanner) bannerShown = true;
        if (mainActivity != null) {
            ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_coordinator);
            if (layout != null) ((RelativeLayout.LayoutParams) layout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.adLayout);
        }
    }
    /**
     * Always replaces the current admob banner with a new AdView on mainActivity. The size follows
     * AppHelper's density and width: 8 and 800 give LEADERBOARD; 6 and 500 give FULL_BANNER; 6 and
     * 400 give BANNER; below 6 gives SMART_BANNER. Returns false only if setup throws.
     */
    private static boolean loadAdmobBanner() {
        try {
            destroyAdmobBanner();
            MobileAds.initialize(mainActivity, adAppId, null);
            admobBanner = new AdView(mainActivity);
            admobBanner.setAdUnitId(admobBannerId);
            // Callbacks compare this id with the current banner, so late events from a destroyed
            // or replaced AdView are ignored.
            final int viewId = admobBanner.hashCode();
            double density = AppHelper.screenDensity();
            if (density >= 6) {
                double screenWidth = AppHelper.screenWidth();
                if (density >= 8 && screenWidth >= 728) admobBanner.setAdSize(AdSize.LEADERBOARD);
                else if (density >= 6 && screenWidth >= 468) admobBanner.setAdSize(AdSize.FULL_BANNER);
                else admobBanner.setAdSize(AdSize.BANNER);
            } else admobBanner.setAdSize(AdSize.SMART_BANNER);
            admobBanner.setAdListener(new AdListener() {
                @Override public void onAdLoaded() {
                    if (admobBanner == null || viewId != admobBanner.hashCode()) return;
                    trackBannerEvent("11 Admob - show");
                    attachBannerView(admobBanner);
                    // Every successful load, including the periodic reloads, lands here. The
                    // refresh timer restarts at a full interval, which keeps reloads chained.
                    admobElapsed = 0;
                    scheduleAdmobRefresh();
                }
                @Override public void onAdFailedToLoad(int code) {
                    if (admobBanner == null || viewId != admobBanner.hashCode()) return;
                    trackBannerEvent("12 Admob - error");
                    destroyAdmobBanner();
                    // A failed display-path load moves on to the next editQueue entry.
                    processBannerQueue(false);
                }
                @Override public void onAdClicked() { sendClickEvent("Banner"); }
            });
            admobBanner.loadAd(new AdRequest.Builder().build());
            trackBannerEvent("10 IDMob - request");
        } catch (Throwable e) {
            CrashHandler.report(e, false, "i"); destroyAdmobBanner(); return false;
        }
        return true;
    }
    /**
     * Keeps at most one pending refresh. Callers reach it only while admobBanner is set, since its
     * hashCode is read at once.
     */
    private static void scheduleAdmobRefresh() {
        if (admobRefreshHandler != null) admobRefreshHandler.removeCallbacksAndMessages(null);
        final int viewId = admobBanner.hashCode();
        admobRefreshHandler = new Handler();
        admobRefreshHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // When Main is inactive or the banner was replaced or detached, nothing is
                // scheduled again. Refreshing restarts on the next resume or successful load.
                if (!Main.isActive || admobBanner == null || viewId != admobBanner.hashCode() || adContainer == null || adContainer.indexOfChild(admobBanner) == -1) return;
                try {
                    admobBanner.loadAd(new AdRequest.Builder().build());
                } catch (Throwable e) { CrashHandler.report(e, false, "i"); destroyAdmobBanner(); processBannerQueue(false); }
            }
        }, bannerRefreshMs - admobElapsed);
        admobPauseTime = System.currentTimeMillis();
    }
    /**
     * The field is nulled even if destroy throws, so later code sees no banner.
     */
    private static void destroyAdmobBanner() {
        if (admobBanner != null) {
            try { admobBanner.destroy(); } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
        }
        admobBanner = null;
    }
    /**
     * If a fresh, unshown preload exists, the main path returns true with nothing to do, and the
     * display path attaches it. If the preload is older than adLimitMs, it is destroyed. The
     * display path then returns false and moves on, while the main path goes on to request a new
     * one. Returns true once a request is sent.
     */
    private static boolean loadMaxBanner(final boolean isMainAd, String adCode) {
        if (maxBanner != null && maxLoaded && !bannerShown) {
            if (maxBannerLoadTime == 0 || (System.currentTimeMillis() - maxBannerLoadTime <= adLimitMs)) {
                if (isMainAd) return true;
                trackBannerEvent("_115 IDMax - show");
                attachBannerView(maxBanner);
                maxElapsed = 0;
                scheduleMaxRefresh();
                return true;
            } else {
                destroyMaxBanner();
                if (!isMainAd) { trackBannerEvent("_119 IDMax - limit"); return false; } else trackBannerEvent("_118 IDMax - limit");
            }
        }
        // Main-path entries need a ":"; display-path entries may not have one unless they contain
        // "LS". For example, "AM" loads only on display, "AM:LS" loads on both, and "AM:X" loads
        // only on main.
        if ((isMainAd && !adCode.contains(":")) || (!isMainAd && adCode.contains(":") && !adCode.contains(DETECT_MAX_BANNER))) return false;
        try {
            destroyMaxBanner();
            maxBannerLoadTime = 0;
            // Falls back to the editor activity when Main is gone, as on the start path of a
            // non-Main activity.
            MobileAds.initialize(mainActivity == null ? editActivity : mainActivity, adAppId, null);
            maxBanner = new AdView(mainActivity == null ? editActivity : mainActivity);
            maxBanner.setAdUnitId(maxBannerId);
            final int viewId = maxBanner.hashCode();
            double density = AppHelper.screenDensity();
            if (density >= 6) {
                double screenWidth = AppHelper.screenWidth();
                if (density >= 8 && screenWidth >= 728) maxBanner.setAdSize(AdSize.LEADERBOARD);
                else if (density >= 6 && screenWidth >= 468) maxBanner.setAdSize(AdSize.FULL_BANNER);
                else maxBanner.setAdSize(AdSize.BANNER);
            } else maxBanner.setAdSize(AdSize.SMART_BANNER);
            maxBanner.setAdListener(new AdListener() {
                @Override public void onAdLoaded() {
                    if (maxBanner == null || viewId != maxBanner.hashCode()) return;
                    trackBannerEvent(isMainAd ? "_111 Admax - load" : "11 Admax - show");
                    // Only main-path loads are stamped, so only preloads are aged against
                    // adLimitMs.
                    if (isMainAd) maxBannerLoadTime = System.currentTimeMillis();
                    // The first main-path load is held without attaching, ready for the editor or
                    // the next display pass. Later loads of the same view, such as refreshes after
                    // it was attached, attach and reschedule as usual.
                    if (isMainAd && !maxLoaded) { maxLoaded = true; return; }
                    if (isMainAd && maxLoaded) trackBannerEvent("_115 Admax - show");
                    attachBannerView(maxBanner);
                    maxElapsed = 0;
                    scheduleMaxRefresh();
                }
                @Override public void onAdFailedToLoad(int code) {
                    if (maxBanner == null || viewId != maxBanner.hashCode()) return;
                    trackBannerEvent((isMainAd ? "_1" : "") + "12 Admax - error");
                    // This must be read before destroyMaxBanner clears maxLoaded. A failed first
                    // preload continues the main queue, while a failure after the view had loaded
                    // continues editQueue.
                    boolean continueMain = isMainAd && !maxLoaded;
                    destroyMaxBanner();
                    processBannerQueue(continueMain);
                }
                @Override public void onAdClicked() { sendClickEvent("Banner"); }
            });
            maxBanner.loadAd(new AdRequest.Builder().build());
            trackBannerEvent((isMainAd ? "_1" : "") + "10 IDMax - request");
        } catch (Throwable e) {
            CrashHandler.report(e, false, "i"); destroyMaxBanner(); return false;
        }
        return true;
    }
    /**
     * Same single-pending refresh as scheduleAdmobRefresh, for maxBanner, which must be set when
     * this is called.
     */
    private static void scheduleMaxRefresh() {
        if (maxRefreshHandler != null) maxRefreshHandler.removeCallbacksAndMessages(null);
        final int viewId = maxBanner.hashCode();
        maxRefreshHandler = new Handler();
        maxRefreshHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (!Main.isActive || maxBanner == null || viewId != maxBanner.hashCode() || adContainer == null || adContainer.indexOfChild(maxBanner) == -1) return;
                try {
                    maxBanner.loadAd(new AdRequest.Builder().build());
                } catch (Throwable e) { CrashHandler.report(e, false, "i"); destroyMaxBanner(); processBannerQueue(false); }
            }
        }, bannerRefreshMs - maxElapsed);
        maxPauseTime = System.currentTimeMillis();
    }
    /**
     * Resets all preload state with the view, so a later loadMaxBanner cannot reuse a stale
     * preload or load time.
     */
    private static void destroyMaxBanner() {
        if (maxBanner != null) {
            try { maxBanner.destroy(); } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
        }
        maxBanner = null;
        maxLoaded = false; bannerShown = false;
        maxBannerLoadTime = 0;
    }
    /**
     * If an AppBrain banner is already attached, only a restart event is logged. Otherwise the
     * banner is attached before its result arrives and removed if the request reports failure.
     */
    private static void loadAppBrainBanner() {
        if (appBrainBanner != null && adContainer != null && adContainer.indexOfChild(appBrainBanner) != -1) {
            trackBannerEvent("90 Appbrain - restart"); return;
        }
        try {
            appBrainBanner = new AppBrainBanner(mainActivity);
            appBrainBanner.setBannerListener(new BannerListener() {
                @Override public void onAdRequestDone(boolean result) {
                    trackBannerEvent(result ? "91 Appbrain - show" : "92 Appbrain - error");
                    if (!result) destroyAppBrainBanner();
                }
                @Override public void onClick() { sendClickEvent("aBanner"); }
            });
            attachBannerView(appBrainBanner);
            trackBannerEvent("90 Appbrain - request");
        } catch (Throwable e) {
            CrashHandler.report(e, false, "i"); destroyAppBrainBanner();
        }
    }
    /**
     * The field is cleared even when the view was not in the container.
     */
    private static void destroyAppBrainBanner() {
        if (appBrainBanner != null && adContainer != null && adContainer.indexOfChild(appBrainBanner) != -1) {
            try { adContainer.removeView(appBrainBanner); } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
        }
        appBrainBanner = null;
    }
    private static ViewGroup disableBanner;
    /**
     * Places an in-app banner instead of an ad. It is skipped for the IR group, when edit_maxline
     * is 2, or when adsAllowed is false. RATE_ADS21_DIS counts placements, and placement stops
     * once it exceeds 5. Clicking the banner or its close button writes 6, which stops it for
     * good. Returns true only when the banner was attached.
     */
    private static boolean loadDisableBanner() {
        if (countryGroup.startsWith("IR")) return false;
        try { if (AppHelper.appContext.getResources().getInteger(R.integer.edit_maxline) == 2) return false; } catch (Throwable e) { }
        int showCount = AppHelper.prefs().getInt("RATE_ADS21_DIS", 0);
        // For example, a count of 5 still shows the banner and saves 6; every later call stops
        // here.
        if (showCount > 5) return false;
        if (!AppHelper.adsAllowed()) return false;
        if (disableBanner != null && adContainer != null && adContainer.indexOfChild(disableBanner) != -1) return false;
        // The count is saved before inflating, so a placement that then fails still uses up one of
        // the six.
        saveDisableAdCount(showCount+1);
        try {
            // Passing the container with attachToRoot false gives the view matching layout params;
            // attachBannerView adds it.
            disableBanner = (ViewGroup) LayoutInflater.from(mainActivity).inflate(R.layout.back_ads, adContainer, false);
            disableBanner.setBackgroundColor(Pref.backColor);
            disableBanner.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { saveDisableAdCount(6); AppHelper.toast(R.string.str04); trackBannerEvent("110 Disable - show"); }
            });
            TextView titleView = (TextView) disableBanner.findViewById(R.id.ads_title);
            titleView.setTextColor(AppHelper.appContext.getResources().getColor(Pref.theme == 0 ? R.color.light_accent : R.color.black_accent));
            titleView.setText(AppHelper.getString(R.string.s369).toUpperCase());
            titleView.setTypeface(null, Typeface.BOLD);
            RelativeLayout.LayoutParams centerParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            // An anchor of 0 removes the ALIGN_PARENT_LEFT rule, so CENTER_HORIZONTAL can center
            // the title.
            centerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            centerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            titleView.setLayoutParams(centerParams);
            ImageButton closeBtn = (ImageButton)disableBanner.findViewById(R.id.ads_close);
            // The close button stays hidden for saved counts 0 to 2 and appears from the fourth
            // placement on.
            closeBtn.setVisibility(showCount < 3 ? View.GONE : View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { saveDisableAdCount(6); removeDisableBanner(); }
            });
            AppHelper.tintButton(closeBtn);
            attachBannerView(disableBanner);
            trackBannerEvent("110 Disable - request");
        } catch (Throwable e) {
            CrashHandler.report(e, false, "i"); removeDisableBanner(); return false;
        }
        return true;
    }
    /**
     * The field is cleared even when the view was not attached, so the next loadDisableBanner can
     * create it again.
     */
    private static void removeDisableBanner() {
        if (disableBanner != null && adContainer != null && adContainer.indexOfChild(disableBanner) != -1) {
            try { adContainer.removeView(disableBanner); } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
        }
        disableBanner = null;
    }
    private static void saveDisableAdCount(int value) {
        AppHelper.editor().putInt("RATE_ADS21_DIS", value).commit();
    }
    private static Handler mainHandler;
    private static Activity mainActivity, editActivity;
    private static RelativeLayout adContainer;
    private static String bannerVariant = "0", interVariant = "0";
    /**
     * editQueue feeds the display path, processBannerQueue(false), which attaches banners to
     * Main's container. mainQueue feeds the preload path. mainQueueCopy is the snapshot
     * refreshQueue takes of mainQueue, and onActivityCreate also rebuilds it in place.
     */
    private static ArrayList<String> editQueue = new ArrayList<String>();
    private static ArrayList<String> mainQueue = new ArrayList<String>();
    private static ArrayList<String> mainQueueCopy = new ArrayList<String>();
    private static String adAppId = "ca-app-pub-0000000000000000~0000000000";
    private static String admobBannerId = "ca-app-pub-0000000000000000/0000000001";
    private static String bannerGaId = "", bannerGaShowId = "", maxBannerId = "ca-app-pub-0000000000000000/0000000002";
    /**
     * countryGroup is the analytics category. It keeps its last value, starting at "OTH", when
     * refreshQueue matches no group.
     */
    private static String countryGroup = "OTH";
    private static long bannerRefreshMs = 60*1000;
    /**
     * Holds the current Main handler's hashCode during the post-interstitial wait. Zero cancels
     * that wait's banner reload.
     */
    private static int focusToken = 0;
    /**
     * These prefixes identify providers in queue entries. DETECT_MAX_BANNER lets an "AM:" entry
     * load on the display path too.
     */
    private static final String
            ITEM_ADMOB = "AB",
            ITEM_MAX = "AM",
            ITEM_APPBRAIN = "AP",
            DETECT_MAX_BANNER = "LS";
    /**
     * interShowing blocks new interstitial loads and editor banners for up to 9 s after a show.
     * interLoading is true while a request is pending, up to a 9 s timeout, and blocks the show
     * attempts in onActivityCreate and onActivityResume.
     */
    private static boolean interShowing = false, interJustShown = false, interLoading = false;
    /**
     * interLoadingTimer is a generation counter read by timer threads. volatile makes each thread
     * see the latest increment.
     */
    private static volatile int interLoadingTimer;
    private static InterstitialAd interstitialMob, interstitialMax;
    /**
     * A load time of 0 marks an interstitial that has not been stamped yet, which bypasses the age
     * limit in the load and show checks.
     */
    private static long admobInterLoadTime = 0, maxInterLoadTime = 0, adTimestampX = 0, adTimestampY = 0;
    private static InterstitialBuilder appBrainInterstitial;
    private static RemoteSettings appBrainSettings;
    /**
     * interQueue is the load path. processInterQueue treats any other list as the show path.
     * interQueueCopy is rebuilt with interQueue and emptied after each show, so at most one show
     * happens per rebuild.
     */
    private static ArrayList<String> interQueue = new ArrayList<String>();
    private static ArrayList<String> interQueueCopy = new ArrayList<String>();
    private static String interAdmobId = "ca-app-pub-0000000000000000/0000000001", interMaxId = "ca-app-pub-0000000000000000/0000000002";
    private static String interFbKey = "", interFmKey = "";
    private static String interGaId = "", interGaShowId = "";
    private static String legacyAppIdA = "000000001", legacyAppIdB = "000000002";
    /**
     * Two throttles apply. INTER_RELOAD allows one attempt per 12 s, and it is stamped even when
     * the later checks fail. INTER_EVERY, the time of the last show, must be older than
     * INTER_UPDATE (default 1 h). For example, after a show at t, nothing loads before t+3,600,000
     * ms. The load itself runs 3.5 s later unless an interstitial is showing.
     */
    private static void maybeLoadInterstitial() {
        long now = System.currentTimeMillis();
        if (now - AppHelper.prefs().getLong("INTER_RELOAD", 0) < 12*1000) return;
        // If the throttle stamp cannot be saved, the attempt is dropped rather than risking
        // repeated loads.
        try { AppHelper.editor().putLong("INTER_RELOAD", now).commit(); } catch (Throwable e) { return; }
        if (Pref.getAdsMode() != 9 || now - AppHelper.prefs().getLong("INTER_EVERY", 0) < AppHelper.prefs().getLong("INTER_UPDATE", 60*60*1000)) return;
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                if (interShowing) return;
                refreshQueue(interQueue);
                processInterQueue(interQueue);
            }
        }, 3500);
    }
    /**
     * The list's identity selects the mode: interQueue loads, any other list shows. Entries are
     * popped until one call succeeds. A load that returns true because an ad is already cached
     * ends the chain. An AP entry ends it either way, and unknown prefixes are skipped.
     */
    private static void processInterQueue(ArrayList<String> store) {
        if (store.size() == 0) return;
        synchronized (store) {
            boolean isLoadPath = (store == interQueue);
            String nextAd = store.get(0);
            store.remove(0);
            if (nextAd.startsWith(ITEM_ADMOB)) {
                if ((isLoadPath && !loadAdmobInterstitial()) || (!isLoadPath && !showAdmobInterstitial())) processInterQueue(store);
            } else if (nextAd.startsWith(ITEM_MAX)) {
                if ((isLoadPath && !loadMaxInterstitial()) || (!isLoadPath && !showMaxInterstitial())) processInterQueue(store);
            } else if (nextAd.startsWith(ITEM_APPBRAIN)) {
                if (isLoadPath) loadAppBrainInterstitial(); else showAppBrainInterstitial();
            } else processInterQueue(store);
        }
    }
    /**
     * A shown interstitial cannot be reused, so all cached ones are dropped, and the emptied copy
     * prevents another show until the next rebuild. A thread clears interShowing after 9 s.
     * Stamping INTER_EVERY starts the wait that maybeLoadInterstitial enforces.
     */
    private static void markInterShown() {
        interShowing = true;
        interJustShown = true;
        clearAdmobInterstitial();
        clearMaxInterstitial();
        appBrainInterstitial = null;
        interQueueCopy.clear();
        try {
            new Thread() {
                public void run() {
                    AppHelper.sleep(9000);
                    interShowing = false;
                }
            }.start();
        } catch (Throwable e) { CrashHandler.report(e, false, "i"); }
        AppHelper.editor().putLong("INTER_EVERY", System.currentTimeMillis()).commit();
    }
    /**
     * For example, load A at t=0 takes generation 1 and load B at t=2 s takes generation 2. A's
     * thread wakes at 9 s, sees 1≠2 and leaves the flag. B's thread clears it at 11 s, unless B's
     * onAdLoaded already did.
     */
    private static void startInterLoadingTimer() {
        try {
            interLoading = true;
            // Only the latest load's timer clears the flag.
            final int timer = ++interLoadingTimer;
            new Thread() {
                public void run() {
                    AppHelper.sleep(9000);
                    if (timer == interLoadingTimer) interLoading = false;
                }
            }.start();
        } catch (Throwable e) { CrashHandler.report(e, false, "i"); interLoading = false; }
    }
    /**
     * An existing object that is unstamped (still loading) or younger than adLimitMs counts as
     * loaded, and no new request is made. An older one is dropped and requested again. Uses the
     * application context, so the ad does not depend on either activity.
     */
    private static boolean loadAdmobInterstitial() {
        if (interstitialMob != null) {
            if (admobInterLoadTime == 0 || (System.currentTimeMillis() - admobInterLoadTime <= adLimitMs)) return true;
            trackInterEvent("18 IDMob - limit"); clearAdmobInterstitial();
        }
        try {
            admobInterLoadTime = 0;
            MobileAds.initialize(AppHelper.appContext, adAppId, null);
            interstitialMob = new InterstitialAd(AppHelper.appContext);
            interstitialMob.setAdUnitId(interAdmobId);
            final int viewId = interstitialMob.hashCode();
            interstitialMob.setAdListener(new AdListener() {
                @Override public void onAdLoaded() {
                    if (interstitialMob == null || viewId != interstitialMob.hashCode()) return;
                    admobInterLoadTime = System.currentTimeMillis();
                    trackInterEvent("11 Admob - load");
                    interLoading = false;
                }
                @Override public void onAdFailedToLoad(int code) {
                    if (interstitialMob == null || viewId != interstitialMob.hashCode()) return;
                    trackInterEvent("12 Admob - error");
                    clearAdmobInterstitial();
                    // A failed load tries the next interQueue entry.
                    processInterQueue(interQueue);
                }
                @Override public void onAdClicked() { sendInterClick("Inter"); }
            });
            interstitialMob.loadAd(new AdRequest.Builder().build());
            trackInterEvent("10 IDMob - request");
            startInterLoadingTimer();
        } catch (Throwable e) {
            CrashHandler.report(e, false, "i"); clearAdmobInterstitial(); return false;
        }
        return true;
    }
    /**
     * Returns false when the ad is missing, not yet loaded or older than adLimitMs, so
     * processInterQueue tries the next show-path entry.
     */
    private static boolean showAdmobInterstitial() {
        if (interstitialMob == null || !interstitialMob.isLoaded()) return false;
        try {
            if (admobInterLoadTime != 0 && System.currentTimeMillis() - admobInterLoadTime > adLimitMs) {
                trackInterEvent("19 IDMob - limit"); clearAdmobInterstitial(); return false;
            }
            interstitialMob.show();
            trackInterEvent("15 IDMob - show");
            markInterShown();
        } catch (Throwable e) { CrashHandler.report(e, false, "i"); return false; }
        return true;
    }
    private static void clearAdmobInterstitial() { interstitialMob = null; admobInterLoadTime = 0; }
    /**
     * Mirrors loadAdmobInterstitial for the second ad unit, with its own load time and event
     * labels.
     */
    private static boolean loadMaxInterstitial() {
        if (interstitialMax != null) {
            if (maxInterLoadTime == 0 || (System.currentTimeMillis() - maxInterLoadTime <= adLimitMs)) return true;
            trackInterEvent("118 IDMax - limit"); clearMaxInterstitial();
        }
        try {
            maxInterLoadTime = 0;
            MobileAds.initialize(AppHelper.appContext, adAppId, null);
            interstitialMax = new InterstitialAd(AppHelper.appContext);
            interstitialMax.setAdUnitId(interMaxId);
            final int viewId = interstitialMax.hashCode();
            interstitialMax.setAdListener(new AdListener() {
                @Override public void onAdLoaded() {
                    if (interstitialMax == null || viewId != interstitialMax.hashCode()) return;
                    maxInterLoadTime = System.currentTimeMillis();
                    trackInterEvent("111 Admax - load");
                    interLoading = false;
                }
                @Override public void onAdFailedToLoad(int code) {
                    if (interstitialMax == null || viewId != interstitialMax.hashCode()) return;
                    trackInterEvent("112 Admax - error");
                    clearMaxInterstitial();
                    processInterQueue(interQueue);
                }
                @Override public void onAdClicked() { sendInterClick("Inter"); }
            });
            interstitialMax.loadAd(new AdRequest.Builder().build());
            trackInterEvent("110 IDMax - request");
            startInterLoadingTimer();
        } catch (Throwable e) {
            CrashHandler.report(e, false, "i"); clearMaxInterstitial(); return false;
        }
        return true;
    }
    /**
     * Same rules as showAdmobInterstitial, for interstitialMax.
     */
    private static boolean showMaxInterstitial() {
        if (interstitialMax == null || !interstitialMax.isLoaded()) return false;
        try {
            if (maxInterLoadTime != 0 && System.currentTimeMillis() - maxInterLoadTime > adLimitMs) {
                trackInterEvent("119 IDMax - limit"); clearMaxInterstitial(); return false;
            }
            interstitialMax.show();
            trackInterEvent("115 IDMax - show");
            markInterShown();
        } catch (Throwable e) { CrashHandler.report(e, false, "i"); return false; }
        return true;
    }
    private static void clearMaxInterstitial() { interstitialMax = null; maxInterLoadTime = 0; }
    /**
     * Any existing builder counts as loaded, whatever its age, because AppBrain interstitials
     * carry no load time here. The preload result arrives in the listener.
     */
    private static boolean loadAppBrainInterstitial() {
        if (appBrainInterstitial != null) return true;
        try {
            appBrainInterstitial = InterstitialBuilder.create();
            final int viewId = appBrainInterstitial.hashCode();
            appBrainInterstitial.setListener(new InterstitialListener() {
                @Override public void onAdLoaded() {
                    if (appBrainInterstitial == null || viewId != appBrainInterstitial.hashCode()) return;
                    trackInterEvent("91 Appbrain - load");
                    interLoading = false;
                }
                @Override public void onAdFailedToLoad(int code) {
                    if (appBrainInterstitial == null || viewId != appBrainInterstitial.hashCode()) return;
                    trackInterEvent("92 Appbrain - error");
                    appBrainInterstitial = null;
                    processInterQueue(interQueue);
                }
                @Override public void onClick() { sendInterClick("aInter"); }
                @Override public void onPresented() { }
                @Override public void onDismissed(boolean wasClicked) { }
            });
            appBrainInterstitial.preload(AppHelper.appContext);
            trackInterEvent("90 Appbrain - request");
            startInterLoadingTimer();
        } catch (Throwable e) {
            CrashHandler.report(e, false, "i");
            appBrainInterstitial = null;
            return false;
        }
        return true;
    }
    private static boolean showAppBrainInterstitial() {
        if (appBrainInterstitial == null) return false;
        try {
            // The AppBrain show() result decides success, so a false result lets the queue move
            // on.
            if (appBrainInterstitial.show(AppHelper.appContext)) {
                trackInterEvent("95 Appbrain - show");
                markInterShown();
            } else return false;
        } catch (Throwable e) { CrashHandler.report(e, false, "i"); return false; }
        return true;
    }
    /**
     * If init fails, the settings stay null and readConfig returns every fallback.
     */
    private static void initAppBrain(Activity activity) {
        try {
            AppBrain.init(activity);
            appBrainSettings = AppBrain.getSettings();
        } catch (Throwable e) { CrashHandler.report(e, false, "i"); appBrainSettings = null; }
    }
    /**
     * An empty remote value counts as missing and yields the fallback.
     */
    private static String readConfig(String key, String fallback) {
        if (appBrainSettings == null) return fallback;
        String val = appBrainSettings.get(key, "");
        return (val.isEmpty()) ? fallback : val;
    }
    // Rebuilds an ad order from the remote settings, with country-specific overrides
    private static ArrayList<String> refreshQueue(ArrayList<String> Q) {
        // Every list other than interQueue, including editQueue and mainQueueCopy, is built from
        // the banner keys (B7_ prefix).
        boolean mainQueue = (Q != interQueue);
        String configStr = readConfig(mainQueue ? "B7_DEF" : "I7_DEF", "");
        Q.clear();
        // With no remote order, the list defaults to AB then AP, and the ids keep their current
        // values.
        if (configStr.isEmpty()) { Q.add(ITEM_ADMOB); Q.add(ITEM_APPBRAIN); }
        else {
            // Global ids are read first; country-suffixed keys below override them.
            if (mainQueue) {
                admobBannerId = readConfig("B7_ABI", admobBannerId);
                maxBannerId = readConfig("B7_AMI", maxBannerId);
                bannerGaId = readConfig("B_GAI", bannerGaId);
                bannerGaShowId = readConfig("B_GAS", bannerGaShowId);
            } else {
                interAdmobId = readConfig("I7_ABI", interAdmobId);
                interMaxId = readConfig("I7_AMI", interMaxId);
                interFbKey = readConfig("I7_FBK", interFbKey);
                interFmKey = readConfig("I7_FMK", interFmKey);
                interGaId = readConfig("I_GAI", interGaId);
                interGaShowId = readConfig("I_GAS", interGaShowId);
            }
            long now = System.currentTimeMillis();
            String countryStr = AppHelper.prefs().getString("USER_COUNTRY_6", "");
            // The country is refreshed when none is stored or the last check is over 172,700,000
            // ms old (48 h minus 100 s). The network ISO is tried first, then the SIM ISO. Only a
            // two-letter code is saved.
            if (countryStr.length() == 0 || now - AppHelper.prefs().getLong("EVERY_COUNTRY_6", 0) > 48 * 60 * 60 * 1000 - 100*1000) {
                try {
                    AppHelper.editor().putLong("EVERY_COUNTRY_6", now).commit();
                    TelephonyManager tm = (TelephonyManager) AppHelper.appContext.getSystemService(Context.TELEPHONY_SERVICE);
                    countryStr = tm.getNetworkCountryIso().toUpperCase();
                    if (countryStr.length() != 2) countryStr = tm.getSimCountryIso().toUpperCase();
                    if (countryStr.length() == 2) AppHelper.editor().putString("USER_COUNTRY_6", countryStr).commit();
                    // An IP lookup runs only when the remote A_IPC value is longer than 4
                    // characters. The stored A_IPC time must also be over 24 h old. In the
                    // background it stamps that time, waits 3 s, and queries a public geolocation
                    // service that replies in lines. It accepts a reply whose first line starts
                    // with "success" and whose third line is two letters, saving it for later
                    // rebuilds, not this one.
                    if (countryStr.length() != 2 && readConfig("A_IPC", "").length() > 4 && now - AppHelper.prefs().getLong("A_IPC", 0) > 24 * 60 * 60 * 1000) {
                        new Thread() {
                            public void run() {
                                AppHelper.editor().putLong("A_IPC", now).commit();
                                AppHelper.sleep(3000);
                                HttpURLConnection urlc = null;
                                try {
                                    urlc = (HttpURLConnection) (new URL("http://ip-api.com/line")).openConnection();
                                    BufferedReader readBuf = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                                    ArrayList<String> retVal = new ArrayList<String>();
                                    String tmp = "";
                                    while ((tmp = readBuf.readLine()) != null) retVal.add(tmp);
                                    if (retVal.size() != 0 && retVal.get(0).startsWith("success") && retVal.get(2).length() == 2)
                                        AppHelper.editor().putString("USER_COUNTRY_6", retVal.get(2)).commit();
                                    readBuf.close();
                                } catch (Throwable e) { } finally { if (urlc != null) urlc.disconnect(); }
                            }
                        }.start();
                    }
                    // With no new code, the stored country stays in use.
                    if (countryStr.length() != 2) countryStr = AppHelper.prefs().getString("USER_COUNTRY_6", "");
                } catch (Throwable e) { }
            }
            // For example, country "DE" reads "B7_ABI_DE" for the banner id, falling back to the
            // global value.
            if (countryStr.length() != 0) {
                if (mainQueue) {
                    admobBannerId = readConfig("B7_ABI_" + countryStr, admobBannerId);
                    maxBannerId = readConfig("B7_AMI_" + countryStr, maxBannerId);
                    bannerGaId = readConfig("B_GAI_" + countryStr, bannerGaId);
                    bannerGaShowId = readConfig("B_GAS_" + countryStr, bannerGaShowId);
                } else {
                    interAdmobId = readConfig("I7_ABI_" + countryStr, interAdmobId);
                    interMaxId = readConfig("I7_AMI_" + countryStr, interMaxId);
                    interFbKey = readConfig("I7_FBK_" + countryStr, interFbKey);
                    interFmKey = readConfig("I7_FMK_" + countryStr, interFmKey);
                    interGaId = readConfig("I_GAI_" + countryStr, interGaId);
                    interGaShowId = readConfig("I_GAS_" + countryStr, interGaShowId);
                }
                // "US" is tested before the list below, so the US gets group "US", not "AMZ". For
                // order config, a regional key (B7_RUS/B7_AMZ) is read first, and the
                // exact-country key, such as "B7_US", wins when present.
                if (countryStr.startsWith("IR")) countryGroup = "IR";
                else if (countryStr.startsWith("IN")) countryGroup = "IN";
                else if (countryStr.startsWith("US")) countryGroup = "US";
                else if ("RU,UA,BY,KZ".contains(countryStr)) countryGroup = "RUS";
                else if ("US,GB,DE,FR,ES,IT,JP".contains(countryStr)) countryGroup = "AMZ";
                if ("RU,UA,BY,KZ".contains(countryStr)) configStr = readConfig(mainQueue ? "B7_RUS" : "I7_RUS", configStr);
                else if ("US,GB,DE,FR,ES,IT,JP".contains(countryStr)) configStr = readConfig(mainQueue ? "B7_AMZ" : "I7_AMZ", configStr);
                configStr = readConfig((mainQueue ? "B7_" : "I7_") + countryStr, configStr);
            }
            // An optional prefix before "=" sets the analytics variant (prefix then "v12"). It
            // also turns on editor display when it contains "e". For example, "ae=AB,AM" enables
            // the editor and leaves "AB,AM".
            int confIndex = configStr.indexOf("=");
            if (confIndex >= 0) {
                String defaultStr = configStr.substring(0, confIndex);
                if (mainQueue) {
                    bannerVariant = defaultStr + "v12" + ("x".contains("o") ? "o" : "");
                    AppHelper.editor().putBoolean("BANNER_EDITOR", defaultStr.contains("e")).commit();
                } else {
                    interVariant = defaultStr + "v12" + ("x".contains("o") ? "o" : "");
                    AppHelper.editor().putBoolean("INTER_EDITOR", defaultStr.contains("e")).commit();
                }
                configStr = configStr.substring(confIndex+1);
            }
            // For interstitials, a "$" drops everything after it and turns on INTER_RESUME, so
            // shows move from focus to resume. An "@n" must come before the "$" to survive this
            // cut.
            if (!mainQueue) {
                confIndex = configStr.indexOf("$");
                if (confIndex >= 0) configStr = configStr.substring(0, confIndex);
                AppHelper.editor().putBoolean("INTER_RESUME", confIndex >= 0).commit();
            }
            // "@n" sets the banner refresh to n*10 s, or the interstitial interval to n*10 min.
            // For example, "@3" gives 30,000 ms or 1,800,000 ms. A value of 0 or less leaves the
            // setting unchanged. The text from "@" onward is removed before splitting.
            confIndex = configStr.indexOf("@");
            if (confIndex >= 0) {
                int num = Character.getNumericValue(configStr.charAt(confIndex+1));
                if (num > 0) {
                    if (mainQueue) bannerRefreshMs = num * 10 * 1000;
                    else AppHelper.editor().putLong("INTER_UPDATE", num*10*60*1000).commit();
                }
                configStr = configStr.substring(0, confIndex);
            }
            boolean adAllowed = true;
            try { if (AppHelper.appContext.getResources().getInteger(R.integer.edit_maxline) == 2) adAllowed = false; } catch (Throwable e) { }
            final String[] configParts = configStr.split(",");
            for (String testStr : configParts) {
                if (testStr.isEmpty()) continue;
                // ST entries are dropped when edit_maxline is 2, the same condition that blocks
                // the disable banner. FB and FM entries are dropped below API 15.
                if (!adAllowed && testStr.startsWith("ST")) continue;
                if (Build.VERSION.SDK_INT < 15 && (testStr.startsWith("FB") || testStr.startsWith("FM"))) continue;
                String countryIso = "";
                boolean exceptCountry = false;
                // An optional "/countries" suffix limits an entry, and a "-" turns it into an
                // exclusion list. With country DE: "AB/DE,FR" is kept; "AB/US" is dropped;
                // "AB/-DE" is dropped; "AB/-US" is kept; "AB/ALL" is kept. With no known country,
                // every entry is kept.
                confIndex = testStr.indexOf("/");
                if (confIndex >= 0) {
                    countryIso = testStr.substring(confIndex+1);
                    testStr = testStr.substring(0, confIndex);
                    exceptCountry = countryIso.contains("-");
                }
                if (!countryStr.isEmpty() && !countryIso.isEmpty() && !countryIso.startsWith("ALL")) {
                    if ((exceptCountry && countryIso.contains(countryStr)) || !(exceptCountry || countryIso.contains(countryStr))) continue;
                }
                Q.add(testStr);
            }
        }
        // The local boolean shadows the field, so the field is named through the class. Snapshots
        // are taken only when the list passed in is mainQueue or interQueue itself.
        if (Q == AdManager.mainQueue) mainQueueCopy = new ArrayList<String>(AdManager.mainQueue);
        else if (Q == interQueue) interQueueCopy = new ArrayList<String>(interQueue);
        return Q;
    }
    private static void sendClickEvent(String category) {
        // Counts banner clicks in preferences before sending the event.
        AppHelper.editor().putInt("BANNER_CLICKS", AppHelper.prefs().getInt("BANNER_CLICKS", 0) + 1).commit();
        sendEvent("Clicks", category);
    }
    private static void sendInterClick(String category) {
        AppHelper.editor().putInt("INTER_CLICKS", AppHelper.prefs().getInt("INTER_CLICKS", 0) + 1).commit();
        sendEvent("Clicks", category);
        // Zeroing the token makes the pending focus thread in onActivityCreate skip its banner
        // reload after an interstitial click.
        focusToken = 0;
    }
}
