package com.evdelin.accounts;

import static com.evdelin.mediarenderer.PlaybackTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.mediarenderer.PlaybackTests;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue.PlaybackQueueManager;
import com.evdelin.queue.PlayerController;
import com.evdelin.shoutcast.ShoutcastProvider;
import com.evdelin.sources.RadioStations;
import com.evdelin.standin.RadioDirectoryStandIn;
import com.evdelin.util2.PurchaseManager;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    private RadioDirectoryStandIn directory;
    private ServiceController<MusicService> service;

    @After
    public void restore() throws ReflectiveOperationException {
        if (service != null) {
            service.destroy();
            directory.stop();
            PlaybackTests.forgetQueue();
        }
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

    @Test
    public void aPlayingStationSpendsTheInterstitialBudget() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        RegionCheck.setUseIncludeList(true);
        RegionCheck.setIncludedCountries(",de,");
        AdManager.setAdFreeMinutes(0);
        AdManager.setMinIntervalMinutes(0);
        InterstitialAd ad = AdManager.loadInterstitial(app);
        // An attempt starts a new cycle of 9 counted ads
        AdManager.maybeShowInterstitialCounted(app, ad, 1000);
        shadowOf(Looper.getMainLooper()).idle();   // the ad service has no ad: the load fails

        // A station of the radio directory played, as a tap on it does
        directory = RadioStations.start();
        service = Robolectric.buildService(MusicService.class).create();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(-1, 0));
        ContainerEntry top = (ContainerEntry) RadioStations.browse(app,
                ((ShoutcastProvider) RendererManager.getRendererByDescriptor(ShoutcastProvider.SHOUTCAST_SOURCE)).clearAllCaches(),
                new BrowseSource.QueryOptions()).get(0);
        AudioEntry station = (AudioEntry) RadioStations.browse(app, top, new BrowseSource.QueryOptions()).get(0);
        PlayerController.getInstance().playQueue(app, PlaybackQueueManager.createBrowseNode(station),
                PlayerController.PlayAction.PLAYFIRST, false, null);
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // While it plays, the next counted ad is an attempt: no ad is ready, so the next one loads
        Thread.sleep(5);
        AdManager.maybeShowInterstitial(app, ad);
        assertTrue(ad.isLoading());
    }

    private int state() {
        PlaybackStateCompat state = service.get().getMediaSession().getController().getPlaybackState();
        return state == null ? -1 : state.getState();
    }
}
