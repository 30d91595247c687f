/*
 * Shows the progress of a UPnP auto-configure run for one media library device and reacts to its
 * result. onStart registers a local broadcast receiver, starts UpnpAutoConfigureService with the
 * device's root collection id and redraws. The service's status broadcasts update progressMsg,
 * errorMsg and isComplete, and updateUi then picks the panel to show. Those three fields survive
 * recreation through the saved-state bundle, so a run that finished or failed is not started
 * again. When a run finishes, the fragment clicks the host's next button or finishes the activity
 * after a short delay.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.upnp.R;
import com.evdelin.upnp.service.UpnpAutoConfigureService;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.SetupMode;

public class UpnpAutoConfigureFragment extends Fragment {
    private static final String LOG_TAG = "a";

    /**
     * Decides whether an error stops on the error panel, as it does in debug builds, or is treated
     * as completion. It also turns on event logging in trackEvent.
     */
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    private View progressLayout;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView progressText2;
    private Button actionButton;
    private View errorLayout;
    private TextView errorText;
    private Button tryAgainButton;

    /**
     * Resolved from the device-id argument in onCreate. It is null when the argument is missing,
     * cannot be parsed or names no stored device; then most actions do nothing and the title reads
     * "Unknown Device".
     */
    private MediaLibrary deviceInfo;
    private String progressMsg;
    private String errorMsg;
    /**
     * Set by a status-2 broadcast, or by a status-3 broadcast outside debug builds. While it is
     * true, startConfigureService does nothing.
     */
    private boolean isComplete;
    private AutoConfigureReceiver receiver;
    /**
     * True while a delayed next-click or finish is pending. It makes showDone show the "continuing
     * with setup" text.
     */
    private boolean continuingSetup;

    /**
     * Stores the id as a string; getDeviceInfo turns it back into a ServiceId with
     * ServiceId.parse.
     */
    public static UpnpAutoConfigureFragment newInstance(DeviceId deviceId) {
        UpnpAutoConfigureFragment fragment = new UpnpAutoConfigureFragment();

        Bundle b = new Bundle();
        b.putString("device-id", deviceId.toString());
        fragment.setArguments(b);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.verbose(LOG_TAG, "onCreate() : savedInstanceState=" + savedInstanceState);

        // Restored before onStart runs, so startConfigureService sees an earlier completion or
        // error and does not restart the service.
        if (savedInstanceState != null) {
            isComplete = savedInstanceState.getBoolean("is-complete");
            errorMsg = savedInstanceState.getString("error-msg");
            progressMsg = savedInstanceState.getString("progress-msg");
        }

        deviceInfo = getDeviceInfo();
        // Reported only on a fresh creation, not when the fragment is recreated from saved state.
        if (deviceInfo != null && savedInstanceState == null) {
            BaseApplication.reportErrorDetailed(getActivity().getApplication(), "UpnpAutoConfigureFragment", 1, deviceInfo.getRootName(), 4, deviceInfo.getRootCollection().toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_upnp_auto_configure_device, container, false);

        progressLayout = layout.findViewById(R.id.dialog_upnp_auto_conf_device_progress_layout);
        titleText = (TextView) layout.findViewById(R.id.dialog_upnp_auto_conf_device_title);
        progressBar = (ProgressBar) layout.findViewById(R.id.dialog_upnp_auto_conf_device_progressbar);
        progressText = (TextView) layout.findViewById(R.id.dialog_upnp_auto_conf_device_progress_text);
        progressText2 = (TextView) layout.findViewById(R.id.dialog_upnp_auto_conf_device_progress_text2);
        actionButton = (Button) layout.findViewById(R.id.dialog_upnp_auto_conf_device_button1);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFolderSelection();
            }
        });

        errorLayout = layout.findViewById(R.id.dialog_upnp_auto_conf_device_error_layout);
        errorText = (TextView) layout.findViewById(R.id.dialog_upnp_auto_conf_device_error_text);
        tryAgainButton = (Button) layout.findViewById(R.id.dialog_upnp_auto_conf_device_try_again_button);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryAgain();
            }
        });

        // Both panels stay hidden until updateUi in onStart chooses one.
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is-complete", isComplete);
        outState.putString("error-msg", errorMsg);
        outState.putString("progress-msg", progressMsg);
    }


    @Override
    public void onStart() {
        super.onStart();

        Logger2.verbose(LOG_TAG, "onStart(): mDeviceInfo=" + deviceInfo);

        // The cast expects the host to be UpnpMediaLibrarySettingsActivity; any other host throws
        // ClassCastException here.
        UpnpMediaLibrarySettingsActivity activity = (UpnpMediaLibrarySettingsActivity) getActivity();
        activity.setToolbarTitle(R.string.media_library_locating_music_folders);
        if (activity.isSetupFlow()) {
            activity.setInstructionsText("");
        }
        // The receiver is registered before the service starts, so the service's status broadcasts
        // have a listener. updateUi then draws the restored or current state.
        registerReceiver();
        startConfigureService();
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // LocalBroadcastManager does not queue broadcasts for receivers that are not registered.
        // Status reports sent while the fragment is stopped are therefore not recorded in its
        // fields.
        unregisterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger2.verbose(LOG_TAG, "UpnpAutoConfigureFragment - onDestroy");
    }

    /**
     * Returns null when the argument is absent, ServiceId.parse gives null, or the store has no
     * device for the id.
     */
    public MediaLibrary getDeviceInfo() {
        Bundle args = getArguments();

        MediaLibrary md = null;
        String strId = args.getString("device-id");
        if (strId != null) {
            ServiceId id = ServiceId.parse(strId);
            if (id != null) {
                md = MediaLibraryStore.getDevice(getActivity(), id);
            }
        }
        return md;
    }

    private void startConfigureService() {
        // Refuses to start after a completion or while an error is shown, which is why tryAgain
        // clears errorMsg first. It also needs an attached activity and a resolved device.
        if (isComplete
                || getActivity() == null
                || errorMsg != null
                || deviceInfo == null) {
            return;
        }

        Logger2.verbose(LOG_TAG, "about to execute task");

        Intent msgIntent = new Intent(getActivity(), UpnpAutoConfigureService.class);
        // The service receives the device's root collection as a string under this extra key.
        msgIntent.putExtra("UpnpAutoConfigureService.DEVICEID", deviceInfo.getRootCollection().toString());

        getActivity().startService(msgIntent);
    }

    /**
     * The checks run in order: unknown device, then error, then done, then progress. An error wins
     * over isComplete, although a status-2 broadcast clears errorMsg.
     */
    private void updateUi() {
        UpnpMediaLibrarySettingsActivity activity = (UpnpMediaLibrarySettingsActivity) getActivity();
        if (activity == null) {
            return;
        }

        if (deviceInfo == null) {
            titleText.setText("Unknown Device");

        } else if (errorMsg != null) {
            showError();

        } else if (isComplete) {
            // showDone returns true only when the device still exists in the store and the host
            // has no next button. In that case the activity is closed here.
            if (showDone(activity)) {
                activity.finish();
            }

        } else {
            showProgress(activity);
        }
    }

    private void showError() {
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(errorMsg);
    }

    private void showProgress(UpnpMediaLibrarySettingsActivity activity) {
        progressLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        // The next button stays disabled while the run is in progress, so the setup flow cannot
        // move on before the result arrives.
        if (activity.getNextButton() != null) {
            activity.getNextButton().setEnabled(false);
        }

        if (deviceInfo == null) {
            return;
        }

        titleText.setText(activity.getString(R.string.media_library_looking_for_folders, deviceInfo.getDefaultTitle()));

        if (!TextUtils.isEmpty(progressMsg)) {
            progressText.setText(progressMsg);
            progressText.setVisibility(View.VISIBLE);
        } else {
            progressText.setVisibility(View.GONE);
        }

        progressText2.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * Returns false whenever a next button exists, because the receiver's delayed click moves the
     * flow on. The host is then not finished here.
     */
    private boolean showDone(UpnpMediaLibrarySettingsActivity activity) {
        progressLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        if (activity.getNextButton() != null) {
            activity.getNextButton().setEnabled(true);
        }

        progressBar.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);

        if (deviceInfo == null) {
            return false;
        }

        // If the device is no longer in the store, the progress bar and title stay hidden and the
        // method returns false.
        if (MediaLibraryStore.getDevice(getContext(), deviceInfo.getRootCollection()) == null) {
            return false;
        }

        titleText.setText(R.string.zmp_done);
        titleText.setVisibility(View.VISIBLE);

        if (activity.getNextButton() == null) {
            return true;
        }

        // continuingSetup is true only during the delay before the posted click or finish runs.
        if (continuingSetup) {
            progressBar.setVisibility(View.VISIBLE);
            progressText.setText(R.string.media_library_continuing_with_setup);
            progressText.setVisibility(View.VISIBLE);
        } else {
            progressText.setVisibility(View.GONE);
        }

        progressText2.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);

        return false;
    }

    public void openFolderSelection() {
        if (deviceInfo == null || getActivity() == null) {
            return;
        }

        // Opens the settings activity through SetupMode and passes the device's root collection
        // string as EXTRA_TEXT.
        Intent intent = SetupMode.buildIntent((AppCompatActivity) getActivity(), UpnpMediaLibrarySettingsActivity.class);
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo.getRootCollection().toString());
        getActivity().startActivity(intent);

        trackClick("Select Folders");
    }

    /**
     * errorMsg must be cleared before startConfigureService, which does nothing while an error is
     * set. updateUi then swaps the error panel for the progress panel.
     */
    public void tryAgain() {
        errorMsg = null;
        startConfigureService();
        updateUi();

        trackClick("Try Again");
    }

    private void trackClick(String label) {
        if (deviceInfo == null || getActivity() == null) {
            return;
        }

        // Button clicks are reported with the device's root name and root collection id.
        BaseApplication.reportEventFull(getActivity().getApplication(), "Setup UI", "UpnpAutoConfigureFragment Button Click", label, 1, deviceInfo.getRootName(), 4, deviceInfo.getRootCollection().toString());
    }

    /**
     * The null check means a second onStart without an onStop in between does not register a
     * second receiver.
     */
    private void registerReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("UpnpAutoConfigureService.BROADCAST");
            receiver = new AutoConfigureReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * LocalBroadcastManager delivers broadcasts on the main thread, so these field updates and UI
     * calls run on the UI thread. Status 1 is progress, 2 is done and 3 is an error; any other
     * value, including a missing extra (0), only redraws.
     */
    public class AutoConfigureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getIntExtra("UpnpAutoConfigureService.STATUS", 0)) {

                // A progress report clears any earlier error, so updateUi returns to the progress
                // panel.
                case 1:
                    progressMsg = intent.getStringExtra("UpnpAutoConfigureService.MESSAGE");
                    errorMsg = null;
                    break;

                case 3:
                    errorMsg = intent.getStringExtra("UpnpAutoConfigureService.MESSAGE");
                    progressMsg = null;
                    Logger2.error(LOG_TAG, "Error from autoConfigureService=" + errorMsg);

                    trackEvent("AutoConfigureServiceError", errorMsg);

                    // In debug builds the run stops on the error panel with Try Again; isComplete
                    // stays false so a retry can start the service.
                    if (DEBUG) {
                        isComplete = false;
                        break;
                    }
                    // outside debug builds an error is handled like a finished run

                case 2:
                    isComplete = true;
                    progressMsg = null;
                    errorMsg = null;

                    // The host's next button is looked up by its view id in the activity layout.
                    if (getActivity() != null) {
                        final Button nextButton = (Button) getActivity().findViewById(R.id.activity_setup_wrapper_next_button);
                        if (nextButton != null) {
                            continuingSetup = true;
                            // The click is posted 100 ms later. Meanwhile continuingSetup is true,
                            // so the updateUi call below shows the "continuing with setup" text
                            // with the progress bar.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    continuingSetup = false;
                                    nextButton.performClick();
                                }
                            }, 100);

                        } else {
                            continuingSetup = true;
                            // With no next button, the finish is posted with zero delay so it runs
                            // after this onReceive and its updateUi. It checks getActivity again
                            // because the fragment may have been detached by then.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    continuingSetup = false;
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out_slow);
                                    }
                                }
                            }, 0);

                        }
                    }
                    break;

                default:
                    break;
            }

            // Every status, known or not, ends with a redraw.
            updateUi();
        }
    }

    /**
     * The catch also covers the case where getActivity() or deviceInfo is null when a broadcast
     * arrives. Reporting failures are logged and never reach the receiver.
     */
    private void trackEvent(String action, String label) {
        try {
            if (DEBUG) {
                Logger2.verbose(LOG_TAG, "Tracking Event: action=" + action + ", label=" + label);
            }
            BaseApplication.reportEventFull(getActivity().getApplication(), "Auto Configure Service", action, label, 1, deviceInfo.getRootName(), 4, deviceInfo.getRootCollection().toString());
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "Exception in trackEvent: " + e.toString());
        }
    }
}
