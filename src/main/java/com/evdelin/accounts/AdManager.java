package com.evdelin.accounts;

import android.app.Activity;
import android.content.Context;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.PurchaseManager;
import com.evdelin.util2.ThreadUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

/**
 * Process-wide ad state held in statics. Interstitials need three things: the countdown budget
 * used up, the minimum interval since the last attempt, and no running ad-free period.
 */
public class AdManager {
    private static final String LOG_TAG = Logger2.tagFor(AdManager.class);

    private static boolean adsInitialized;
    /**
     * The static block replaces this with budgetPerCycle, so 100 never takes effect.
     */
    private static int interstitialCountdown = 100;
    private static int adCount;
    private static long lastAdTime;

    /** Number of minutes for an ad-free period that will start once an interstitial is shown. 0 means no ad-free period. */
    private static long adFreeMinutes = 24*60*1/2;   // 1/2 day ad-free

    /** Number of ads to wait before showing a new interstitial. The interstitial might not get shown if this counter
     * hits 0 but the load fails. */
    private static long budgetPerCycle = 9;

    /** Min minutes since last ad. */
    private static long minIntervalMinutes = 3;   // 3 minutes
    private static long adEveryN = 10;   // the 2nd and every N-th loaded interstitial go to PurchaseManager.init() instead
    private static long lastInterstitialTime;

    /** Done once, on launch */
    static {
        // Runs after the field initializers above, so the countdown starts at 9, not 100.
        resetBudget();
    }

    public static void setAdFreeMinutes(long minutes) {
        adFreeMinutes = minutes;
    }

    public static void setBudgetPerCycle(long max) {
        // Takes effect at the next resetBudget(), after an interstitial attempt. The running
        // countdown is left as it is.
        budgetPerCycle = max;
    }

    public static void setMinIntervalMinutes(long minutes) {
        minIntervalMinutes = minutes;
    }

    public static void setAdEveryN(long n) {
        adEveryN = n;
    }

    public static synchronized void markAdShown(boolean shown) {
        // Only a shown ad starts the ad-free period. markAdShown(false) changes nothing.
        if (shown) {
            lastInterstitialTime = System.currentTimeMillis();
        }
    }

    private static void initAds(BaseApplication app) {
        // Only the first call initializes MobileAds. Later calls from banners or interstitials
        // skip it.
        if (!adsInitialized) {
            ThreadUtils.assertMainThread();

            final String appId = isTestMode()
                ? "ca-app-pub-3940256099942544~3347511713"     // This is an app id as well, they look similar to ad ids
                : app.getDisplayName();
            MobileAds.initialize(app.getApplicationContext(), appId);

            adsInitialized = true;
        }
    }

    /** True = debug build. */
    public static boolean isTestMode() {
        return BaseApplication.isDebugBuild();
    }

    /**
     * Creates and loads an interstitial, or returns null when no ad should be shown now.
     * It is expected that maybeShowInterstitial() will be called soon after loadInterstitial() returns.
     */
    public static InterstitialAd loadInterstitial(BaseApplication app) {
        ThreadUtils.assertMainThread();

        if (!RegionCheck.isEnabledForRegion(app.getApplicationContext())) {
            return null;    // No ads for this region
        }
        if (PurchaseManager.isFeatureUnlocked()) {
            return null;    // No ads if user upgraded
        }
        // Checked here before loading and again before showing, since time passes between the two.
        if (!isIntervalElapsed()) {
            return null;    // No new ad so soon after the last interstitial
        }
        if (isAdFreeActive()) {
            return null;    // No ads for the number of minutes after last interstitial
        }

        final Context ctx = app.getApplicationContext();
        final String adUnitiId = isTestMode()
            ? "ca-app-pub-3940256099942544/1033173712"
            : app.getVersionName();

        initAds(app);

        final InterstitialAd mInterstitialAd = new InterstitialAd(ctx);
        mInterstitialAd.setAdUnitId(adUnitiId);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Loading is asynchronous, so the ad may not be ready when this returns.
        return mInterstitialAd;
    }


    /**
     * @param ctx Application context
     */
    public static void maybeShowInterstitial(Context ctx, InterstitialAd interstitialAd) {
        maybeShowInterstitialCounted(ctx, interstitialAd, 1);
    }

