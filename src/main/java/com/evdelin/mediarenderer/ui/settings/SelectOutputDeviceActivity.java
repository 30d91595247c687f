/*
 * Shows the user the devices that audio can play on and lets them pick one, or open a device's
 * settings when started in a configure mode. The launch mode decides which device providers are
 * built in onStart: a Cast provider, a UPnP discovery provider, or both. Provider events, Wi-Fi
 * broadcasts and the refresh button all go through a 500 ms debounce into refreshRoutes.
 * refreshRoutes has RouteAdapter merge live provider devices with stored route records, then
 * updates the views. Picking a row stores the selected route id and may connect to the device.
 * Providers and the Wi-Fi receiver exist only between onStart and onStop.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelin.activity.ThemedActivity;
import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.image.ImageLoader;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.service.CastPrepareHelper;
import com.evdelin.mediarenderer.playback2.CastDebugInfo;
import com.evdelin.mediarenderer.playback2.DefaultEnabledSetting;
import com.evdelin.mediarenderer.playback2.MediaRouterHelper;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.playback3.CastStatusLogger;
import com.evdelin.mediarenderer.playback3.UpnpSettings;
import com.evdelin.upnp.medialibrary.settings.SelectDeviceHelpActivity;
import com.evdelin.util.PromptQueue;
import com.evdelin.util2.Analytics;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Callbacks.CompletionCallback;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.SetupMode;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.TintUtil;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity that also acts as the listener for every provider it builds, so any device change in a
 * provider schedules a list refresh here.
 */
public class SelectOutputDeviceActivity extends ThemedActivity implements DeviceProvider.Listener {

    private static final String TAG = "SelectOutputDeviceActivity";
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Mode 0 means plain device selection. Mode 1 limits the list to Cast devices for configuring,
     * and mode 2 limits it to UPnP devices. onCreate and onStart pick the title and providers from
     * this value.
     */
    public static void start(Context context, int mode) {
        Intent intent = new Intent(context, SelectOutputDeviceActivity.class);
        intent.putExtra("mode_key", mode);
        context.startActivity(intent);
    }

    /**
     * The theme colours are resolved once in onCreate and reused by getView for every row, so a
     * row never has to look up theme attributes again.
     */
    private int backgroundColor;
    private int selectedBackgroundColor;
    private int inverseBackgroundColor;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int accentColor;
    /**
     * True unless the activity runs with the AppTheme_NoActionBar style. When true, a selected row
     * is drawn with the accent colour instead of the plain text colours.
     */
    private boolean hasActionBar;
    private int mode;
    /**
     * Any non-zero mode puts the screen in configure mode. There, tapping a row opens its settings
     * instead of selecting it, and rows are never highlighted.
     */
    private boolean configureMode;
    private RouteAdapter adapter;
    private WifiStateReceiver wifiReceiver;
    private View messageLayout;
    private TextView messageText;
    private Button messageButton;
    private ViewGroup routeListLayout;
    private ListView routeList;
    private View debugLayout;
    private TextView debugText;

