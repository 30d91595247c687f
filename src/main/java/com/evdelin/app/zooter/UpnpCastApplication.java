/*
 * Sets up the whole app when the process starts. The static block fills inherited version and name
 * fields and sets Cast library debug logging once, at class load. onCreate then runs initialize,
 * which seeds preferences, the locale, the renderer manager and the Cast configuration. On the
 * first run it also applies the dark theme and records the current settings to analytics, and it
 * always queues an integrity check on a background thread. The other overrides are hooks the base
 * music application calls to open screens, choose service and receiver classes, react to the bound
 * local server and build a diagnostic report.
 */
package com.evdelin.app.zooter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.app.zooter.settings.AnimationSettings;
import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.browse.BaseWidgetProvider;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.accounts.AdManager;
import com.evdelin.accounts.RendererManager;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.shoutcast.ShoutcastPrefs;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.medialibraryui.settings.MediaLibrarySettingsFragment;
import com.evdelin.medialibraryui.settings.MediaLibrarySettingsHelper;
import com.evdelin.mediarenderer.playback2.CastManager;
import com.evdelin.mediarenderer.playback2.ResourceResolver;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.playback3.CastPlaybackSettings;
import com.evdelin.mediarenderer.playback3.UpnpSettings;
import com.evdelin.mediarenderer.ui.DiagnosePlaybackActivity;
import com.evdelin.mediarenderer.ui.MleDetailsActivity;
import com.evdelin.mediarenderer.ui.PlaybackActivity;
import com.evdelin.mediarenderer.ui.settings.ChromecastSettingsFragment;
import com.evdelin.mediarenderer.ui.settings.SelectOutputDeviceActivity;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.QueueItem;
import com.evdelin.upnp.content.UpnpService;
import com.evdelin.upnp.content.UpnpServiceConfig;
import com.evdelin.upnp.medialibrary.settings.MediaLibraryPrefs;
import com.evdelin.upnp.medialibrary.settings.SelectDeviceFragment;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;
import com.evdelin.upnp.util.RendererState;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Analytics;
import com.evdelin.util2.LocaleManager;
import com.evdelin.util2.ThreadUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.Random;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;

public class UpnpCastApplication extends BaseMusicApplication {
    /**
     * The tag takes the simple name of BaseMusicApplication, not this class, so log lines carry
     * the base class name.
     */
    private static final String TAG = BaseMusicApplication.class.getSimpleName();

    static {
        // These static fields are inherited and are set at class load, before any instance or
        // onCreate exists.
        appVersion = "1.012";
        versionCode = 1012;
        appName = "Raydio";
        com.google.android.libraries.cast.companionlibrary.utils.LogUtils.setDebugEnabled(BaseApplication.isDebugBuild());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initialize runs after super.onCreate returns, so the base application is already set up
        // when preferences and managers are configured here.
        initialize();
    }

    public void initialize() {
        // Test builds overwrite the theme and wifi-check preferences on every start, before the
        // first-run defaults below are read.
        if (isTestBuild()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // nextInt() % 3 lies in -2..2, and abs folds it to 0..2; for example, -7 % 3 = -1,
            // which becomes 1 and picks "black".
            int rand = Math.abs(new Random().nextInt() % 3);
            String theme =  rand == 0 ? "dark" : rand == 1 ? "black" : "light" ;
            prefs.edit().putString("pref_theme_key", theme).apply();  // Force random theme
            prefs.edit().putBoolean("wifi-check-enabled", false).apply();  // Do not enforce wifi check
        }
        LocaleManager.init(this);
        // The returned flag drives both first-run blocks below, so the dark theme, multi-CP mode
        // and the analytics settings snapshot are applied once only.
        boolean firstRun = CastPlaybackSettings.initDefaults(getApplicationContext());
        if (firstRun) {
            applyDarkTheme();
            UpnpSettings.disableMultiCpMode(getApplicationContext());
        }

        // The renderer manager gets its context before its settings and media source factory are
        // initialised.
        RendererManager.initContext(getApplicationContext());
        RendererManager.initSettings(getApplicationContext(), new UpnpCastMediaSourceFactory());

        // launcherComponent is an inherited field and always points at MainActivity in this app.
        launcherComponent = new ComponentName(getApplicationContext(), MainActivity.class);
        configureCast();
        if (firstRun) {
            configureSettings();
        }
        // The ad manager receives the same first-run flag, so it can tell a fresh install from a
        // later start.
        AdManager.markAdShown(firstRun);

        // Sanity checks
        ThreadUtils.executeBackground(BaseMusicApplication.getInstance2().getIntegrityCheck());
    }

