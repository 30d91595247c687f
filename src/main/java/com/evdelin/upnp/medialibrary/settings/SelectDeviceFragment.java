/*
 * Lets the user choose which media source the app browses: saved UPnP servers, UPnP devices found
 * live in the jUPnP registry, the on-device media store, and optionally SHOUTCAST.
 * updateDeviceList rebuilds the adapter from MediaLibraryStore, then replays every registry device
 * through DeviceDiscoveryListener, which applies adds and removals on the UI thread and swaps
 * offline placeholders for live entries. updateViews then picks between the progress, list and
 * message panes from the searching flag, the router status and the count of extra entries. The
 * hosting UpnpMediaLibrarySettingsActivity hands the service in through onUpnpServiceConnected and
 * onUpnpServiceDisconnected, and background threads read that shared field under serviceLock.
 * refreshDevices starts a short spinner plus a polling search thread, and a click on an entry
 * persists the choice and reports it back through handleDeviceResult.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelin.activity.FeedbackActivity;
import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model2.Provider;
import com.evdelin.accounts.RendererManager;
import com.evdelin.shoutcast.ShoutcastPrefs;
import com.evdelin.shoutcast.ShoutcastProvider;
import com.evdelin.upnp.R;
import com.evdelin.upnp.content.UpnpRouter;
import com.evdelin.upnp.content.UpnpService;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util.PromptQueue;
import com.evdelin.util2.Analytics;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.TintUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.fourthline.cling.android.AndroidNetworkAddressFactory;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.NetworkUtils;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

public class SelectDeviceFragment extends Fragment {

    public static final String TAG = "e";
    /**
     * Gates the verbose log lines in refreshDevices.
     */
    public static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Copied from the activity's setup flag in onCreate. When true, the refresh and settings
     * buttons stay hidden, and updateDeviceList adds no saved or built-in entries; it only
     * asserts.
     */
    private boolean setupMode;
    /**
     * False only when the activity uses the AppTheme_NoActionBar style. getView uses it to choose
     * the accent colour, instead of the plain text colours, for the selected row.
     */
    private boolean hasActionBar;
    /**
     * updateViews shows only the progress pane during a search. Otherwise it shows the list,
     * adding the message pane when there is a router status or no network.
     */
    private View listWrapper;
    private View messageWrapper;
    private View progressWrapper;
    private TextView messageText;
    private TextView networkInfoText;
    private Button refreshButton;
    /**
     * Created in onCreateView, so every method that touches it assumes the view already exists.
     */
    private DeviceAdapter deviceAdapter;
    /**
     * The same listener instance is used twice: updateDeviceList feeds it the current registry
     * contents by hand, and it is also attached to the registry for later changes.
     */
    private DeviceDiscoveryListener registryListener = new DeviceDiscoveryListener();

    /**
     * Set when the service connects and cleared on disconnect or destroy. Writes and background
     * reads go through serviceLock, and background code copies the field to a local before using
     * it.
     */
    private AndroidUpnpService upnpService;
    /**
     * The timer behind the spinner. searching is true from startSearchTimer until the timer
     * finishes or cancelSearchTimer runs.
     */
    private CountDownTimer searchTimer;
    private boolean searching;
    /**
     * Counts calls to refreshDevices. The second call reveals the help button, and
     * runThoroughSearch resets the registry only when this value is a multiple of three.
     */
    private int refreshCount = 0;
    /**
     * Loaded from MediaLibraryStore in onCreateView and updated on every selection. The adapter
     * highlights the row whose id matches it by name and provider.
     */
    private DeviceId selectedServer;

    /**
     * These six colours are resolved once in onCreate from theme attributes and reused by every
     * getView call.
     */
    private int colorBackground;
    private int colorSelected;
    private int colorInverse;
    private int colorTextPrimary;
    private int colorTextSecondary;
    private int colorAccent;

    /**
     * Guards every write of upnpService and the background reads of it, so a search thread sees
     * either the live service or null, never a torn handoff.
     */
    private final Object serviceLock = new Object();

    /**
     * Set on the main thread before the search thread starts, cleared by the search thread, and read
     * on the main thread in refreshDevices to avoid starting a second search.
     */
    private volatile boolean thoroughSearchRunning = false;
    /**
     * Prevents a second discovery task from starting in runThoroughSearch while one is still
     * running. The task sets it on entry and clears it in its finally block.
     */
    private volatile boolean stackRestarting = false;

    /**
     * Despite its name, it is true between onStart and onStop. updateDeviceList does nothing while
     * it is false.
     */
    private boolean resumed = false;

    /**
     * Both source toggles start from saved prefs in onCreate, and the options menu flips them.
     * upnpEnabled also filters registry devices in onDeviceAdded.
     */
    private boolean upnpEnabled = true;
    private boolean shoutcastEnabled = true;
    /**
     * Set true here and again in onCreate, and never changed elsewhere in this class, so the
     * SHOUTCAST menu item is always shown.
     */
    private boolean shoutcastMenuVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        // Other methods in this class make the same cast.
        UpnpMediaLibrarySettingsActivity activity = (UpnpMediaLibrarySettingsActivity) getActivity();
        setupMode = activity.isSetupFlow();
        colorBackground = AndroidUtils.getThemeColorWithDefault(activity, R.attr.colorZmpBackgroundListItem);
        colorSelected = AndroidUtils.getThemeColorWithDefault(activity, R.attr.colorZmpBackgroundSelectedListItem);
        colorInverse = AndroidUtils.getThemeColorWithDefault(activity, R.attr.colorZmpBackgroundListItemInverse);
        colorTextPrimary = AndroidUtils.getThemeColorWithDefault(activity, android.R.attr.textColorPrimary);
        colorTextSecondary = AndroidUtils.getThemeColorWithDefault(activity, android.R.attr.textColorSecondary);
        colorAccent = AndroidUtils.getThemeColorWithDefault(activity, R.attr.colorAccent);
        hasActionBar = activity.getThemeRes() != R.style.AppTheme_NoActionBar;
        shoutcastMenuVisible = true;
        shoutcastEnabled = ShoutcastPrefs.isShoutcastEnabled(getContext());
        upnpEnabled = MediaLibraryPrefs.isServersEnabled(getContext());
        // Without this call the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves nothing of its own. selectedServer is reloaded from MediaLibraryStore in
        // onCreateView after recreation.
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Fails fast instead of building views and an adapter without a context.
        if (activity == null) {
            throw new IllegalStateException();
        }

        View rootView = inflater.inflate(R.layout.fragment_upnp_select_device, container, false);

        listWrapper = rootView.findViewById(R.id.fragment_upnp_select_device_list_wrapper);
        messageWrapper = rootView.findViewById(R.id.fragment_upnp_select_device_message_wrapper);
        progressWrapper = rootView.findViewById(R.id.fragment_upnp_select_device_progress_wrapper);
        messageText = rootView.findViewById(R.id.fragment_upnp_select_device_message_text);
        networkInfoText = rootView.findViewById(R.id.fragment_upnp_select_device_network_info);

        // Read before the adapter exists, so the very first rows drawn can already be highlighted.
        selectedServer = MediaLibraryStore.getSelectedDevice(activity);

        deviceAdapter = new DeviceAdapter(activity);
        ListView list = rootView.findViewById(R.id.fragment_upnp_select_device_list);
        list.setAdapter(deviceAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A null here would mean the position and the adapter contents disagree, so the
                // click is ignored after the assert.
                DeviceEntry deviceEntry = deviceAdapter.getItem(position);
                if (deviceEntry == null) {
                    BaseApplication.assertFail();
                    return;
                }
                MediaLibrary device = deviceEntry.getEntry();
                // If a UPnP device is selected, ensure that we have a locally stored entry for it.
                if (device.getRootCollection().matchesProvider("UPNP")) {
                    // Saves the entry only when no record with this root id is stored yet, so an
                    // existing stored record is never overwritten.
                    if (MediaLibraryStore.getDevice(getActivity(), device.getRootCollection()) == null) {
                        MediaLibraryStore.saveDevice(getActivity(), device);
                    }
                }

                // For UPnP the entry counts as online only when it carries a live registry Device.
                // Saved placeholders have a null device, so selecting one reports isOnline false.
                boolean isOnline = false;
                boolean isUpnp;

                Analytics analytics = Analytics.create(getActivity());
                // The SCST and MEDIASTOREPROVIDER cases return early because selectServer and
                // selectEntry persist the choice and notify the activity themselves. UPNP and the
                // default case fall through to the shared steps below.
                switch (device.getRootCollection().getProvider()) {
                    case "UPNP": {
                        analytics.logSelect("Server_UPNP");
                        saveServerType(analytics, device.getRootCollection().getProvider());
                        // UPnP sets the current renderer device here. Non-UPnP sources do it
                        // inside selectServer.
                        RendererManager.setCurrentDevice(device.getRootCollection());
                        isOnline = deviceEntry.getDevice() != null;
                        isUpnp = true;
                        break;
                    }
                    case "SCST": {
                        analytics.logSelect("Server_SHOUTCAST");
                        saveServerType(analytics, device.getRootCollection().getProvider());
                        selectServer(device.getRootCollection());
                        return;
                    }
                    case "MEDIASTOREPROVIDER": {
                        analytics.logSelect("Server_LOCAL");
                        saveServerType(analytics, device.getRootCollection().getProvider());
                        selectEntry(device);
                        return;
                    }
                    // An unknown provider still gets saved as the selection below, reported with
                    // isOnline false and isUpnp false.
                    default: {
                        BaseApplication.assertFail();
                        isUpnp = false;
                        break;
                    }
                }
                // The order matters: the field changes first so that updateDeviceList redraws the
                // new highlight, and the store write makes the choice survive recreation.
                selectedServer = device.getRootCollection();
                MediaLibraryStore.setSelectedDevice(getActivity(), selectedServer);
                PromptQueue.getInstance().markPending(1);
                updateDeviceList();
                // The click may arrive after the fragment has detached, so the activity callback
                // is skipped in that case.
                if (getActivity() != null) {
                    ((UpnpMediaLibrarySettingsActivity) getActivity()).handleDeviceResult(device.getRootCollection(),
                            isOnline,
                            isUpnp);
                }
            }
        });

        refreshButton = rootView.findViewById(R.id.fragment_upnp_select_device_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDevices();
            }
        });
        // In setup mode there is no refresh button and no long-press diagnostics. Outside it,
        // diagnostics are wired only if the layout contains the trigger view.
        if (setupMode) {
            refreshButton.setVisibility(View.GONE);
        } else {
            final View initDiagnosticsView = rootView.findViewById(R.id.fragment_upnp_select_device_init_diagnostics_view);
            if (initDiagnosticsView != null) {
                initDiagnosticsView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        setupDiagnosticsButtons();
                        return true;
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the same visibility rule that updateViews uses, because the button's state may
        // have changed while the fragment was paused.
        refreshButton.setVisibility(setupMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the permission name from the renderer's description. If that name is non-empty and not
     * yet granted, it asks with request code 1, which onRequestPermissionsResult handles. An empty
     * or null description means no permission is needed, and the source is selected at once.
     */
    private void selectEntry(MediaLibrary device) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String permission = RendererManager.getRenderer(device).getDescription();
        final boolean needsPermission =
                (!TextUtils.isEmpty(permission)
                        && ActivityCompat.checkSelfPermission(activity, permission)
                        == PackageManager.PERMISSION_DENIED);
        // The request is asynchronous, so the selection happens only later, in
        // onRequestPermissionsResult, after the user answers.
        if (needsPermission) {
            requestPermissions(new String[]{permission}, 1);
        } else {
            selectServer(device.getRootCollection());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_media_library_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu can be prepared after detach, and the flags below are only meaningful while
        // attached.
        if (getActivity() == null) {
            return;
        }
        // Each item is looked up and checked for null, so a menu resource that lacks one of these
        // items is tolerated.
        MenuItem shoutcastItem = menu.findItem(R.id.select_media_library_shoutcast);
        if (shoutcastItem != null) {
            shoutcastItem.setVisible(shoutcastMenuVisible);
            shoutcastItem.setChecked(shoutcastEnabled);
        }
        MenuItem upnpItem = menu.findItem(R.id.select_media_library_upnp);
        if (upnpItem != null) {
            upnpItem.setChecked(upnpEnabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        int itemId = item.getItemId();
        // Both toggles share one path: the new state is the inverse of the current check mark. The
        // pref, the field and the check mark are updated together, then the list is rebuilt so
        // entries of that source appear or disappear.
        if (itemId == R.id.select_media_library_shoutcast
                || itemId == R.id.select_media_library_upnp) {
            boolean checked = !item.isChecked();
            if (itemId == R.id.select_media_library_shoutcast) {
                ShoutcastPrefs.setShoutcastEnabled(activity, checked);
                shoutcastEnabled = checked;
            } else if (itemId == R.id.select_media_library_upnp) {
                MediaLibraryPrefs.setServersEnabled(activity, checked);
                upnpEnabled = checked;
            }
            item.setChecked(checked);
            updateDeviceList();
            return true;
        }
        // Opens help outside the setup flow. Returning true tells the framework the click was
        // handled.
        if (itemId == R.id.smlm_help) {
            SelectDeviceHelpActivity.start(activity, false /* isSetupFlow */);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Code 1 is the code selectEntry uses. Its only caller is the MEDIASTOREPROVIDER branch of
        // the click handler, so a grant always selects MediaStoreProvider.providerId.
        if (requestCode == 1) {
            // A cancelled request delivers empty arrays, which counts as not granted.
            final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                selectServer(MediaStoreProvider.providerId);
            } else {
                // Permission denied
                final boolean denied;
                if (permissions.length > 0) {
                    // No rationale is offered once the user has chosen "Don't ask again"
                    denied = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]);
                } else {
                    // With zero permissions, treat it as if the user denied the permission
                    denied = true;
                }

                // When the rationale may still be shown, nothing is displayed and the user can tap
                // the entry again to be asked again. Only a permanent denial gets the message
                // pointing to system settings.
                if (denied) {
                    DialogHelper.showMessage(activity, "Please enable the storage permission using the Android Settings app. Go to Applications -> Hi-Fi Cast -> Permissions");
                }
            }
        }
        // Runs for every request code, so the list and highlight are redrawn whatever the outcome.
        updateDeviceList();
    }

    /**
     * Used for sources that are not UPnP. It persists the id, makes it the current renderer
     * device, redraws, and reports the result as online and not UPnP. Unlike the UPnP path it
     * saves no library entry first.
     */
    private void selectServer(DeviceId device) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        selectedServer = device;
        MediaLibraryStore.setSelectedDevice(activity, selectedServer);
        RendererManager.setCurrentDevice(selectedServer);
        updateDeviceList();
        ((UpnpMediaLibrarySettingsActivity) activity).handleDeviceResult(device, true, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must be set before updateDeviceList, which returns early while it is false.
        resumed = true;
        updateDeviceList();
        UpnpMediaLibrarySettingsActivity activity = (UpnpMediaLibrarySettingsActivity) getActivity();
        if (activity != null) {
            activity.setToolbarTitle(R.string.media_library_select_media_library_titlecase);
            if (activity.isSetupFlow()) {
                activity.setInstructionsText(activity.getString(R.string.setup_select_server_instructions));
            }
        }
        // Outside setup mode updateDeviceList always adds at least the media store entry, so the
        // spinner starts mostly when the adapter is still empty. Otherwise searching is simply
        // cleared, and a timer still pending just sets it false again when it finishes.
        if (deviceAdapter == null || deviceAdapter.getCount() == 0) {
            startSearchTimer();
        } else {
            searching = false;
        }
        updateViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the registry listener before the views go away, so registry callbacks stop
        // queuing adapter changes for this fragment.
        releaseUpnpService();
        // Cancelling keeps onFinish from calling updateViews after destroy, when getActivity would
        // be null.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
    }

    /**
     * Removes the listener while the service is still reachable, then clears the field under the
     * lock so background readers see null from then on.
     */
    private void releaseUpnpService() {
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(registryListener);
            synchronized (serviceLock) {
                upnpService = null;
            }
        }
    }

    /**
     * The service is published under the lock before the background task starts, so the task's
     * locked read finds it. If connection-info caching is on, the task runs a full discovery with
     * the service; otherwise it only pings devices using the app context.
     */
    public void onUpnpServiceConnected(AndroidUpnpService service) {
        synchronized (serviceLock) {
            upnpService = service;
        }
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                Context context = BaseApplication.getAppContext();
                if (context != null) {
                    if (UpnpCacheSettings.isCacheConnectionInfoEnabled()) {
                        AndroidUpnpService service;
                        synchronized (serviceLock) {
                            // Cache for background thread in case the service is disconnected
                            service = upnpService;
                        }
                        if (service != null) {
                            UpnpUtils.discoverAllDevices(service, context);
                        }
                    } else {
                        UpnpUtils.pingAllDevices(context);
                    }
                }
            }
        });
        // Replays whatever the registry already holds and attaches the listener, so the list fills
        // without waiting for new discovery events.
        updateDeviceList();
    }

    public void onUpnpServiceDisconnected() {
        releaseUpnpService();
    }

    /**
     * Called from the refresh button. It requires a connected service; without one it asserts and
     * does nothing.
     */
    public void refreshDevices() {
        if (upnpService == null) {
            BaseApplication.assertFail();
            return;
        }
        startSearchTimer();
        // asUpnpService may return null when the binder is not the app's own service type, and
        // then the self-repair call is skipped.
        UpnpService service = UpnpUtils.asUpnpService(upnpService);
        if (service != null) {
            service.getErrorStatusAndTryToFix();
        }
        // At most one search thread runs at a time. The flag is set here on the main thread before
        // the thread starts, so a quick second tap sees it.
        if (thoroughSearchRunning) {
            if (DEBUG) {
                Logger2.verbose(TAG, "Thorough search already in progress");
            }
        } else {
            if (DEBUG) {
                Logger2.verbose(TAG, "Running thorough search");
            }
            thoroughSearchRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runThoroughSearch();
                }
            }).start();
        }
        // startSearchTimer has just left searching true, so the adapter is emptied now and rebuilt
        // 250 ms later through the main handler.
        if (!upnpEnabled || searching) {
            // Clear out all devices and repopulate the list after a short delay
            deviceAdapter.clear();
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDeviceList();
                }
            }, 250);
        } else {
            updateDeviceList();
        }
        // Only the second refresh reveals and wires the help button. Later refreshes leave it as
        // it is.
        refreshCount++;
        if (refreshCount == 2) {
            View rootView = getView();
            if (rootView != null) {
                Button helpButton = rootView.findViewById(R.id.fragment_upnp_select_device_help_button);
                helpButton.setVisibility(View.VISIBLE);
                helpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            SelectDeviceHelpActivity.start(activity, false /* isSetupFlow */);
                        }
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the list in a fixed order. First come saved UPnP records as offline placeholders
     * with a null device, then the media store entry and the SHOUTCAST entry, then live registry
     * devices. Live devices replace placeholders whose root id is equal.
     */
    private void updateDeviceList() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Both branches apply the same rule: no rebuild unless the fragment is between onStart and
        // onStop.
        if (BaseApplication.isTestBuild()) {
            if (!resumed) {
                return;
            }
        } else {
            // Only update the available list when in the foreground
            if (!resumed) {
                return;
            }
        }

        deviceAdapter.clear();
        if (!setupMode) {
            // Only saved records whose provider is UPNP are listed, and only while UPnP is
            // enabled. Any other saved provider is skipped here.
            for (MediaLibrary device : MediaLibraryStore.getDevices(activity).values()) {
                boolean isEnabled = false;
                if (device.getRootCollection().matchesProvider("UPNP")) {
                    isEnabled = upnpEnabled;
                }
                if (isEnabled) {
                    DeviceEntry deviceEntry = new DeviceEntry(device, null /* device */);
                    deviceAdapter.add(deviceEntry);
                }
            }

            // Always added outside setup mode. updateViews relies on this and subtracts one from
            // the count for it.
            deviceAdapter.add(createServerEntry(MediaStoreProvider.providerId));
            if (shoutcastEnabled) {
                deviceAdapter.add(createServerEntry(ShoutcastProvider.SHOUTCAST_SOURCE));
            }
        } else {
            BaseApplication.assertFail();
        }

        // The listener reports only changes made after it is attached, so current registry
        // devices, including embedded devices of remote ones, are pushed through onDeviceAdded by
        // hand. When this runs on the main thread, runOnUiThread applies each add at once, before
        // updateViews below.
        if (upnpService != null && upnpEnabled) {
            for (final Device device : upnpService.getRegistry().getDevices()) {
                registryListener.onDeviceAdded(device);
                if (device instanceof RemoteDevice) {
                    // Also add the embedded devices of remote devices
                    RemoteDevice remoteDevice = (RemoteDevice) device;
                    for (RemoteDevice childDevice : remoteDevice.getEmbeddedDevices()) {
                        registryListener.onDeviceAdded(childDevice);
                    }
                }
            }
            // Attached again on every rebuild. The same instance is removed in releaseUpnpService.
            upnpService.getRegistry().addListener(registryListener);
            UpnpUtils.registerContentDirectory(upnpService);
        }

        // Goes through the normal add path, so the same filtering applies to the fake device.
        if (BaseApplication.isTestBuild()) {
            // Add a fake media server in test builds
            registryListener.onDeviceAdded(createFakeDevice());
        }

        updateViews();
    }

    /**
     * Local and special ids cannot be removed. For example, a saved UPnP server whose id is
     * neither gets a clear button when offline. A missing id asserts and is treated as removable.
     */
    private boolean isDeletable(MediaLibrary library) {
        final boolean result;
        DeviceId deviceId = library.getRootCollection();
        if (deviceId == null) {
            BaseApplication.assertFail();
            result = true;
        } else {
            if (deviceId.isLocal() || deviceId.isSpecial()) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    private void updateViews() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            BaseApplication.assertFail();
            return;
        }

        // This is a separate check from the user's upnpEnabled toggle. When it is false, the
        // message strings below report that there is no local network connection.
        boolean upnpOn = BaseApplication.isUpnpEnabled(activity);
        // The spinner is pointless without this, so a running search is cut short.
        if (!upnpOn && searching) {
            cancelSearchTimer();
        }

        String status = null;
        String networkInfo = null;
        // Status text and the VPN note are only available from the app's own binder type. Any
        // other service leaves both null.
        if (upnpEnabled && upnpService instanceof UpnpService.LocalBinder) {
            status = ((UpnpService.LocalBinder) upnpService).getStatus();
            UpnpRouter upnpRouter = ((UpnpService.LocalBinder) upnpService).getService().getRouter();
            if (upnpRouter != null) {
                NetworkAddressFactory addressFactory = upnpRouter.getNetworkAddressFactory();
                if (addressFactory != null) {
                    // Any single tun or tap interface sets the VPN note, and later interfaces
                    // never clear it.
                    Iterator<NetworkInterface> interfaceIterator = addressFactory.getNetworkInterfaces();
                    while (interfaceIterator.hasNext()) {
                        NetworkInterface loopbackInterface = interfaceIterator.next();
                        boolean tunTapName = NetworkUtils2.isTunTapName(loopbackInterface.getName());
                        if (tunTapName) {
                            networkInfo = "Using VPN network interface";
                        }
                    }
                }
            }
        }

        // Counts entries beyond the built-in ones. For example, media store plus SHOUTCAST plus
        // two UPnP servers gives 4 - 1 - 1 = 2. With SHOUTCAST off and no servers, 1 - 1 = 0.
        int itemCount = deviceAdapter.getCount();
        itemCount--; // Subtract one for Local device
        if (shoutcastEnabled) {
            itemCount--;
        }

        // The spinner wins while searching with UPnP on. The plain list shows when the network is
        // up, there is no status, and either servers exist or UPnP is toggled off. Every other
        // case shows the list plus a message.
        if (searching && upnpEnabled) {
            listWrapper.setVisibility(View.GONE);
            messageWrapper.setVisibility(View.GONE);
            progressWrapper.setVisibility(View.VISIBLE);
        } else if (upnpOn && status == null && (itemCount > 0 || !upnpEnabled)) {
            listWrapper.setVisibility(View.VISIBLE);
            messageWrapper.setVisibility(View.GONE);
            progressWrapper.setVisibility(View.GONE);

            // Sorting happens only here and in the branch below, so entries added between redraws
            // sit at the end until the next updateViews.
            deviceAdapter.sort(DeviceComparator.INSTANCE);
        } else {
            listWrapper.setVisibility(View.VISIBLE);
            progressWrapper.setVisibility(View.GONE);

            deviceAdapter.sort(DeviceComparator.INSTANCE);

            // With no network, the no-server string is used when itemCount is below 1. For
            // example, 0 extra entries picks zmp_no_local_network_connection_no_upnp_server.
            if (!upnpOn && upnpEnabled) {
                messageWrapper.setVisibility(View.VISIBLE);
                int messageResourceId = itemCount < 1
                        ? R.string.zmp_no_local_network_connection_no_upnp_server
                        : R.string.zmp_no_local_network_connection;
                messageText.setText(messageResourceId);
            } else if (status != null) {
                messageWrapper.setVisibility(View.VISIBLE);
                messageText.setText(status);
            } else {
                messageWrapper.setVisibility(View.GONE);
            }
            refreshButton.setVisibility(setupMode ? View.GONE : View.VISIBLE);
        }
        // setText(null) clears the text, so the hidden view never shows a stale note.
        networkInfoText.setVisibility(networkInfo == null ? View.GONE : View.VISIBLE);
        networkInfoText.setText(networkInfo);
    }

    /**
     * Does nothing while a search is shown, so repeated refreshes never stack timers or extend the
     * spinner.
     */
    private void startSearchTimer() {
        if (searching) {
            return;
        }

        // onFinish clears searching and redraws once the countdown ends. onTick does no work.
        searchTimer = new CountDownTimer(
                /* millisInFuture */BaseApplication.isDebugBuild() ? 3000 : 3000,
                /* countDownInterval */6000) {
            @Override
            public void onFinish() {
                searching = false;
                updateViews();
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        };

        searchTimer.start();
        searching = true;
    }

    /**
     * searching is cleared only when a timer exists. If no timer was ever created, the flag keeps
     * its current value.
     */
    private void cancelSearchTimer() {
        if (searchTimer != null) {
            searchTimer.cancel();
            searching = false;
        }
    }

    /**
     * Orders entries by provider string first, then by title ignoring case, with null titles
     * first. Since "MEDIASTOREPROVIDER" < "SCST" < "UPNP", the media store comes first, then
     * SHOUTCAST, then UPnP servers alphabetically.
     */
    private static final class DeviceComparator implements Comparator {
        static final DeviceComparator INSTANCE = new DeviceComparator();

        @Override
        public int compare(Object o1, Object o2) {
            DeviceEntry device1 = (DeviceEntry) o1;
            DeviceEntry device2 = (DeviceEntry) o2;

            return compareEntries(device1, device2);
        }

        public int compareEntries(DeviceEntry entry1, DeviceEntry entry2) {
            String type1 = entry1.getEntry().getRootCollection().getProvider();
            String type2 = entry2.getEntry().getRootCollection().getProvider();
            if (!TextUtils.equals(type1, type2)) {
                // A plain String comparison, so provider order is lexicographic and not a fixed
                // ranking.
                return type1.compareTo(type2);
            }

            // Compare by name
            if (entry1.getEntry().getDefaultTitle() == null && entry2.getEntry().getDefaultTitle() == null) {
                return 0;
            }
            if (entry1.getEntry().getDefaultTitle() == null) {
                // No name? Sort before non-null entries.
                return -1;
            }
            if (entry2.getEntry().getDefaultTitle() == null) {
                // No name? Sort before non-null entries.
                return 1;
            }
            // Lower-casing both titles makes "alpha" and "Beta" sort as alpha before beta.
            String name1 = entry1.getEntry().getDefaultTitle().toLowerCase();
            String name2 = entry2.getEntry().getDefaultTitle().toLowerCase();
            return name1.compareTo(name2);
        }
    }

    /**
     * Builds a LocalDevice with UDN "fake", a null type and no services, used only in test builds.
     * The checked ValidationException is turned into an IllegalStateException, so a bad fake fails
     * loudly.
     */
    private Device createFakeDevice() {
        UDN udn = new UDN("fake");
        DeviceIdentity identity = new DeviceIdentity(udn);
        DeviceDetails details = new DeviceDetails("Fake Media Server");
        LocalService[] services = new LocalService[0];
        LocalDevice fakeDevice;
        try {
            fakeDevice = new LocalDevice(identity, null, details, services);
        } catch (ValidationException e) {
            e.printStackTrace();
            throw new IllegalStateException();
        }
        return fakeDevice;
    }

    /**
     * The diagnostics text travels as EXTRA_TEXT to FeedbackActivity.
     */
    private void sendFeedback() {
        StringBuilder diagnostics = buildDiagnostics();
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, diagnostics.toString());
        startActivity(intent);
    }

    /**
     * Builds a plain-text report. It stops with a single line at the first missing layer:
     * activity, service, binder type, or service instance. Past that it dumps router sockets and
     * locks, the Jetty server, network state, a freshly built address factory and the registry
     * contents.
     */
    private StringBuilder buildDiagnostics() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Android UPnP Service").append("\n");

        FragmentActivity activity = getActivity();

        if (activity == null) {
            sb.append("getActivity() == null").append("\n");
            return sb;
        }

        if (upnpService == null) {
            sb.append("Cannot get Android UPnP Service").append("\n");
            return sb;
        }

        if (!(upnpService instanceof UpnpService.LocalBinder)) {
            sb.append("Not the expected service type: ").append(upnpService).append("\n");
            return sb;
        }

        UpnpService service = ((UpnpService.LocalBinder) upnpService).getService();
        if (service == null) {
            sb.append("getService() == null").append(upnpService).append("\n");
            return sb;
        }

        UpnpRouter upnpRouter = service.getRouter();
        if (upnpRouter != null) {
            sb.append("  Router\n");
            sb.append("    enabled=").append(upnpRouter.isEnabled()).append("\n");
            sb.append("    streamServerAddrs=");
            // Null addresses are written as "null" so that gaps stay visible in the report.
            for (InetAddress addr : upnpRouter.getStreamServerAddresses()) {
                sb.append(addr == null ? "null" : addr.getHostAddress()).append(" ");
            }
            sb.append("\n");
            sb.append("    datagramIoAddrs=");
            for (InetAddress addr : upnpRouter.getDatagramAddresses()) {
                sb.append(addr == null ? "null" : addr.getHostAddress()).append(" ");
            }
            sb.append("\n");
            sb.append("    multicastRcvrInterfaces=");
            for (NetworkInterface iface : upnpRouter.getMulticastInterfaces()) {
                sb.append(iface == null ? "null" : iface.getDisplayName()).append(" ");
            }
            sb.append("\n");

            NetworkAddressFactory addressFactory = upnpRouter.getNetworkAddressFactory();
            if (addressFactory != null) {
                sb.append("    networkAddressFactory: Addresses=");
                Iterator<InetAddress> addressIterator = addressFactory.getBindAddresses();
                while (addressIterator.hasNext()) {
                    InetAddress addr = addressIterator.next();
                    sb.append(addr == null ? "null" : addr.getHostAddress()).append(" ");
                }
                sb.append("\n");
            } else {
                sb.append("    networkAddressFactory=null").append("\n");
            }

            WifiManager.WifiLock wifiLock = upnpRouter.getWifiLock();
            if (wifiLock != null) {
                sb.append("    wifiLock.isHeld=").append(wifiLock.isHeld()).append("\n");
            } else {
                sb.append("    wifiLock==null").append("\n");
            }

            WifiManager.MulticastLock multicastLock = upnpRouter.getMulticastLock();
            if (multicastLock != null) {
                sb.append("    multicastLock.isHeld=").append(multicastLock.isHeld()).append("\n");
            } else {
                sb.append("    multicastLock==null").append("\n");
            }

            sb.append("\n");
            sb.append("    AsyncProtocolExecutor:").append("\n");
            // Only a ThreadPoolExecutor exposes its largest pool size, so other executor types get
            // a marker line instead.
            Executor asyncExecutor = upnpRouter.getConfiguration().getAsyncProtocolExecutor();
            if (asyncExecutor instanceof ThreadPoolExecutor) {
                sb.append("      LargestPoolSize=").append(((ThreadPoolExecutor) asyncExecutor).getLargestPoolSize()).append("\n");
            } else {
                sb.append("      !(executor instanceof ThreadPoolExecutor)").append("\n");
            }

            sb.append("\n");
            sb.append("    MulticastReceivers:").append("\n");
            Collection<MulticastReceiver> multicastReceivers = upnpRouter.getMulticastReceivers();
            if (multicastReceivers != null) {
                for (MulticastReceiver receiver : multicastReceivers) {
                    sb.append("    receiver=").append(receiver).append("\n");
                    // A receiver's run state, run exception and socket have no counterpart in jUPnP.
                }
            } else {
                sb.append("      multicastReceivers==null").append("\n");
            }

            sb.append("\n");
            sb.append("    DatagramIOs:").append("\n");
            Collection<DatagramIO> datagramIOs = upnpRouter.getDatagramIOs();
            if (datagramIOs != null) {
                for (DatagramIO io : datagramIOs) {
                    sb.append("    datagramIO=").append(io).append("\n");
                    // A datagram I/O's run state, run exception and socket have no counterpart in jUPnP.
                }
            } else {
                sb.append("      datagramIOs==null").append("\n");
            }

            sb.append("\n");
            sb.append("    StreamServers:").append("\n");
            Collection<StreamServer> streamServers = upnpRouter.getStreamServers();
            if (streamServers != null) {
                for (StreamServer server : streamServers) {
                    sb.append("    streamServer=").append(server).append("\n");
                    sb.append("      port=").append(server.getPort());
                }
            } else {
                sb.append("      datagramIOs==null").append("\n");
            }

            // Read from a static instance. When it is missing, the report says so instead of
            // omitting the Jetty section.
            JettyServletContainer servletContainer = JettyServletContainer.INSTANCE;
            if (servletContainer != null) {
                Server jettyServer = servletContainer.getServer();
                if (jettyServer != null) {
                    sb.append("\n");
                    sb.append("Jetty Server:").append("\n");
                    sb.append("        state=").append(jettyServer.getState()).append("\n");

                    sb.append("  Connectors:").append("\n");
                    if (jettyServer.getConnectors() != null) {
                        for (Connector connector : jettyServer.getConnectors()) {
                            // Each connector is cast to NetworkConnector to read its host and
                            // ports. Its lifecycle flags come from the base Connector.
                            NetworkConnector networkConnector = (NetworkConnector) connector;
                            sb.append("    Connector: host=").append(networkConnector.getHost()).append(", port=").append(networkConnector.getPort()).append(", localPort=").append(networkConnector.getLocalPort()).append("\n");
                            sb.append("      isFailed=").append(connector.isFailed()).append(", isRunning=").append(connector.isRunning()).append(", isStarted=").append(connector.isStarted()).append("\n");
                        }
                    } else {
                        sb.append("server.getConnectors() == null").append("\n");
                    }

                    sb.append("  Handlers:").append("\n");
                    if (jettyServer.getChildHandlers() != null) {
                        for (Handler handler : jettyServer.getChildHandlers()) {
                            String description = "Unexpected Handler Type";
                            // Only the two handler types used here get a real description.
                            // Anything else is labelled as unexpected but still has its state
                            // printed.
                            if (handler instanceof ServletContextHandler) {
                                description = "ServletContextHandler: ctx=" + ((ServletContextHandler) handler).getContextPath();
                            } else if (handler instanceof ContextHandlerCollection) {
                                description = "ContextHandlerCollection";
                            }
                            sb.append("    Handler: ").append(description).append("\n");
                            sb.append("      isFailed=").append(handler.isFailed()).append(", isRunning=").append(handler.isRunning()).append(", isStarted=").append(handler.isStarted()).append("\n");
                        }
                    } else {
                        sb.append("server.getChildHandlers() == null").append("\n");
                    }
                } else {
                    sb.append("jettyserver==null").append("\n");
                }
            } else {
                sb.append("jettyservletcontainer==null").append("\n");
            }
        } else {
            sb.append("    router=null").append("\n");
        }

        // getConnectedNetworkInfo answers whether any network is connected, while the active
        // network below is described in full.
        NetworkInfo networkInfo = NetworkUtils.getConnectedNetworkInfo(activity);
        sb.append("\n  Connected Network: ").append(networkInfo == null ? "null" : "ok").append("\n");
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        sb.append("\n  Active Network\n");
        sb.append(NetworkUtils2.describeNetworkInfo(activeNetwork, "    "));
        // A new factory built now reflects the current interfaces, and its output is listed next
        // to the router's own factory output above.
        NetworkAddressFactory addressFactory = new AndroidNetworkAddressFactory(0);
        sb.append("\nCling networkAddressFactory (new):").append("\n");
        sb.append("  Addresses=");
        Iterator<InetAddress> addressIterator = addressFactory.getBindAddresses();
        while (addressIterator.hasNext()) {
            InetAddress addr = addressIterator.next();
            sb.append(addr == null ? "null" : addr.getHostAddress()).append(" ");
        }
        sb.append("\n");
        sb.append("  Interfaces=");
        Iterator<NetworkInterface> interfaceIterator = addressFactory.getNetworkInterfaces();
        while (interfaceIterator.hasNext()) {
            NetworkInterface iface = interfaceIterator.next();
            sb.append(iface == null ? "null" : iface.getName()).append(" ");
        }
        sb.append("\n");

        sb.append("\nAndroid Network Info\n");
        sb.append(NetworkUtils2.describeAllNetworkInterfaces("  "));
        sb.append("\n");

        // Devices are listed one per line, with embedded devices of remote devices indented one
        // level deeper.
        Registry registry = upnpService.getRegistry();
        if (registry != null) {
            sb.append("\n  UPnP Device Registry\n");
            sb.append("    isPaused=").append(registry.isPaused()).append("\n");
            sb.append("    remoteDeviceMaxAge=").append(registry.getConfiguration().getRemoteDeviceMaxAgeSeconds()).append("\n");
            sb.append("\n    Devices (ContentDirectory)\n");
            for (Device device : registry.getDevices()) {
                sb.append("      ").append(UpnpUtils.describeDevice(device)).append("\n");
                RemoteDevice[] children = (device instanceof RemoteDevice)
                        ? ((RemoteDevice) device).getEmbeddedDevices()
                        : null;
                if (children != null) {
                    for (RemoteDevice child : children) {
                        sb.append("        ").append(UpnpUtils.describeDevice(child)).append("\n");
                    }
                }
            }
        }

        return sb;
    }

    /**
     * Reveals four hidden tools on long press: join the multicast group, reset the stack, ping
     * saved servers, and send feedback. Each click handler reads upnpService at click time, so a
     * service that connects later is still picked up.
     */
    private void setupDiagnosticsButtons() {
        final View rootView = getView();
        if (rootView == null) {
            BaseApplication.assertFail();
            return;
        }

        final View joinMulticastGroupButton = rootView.findViewById(R.id.fragment_upnp_select_device_join_multicast_group_button);
        joinMulticastGroupButton.setVisibility(View.VISIBLE);
        joinMulticastGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getUpnpRouter is given the field directly. A null router produces a toast naming
                // the service class, or "null".
                final UpnpRouter upnpRouter = UpnpUtils.getUpnpRouter(upnpService);
                if (upnpRouter != null) {
                    try {
                        // A null result counts as success, and any returned string is shown as the
                        // failure reason. Exceptions are shown the same way.
                        final String result = upnpRouter.getLocalAddress();
                        if (upnpService != null) {
                            UpnpUtils.registerContentDirectory(upnpService);
                        }
                        final String message;
                        if (result == null) {
                            message = "OK: Join multicast group complete";
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } else {
                            message = "Join failed: " + result;
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(
                                getActivity(),
                                "Join failed: " + e.toString(),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            "router=null: mUpnpService=" + (upnpService == null ? "null" : upnpService.getClass().getSimpleName()),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        final View resetUpnpStackButton = rootView.findViewById(R.id.fragment_upnp_select_device_reset_upnp_stack_button);
        resetUpnpStackButton.setVisibility(View.VISIBLE);
        resetUpnpStackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuts the router down and enables it again on the click thread. The success
                // toast is shown before re-registering, which follows a 100 ms pause.
                final UpnpRouter upnpRouter = UpnpUtils.getUpnpRouter(upnpService);
                if (upnpRouter != null) {
                    try {
                        upnpRouter.shutdown();
                        upnpRouter.enable();
                        final String message = "OK: UPnP stack reset complete";
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        if (upnpService != null) {
                            Thread.sleep(100L);
                            UpnpUtils.registerContentDirectory(upnpService);
                        }
                    } catch (Exception e) {
                        Toast.makeText(
                                getActivity(),
                                "Reset failed: " + e.toString(),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            getActivity(),
                            "router=null: mUpnpService=" + (upnpService == null ? "null" : upnpService.getClass().getSimpleName()),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        final View pingButton = rootView.findViewById(R.id.fragment_upnp_select_device_ping_button);
        pingButton.setVisibility(View.VISIBLE);
        pingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pingMediaServers();
            }
        });

        final View feedbackButton = rootView.findViewById(R.id.fragment_upnp_select_device_send_feedback_button);
        feedbackButton.setVisibility(View.VISIBLE);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    /**
     * Runs on its own thread, which the first call asserts. It first schedules one background
     * discovery unless one is already running. It then polls the registry once a second for up to
     * six rounds, stopping early once the device count rises above its starting value. The finally
     * block always clears thoroughSearchRunning, including on the early returns.
     */
    private void runThoroughSearch() {
        ThreadUtils.assertNotMainThread();
        thoroughSearchRunning = true;
        try {
            if (!stackRestarting) {
                ThreadUtils.executeBackground(new Runnable() {
                    @Override
                    public void run() {
                        final Context context;
                        // Checked again inside the task, so a task queued while another was
                        // running does nothing. The finally block frees the flag even if discovery
                        // throws.
                        if (!stackRestarting) {
                            try {
                                stackRestarting = true;
                                FragmentActivity activity = getActivity();
                                // Uses the application context, so discovery does not hold on to
                                // the activity.
                                context = (activity == null) ? null : activity.getApplicationContext();
                                if (context != null) {
                                    if (UpnpCacheSettings.isCacheConnectionInfoEnabled()) {
                                        AndroidUpnpService service;
                                        synchronized (serviceLock) {
                                            service = upnpService;
                                        }
                                        if (service != null) {
                                            UpnpUtils.discoverAllDevices(service, context);
                                        }
                                    } else {
                                        UpnpUtils.pingAllDevices(context);
                                    }
                                }
                            } finally {
                                stackRestarting = false;
                            }
                        }
                    }
                });
            }
            int initialCount;
            // The starting count is read under the lock. If the service is already gone, the
            // search asserts and stops.
            synchronized (serviceLock) {
                if (upnpService != null) {
                    initialCount = upnpService.getRegistry().getDevices().size();
                } else {
                    BaseApplication.assertFail();
                    return;
                }
            }
            int count = initialCount;
            int step = 0;

            // Retry until new devices show up, at most six rounds
            while (count <= initialCount && step < 6) {
                switch (step) {
                    // Although it is listed first, the default case is reached only by step 5, the
                    // last round.
                    default: {
                        // Do nothing
                        break;
                    }
                    // Round 0 re-registers the content directory. A service that has disappeared
                    // ends the search at once.
                    case 0: {
                        synchronized (serviceLock) {
                            if (upnpService != null) {
                                UpnpUtils.registerContentDirectory(upnpService);
                            } else {
                                return;
                            }
                        }
                        break;
                    }
                    // Rounds 1 and 2 register the media server and then fall into the reset check
                    // of round 3.
                    case 1:
                    case 2: {
                        synchronized (serviceLock) {
                            if (upnpService != null) {
                                UpnpUtils.registerMediaServer(upnpService);
                            } else {
                                return;
                            }
                        }
                        // Falls through to the registry reset check
                    }
                    case 3: {
                        // Reset the registry on every third refresh
                        synchronized (serviceLock) {
                            // Reads refreshCount at this moment. For example, on the third
                            // refresh, with a count of 3, the registry is reset in rounds 1, 2 and
                            // 3 unless new devices show up sooner.
                            if (upnpService != null && (refreshCount % 3) == 0) {
                                UpnpUtils.resetRegistry(upnpService);
                            }
                        }
                        break;
                    }
                    // Round 4 registers the content directory again, one last time inside the
                    // loop.
                    case 4: {
                        synchronized (serviceLock) {
                            if (upnpService != null) {
                                // Re-register self
                                UpnpUtils.registerContentDirectory(upnpService);
                            } else {
                                return;
                            }
                        }
                        break;
                    }
                }
                // The pause gives responses time to arrive before recounting. For example, if a
                // server answers during round 0's pause, count exceeds the start and the loop ends
                // after one round.
                ThreadUtils.sleepQuietly(1000);
                synchronized (serviceLock) {
                    if (upnpService != null) {
                        count = upnpService.getRegistry().getDevices().size();
                    } else {
                        return;
                    }
                }
                step++;
            }
            // Runs whether or not new devices appeared, and is skipped quietly if the service is
            // gone.
            synchronized (serviceLock) {
                if (upnpService != null) {
                    // Re-register self
                    UpnpUtils.registerContentDirectory(upnpService);
                }
            }
        } finally {
            thoroughSearchRunning = false;
        }
    }

    /**
     * Needs an attached activity and a connected service. The checks run on a worker thread that
     * builds the report, and the result is handed to the UI thread for display.
     */
    private void pingMediaServers() {
        if (getActivity() == null) {
            return;
        }
        if (upnpService == null) {
            return;
        }
        Toast.makeText(getActivity(), "Ping started. Please wait...", Toast.LENGTH_SHORT).show();
        final StringBuilder report = new StringBuilder();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Context context = BaseApplication.getAppContext();
                // Only saved records with the UPNP provider are checked. Each one gets its name,
                // descriptor URL and reachability.
                for (MediaLibrary library : MediaLibraryStore.getDevices(context).values()) {
                    DeviceId key = library.getRootCollection();
                    if (!key.matchesProvider("UPNP")) {
                        continue;
                    }
                    String udn = key.getName();
                    report.append("Checking Media Server: ").append(udn).append("\n");
                    report.append("  Name=").append(library.getDefaultTitle()).append("\n");
                    // The descriptor URL comes from the cached connection info. A record without
                    // one is reported with a null URL and not probed.
                    String descriptorUrl = UpnpCacheSettings.getDescriptorUrl(getActivity(), udn);
                    if (descriptorUrl != null) {
                        report.append("  URL=").append(descriptorUrl).append("\n");
                        boolean isReachable = NetworkUtils2.resourceExistsDefault(Uri.parse(descriptorUrl));
                        report.append("  isReachable=").append(isReachable).append("\n");
                    } else {
                        report.append("URL=null").append("\n");
                    }
                    report.append("\n");
                }
                ThreadUtils.sleepQuietly(100);
                // If the fragment detached during the checks, the report is dropped.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    // Fragment is no longer attached
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showCopyableDialog(getActivity(), "'Ping' Media Servers", report.toString());
                        // After showing the report, the content directory is registered again on
                        // the UI thread.
                        UpnpUtils.registerContentDirectory(upnpService);
                    }
                });
            }
        }).start();
    }

    /**
     * Records the chosen provider string, such as "UPNP", as the analytics user property
     * "server_type".
     */
    public static void saveServerType(Analytics analytics, String descriptor) {
        analytics.setUserProperty2("server_type", descriptor);
    }

    /**
     * Pairs a library record with its live registry Device. A null device marks a saved server
     * that is offline, or a built-in source. Equality and hash use only the root id, so an offline
     * placeholder and the live entry for the same server compare equal. ArrayAdapter's getPosition
     * and remove rely on that to swap one for the other.
     */
    private static class DeviceEntry {

        Device device;
        MediaLibrary entry;

        DeviceEntry(MediaLibrary library, Device device) {
            this.entry = library;
            this.device = device;
        }

        public MediaLibrary getEntry() {
            return entry;
        }

        public Device getDevice() {
            return device;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DeviceEntry entry1 = (DeviceEntry) o;
            return entry.getRootCollection().equals(entry1.entry.getRootCollection());
        }

        @Override
        public int hashCode() {
            return entry.getRootCollection().hashCode();
        }
    }

    /**
     * Builds a built-in entry from the renderer's browse source. The source, title and subtitle
     * become a Provider, and the device is null because such sources never appear in the registry.
     */
    private DeviceEntry createServerEntry(DeviceId deviceId) {
        BrowseSource source = RendererManager.getRendererByDescriptor(deviceId);
        Provider provider = new Provider(
                source.getSource(),
                source.getTitle(),
                source.getSubtitle());
        DeviceEntry item = new DeviceEntry(provider, null);
        return item;
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout.
     */
    private class DeviceAdapter extends ArrayAdapter<DeviceEntry> {

        DeviceAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view state below is set on each call, not just when the
            // row is created.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_upnp_device, parent, false);
            }


            final DeviceEntry deviceEntry = getItem(position);
            if (deviceEntry == null) {
                BaseApplication.assertFail();
                return convertView;
            }
            final MediaLibrary device = deviceEntry.getEntry();
            String itemTitle = device.getDefaultTitle();
            String itemDescription = device.getAuthority();

            final TextView nameTextView = convertView.findViewById(R.id.list_item_upnp_device_name);
            final TextView descriptionTextView = convertView.findViewById(R.id.list_item_upnp_device_description);
            final TextView offlineTextView = convertView.findViewById(R.id.list_item_upnp_device_offline);
            final ImageView settingsButton = convertView.findViewById(R.id.list_item_upnp_device_settings);
            final ImageView clearButton = convertView.findViewById(R.id.list_item_upnp_device_clear);

            // The highlight compares name and provider strings rather than DeviceId equality.
            // Colours are applied only when a server is selected.
            if (selectedServer != null) {
                DeviceId serverId = device.getRootCollection();
                if (TextUtils.equals(serverId.getName(), selectedServer.getName())
                        && TextUtils.equals(serverId.getProvider(), selectedServer.getProvider())) {

                    convertView.setBackgroundColor(colorSelected);
                    nameTextView.setTextColor(hasActionBar ? colorAccent : colorTextPrimary);
                    descriptionTextView.setTextColor(hasActionBar ? colorAccent : colorTextSecondary);
                    offlineTextView.setTextColor(hasActionBar ? colorAccent : colorTextSecondary);
                    TintUtil.tintView(settingsButton, hasActionBar ? colorAccent : colorInverse);
                    TintUtil.tintView(clearButton, hasActionBar ? colorAccent : colorInverse);
                } else {
                    convertView.setBackgroundColor(colorBackground);
                    nameTextView.setTextColor(colorTextPrimary);
                    descriptionTextView.setTextColor(colorTextSecondary);
                    offlineTextView.setTextColor(colorTextSecondary);
                    TintUtil.tintView(settingsButton, colorInverse);
                    TintUtil.tintView(clearButton, colorInverse);
                }
            }

            nameTextView.setText(itemTitle);
            descriptionTextView.setText(itemDescription);

            // Only offline records that may be deleted get a clear button. A live device, or a
            // local or special id, hides the button and drops the old listener left from
            // recycling.
            if (deviceEntry.getDevice() == null && isDeletable(device)) {
                clearButton.setVisibility(View.VISIBLE);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the saved record, then rebuilds and redraws, so an offline
                        // placeholder for it disappears.
                        MediaLibraryStore.removeDevice(getContext(), device.getRootCollection());
                        updateDeviceList();
                        updateViews();
                    }
                });
            } else {
                clearButton.setVisibility(View.GONE);
                clearButton.setOnClickListener(null);
            }

            // Local entries always hide the offline label and show a settings button.
            if (device.getRootCollection().isLocal()) {
                offlineTextView.setVisibility(View.GONE);
                settingsButton.setVisibility(View.VISIBLE);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            BaseApplication.assertFail();
                        }
                    }
                });
            } else if (!deviceEntry.getEntry().getRootCollection().matchesProvider("UPNP")) {
                settingsButton.setVisibility(View.GONE);
                offlineTextView.setVisibility(View.GONE);
            } else {
                if (deviceEntry.getDevice() == null) {
                    // Offline: show the offline label instead of the settings button
                    settingsButton.setVisibility(View.GONE);
                    offlineTextView.setVisibility(View.VISIBLE);
                } else {
                    offlineTextView.setVisibility(View.GONE);
                    settingsButton.setVisibility(View.VISIBLE);
                    // The key is taken from the live device, and the record is saved first if
                    // needed, so the activity can open settings for a stored server.
                    settingsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((getActivity() != null) && (deviceEntry.getDevice() != null)) {
                                DeviceId deviceId = UpnpUtils.deviceKey(deviceEntry.getDevice());
                                if (MediaLibraryStore.getDevice(getActivity(), deviceId) == null) {
                                    // Ensure the device is stored before opening its settings
                                    MediaLibraryStore.saveDevice(getActivity(), deviceEntry.getEntry());
                                }
                                ((UpnpMediaLibrarySettingsActivity) getActivity()).onDeviceSelected(deviceId);
                            }

                        }
                    });
                }
            }

            // Setup mode overrides every branch above and hides settings.
            if (setupMode) {
                settingsButton.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Turns registry callbacks into adapter changes. Callbacks may arrive off the main thread, so
     * every change is posted through runOnUiThread and checks attachment again once it runs.
     */
    private class DeviceDiscoveryListener extends DefaultRegistryListener {

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            onDeviceAdded(device);
        }

        /**
         * Shows a long toast, logs the failure, then treats the device as removed, so a saved
         * server falls back to its offline placeholder.
         */
        @Override
        public void remoteDeviceDiscoveryFailed(final Registry registry,
                      final RemoteDevice device,
                      final Exception ex) {

            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return; // Fragment is no longer safe to use
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return; // Fragment is no longer safe to use
                    }
                    String message =
                            "Discovery failed of '" + device.getDisplayString() + "': "
                                    + (ex != null ? ex.toString() : "Couldn't retrieve device/service descriptors");
                    Logger2.error(TAG, message);
                    Toast.makeText(activity,
                            message,
                            Toast.LENGTH_LONG
                    ).show();
                }
            });
            onDeviceRemoved(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            onDeviceRemoved(device);
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            onDeviceRemoved(device);
        }

        /**
         * Drops null devices, and all devices while UPnP is off. A device without a
         * ContentDirectory service is dropped unless its type contains "mediaserver" ignoring
         * case. For example, "MediaServer" is kept and reported, while "MediaRenderer" is ignored.
         */
        void onDeviceAdded(final Device device) {
            if (!upnpEnabled) {
                return;
            }

            if (device == null) {
                return;
            }
            // Logs a device that is not fully hydrated but still adds it.
            if (!device.isFullyHydrated()) {
                Logger2.error(TAG, "Strange, not fully hydrated: " + device.getDisplayString());
            }
            if (UpnpUtils.getContentDirectoryService(device) == null) {
                // This device does not support the ContentDirectory service;
                // ignore it unless it presents itself as a MediaServer
                if (device.getType() == null
                        || device.getType().getType() == null
                        || !device.getType().getType().toLowerCase().contains("MediaServer".toLowerCase(Locale.US))) {
                    return;
                }
                Logger2.error(TAG,
                        "MediaServer found without ContentDirectory service: "
                                + device.getIdentity() + ", isHydrated=" + device.isFullyHydrated());

                if (getActivity() != null && getActivity().getApplication() != null) {
                    BaseApplication.reportEvent(getActivity().getApplication(),
                            "MediaServer missing ContentDirectory Svc",
                            device.getType().toString() + " : " + device.getIdentity());
                }
            }

            final Activity activity = getActivity();
            if (activity == null) {
                //  Fragment is no longer safe to use
                return;
            }


            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        //  Fragment is no longer safe to use
                        return;
                    }

                    // A saved record is preferred over one freshly derived from the device, so
                    // stored details are kept.
                    MediaLibrary deviceEntry = MediaLibraryStore.getDevice(activity, UpnpUtils.deviceKey(device));
                    if (deviceEntry == null) {
                        deviceEntry = UpnpUtils.deviceEntry(device);
                    }
                    DeviceEntry item =
                            new DeviceEntry(deviceEntry, device);
                    // Because equality is by root id, this finds the offline placeholder for the
                    // same server. For example, a placeholder at index 2 is removed and the live
                    // entry inserted back at index 2, keeping the order until the next sort.
                    int position = deviceAdapter.getPosition(item);
                    if (position >= 0) {
                        // Device already in the list, re-set new value at same position
                        deviceAdapter.remove(item);
                        deviceAdapter.insert(item, position);
                    } else {
                        deviceAdapter.add(item);
                    }

                    updateViews();
                }
            });
        }

        /**
         * Removes the entry by root id. Outside setup mode, a server that is still saved is added
         * back at the end as an offline placeholder, so saved servers stay listed after they
         * vanish.
         */
        void onDeviceRemoved(final Device device) {
            final Activity activity = getActivity();
            if (activity == null) {
                return; // Fragment is no longer safe to use
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return; // Fragment is no longer safe to use
                    }


                    // The removal key is rebuilt from the device, and equality by root id matches
                    // the live entry in the adapter.
                    MediaLibrary entry = UpnpUtils.deviceEntry(device);
                    final DeviceEntry removedItem = new DeviceEntry(entry, device);
                    DeviceEntry deadItem = removedItem;
                    deviceAdapter.remove(deadItem);
                    if (!setupMode) {
                        MediaLibrary savedEntry = MediaLibraryStore.getDevice(activity, UpnpUtils.deviceKey(device));
                        if (savedEntry != null) {
                            // Create deviceEntry with null device, to indicate that it's currently offline
                            DeviceEntry offlineEntry = new DeviceEntry(savedEntry, null);
                            deviceAdapter.add(offlineEntry);
                        }
                    }

                    updateViews();
                }
            });
        }

        /**
         * Local devices reach the list only through the replay in updateDeviceList, not through
         * this callback.
         */
        @Override
        public void localDeviceAdded(Registry registry, LocalDevice localDevice) {
        }
    }
}
