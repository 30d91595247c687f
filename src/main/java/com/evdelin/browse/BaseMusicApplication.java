/*
 * Serves as the application base for the music app. onCreate builds a MediaRouter, and static
 * helpers take an activity, context or Application, cast it to this class and forward to abstract
 * hooks that a subclass supplies for opening screens, creating the widget provider, binding the
 * service and closing activities. Event tracking builds a detail string and hands it to the
 * inherited reportEventFull. getIntegrityCheck builds one cached Runnable on demand; it runs
 * package hash, signature, installer, debug and API level checks in order and passes any mismatch
 * code to reportStatus.
 */
package com.evdelin.browse;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.evdelin.activity.FullScreenImageActivity;
import com.evdelin.app.BaseApplication;
import com.evdelin.accounts.GenreHelper;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.util2.AppSignature;
import com.evdelin.util2.Logger2;

import java.util.Locale;

public abstract class BaseMusicApplication extends BaseApplication {
    private Runnable integrityCheck = null;
    /**
     * Set only in onCreate, so getTracker returns null before onCreate has run.
     */
    private MediaRouter tracker;

    private static final String logTag = "f";


    @Override
    public void onCreate() {
        super.onCreate();

        tracker = MediaRouter.getInstance(getApplicationContext());
    }

    /**
     * The application context must be a BaseMusicApplication, or the cast throws
     * ClassCastException; openPlaybackDevices has the same rule.
     */
    public static void openMediaServers(Context context) {
        ((BaseMusicApplication)context.getApplicationContext()).openMediaServersScreen(context);
    }

    public static void openPlaybackDevices(Context context, int mode) {
        ((BaseMusicApplication)context.getApplicationContext()).openPlaybackDevicesScreen(
                context,
                mode);
    }

    /**
     * Does nothing when the activity's application is not a BaseMusicApplication; openSettings,
     * openLibraryItem and closeActivity follow the same pattern.
     */
    public static void openNowPlaying(AppCompatActivity activity, View sharedView, String transitionName, boolean animateUp) {
        Application application = activity.getApplication();
        if (!(application instanceof BaseMusicApplication)) {
            return;
        }

        ((BaseMusicApplication)application).openNowPlayingScreen(activity, sharedView, transitionName, animateUp);
    }

    public static void openSettings(AppCompatActivity activity) {
        Application application = activity.getApplication();
        if (!(application instanceof BaseMusicApplication)) {
            return;
        }

        ((BaseMusicApplication)application).openSettingsScreen(activity);
    }

    public abstract void openMediaServersScreen(Context context);
    public abstract void openPlaybackDevicesScreen(Context context, int mode);
    public abstract void openNowPlayingScreen(AppCompatActivity activity, View sharedView, String transitionName, boolean animateUp);
    public abstract void openSettingsScreen(AppCompatActivity activity);

    public static void exitApp() {
        // Passes the application context to the subclass's releaseContext hook, which decides what
        // exiting involves.
        getInstance2().releaseContext(getAppContext());
    }

    public static void openLibraryItem(AppCompatActivity activity, MediaNode parent) {
        Application application = activity.getApplication();
        if (!(application instanceof BaseMusicApplication)) {
            return;
        }

        ((BaseMusicApplication)application).openLibraryItemScreen(activity, parent);
    }

    /**
     * A null activity is ignored; otherwise the image at uri opens in FullScreenImageActivity,
     * with sharedView and transitionName passed along.
     */
    public void showFullScreenImage(FragmentActivity activity, String uri, View sharedView, String transitionName) {
        if (activity == null) {
            return;
        }

        FullScreenImageActivity.start(activity, uri, sharedView, transitionName);
    }

    public static void closeActivity(AppCompatActivity activity) {
        Application application = activity.getApplication();
        if (!(application instanceof BaseMusicApplication)) {
            return;
        }

        ((BaseMusicApplication)application).onActivityClosed(activity);
    }

    public static BaseWidgetProvider getWidgetProvider(Application application) {
        // Returns null, without asserting, when the application is of another type.
        if (!(application instanceof BaseMusicApplication)) {
            return null;
        }

        return ((BaseMusicApplication)application).createWidgetProvider(application);
    }

    public static void trackLibraryEvent(Application context, BrowseSource media, String action, String label) {
        // Fixes the category to MediaLibrary.
        trackEvent(context, media, "MediaLibrary", action, label);
    }

    public static void trackEvent(Application context, BrowseSource media, String category, String action, String label) {
        // A null context is reported through assertFail, and nothing is tracked.
        if (context == null) {
            assertFail();
            return;
        }

        try {
            String detailed;
            // The detail is the source name plus the item subtitle: for example, a source named
            // Radio with subtitle Jazz gives "Radio: Jazz". With no media the detail is [NONE
            // SELECTED].
            if (media != null) {
                detailed = media.getSource().getName() + ": " + media.getSubtitle();
            } else {
                detailed = "[NONE SELECTED]";
            }

            Logger2.verbose(logTag,
                    "Tracking MediaLibrary Event: category=" + category
                            + ", action=" + action
                            + ", label=" + label);

            // The label goes in slot 1 and the detail in slot 4, with [NONE SELECTED] as the last
            // argument. Any Exception from building or reporting is caught, logged and raised
            // through assertFail, so it does not reach the caller.
            reportEventFull(context,
                    category,
                    action,
                    label, 1,
                    detailed, 4, "[NONE SELECTED]");
        } catch (Exception ex) {
            Logger2.error(logTag, "Exception in trackEvent");
            assertFail();
        }
    }