    /**
     * Creates the CastManager singleton with a configuration that targets the Default Media
     * Receiver and enables automatic and wifi reconnection. Debug logging in the Cast library is
     * added only for debug builds.
     */
    private void configureCast() {
        BaseApplication.isDebugBuild();
        // No receiver application id ships with the source ("YOUR_CAST_APP_ID" is not one, and
        // Cast discovery refuses it): the Default Media Receiver plays the app's streams.
        com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration.Builder builder =
                new com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration.Builder(
                        com.google.android.gms.cast.CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);

        builder.enableAutoReconnect().enableWifiReconnection();
        if (BaseApplication.isDebugBuild()) {
            builder.enableDebug();
        }
        CastManager.getInstance(this, builder.build());
    }

    /**
     * Runs on the first launch only, and sends the current layout, gapless mode, output route
     * type, media server name and zeroed usage counters to analytics. Null gapless mode and null
     * route id are replaced with fixed placeholder strings, so the helpers never receive null.
     */
    private void configureSettings() {
        Analytics analytics = Analytics.create(this);

        String layoutType = MediaLibrarySettingsHelper.getLayoutType(this);
        MediaLibrarySettingsFragment.trackLayoutChange(analytics, layoutType);
        String mode = CastPlaybackSettings.getGaplessMode(this);
        if (mode == null)
            mode = "[DEFAULT]";
        ChromecastSettingsFragment.recordSettingsEvent(analytics, mode);
        String deviceRouteId = RouteUtil.getSelectedRouteId(this);
        if (deviceRouteId == null)
            deviceRouteId = "DEFAULT";
        SelectOutputDeviceActivity.setPlayerType(analytics, RouteUtil.getRouteType(deviceRouteId));
        SelectDeviceFragment.saveServerType(analytics, MediaLibraryStore.getSelectedDevice(this).getName());
        // setUsageIfUnset writes 0 only when no value exists yet, so existing counts are kept.
        analytics.setUsageIfUnset("play_count", 0);
        analytics.setUsageIfUnset("play_error_count", 0);
    }

