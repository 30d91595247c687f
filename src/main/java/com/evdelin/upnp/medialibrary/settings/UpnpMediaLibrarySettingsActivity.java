/*
 * Hosts the UPnP media-library settings screens and picks one of three fragments (device
 * selection, configure, auto-configure) from the intent's EXTRA_TEXT device id and
 * FRAGMENT_TYPE_EXTRA value. When the setup-mode extra is set, the settings layout sits inside a
 * setup wrapper whose Next, Skip and Refresh buttons move the flow on. onCreate binds to the UPnP
 * service class. Once connected, the service is handed to whichever select or configure fragment
 * is found by tag, and the show methods also pass it directly if it is already known. Fragments
 * call back through onDeviceSelected and handleDeviceResult, and use setToolbarTitle,
 * setInstructionsText and the button getters.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.evdelin.app.BaseApplication;
import com.evdelin.activity.ThemedActivity;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.accounts.RendererManager;
import com.evdelin.upnp.R;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Analytics;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.SetupMode;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * Allows user to choose a UPNP media library device.
 */
public class UpnpMediaLibrarySettingsActivity extends ThemedActivity {
    private static final String TAG = Logger2.tagFor(UpnpMediaLibrarySettingsActivity.class);

    /**
     * Intent extra naming which fragment to open for a parsed device id. Only the value "autoconf"
     * is checked; any other value, or no value, opens the configure fragment.
     */
    public static final String FRAGMENT_TYPE_EXTRA = UpnpMediaLibrarySettingsActivity.class.getName() + "fragtype";

    /**
     * Container view id that every fragment transaction targets and that findFragmentById reads to
     * learn the current screen. Both layout branches of onCreate set it.
     */
    private int fragmentContainerId;

    // UI components used by the setup wrapper
    private TextView instructionsView;
    private Button nextButton;
    private Button skipButton;
    private Button refreshButton;