    /**
     * @param ctx Application context
     * @param count Number of ads that just showed, >= 1
     */
    public static void maybeShowInterstitialCounted(Context ctx, InterstitialAd interstitialAd, int count) {
        ThreadUtils.assertMainThread();

        if (interstitialAd == null) {
            return; // Null is not an error, just wasn't loaded.  Usually same as returning from loadInterstitial()
        }
        if (PurchaseManager.isFeatureUnlocked()) {
            return; // No ads if user upgraded
        }

        if (!RegionCheck.isEnabledForRegion(ctx)) {
            return;    // No ads for this region
        }

        // The count goes down before the interval and ad-free checks, so it can go negative. With
        // budget 9 and count 4 it goes 5, 1, -3, and every later call passes this check until
        // resetBudget().
        interstitialCountdown = interstitialCountdown - count;
        if (interstitialCountdown > 0) {
            return;
        }
        if (!isIntervalElapsed()) {
            return;    // No new ad so soon after the last interstitial
        }
        if (isAdFreeActive()) {
            return;    // No ads for the number of minutes after last interstitial
        }

        // Every path from here resets the budget and sets lastAdTime, even when nothing shows, so
        // the minimum interval applies after any attempt. Showing here does not start the ad-free
        // period; that needs markAdShown(true).
        if (interstitialAd.isLoaded()) {
            adCount++;
            // adCount only counts ads that were ready here. With adEveryN 10, counts 2, 10, 20 and
            // so on call PurchaseManager.init() instead of showing. With adEveryN 0, any count
            // other than 2 throws ArithmeticException.
            if (adCount == 2 || adCount % adEveryN == 0) {
                PurchaseManager.init(ctx);

            } else {
                // Show the interstitial ad
                interstitialAd.show();
            }

        } else {
            // Make sure the next interstitial is loaded
            PurchaseManager.init(ctx);
            if (!interstitialAd.isLoading()) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }

        resetBudget();
        lastAdTime = System.currentTimeMillis();
    }


    public static void consumeBudget(int count) {
        // Lowers the countdown without showing anything. Only maybeShowInterstitialCounted() acts
        // on it.
        interstitialCountdown = interstitialCountdown - count;
    }

    private static void resetBudget() {
        // budgetPerCycle is a long, and values above Integer.MAX_VALUE wrap in this cast.
        interstitialCountdown = (int)budgetPerCycle;
    }

    public static AdView createBanner(Activity act) {
        ThreadUtils.assertMainThread();

        if (!RegionCheck.isEnabledForRegion(act.getApplicationContext())) {
            // Unlike interstitials, banners skip the minimum-interval check.
            return null;    // No ads for this region
        }
        if (PurchaseManager.isFeatureUnlocked()) {
            return null;    // No ads if user upgraded
        }
        if (isAdFreeActive()) {
            return null;    // No ads for the number of minutes after last interstitial
        }

        final String adUnitId = isTestMode()
            ? "ca-app-pub-3940256099942544/6300978111"
            : BaseApplication.getInstance().getActivityName(act);
        // A null unit id means no banner for this activity.
        if (adUnitId == null) {
            return null;
        }

        initAds(BaseApplication.getInstance());

        // Returned without loadAd(), so loading is left to the caller.
        final AdView bannerView = new AdView(act);
        final AdSize adSize = AdSize.SMART_BANNER;
        bannerView.setAdSize(adSize);
        bannerView.setAdUnitId(adUnitId);
        return bannerView;
    }

    private static boolean isIntervalElapsed() {
        // lastAdTime starts at 0, so the first check passes. The default of 3 minutes is 180000
        // ms.
        final boolean intervalElapsed = (System.currentTimeMillis() - lastAdTime > minIntervalMinutes * 1000L * 60L);
        return intervalElapsed;
    }

    /**
     * Shares the class lock with markAdShown(), so reads and writes of lastInterstitialTime do not
     * interleave.
     */
    synchronized private static boolean isAdFreeActive() {
        if (lastInterstitialTime == 0) {
            return false;   // first run
        }

        // The default of 720 minutes is 43,200,000 ms. With 0, elapsed < 0 is false and there is
        // no ad-free period. A clock set back before lastInterstitialTime gives a negative elapsed
        // time and keeps the period active.
        final long adFreeTime = 1000L * 60L * adFreeMinutes;
        final long now = System.currentTimeMillis();
        final long elapsed = now - lastInterstitialTime;
        return elapsed < adFreeTime;
    }
}