    /**
     * Forces theme to dark mode. Intended for first startup only.
     */
    private void applyDarkTheme() {
        // The stored value comes from the same string resources as the theme preference, so it
        // matches the entry value the preference list uses for dark.
        String darkThemeKey = getString(R.string.pref_theme_entryvalue__dark);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.pref_theme_key), darkThemeKey)
                .apply();
    }

    @Override
    public String getActivityName(Activity activity) {
        // Returns null for every activity.
        return null;
    }

    @Override
    protected String getAnalyticsId() {
        // Debug builds return a different fixed id from release builds.
        if (BaseApplication.isDebugBuild()) {
            return "android.test.purchased";
        }
        else {
            return "raydio.premium";
        }
    }

    @Override
    public void openMediaServersScreen(Context context) {
        context.startActivity(new Intent(context, UpnpMediaLibrarySettingsActivity.class));
    }

    @Override
    public void openPlaybackDevicesScreen(Context context, int castGroup) {
        SelectOutputDeviceActivity.start(context, castGroup);
    }

    @Override
    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void openNowPlayingScreen(android.support.v7.app.AppCompatActivity activity, View anchorView, String transitionName, boolean showQueue) {
        // options stays null below KitKat, and the activity then starts without transition
        // options.
        Bundle options = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // When the now-playing animation is off, both anchor and name are cleared, which
            // forces the anchorless branch below.
            if (!AnimationSettings.isNowPlayingAnimationEnabled(activity)) {
                anchorView = null;
                transitionName = null;
            }

            if (anchorView == null) {
                // With no anchor, Lollipop and later use a scene transition with no shared
                // element. KitKat scales up from the full bounds of the bottom playback holder; if
                // that view is missing, assertFail runs and no options are used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle();
                } else {
                    View bottomController = activity.findViewById(R.id.upnp_cast_activity_main_playback_fragment_holder);
                    if (bottomController != null) {
                        options = android.support.v4.app.ActivityOptionsCompat.makeScaleUpAnimation(
                                bottomController, 0, 0, bottomController.getWidth(), bottomController.getHeight()).toBundle();
                    } else {
                        BaseApplication.assertFail();
                    }
                }
            } else {
                // An anchor with an empty transition name gives no shared-element animation;
                // assertFail runs and the activity opens with plain startActivity.
                if (!TextUtils.isEmpty(transitionName)) {
                    options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity, anchorView, transitionName).toBundle();
                } else {
                    BaseApplication.assertFail();
                }
            }
        }

        Intent intent = new Intent(activity, PlaybackActivity.class);
        // PlaybackActivity receives the queue flag as a boolean extra.
        intent.putExtra("intent-key-show-queue", showQueue);
        if (options != null) {
            activity.startActivity(intent, options);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    public void openSettingsScreen(android.support.v7.app.AppCompatActivity activity) {
        activity.startActivity(new Intent(activity, UpnpCastSettingsActivity.class));
    }

    @Override
    public void openLibraryItemScreen(android.support.v7.app.AppCompatActivity activity, MediaNode mediaNode) {
        MleDetailsActivity.start(activity, mediaNode);
    }

    @Override
    public void showFullScreenImage(FragmentActivity context, String imageUrl, View anchorImage, String transitionName) {
        // A null activity makes the call a silent no-op.
        if (context == null) {
            return;
        }
        // With the fullscreen animation off, the base implementation receives null for both the
        // anchor and the transition name.
        if (!AnimationSettings.isFullscreenAnimationEnabled(context)) {
            anchorImage = null;
            transitionName = null;
        }

        super.showFullScreenImage(context, imageUrl, anchorImage, transitionName);
    }

    @Override
    public void onActivityClosed(android.support.v7.app.AppCompatActivity activity) {
        // Closing an activity through this hook always opens the playback diagnosis screen.
        Intent intent = new Intent(activity, DiagnosePlaybackActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected Class<?> getActivityClass() {
        // Returns the UPnP content service class chosen by UpnpUtils; getServiceClass below
        // returns the local HTTP service.
        return UpnpUtils.getUpnpServiceClass();
    }

    @Override
    protected Class getServiceClass() {
        return UpnpHttpServiceImpl.class;
    }

    @Override
    protected void setServiceBinder(IBinder binder) {
        // A null binder means the local server is not bound, and the user gets a restart hint
        // through FeedbackReceiver. A binder of the wrong type fails the assertion and is ignored.
        // Otherwise the service's error status is shown, and a null status reports nothing.
        String status;
        if (binder == null) {
            String tag = getClass().getSimpleName();
            status = "Local server does not appear to be running. Restart app.";
            FeedbackReceiver.progress(this, tag, status);
            return;
        }

        if (!(binder instanceof UpnpService.LocalBinder)) {
            BaseApplication.assertFail();
            return;
        }
        UpnpService.LocalBinder localBinder = (UpnpService.LocalBinder) binder;
        status = localBinder.getService().getErrorStatus();
        if (status != null) {
            String tag = getClass().getSimpleName();
            FeedbackReceiver.progress(this, tag, status);
        }
    }

    @Override
    public void attachPlayer(MediaItem mediaItem, Track track) {
        ResourceResolver.updateResourceMetadata2(mediaItem, track);
    }

    @Override
    public String buildReport(android.support.v7.app.AppCompatActivity activity) {
        // Any exception while building the report becomes text with its message and full stack
        // trace, so callers always get a non-null report.
        try {
            return buildSystemInfoText(activity);
        } catch (Exception e) {
            String systemInfo = "Error getting system info: " +  e.toString();
            systemInfo += "\n" + org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e);
            return systemInfo;
        }
    }

    @Override
    public String getDisplayName() {
        // Returns null.
        return null;
    }

    @Override
    public String getVersionName() {
        return null;
    }

    @Override
    public void releaseContext(Context context) {
        // Releasing a context is handled by launching ExitActivity from it.
        ExitActivity.launch(context);
    }

    /**
     * Starts from the base report and appends sections: network, renderer settings and state,
     * library servers and prefs, cast settings, routes, then the queue. A failure in the network
     * section appends only the exception message, and the remaining sections are still written.
     */
    private String buildSystemInfoText(android.support.v7.app.AppCompatActivity activity) {
        StringBuilder info = new StringBuilder(super.buildReport(activity));
        info.append('\n');

        // Append MediaServer/ControlPoint network info
        info.append("Usable Network Interfaces=");
        try {
            // The filtering address factory is built here only to list usable interfaces and bind
            // addresses; each entry is followed by ';'.
            NetworkAddressFactoryImpl networkAddressFactory =
                    new UpnpServiceConfig.InterfaceFilteringAddressFactory(0, NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT);
            Iterator<NetworkInterface> iterator = networkAddressFactory.getNetworkInterfaces();
            while (iterator.hasNext()) {
                info.append(iterator.next().getName()).append(";");
            }
            info.append("\n");
            info.append("Usable Bind Addresses=");
            Iterator<InetAddress> iterator1 = networkAddressFactory.getBindAddresses();
            while (iterator1.hasNext()) {
                info.append(iterator1.next().toString()).append(";");
            }
            info.append("\n");
            // Host and port are read from static fields of MediaStoreProvider at the moment the
            // report is built.
            info.append("Local HostPort=").append(MediaStoreProvider.host).append(":").append(MediaStoreProvider.port);
            info.append("\n");
        } catch (Exception e) {
            info.append(e.getMessage());
        }
        info.append("\n");

        // Append MediaRenderer network info
        info.append(UpnpSettings.describeSettings(this));
        info.append("\n");
        info.append(RendererState.describe());
        info.append("\n");
        // Device-specific settings are added only when the selected route is a UPnP route.
        if (RouteUtil.isUpnpRoute(RouteUtil.getSelectedRouteId(activity))) {
            info.append(UpnpSettings.describeDeviceSettings(this, RouteUtil.getSelectedRouteId(activity)));
        }

        // Append Media Library info
        info.append("\n");
        info.append("\n");
        info.append(MediaLibraryStore.describeServers(activity));
        info.append("UPNP=").append(MediaLibraryPrefs.isServersEnabled(activity))
                .append(", ");
        info.append("SCST=").append(ShoutcastPrefs.isShoutcastEnabled(activity));
        info.append("\n");
        info.append("\n");
        info.append(MediaLibrarySettingsHelper.getDebugSummary(activity));

        info.append("\n");
        info.append(CastPlaybackSettings.describeSettings(activity));
        info.append("\n");
        info.append(RouteUtil.describeRoutes(activity));

        info.append("\n");
        // Queue flags and counts come from the PlayerController singleton at this moment.
        PlayerController controller = PlayerController.getInstance();
        info.append("Queue\n")
                .append("  shuffle=").append(controller.isShuffle()).append(", ")
                .append("  repeat=").append(controller.isRepeat()).append(", ")
                .append("  iNFTU=").append(controller.hasNext())
                .append("\n")
                .append("  full=").append(controller.isFull()).append(", ")
                .append("  count=").append(controller.getQueueSize()).append(", ")
                .append("  selected=").append(controller.getCurrentIndex())
                .append("\n");

        // The item from getNextSong is reported as the selected track; null gives the
        // "SelectedTrack: null" line.
        QueueItem nextSong = controller.getNextSong();

        if (nextSong != null) {
            AudioEntry track = nextSong.getTrack();
            info.append("\nSelected Track\n").append(AudioEntryImpl.describeSelection(track));
            info.append("\n").append(track.getKind());

            // For a placeholder item, the item at currentIndex + 1 is described too. For example,
            // with index 4 the report shows item 5, or nothing if getSongAt returns null.
            if (nextSong.isPlaceholder()) {
                QueueItem followingSong = controller.getSongAt(controller.getCurrentIndex() + 1);
                if (followingSong != null) {
                    info.append("\nNext Track\n").append(AudioEntryImpl.describeSelection(followingSong.getTrack()));
                }
            }

            info.append("RendererParams: ");
            // A missing stream source is written as "NULL" rather than skipped.
            QueueItem.StreamSource params = nextSong.getSource();
            if (params != null) {
                info.append(params.describe());
            } else {
                info.append("NULL");
            }
        } else {
            info.append("\nSelectedTrack: null\n");
        }

        return info.toString();
    }

    @Override
    public BaseWidgetProvider createWidgetProvider(Application application) {
        // Every call returns the shared widget provider singleton.
        return UpnpCastControllerAppWidgetProvider.getInstance();
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.ic_launcher_with_radio_plain;
    }

    @Override
    public Class getReceiverClass() {
        return MainActivity.class;
    }

    //  Security Integrity Check
    //-------------------------------------------------------------------------

    @Override
    protected String[] getValidPackageHashes() {
        // Each call builds a new array of fixed values for the inherited integrity check.
        return new String[]{
                "A90A18B3EDAAC1511AB0F37A954025C5",
                "66890709B31B05A6796276C42942723D"
        };
    }

    @Override
    protected String[] getValidSignatureHashes() {
        // Each call builds a new array of fixed values for the inherited integrity check.
        return new String[]{
                "88DAB0113C042B2E00A463FF36894384",
                "56796ABA1FD19CB500524EC658610B95",
                "927BF40FA33D91E1260174B312DA4FA8"
        };
    }

    @Override
    protected String[] getAllowedDeviceIds() {
        // Each call builds a new array of fixed device id strings for the inherited integrity
        // check.
        return new String[] {
            "23dcd12572d4d7d4",
            "e66b865c11f6faf",
            "6af04eae290dcdfc",
            "971aac65352b111f",
            "545ffba162ff2852",
            "d185e96ce2cf6a91",
            "4d663d737ca3cf57",
            "7170e8d91ae050e9",
            "7d440d1f77f55da1",
            "72394dc2f3c81c16"
        };
    }

}