    /**
     * Rebuilt in every onStart and stopped and cleared in onStop. reloadRoutes reads devices only
     * from the providers that are in this list at that moment.
     */
    private final List<DeviceProvider> providers = new ArrayList<>(2);
    /**
     * Set while a delayed refresh is posted and cleared once refreshRoutes finishes. Further
     * requests in the meantime are dropped, so a burst of events leads to a single reload.
     */
    private boolean refreshPending = false;
    /**
     * Counts taps on the refresh control for the life of this activity instance. The help button
     * is revealed when the count reaches exactly 2.
     */
    private int refreshClicks = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            Logger2.verbose(TAG, "onCreate()");
        }

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra reads as 0, which is the plain selection mode.
        mode = intent.getIntExtra("mode_key", 0);
        configureMode = mode != 0;
        final boolean setupMode = isSetupMode();

        // In setup mode the device layout is inflated into the setup wrapper's ViewStub. The
        // wrapper supplies its own instructions and buttons, which is why the inner toolbar is
        // hidden below.
        if (setupMode) {
            setContentView(R.layout.activity_setup_wrapper);

            //
            // Inflate content
            //
            ViewStub viewStub = findViewById(R.id.activity_setup_wrapper_viewstub);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.activity_select_output_device);
                viewStub.inflate();
            } else {
                BaseApplication.assertFail();
            }

            //
            //  Override default behavior of setup wrapper
            //
            View layout = findViewById(R.id.select_output_device_wrapper);
            layout.findViewById(R.id.toolbar).setVisibility(View.GONE);
            TextView instructionsTextView = findViewById(R.id.activity_setup_wrapper_instructions);
            if (instructionsTextView != null) {
                instructionsTextView.setText(R.string.media_renderer_select_playback_device_instructions);
            }


            Button nextButton = findViewById(R.id.activity_setup_wrapper_next_button);
            if (nextButton != null) {
                nextButton.setText(R.string.zmp_finish);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackButtonClick("Next");
                        // Finishing setup goes to whatever intent SetupMode gives as the last
                        // step. This activity is not finished here.
                        Intent nextIntent = SetupMode.lastIntent(SelectOutputDeviceActivity.this);
                        startActivity(nextIntent);
                    }
                });
            }
            Button skipButton = findViewById(R.id.activity_setup_wrapper_skip_button);
            if (skipButton != null) {
                skipButton.setVisibility(View.GONE);
            }

            // Only on a fresh create, so recreating after a rotation does not report again.
            if (savedInstanceState == null) {
                BaseApplication.reportError(getApplication(), "SelectOutputDeviceActivity");
            }
        } else {
            setContentView(R.layout.activity_select_output_device);
        }

        TextView topMessageView = findViewById(R.id.select_output_device_top_message);
        if (configureMode) {
            topMessageView.setText(R.string.media_renderer_playback_select_device_to_configure);
        } else {
            topMessageView.setVisibility(View.GONE);
        }

        backgroundColor = AndroidUtils.getThemeColorWithDefault(this, R.attr.colorZmpBackgroundListItem);
        selectedBackgroundColor = AndroidUtils.getThemeColorWithDefault(this, R.attr.colorZmpBackgroundSelectedListItem);
        inverseBackgroundColor = AndroidUtils.getThemeColorWithDefault(this, R.attr.colorZmpBackgroundListItemInverse);
        primaryTextColor = AndroidUtils.getThemeColorWithDefault(this, android.R.attr.textColorPrimary);
        secondaryTextColor = AndroidUtils.getThemeColorWithDefault(this, android.R.attr.textColorSecondary);
        accentColor = AndroidUtils.getThemeColorWithDefault(this, R.attr.colorAccent);
        // Compared against the resolved theme, so a theme switch changes how selected rows are
        // drawn.
        hasActionBar = getThemeRes() != R.style.AppTheme_NoActionBar;

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        this.wifiReceiver = new WifiStateReceiver();

        this.routeListLayout = findViewById(R.id.select_output_device_media_route_list_layout);
        this.routeList = findViewById(R.id.select_output_device_media_route_list);
        this.messageLayout = findViewById(R.id.select_output_device_message_layout);
        this.messageText = findViewById(R.id.select_output_device_message_text);
        this.messageButton = findViewById(R.id.select_output_device_message_button);
        // The message button only schedules a debounced refresh of the device list and message.
        this.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMusicVolumeStream();
            }
        });
        this.debugLayout = findViewById(R.id.select_output_device_debug_layout);
        this.debugText = findViewById(R.id.select_output_device_debug_text);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String titleText;
            if (mode == 2) {
                titleText = getString(R.string.media_renderer_playback_upnp_device_settings_titlecase);
            } else if (mode == 1) {
                titleText = getString(R.string.media_renderer_playback_cc_device_settings_titlecase);
            } else {
                titleText = getString(R.string.media_renderer_select_playback_device_titlecase);
            }
            if (setupMode) {
                // In setup mode the title gets the setup prefix, for example "Setup - <title>".
                // The Up arrow is left off because the setup flow handles back navigation itself.
                titleText = getString(R.string.zmp_setup) + " - " + titleText;
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            actionBar.setTitle(titleText);
        }

        adapter = new RouteAdapter(this);
        routeList.setAdapter(adapter);
        // The adapter is also the click listener, so a row tap goes straight to
        // RouteAdapter.onItemClick.
        routeList.setOnItemClickListener(adapter);
        routeList.setEmptyView(findViewById(android.R.id.empty));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_output_device_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.sodm_help) {
            SelectDeviceHelpActivity.start(this, true);
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (DEBUG) {
            Logger2.verbose(TAG, "onStart()");
        }

        startCastDiscovery();
        registerWifiReceiver();

        providers.clear();

        // The Cast provider is built for plain selection and for mode 1. Its last argument is true
        // only outside configure mode.
        if (!configureMode || mode == 1) {
            CastDeviceProvider castDeviceProvider = new CastDeviceProvider(
                getApplicationContext(), MediaRouterHelper.getMediaRouter(),
                !configureMode);
            providers.add(castDeviceProvider);
        }
        // Because && binds tighter than ||, UPnP discovery is added either in plain selection mode
        // when rendering is enabled, or always in mode 2. In mode 1 it is never added.
        if (!configureMode && UpnpSettings.isRenderingEnabled(getApplicationContext())
                || mode == 2) {
            providers.add(new UpnpDeviceDiscovery(getApplicationContext()));
        }
        // Listeners are attached only after the list is complete, and refreshRoutes runs
        // afterwards so the first reload sees every provider.
        for (DeviceProvider provider : providers) {
            provider.setListener(this);
        }

        refreshRoutes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is hidden on each resume so that the next gain of window focus fades it back
        // in.
        routeListLayout.setVisibility(View.INVISIBLE);
        Analytics.create(this).logScreen("SelectOutputDevice");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fades the list in over 2000 ms in setup mode or 300 ms otherwise. It runs only when the
        // list is not visible yet, so later focus changes do not replay the fade.
        if (hasFocus && routeListLayout.getVisibility() != View.VISIBLE) {
            int duration = isSetupMode() ? 2000 : 300;
            Transition transition = new Fade(Fade.IN).setDuration(duration);
            TransitionManager.beginDelayedTransition(routeListLayout, transition);
            updateViews();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        if (DEBUG) {
            Logger2.verbose(TAG, "onStop()");
        }

        // Providers are stopped before the list is cleared, because once cleared onStop no longer
        // has a reference to stop them.
        unregisterWifiReceiver();

        for (DeviceProvider provider : providers) {
            provider.stop();
        }
        providers.clear();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (DEBUG) {
            Logger2.verbose(TAG, "onDestroy()");
        }
        // Nulling the adapter makes a delayed refresh that is still posted return early in
        // refreshRoutes instead of touching a destroyed activity.
        adapter = null;
        messageText = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The slide-out transition and the Back event are applied only inside the setup flow.
        if (isSetupMode()) {
            SetupMode.applySlideOutTransition(this);
            trackButtonClick("Back");
        }
    }

    private boolean isSetupMode() {
        return SetupMode.isSetupMode(getIntent());
    }

    private void trackButtonClick(String label) {
        BaseApplication.reportEventDetailed(getApplication(), "Setup UI", "SelectOutputDeviceActivity Button Click", label);
    }

    //
    // Internal helpers
    //

    public void setMusicVolumeStream() {
        // Schedules a debounced list refresh on the main handler. For example, events at 0, 100
        // and 300 ms lead to one reload about 500 ms after the first event.
        if (adapter == null) {
            BaseApplication.assertFail();
            return;
        }
        if (!refreshPending) {
            if (DEBUG) {
                Logger2.verbose(TAG, "Accepted refresh request...refreshing in " + 500 + "ms");
            }
            refreshPending = true;

            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshRoutes();
                }
            }, 500);
        } else {
            if (DEBUG) {
                Logger2.verbose(TAG, "Ignoring refresh request...already pending");
            }
        }
    }

    private void refreshRoutes() {
        if (DEBUG) {
            Logger2.verbose(TAG, "Refreshing routes now");
        }

        // The adapter is null once onDestroy has run, and a delayed refresh may still arrive after
        // that.
        if (adapter == null) {
            return;
        }

        adapter.reloadRoutes();
        updateViews();
        // The flag is cleared only after the reload and view update have finished, so requests
        // that arrive during the refresh are still dropped.
        refreshPending = false;
    }

    private boolean isNetworkConnected() {
        // Network availability here is whatever BaseApplication.isUpnpEnabled reports for this
        // context.
        return BaseApplication.isUpnpEnabled((Context) this);
    }

    private void updateViews() {
        if (messageLayout == null || routeListLayout == null || adapter == null) {
            BaseApplication.assertFail();
            return;
        }

        // An empty message means the message panel is hidden. Text is set only when the network
        // check fails.
        String messageString = "";

        if (!isNetworkConnected()) {
            // When there is no network, the wording depends on whether the adapter has any rows.
            // Zero rows gives the combined no-network and no-Cast-devices text.
            if (adapter.getCount() < 1) {
                messageString = getString(R.string.zmp_no_local_network_connection_no_cast_devices);
            } else {
                messageString = getString(R.string.zmp_no_local_network_connection);
            }
        }

        routeListLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(messageString)) {
            messageLayout.setVisibility(View.VISIBLE);
            messageText.setText(messageString);
        } else {
            if (routeListLayout.getVisibility() != View.VISIBLE) {
                int duration = isSetupMode() ? 2000 : 300;
                Transition transition = new Fade(Fade.IN).setDuration(duration);
                TransitionManager.beginDelayedTransition(routeListLayout, transition);
            }
            messageLayout.setVisibility(View.GONE);
        }
        
        // Debug builds show the MediaRouter's selected route and its flags under the list. Release
        // builds hide that panel.
        if (BaseApplication.isDebugBuild()) {
            MediaRouter mediaRouter = MediaRouterHelper.getMediaRouter();
            MediaRouter.RouteInfo currentRoute = mediaRouter.getSelectedRoute();
            String debugTxt = "ROUTE: " + currentRoute.getName();
            debugTxt += ", isDefault=" + currentRoute.isDefault();
            debugTxt += ", isBluetooth=" + currentRoute.isBluetooth();
            debugTxt += ", connState=" + currentRoute.getConnectionState();
            debugTxt += ", isEnabled=" + currentRoute.isEnabled();
            debugTxt += ", isSelected=" + TextUtils.equals(currentRoute.getId(), mediaRouter.getSelectedRoute().getId()) + "\n";
            debugTxt += "\n";
            debugText.setText(debugTxt);
            debugLayout.setVisibility(View.VISIBLE);
        } else {
            debugLayout.setVisibility(View.GONE);
        }

    }

    private void registerWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // A new receiver is created on each registration. unregisterWifiReceiver nulls it, so a
        // second unregister call does nothing.
        wifiReceiver = new WifiStateReceiver();
        registerReceiver(wifiReceiver, intentFilter);
    }

    private void unregisterWifiReceiver() {
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    @Override
    public void onDevicesChanged() {
        // Provider callbacks go through the same 500 ms debounce as Wi-Fi and refresh events.
        setMusicVolumeStream();
    }

    /**
     * Builds a text dump of every MediaRouter route with its default, Bluetooth, connection,
     * enabled and selected flags, and shows it in a dialog whose text can be copied.
     */
    public void onShowRoutes(View v) {
        MediaRouter mediaRouter = MediaRouterHelper.getMediaRouter();
        List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
        String debugTxt = "";
        for (MediaRouter.RouteInfo route : routes) {
            debugTxt += "ROUTE: " + route + "\n";
            debugTxt += ", isDefault=" + route.isDefault();
            debugTxt += ", isBluetooth=" + route.isBluetooth();
            debugTxt += ", connState=" + route.getConnectionState();
            debugTxt += ", isEnabled=" + route.isEnabled();
            debugTxt += ", isSelected=" + TextUtils.equals(route.getId(), mediaRouter.getSelectedRoute().getId()) + "\n";
            debugTxt += "\n";
        }
        DialogHelper.showCopyableDialog(this, "Routes", debugTxt);
    }

    /**
     * Looks up the stored record for routeId and shows an error dialog if there is none. If the
     * device type differs, the record is rewritten with the new type. For a Cast route id, the
     * first enabled MediaRouter route with that id is wrapped and selected.
     */
    void selectDevice(String routeId, String deviceType, boolean finishOnSelect) {
        if (DEBUG) {
            Logger2.verbose(TAG, "selectDevice: routeId=" + routeId + ", deviceType=" + deviceType);
        }

        Context context = this;
        Map<String, RouteRecord> existingRoutes = RouteUtil.loadRoutes(context);
        RouteRecord routeRecord = existingRoutes.get(routeId);
        if (routeRecord == null) {
            DialogHelper.showMessage(this, getString(R.string.zmp_oops_awry));
            return;
        }
        if (!TextUtils.equals(routeRecord.getDeviceType(), deviceType)) {
            routeRecord.setDeviceType(deviceType);
            RouteUtil.saveRoute(context, routeRecord);
        }
        DeviceItem item = null;
        // Only Cast ids can produce an item. For any other route id, or when no enabled
        // MediaRouter route matches, the method ends without selecting anything.
        if (RouteUtil.isCastRoute(routeId)) {
            MediaRouter mediaRouter = MediaRouterHelper.getMediaRouter();
            List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
            for (MediaRouter.RouteInfo route : routes) {
                if (route.isEnabled() && route.getId().equals(routeId)) {
                    item = new ChromecastDeviceItem(route, routeRecord);
                }
            }
        }
        if (item != null) {
            selectRoute(item, finishOnSelect);
        }
    }

    /**
     * The chosen id is stored as the selected route before any connection attempt, so getView
     * highlights it on the next reload.
     */
    private void selectRoute(DeviceItem item, boolean finishOnSelect) {
        Context applicationContext = getApplicationContext();

        // Select the new route
        RouteUtil.setSelectedRouteId(this, item.getInfo().getRouteId());

        // A connection is made only outside setup mode and only when the device is not already
        // selected. If the MediaRouter's current route is a Cast route that is connected or
        // connecting, setCastConnection(true, false) runs before the new item connects.
        if (!isSetupMode() && !item.isSelected()) {
            VideoCastManager castHelper = VideoCastManager.getInstance();

            final MediaRouter mediaRouter = MediaRouterHelper.getMediaRouter();
            final String routeId = mediaRouter.getSelectedRoute().getId();

            if (RouteUtil.isCastRoute(routeId) && (castHelper.isConnected() || castHelper.isConnecting())) {
                setCastConnection(true, false);
            }

            item.connect(applicationContext);
        }

        // Finishes only outside setup mode and when asked to. Otherwise the activity stays open
        // and the list reloads to show the new selection.
        if (!isSetupMode() && finishOnSelect) {
            finish();
        } else {
            if (adapter != null) {
                adapter.reloadRoutes();
            } else {
                BaseApplication.assertFail();
            }
        }
    }

    /**
     * Empties the list right away, pings Cast routes, restarts every provider and schedules a
     * refresh. The view parameter is not used.
     */
    public void onRefreshUIClicked(View view) {
        if (adapter != null) {
            adapter.clear();
        }

        startCastDiscovery();

        for (DeviceProvider discovery : providers) {
            discovery.start2();
        }

        setMusicVolumeStream();

        refreshClicks++;
        // The help button appears on exactly the second tap. Later taps leave it visible but do
        // not set it up again.
        if (refreshClicks == 2) {
            Button helpButton = findViewById(R.id.select_output_device_help_button);
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectDeviceHelpActivity.start(SelectOutputDeviceActivity.this, true);
                }
            });
        }
    }

    /**
     * Passes both flags straight to CastStatusLogger.togglePlayback. The disconnect dialog and the
     * row's disconnect button call it with retry set to true.
     */
    void setCastConnection(boolean connect, boolean retry) {
        CastStatusLogger.togglePlayback(connect, retry);
    }

    /**
     * Stores the route type as the analytics user property "player_type".
     */
    public static void setPlayerType(Analytics analytics, String playerType) {
        analytics.setUserProperty2("player_type", playerType);
    }

    //
    // Internal classes
    //

    private final class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Either accepted Wi-Fi action schedules a debounced refresh. The action is
            // null-checked before it is compared.
            if (action != null && (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))) {

                if (DEBUG) {
                    Logger2.verbose(TAG, "onReceive(): intent=" + intent);
                    if (intent.getExtras() != null) {
                        Logger2.verbose(TAG, "  getExtras()=" + intent.getExtras());
                    }
                }
                setMusicVolumeStream();
            }
        }

    }

    private void startCastDiscovery() {
        // Cast routes are pinged only when BaseApplication.isUpnpEnabled reports true.
        if (BaseApplication.isUpnpEnabled(this)) {
            RouteUtil.pingCastRoutes(getApplicationContext());
        }
    }

    /**
     * Used in configure mode. Only the types "ccv1" and "upnp-avtransport" open a settings screen,
     * and every other device type shows a toast.
     */
    private void openSettings(DeviceItem item) {
        RouteRecord routeRecord = item.getInfo();
        final String deviceType = routeRecord.getDeviceType();
        if (TextUtils.equals(deviceType, "ccv1")) {
            openCastSettings(routeRecord);
        } else if (TextUtils.equals(deviceType, "upnp-avtransport")) {
            openUpnpSettings(item);
        } else {
            Toast.makeText(this, R.string.select_output_device_activiy_no_settings_to_conf, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The record is saved first so the Chromecast type dialog can read it by route id. The false
     * argument tells that dialog not to select the route.
     */
    private void openCastSettings(RouteRecord routeRecord) {
        RouteUtil.saveRoute(this, routeRecord);
        boolean selectRoute = false;
        ChromecastTypeDialogFragment fragment = ChromecastTypeDialogFragment.newInstance(routeRecord.getRouteId(), selectRoute);
        fragment.show(getSupportFragmentManager(), "selectcastdevicetype");
    }

    /**
     * Saves the record and applies UPnP defaults before opening the settings screen, so that
     * screen starts from stored values.
     */
    private void openUpnpSettings(DeviceItem item) {
        RouteRecord routeRecord = item.getInfo();
        RouteUtil.saveRoute(this, routeRecord);
        saveDeviceSetting(item);
        UpnpPlaybackDeviceSettingsActivity.start(this, routeRecord.getRouteId());
    }

    /**
     * Only UpnpOutputDevice items get defaults applied. Any other item type is ignored.
     */
    private void saveDeviceSetting(DeviceItem deviceItem) {
        if (deviceItem instanceof UpnpOutputDevice) {
            UpnpOutputDevice upnpDevice = (UpnpOutputDevice) deviceItem;
            UpnpSettings.applyDefaults(getApplicationContext(), upnpDevice.getDevice(), upnpDevice.getInfo().getRouteId());
        }
    }

    /**
     * Asks whether queued songs should keep playing on the Cast device. Both buttons call
     * setCastConnection with retry set to true.
     */
    public static class DisconnectDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            // The dialog needs an attached activity to build its AlertDialog. Without one it
            // throws instead of returning a dialog.
            if (activity == null) {
                throw new IllegalStateException();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Keep playing queued songs on your cast device?")
                .setPositiveButton("Keep Playing", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyQueueChoice(false);
                    }
                }).setNegativeButton("Stop Playing", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyQueueChoice(true);
                    }
                });
            return builder.create();
        }

        /**
         * "Keep Playing" passes false and "Stop Playing" passes true as the connect flag. Nothing
         * happens if the host is not a SelectOutputDeviceActivity.
         */
        private void applyQueueChoice(boolean retry) {
            FragmentActivity activity = getActivity();
            if (activity instanceof SelectOutputDeviceActivity) {
                SelectOutputDeviceActivity outputDeviceActivity = (SelectOutputDeviceActivity) activity;
                outputDeviceActivity.setCastConnection(retry, true);
            }
        }
    }

    /**
     * Holds the merged rows, binds each row's selection, configure, clear and Cast status
     * controls, and handles row taps.
     */
    private final class RouteAdapter extends ArrayAdapter<DeviceItem> implements AdapterView.OnItemClickListener {

        private final LayoutInflater inflater;

        RouteAdapter(Context context) {
            // The resource id 0 is never inflated, because getView inflates list_item_media_route
            // itself.
            super(context, 0);
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Rebuilds all rows. It adds every device from the current providers, then adds stored
         * records that are not seen live as offline rows, sorts them and notifies the list. In
         * debug builds it asserts the main thread.
         */
        public void reloadRoutes() {
            if (DEBUG) {
                ThreadUtils.assertMainThread();
            }

            // Reset routes
            this.clear();

            // Add devices from providers
            Map<String, RouteRecord> mapById = RouteUtil.loadRoutes(getContext());
            // Collects the titles of live devices. A stored record counts as live when its route
            // id is one of these titles.
            Set<String> routesOnNetwork = new HashSet<>();
            for (DeviceProvider provider : providers) {
                for (DeviceItem item : provider.getDevices2()) {
                    routesOnNetwork.add(item.getTitle());
                    add(item);
                }
            }

            final boolean liveAudioEnabled = UpnpSettings.isRenderingEnabled(getApplicationContext());

            // Check for stored routes not on provider devices
            for (RouteRecord route : mapById.values()) {
                // Of the stored records not seen live, local routes are deleted from storage and
                // UPnP routes are skipped while rendering is off. Each remaining record becomes a
                // row marked offline, or unreachable when there is no network.
                if (!routesOnNetwork.contains(route.getRouteId())) {
                    if (RouteUtil.isLocalRoute(route.getRouteId())) {
                        if (DEBUG) {
                            Logger2.info(TAG, "Deleting old default route");
                        }
                        RouteUtil.removeRoute(getContext(), route.getRouteId());
                        continue;
                    } else if (!liveAudioEnabled && RouteUtil.isUpnpRoute(route.getRouteId())) {
                        continue;
                    }
                    final DeviceItem item = new DefaultEnabledSetting(route);
                    String message = getString(R.string.zmp_offline__device);
                    if (!isNetworkConnected()) {
                        message = getString(R.string.zmp_unreachable__device);
                    }
                    item.setSubtitle(message);
                    add(item);
                }
            }

            // Sorting happens after both live and offline rows are added, so they are mixed by
            // display name rather than grouped by source.
            sort(RouteComparator.INSTANCE);

            notifyDataSetChanged();
        }


        @Override
        public boolean isEnabled(int position) {
            // Positions past the end report false. A null item is reported as enabled after the
            // assert.
            if (position >= getCount()) {
                return false;
            }

            DeviceItem item = getItem(position);
            if (item == null) {
                BaseApplication.assertFail();
                return true;
            }
            return item.isAvailable();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_media_route, parent, false);
            }

            final DeviceItem item = (DeviceItem) getItem(position);
            TextView nameTextView = convertView.findViewById(R.id.list_item_media_route_name);
            TextView descriptionTextView = convertView.findViewById(R.id.list_item_media_route_description);

            if (item == null) {
                nameTextView.setText("Error: device == null");
                BaseApplication.assertFail();
                return convertView;
            }

            // Main text display
            final RouteRecord route = item.getInfo();
            nameTextView.setText(route.getDisplayName());
            if (BaseApplication.isDebugBuild()) {
                nameTextView.append(", Id: " + route.getRouteId());
            }
            // On Lollipop and later, the local route's subtitle is replaced with the connected
            // Bluetooth route's name when one exists.
            String description = item.getSubtitle();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (RouteUtil.isLocalRoute(route.getRouteId())) {
                    MediaRouter.RouteInfo bluetoothRoute = MediaRouterHelper.getMediaRouter().getBluetoothRoute();
                    if (bluetoothRoute != null) {
                        description = getString(R.string.zmp_bluetooth_connection) + ": " + bluetoothRoute.getName();
                    }
                }
            }

            // An empty description hides the second line, and its text is cleared so a recycled
            // view does not keep the previous row's subtitle.
            if (TextUtils.isEmpty(description)) {
                descriptionTextView.setVisibility(View.GONE);
                descriptionTextView.setText("");
            } else {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(description);
            }

            convertView.setEnabled(item.isAvailable());

            // Get Selected state
            String selectedId = RouteUtil.getSelectedRouteId(getContext());
            // A row counts as selected when its route id equals the stored selected id. If no id
            // is stored, the local route is treated as the selected one.
            boolean selected = (selectedId != null && selectedId.equals(route.getRouteId()))
                                   || (selectedId == null && RouteUtil.isLocalRoute(item.getTitle()));

            // Common button access
            ImageView exitButton = convertView.findViewById(R.id.list_item_media_route_clear);
            ImageView configureButton = convertView.findViewById(R.id.list_item_media_route_manage);

            // Highlight the selected route
            if (selected && !configureMode) {

                // Set container background color
                convertView.setBackgroundColor(selectedBackgroundColor);
                nameTextView.setTextColor(hasActionBar ? accentColor : primaryTextColor);
                descriptionTextView.setTextColor(hasActionBar ? accentColor : secondaryTextColor);

                TintUtil.tintView(configureButton, hasActionBar ? accentColor : inverseBackgroundColor);
                TintUtil.tintView(exitButton, hasActionBar ? accentColor : inverseBackgroundColor);
            } else {

                // Set container background color
                convertView.setBackgroundColor(backgroundColor);
                nameTextView.setTextColor(primaryTextColor);
                descriptionTextView.setTextColor(secondaryTextColor);

                TintUtil.tintView(configureButton, inverseBackgroundColor);
                TintUtil.tintView(exitButton, inverseBackgroundColor);
            }

            // Route icon
            ImageView routeImage = convertView.findViewById(R.id.list_item_media_route_icon);
            Uri iconUri = item.getIconUri();
            if (iconUri != null) {
                ImageLoader.loadImageBasic(SelectOutputDeviceActivity.this, iconUri, routeImage);
            } else {
                // The dark icon variant is used only for unselected rows under the Black
                // no-action-bar theme. Only route icons are tinted, with the accent colour when
                // the row is selected and an action bar is present.
                boolean isDark = !selected
                                     && themeRes == R.style.BlackAppTheme_NoActionBar;
                int icon = RouteUtil.getRouteIcon(route, item.isSelected(), isDark);
                routeImage.setImageResource(icon);
                if (RouteUtil.isRouteIcon(icon)) {
                    final int colorRes = (selected && hasActionBar) ? accentColor : inverseBackgroundColor;
                    TintUtil.tintView(routeImage, colorRes);
                }
            }

            // Clear button
            exitButton.setVisibility(item.isSelected() && item.isNameMissing() ? View.VISIBLE : View.GONE);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RouteRecord selectedRoute = RouteUtil.getSelectedRoute(getContext());
                    RouteUtil.removeRoute(getContext(), route.getRouteId());
                    if (selectedRoute != null && selectedRoute.getRouteId().equals(route.getRouteId())) {
                        MediaRouter mediaRouter = MediaRouterHelper.getMediaRouter();
                        RouteUtil.setSelectedRouteId(getContext(), mediaRouter.getDefaultRoute().getId());
                    }
                    refreshRoutes();
                }
            });

            // Configure button
            final String deviceType = route.getDeviceType();
            // The configure button is hidden in configure mode, where the whole row opens
            // settings. Cast types ccv1 and ccv2 get it only outside setup mode, while UPnP
            // AVTransport devices get it in any non-configure mode.
            if (configureMode) {
                configureButton.setVisibility(View.GONE);
            } else if (
                !isSetupMode()
                && (TextUtils.equals(deviceType, "ccv1")
                    || TextUtils.equals(deviceType, "ccv2"))
            ) {
                configureButton.setVisibility(View.VISIBLE);
                configureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCastSettings(route);
                    }
                });
            } else if (TextUtils.equals(deviceType, "upnp-avtransport")) {
                configureButton.setVisibility(View.VISIBLE);
                configureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUpnpSettings(item);
                    }
                });
            } else {
                configureButton.setVisibility(View.GONE);
            }

            // Status/Debug Info/Connect
            ImageView statusInfoButton = convertView.findViewById(R.id.list_item_media_route_info);
            TextView statusSummaryText = convertView.findViewById(R.id.list_item_media_route_status_summary);
            Button connectButton = convertView.findViewById(R.id.list_item_media_route_connect_button);
            View statusSeparator = convertView.findViewById(R.id.list_item_media_route_seperator);
            View statusLayout = convertView.findViewById(R.id.list_item_media_route_status_layout);

            // The Cast status panel appears only on the stored selected row. That row must be a
            // Cast route the device does not itself report as selected, with a known Cast type and
            // outside setup mode. The info button inside it is shown only in debug builds.
            if (selected
                && RouteUtil.isCastRoute(route.getRouteId())
                && !item.isSelected()
                && !isSetupMode()
                && !TextUtils.equals(route.getDeviceType(), "ccvunk")
            ) {

                if (DEBUG) {
                    statusInfoButton.setVisibility(View.VISIBLE);
                    statusInfoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CastDebugInfo.showDebugInfo(SelectOutputDeviceActivity.this, route.getDisplayName());
                        }
                    });
                } else {
                    statusInfoButton.setVisibility(View.GONE);
                }

                String status = getString(R.string.zmp_not_connected);

                // Chromecast status
                final VideoCastManager castHelper = VideoCastManager.getInstance();
                // When Cast is ready the button disconnects. It asks about the queue only if the
                // manager is connected, has a remote player and has at least one queued item;
                // otherwise it calls setCastConnection(true, true) directly.
                if (CastPrepareHelper.isCastReady(getContext())) {
                    connectButton.setText(R.string.zmp_disconnect);
                    connectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CastPrepareHelper.reset();
                            final MediaStatus status = castHelper.getMediaStatus();
                            if (castHelper.isConnected() && castHelper.getRemoteMediaPlayer() != null && status != null && status.getQueueItemCount() > 0) {
                                DialogFragment disconnectDialog = new DisconnectDialogFragment();
                                disconnectDialog.show(getSupportFragmentManager(), "DisconnectDialogFragment");
                            } else {
                                setCastConnection(true, true);
                            }
                        }
                    });
                    // For example, with 3 queued items the status reads as connected followed by
                    // the queued songs label and 3.
                    status = getString(R.string.zmp_connected);
                    MediaStatus mediaStatus = castHelper.getMediaStatus();
                    if (mediaStatus != null) {
                        status = status + ", " + getString(R.string.zmp_queued_songs) + ": " + mediaStatus.getQueueItemCount();
                    }
                } else {
                    // When Cast is not ready, the status stays "not connected" unless the manager
                    // is connecting or preparation is in progress. The button then starts
                    // preparation with no callback.
                    if (castHelper.isConnecting() || CastPrepareHelper.isPreparing()) {
                        status = getString(R.string.zmp_connecting_ellipses);
                    }
                    connectButton.setText(R.string.zmp_connect);
                    connectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CastPrepareHelper.prepare((CompletionCallback) null);
                        }
                    });
                }

                statusSummaryText.setText(status);
                statusSeparator.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.VISIBLE);
            } else {
                // The listener is cleared as well, because a recycled view could still hold a
                // click handler bound to a different row's route.
                statusInfoButton.setVisibility(View.GONE);
                statusInfoButton.setOnClickListener(null);
                statusSeparator.setVisibility(View.GONE);
                statusLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row, so unavailable
            // devices can be drawn as disabled rows.
            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DeviceItem item = getItem(position);
            if (item == null) {
                BaseApplication.assertFail();
                return;
            }

            // Unavailable devices only show a toast and are never selected or configured.
            if (!item.isAvailable()) {
                Toast.makeText(SelectOutputDeviceActivity.this, R.string.media_renderer_device_not_enabled, Toast.LENGTH_LONG).show();
                return;
            }

            if (configureMode) {
                openSettings(item);
            } else {
                // Logs the selection under the route type derived from the item title, then saves
                // the record. UPnP routes also get default settings before selectRoute stores the
                // selection and finishes.
                String routeType = RouteUtil.getRouteType(item.getTitle());
                Analytics analytics = Analytics.create(SelectOutputDeviceActivity.this);
                analytics.logSelect("Player_" + routeType);
                setPlayerType(analytics, routeType);
                RouteUtil.saveRoute(SelectOutputDeviceActivity.this, item.getInfo());
                if (RouteUtil.isUpnpRoute(item.getInfo().getRouteId())) {
                    saveDeviceSetting(item);
                }
                PromptQueue.getInstance().markPending(1);
                selectRoute(item, true);
            }
        }
    }

    /**
     * Rows with a name sort before rows whose name is missing. Within each group, rows sort by
     * display name with String.compareTo, which is case-sensitive: "Living Room" comes before
     * "bedroom" because 'L' (76) is less than 'b' (98).
     */
    private static final class RouteComparator implements Comparator<DeviceItem> {

        static final RouteComparator INSTANCE = new RouteComparator();

        @Override
        public int compare(DeviceItem lhs, DeviceItem rhs) {
            int result;
            if (lhs.isNameMissing() != rhs.isNameMissing()) {
                result = lhs.isNameMissing() ? 1 : -1;
            } else {
                result = lhs.getInfo().getDisplayName().compareTo(rhs.getInfo().getDisplayName());
            }
            return result;
        }
    }

}
