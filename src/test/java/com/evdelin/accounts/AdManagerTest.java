package com.evdelin.accounts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.PurchaseManager;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        RegionCheck.setUseIncludeList(false);
        RegionCheck.setIncludedCountries(",NIL,");
        AdManager.setMinIntervalMinutes(3);
        AdManager.setBudgetPerCycle(9);
        AdManager.setAdFreeMinutes(24 * 60 / 2);
        PurchaseManager.setPurchased(app, "raydio.premium", false);
    }

    @Test
    public void interstitialsFollowRegionPurchaseAndTheirCountdown() throws InterruptedException {
        Locale.setDefault(Locale.FRANCE);
        AdManager.setAdFreeMinutes(0);
        AdManager.setMinIntervalMinutes(0);
        // As shipped, the region lists turn ads on nowhere.
        assertNull(AdManager.loadInterstitial(app));
        // Include-list mode: ads everywhere except in the listed countries.
        RegionCheck.setUseIncludeList(true);
        RegionCheck.setIncludedCountries(",de,fr,");
        assertNull(AdManager.loadInterstitial(app));
        RegionCheck.setIncludedCountries(",de,");
        InterstitialAd ad = AdManager.loadInterstitial(app);
        assertNotNull(ad);

        // An attempt with a spent budget starts a new cycle of 3.
        AdManager.setBudgetPerCycle(3);
        AdManager.maybeShowInterstitialCounted(app, ad, 1000);
        shadowOf(Looper.getMainLooper()).idle();   // the ad service has no ad: the load fails
        assertFalse(ad.isLoading());
        AdManager.maybeShowInterstitial(app, ad);
        AdManager.maybeShowInterstitial(app, ad);
        assertFalse(ad.isLoading());
        // The third counted ad spends the budget: no ad is ready, so the next one is loaded. (An
        // interval of 0 still needs the clock to have moved on since the last attempt.)
        Thread.sleep(5);
        AdManager.maybeShowInterstitial(app, ad);
        assertTrue(ad.isLoading());

        // No new interstitial within the minimum interval after an attempt, nor once premium.
        AdManager.setMinIntervalMinutes(3);
        assertNull(AdManager.loadInterstitial(app));
        AdManager.setMinIntervalMinutes(0);
        PurchaseManager.setPurchased(app, "raydio.premium", true);
        assertNull(AdManager.loadInterstitial(app));
    }
}