    /**
     * Set when the service connects and cleared on disconnect or destroy. While it is null, a
     * fragment shown now gets the service only later, through onServiceConnected.
     */
    private AndroidUpnpService upnpService;
    /**
     * Holds the bindService result, so onDestroy unbinds only a connection that was actually
     * bound.
     */
    private boolean serviceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder returned by the UPnP service class is used directly as the
            // AndroidUpnpService, then pushed to any fragments already attached.
            upnpService = (AndroidUpnpService) iBinder;
            attachServiceToFragments();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            detachServiceFromFragments();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In the setup flow, the settings layout is inflated into the wrapper's ViewStub, so the
        // wrapper supplies the instructions text and buttons with Up disabled. Otherwise the
        // settings layout is the whole content and Up navigation is enabled.
        if (isSetupFlow()) {
            setContentView(R.layout.activity_setup_wrapper);

            ViewStub stub = (ViewStub) findViewById(R.id.activity_setup_wrapper_viewstub);
            if (stub != null) {
                stub.setLayoutResource(R.layout.activity_upnp_media_library_settings);
                stub.inflate();
            }

            fragmentContainerId = R.id.activity_upnp_ml_settings_fragment_container;

            instructionsView = (TextView) findViewById(R.id.activity_setup_wrapper_instructions);
            nextButton = (Button) findViewById(R.id.activity_setup_wrapper_next_button);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextClicked();
                }
            });
            skipButton = (Button) findViewById(R.id.activity_setup_wrapper_skip_button);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSkipClicked();
                }
            });
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(R.string.zmp_setup);
            }

            refreshButton = (Button) findViewById(R.id.activity_setup_wrapper_refresh);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRefreshClicked();
                }
            });

            // The inflated settings layout carries its own toolbar; hiding it leaves a single
            // visible toolbar inside the wrapper.
            View mlSettingsWrapper = findViewById(R.id.media_library_settings_wrapper);
            View mlSettingsToolbar = mlSettingsWrapper.findViewById(R.id.toolbar);
            mlSettingsToolbar.setVisibility(View.GONE);
        } else {
            setContentView(R.layout.activity_upnp_media_library_settings);

            fragmentContainerId = R.id.activity_upnp_ml_settings_fragment_container;

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // An empty or missing EXTRA_TEXT leaves deviceId null and opens the selection list. For
        // example, Next on the select screen relaunches this activity with the selected device's
        // string and "autoconf", so the auto-configure fragment opens.
        ServiceId deviceId = null;
        String deviceIdString = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(deviceIdString)) {
            deviceId = ServiceId.parse(deviceIdString);
        }
        if (deviceId != null) {
            String arg = getIntent().getStringExtra(FRAGMENT_TYPE_EXTRA);
            if (!TextUtils.isEmpty(arg) && arg.equals("autoconf")) {
                showAutoConfigureFragment(deviceId);
            } else {
                showConfigureFragment(deviceId);
            }
        } else {
            showSelectDeviceFragment();
        }

        // Binding starts after the first fragment is queued; that fragment receives the service
        // through attachServiceToFragments once the connection completes.
        setMusicVolumeStream();
    }

    /**
     * Binds to the UPnP service class with BIND_AUTO_CREATE and records whether the bind
     * succeeded. On failure an error is logged and fragments never receive a service.
     */
    public void setMusicVolumeStream() {
        Intent serviceIntent = new Intent(this, UpnpUtils.getUpnpServiceClass());
        final boolean bindResult = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = bindResult;
        if (!bindResult) {
            Logger2.error(TAG, "Failed to bind to upnp service");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.create(this).logScreen("SelectMediaLibrary");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only after a successful bind, then nulls the service, connection and setup views
        // so the destroyed activity holds none of them.
        if (serviceConnection != null && serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        upnpService = null;
        serviceConnection = null;

        instructionsView = null;
        nextButton = null;
        skipButton = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentManager fm = getSupportFragmentManager();
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // Up pops one back-stack entry, for example from configure back to select when
                // configure was added over it; with no entries the activity finishes.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs from onServiceConnected. Both fragments are looked up by tag because either may be
     * present, and absent ones are skipped.
     */
    private void attachServiceToFragments() {
        SelectDeviceFragment selectDeviceFragment =
                (SelectDeviceFragment) getSupportFragmentManager().findFragmentByTag("select-device-fragment-tag");
        if (selectDeviceFragment != null) {
            selectDeviceFragment.onUpnpServiceConnected(upnpService);
        }

        UpnpConfigureDeviceFragment configureDeviceFragment =
                (UpnpConfigureDeviceFragment) getSupportFragmentManager().findFragmentByTag("configure-device-fragment-tag");
        if (configureDeviceFragment != null) {
            configureDeviceFragment.setUpnpService(upnpService);
        }
    }

    /**
     * Mirrors attachServiceToFragments. upnpService is cleared last, so later show calls don't
     * hand the disconnected service to new fragments.
     */
    private void detachServiceFromFragments() {
        SelectDeviceFragment selectDeviceFragment =
                (SelectDeviceFragment) getSupportFragmentManager().findFragmentByTag("select-device-fragment-tag");
        if (selectDeviceFragment != null) {
            selectDeviceFragment.onUpnpServiceDisconnected();
        }

        UpnpConfigureDeviceFragment configureDeviceFragment =
                (UpnpConfigureDeviceFragment) getSupportFragmentManager().findFragmentByTag("configure-device-fragment-tag");
        if (configureDeviceFragment != null) {
            configureDeviceFragment.releaseUpnpService();
        }

        upnpService = null;
    }

    /**
     * Reuses a select fragment already registered under its tag, for example after recreation;
     * otherwise it replaces the container content with a new one, using a slower fade-in in the
     * setup flow. The service is passed at once if already connected. The refresh button exists
     * only in the setup flow and is shown because it reloads this device list.
     */
    private void showSelectDeviceFragment() {
        SelectDeviceFragment selectDeviceFragment = findSelectFragment();

        if (selectDeviceFragment == null) {
            selectDeviceFragment = new SelectDeviceFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (isSetupFlow()) {
                ft.setCustomAnimations(R.anim.fade_in_2000, R.anim.fade_out_slow);
            } else {
                ft.setCustomAnimations(R.anim.fade_in_slow, R.anim.fade_out_slow);
            }

            ft.replace(fragmentContainerId, selectDeviceFragment, "select-device-fragment-tag");
            ft.commit();
        }

        if (upnpService != null) {
            selectDeviceFragment.onUpnpServiceConnected(upnpService);
        }

        if (refreshButton != null) {
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A configure fragment already present only gets the new device id, with no transaction. The
     * refresh button is hidden because it applies only to the select list.
     */
    private void showConfigureFragment(DeviceId deviceId) {
        UpnpConfigureDeviceFragment fragment = findConfigureFragment();

        if (fragment == null) {
            fragment = new UpnpConfigureDeviceFragment();
            fragment.setDeviceId(deviceId);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (isSetupFlow()) {
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out);
            }

            ft.replace(fragmentContainerId, fragment, "configure-device-fragment-tag");

            // Only allow the configure fragment to go "back" to selection if
            // the select fragment existed when it was instantiated.
            if (findSelectFragment() != null) {
                ft.addToBackStack((String) null);
            }
            ft.commit();
        } else {
            fragment.setDeviceId(deviceId);
        }

        if (upnpService != null) {
            fragment.setUpnpService(upnpService);
        }

        if (refreshButton != null) {
            refreshButton.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the auto-configure fragment through newInstance with the device id; an existing one
     * is kept as is. A back-stack entry is added only if the container already holds a fragment,
     * so on first launch from onCreate there is none. Unlike the configure fragment, it is not
     * given the UPnP service here.
     */
    private void showAutoConfigureFragment(DeviceId deviceId) {
        FragmentManager fm = getSupportFragmentManager();

        UpnpAutoConfigureFragment fragment =
                (UpnpAutoConfigureFragment) fm.findFragmentByTag("auto-configure-device-fragment-tag");

        if (fragment == null) {
            fragment = UpnpAutoConfigureFragment.newInstance(deviceId);

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(fragmentContainerId, fragment, "auto-configure-device-fragment-tag");

            if (fm.findFragmentById(fragmentContainerId) != null) {
                ft.addToBackStack((String) null);
            }

            ft.commit();
        }

        if (refreshButton != null) {
            refreshButton.setVisibility(View.GONE);
        }
    }

    private SelectDeviceFragment findSelectFragment() {
        return (SelectDeviceFragment) getSupportFragmentManager()
                .findFragmentByTag("select-device-fragment-tag");
    }

    private UpnpConfigureDeviceFragment findConfigureFragment() {
        return (UpnpConfigureDeviceFragment) getSupportFragmentManager()
                .findFragmentByTag("configure-device-fragment-tag");
    }

    /**
     * In the setup flow the title becomes the setup string, " - ", then the given string;
     * otherwise it is just the given string. Does nothing without an action bar.
     */
    public void setToolbarTitle(int stringId) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }

        if (isSetupFlow()) {
            ab.setTitle(getString(R.string.zmp_setup) + " - " + getString(stringId));
        } else {
            ab.setTitle(stringId);
        }
    }

    /**
     * Setup mode comes only from the boolean SetupMode.setupModeExtra on the launching intent,
     * defaulting to false; layout, animation and navigation branches all read it.
     */
    public boolean isSetupFlow() {
        return getIntent().getBooleanExtra(SetupMode.setupModeExtra, false);
    }

    // Changes the text in the instructions area.
    // Note, will do nothing if the instructions area does not exist.
    public void setInstructionsText(String text) {
        if (instructionsView != null) {
            instructionsView.setText(text);
        }
    }

    // Returns the setup wrapper's next button, or null outside the setup flow.
    public Button getNextButton() {
        return nextButton;
    }

    /**
     * Null outside the setup flow and after onDestroy, like the next button.
     */
    public Button getSkipButton() {
        return skipButton;
    }

    /**
     * Branches on the fragment now in the container. An auto-configure screen, or a selected
     * device whose provider isn't "UPNP", moves to the next setup intent, or finishes with
     * RESULT_OK when SetupMode has none. A select screen with a UPnP device relaunches this
     * activity in auto-configure mode, and a configure screen just finishes. An empty container
     * does nothing after logging.
     */
    private void onNextClicked() {
        logButtonClick("Next");

        Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentContainerId);

        if (fragment == null) {
            return;
        }

        // The selection is read from MediaLibraryStore rather than from the fragment, so it
        // reflects whatever the fragments last stored.
        DeviceId selectedDevice = MediaLibraryStore.getSelectedDevice((Context) this);

        if (fragment instanceof UpnpAutoConfigureFragment
                || !selectedDevice.getProvider().equals("UPNP")) {
            Intent nextIntent = SetupMode.nextIntent(this);
            if (nextIntent == null) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                startActivity(nextIntent);
                SetupMode.applySlideInTransition(this);
            }
        } else if (fragment instanceof SelectDeviceFragment) {
            final Intent intent = SetupMode.buildIntent(
                    this, UpnpMediaLibrarySettingsActivity.class);
            intent.putExtra(FRAGMENT_TYPE_EXTRA, "autoconf");
            intent.putExtra(Intent.EXTRA_TEXT, selectedDevice.toString());

            startActivity(intent);
            SetupMode.applySlideInTransition(this);
        } else if (fragment instanceof UpnpConfigureDeviceFragment) {
            finish();
        }
    }

    /**
     * Jumps straight to SetupMode.lastIntent without finishing this activity.
     */
    private void onSkipClicked() {
        logButtonClick("Skip");

        Intent skipIntent = SetupMode.lastIntent(this);
        startActivity(skipIntent);
    }

    /**
     * Only the select fragment can refresh; on any other screen the click does nothing.
     */
    private void onRefreshClicked() {
        Fragment f = getSupportFragmentManager().findFragmentByTag("select-device-fragment-tag");
        if (f != null) {
            ((SelectDeviceFragment) f).refreshDevices();
        }
    }

    /**
     * The superclass handles the back press first. In the setup flow, the fragment then found in
     * the container decides whether the slide-out transition applies; it is skipped while a
     * configure fragment is still shown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (isSetupFlow()) {
            logButtonClick("Back");

            Fragment firstFragment = getSupportFragmentManager().findFragmentById(fragmentContainerId);

            if (firstFragment == null || !(firstFragment instanceof UpnpConfigureDeviceFragment)) {
                SetupMode.applySlideOutTransition(this);
            }
        }
    }

    /**
     * The label is the current fragment's tag, for example "select-device-fragment-tag Button
     * Click". An untagged fragment gives "null" through the + "" concatenation, and an empty
     * container gives "UNKNOWN FRAGMENT".
     */
    private void logButtonClick(String action) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(fragmentContainerId);
        String label = currentFragment != null ? currentFragment.getTag() + "" : "UNKNOWN FRAGMENT";
        BaseApplication.reportEventDetailed(getApplication(), "Setup UI", label + " Button Click", action);
    }

    /**
     * Selection callback that opens configure. Because the select fragment exists, the transaction
     * goes on the back stack and Up returns to the list.
     */
    public void onDeviceSelected(DeviceId item) {
        showConfigureFragment(item);
    }

    /**
     * Ignored in the setup flow, where Next drives navigation. The stored MediaLibrary is looked
     * up only for ids matching "UPNP". The activity finishes with a fade unless this is a user
     * selection of a known, disabled library. In that case only a root result opens auto-configure
     * for the library's root collection; a non-root result leaves the screen unchanged.
     */
    public void handleDeviceResult(DeviceId deviceId, boolean isRoot, boolean isUserSelection) {
        if (isSetupFlow()) {
            return;
        }

        MediaLibrary ml = null;
        if (deviceId.matchesProvider("UPNP")) {
            Context context = BaseApplication.getAppContext();
            ml = MediaLibraryStore.getDevice(context, deviceId);
        }

        if (!isUserSelection || ml == null || ml.isEnabled()) {
            // For a user-chosen root, the renderer is looked up by descriptor; if it isn't active,
            // its onPause runs on a new thread off the main thread before the activity finishes.
            if (isUserSelection && isRoot) {
                final BrowseSource browseSource =
                        RendererManager.getRendererByDescriptor(deviceId);
                if (!browseSource.isActive()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            browseSource.onPause();
                        }
                    }).start();
                }
            }

            finish();
            overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
        } else {
            if (isRoot) {
                showAutoConfigureFragment(ml.getRootCollection());
            }
        }
    }
}