    public static Class<?> getMainActivityClass(Application application) {
        // The instanceof test also rejects null; either case asserts and returns null.
        if (application == null || !(application instanceof BaseMusicApplication)) {
            assertFail();
            return null;
        }

        return ((BaseMusicApplication)application).getActivityClass();
    }

    public static void attachServiceBinder(Application application, IBinder binder) {
        // Rejects a null or foreign application with assertFail before handing the binder to
        // setServiceBinder.
        if (application == null || !(application instanceof BaseMusicApplication)) {
            assertFail();
            return;
        }

        ((BaseMusicApplication)application).setServiceBinder(binder);
    }

    public abstract BaseWidgetProvider createWidgetProvider(Application application);
    protected abstract void setServiceBinder(IBinder serviceBinder);
    public abstract void attachPlayer(MediaItem media, Track track);
    public abstract void releaseContext(Context context);
    public abstract void onActivityClosed(AppCompatActivity activity);
    protected abstract Class<?> getActivityClass();
    protected abstract Class getServiceClass();
    public abstract Class getReceiverClass();
    public abstract void openLibraryItemScreen(AppCompatActivity activity, MediaNode parent);

    /**
     * The integrity check walks these three arrays with for-each and calls equals on their
     * elements, so each array must be non-null and hold non-null strings.
     */
    protected abstract String[] getValidPackageHashes();
    protected abstract String[] getValidSignatureHashes();
    protected abstract String[] getAllowedDeviceIds();

    public static BaseMusicApplication getInstance2() {
        // Casts the application context, so this throws ClassCastException if the application is
        // not this class.
        return (BaseMusicApplication) getAppContext();
    }

    public static MediaRouter getTracker() {
        return getInstance2().tracker;
    }

    public static Class getAppServiceClass() {
        return getInstance2().getServiceClass();
    }

    // Checks package hash, signing signature, installer and debug flag, and reports any mismatch.
    public Runnable getIntegrityCheck() {
        // Built on the first call and cached; later calls return the same Runnable, and this
        // method never runs it.
        if (integrityCheck == null) {
            integrityCheck = new Runnable() {
                @Override
                public void run() {
                    boolean found = false;
                    // Hashes the package name with a fixed suffix appended, using the platform
                    // default charset, and reads the signing signature before any comparison.
                    String packageHash = AppSignature.getInstance().hashToHex((getPackageName()+"SALT_PLACEHOLDER").getBytes());
                    String packageSignature = AppSignature.getInstance().getSignature();

                    String[] validHashes = getValidPackageHashes();
                    for (String validHash : validHashes) {
                        if (validHash.equals(packageHash)) {
                            found = true;
                            break;
                        }
                    }
                    // A package hash missing from the list reports code 1 and stops. It is the
                    // only failure that passes false to scheduleDelayedTask.
                    if (!found) {
                        // Unknown package hash.
                        reportStatus(1, null);
                        GenreHelper.scheduleDelayedTask(1, false);
                        return;
                    }

                    found = false;
                    String[] validSignatures = getValidSignatureHashes();
                    for (String validHash : validSignatures) {
                        if (validHash.equals(packageSignature)) {
                            found = true;
                            break;
                        }
                    }
                    // A signature mismatch reports code 2 and skips the remaining checks.
                    if (!found) {
                        // Unknown signature.
                        reportStatus(2, null);
                        GenreHelper.scheduleDelayedTask(2, true);
                        return;
                    }

                    Context context = getAppContext();
                    // A null installer name counts as a mismatch, just like a name without the
                    // com.android.vending prefix.
                    String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

                    // Check the installer package name. Only report, don't exit.
                    if (installerPackageName == null || !installerPackageName.startsWith("com.android.vending")) {
                        // Devices whose ANDROID_ID appears in getAllowedDeviceIds are exempt.
                        // Other devices report code 3 with the installer name, but the checks
                        // continue.
                        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        boolean testDevice = false;
                        for (String id : getAllowedDeviceIds()) {
                            if (id.equals(androidId)) {
                                testDevice = true;
                                break;
                            }
                        }
                        if (!testDevice) {
                            reportStatus(3, installerPackageName);
                        }
                    }

                    // A debuggable build passes only on listed devices; on any other device it
                    // reports code 4 and stops.
                    if (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        boolean testDevice = false;
                        for (String id : getAllowedDeviceIds()) {
                            if (id.equals(androidId)) {
                                testDevice = true;
                                break;
                            }
                        }
                        if (!testDevice) {
                            // Debuggable build on a device that is not allowed.
                            reportStatus(4, null);
                            GenreHelper.scheduleDelayedTask(4, true);
                            return;
                        }
                    }

                    // Reached only when the earlier checks passed or only reported code 3; API
                    // levels below 21 report code 5.
                    if (Build.VERSION.SDK_INT < 21) {
                        reportStatus(5, null);
                        GenreHelper.scheduleDelayedTask(5, true);
                        return;
                    }
                }
            };
        }

        return integrityCheck;
    }

    /**
     * Joins the fields with colons: for example, code 3 with installer com.example.store gives
     * 3:com.example.store:<instance id>:v<version>:API<sdk>:<brand>/<model>/<product>:<locale>. A
     * null installer appears as the text null.
     */
    private void reportStatus(int code, String installerPackageName) {
        String msg = code
                + ":" + installerPackageName
                + ":" + currentInstanceId()
                + ":" + "v" + getVersionCode()
                + ":API" + Build.VERSION.SDK_INT
                + ":" + Build.BRAND + "/" + Build.MODEL + "/" + Build.PRODUCT
                + ":" + Locale.getDefault().toString();
        // Sent through reportEvent on getInstance(), with the fixed string TTF as the second
        // argument.
        reportEvent(getInstance(), "TTF", msg);
    }
}
