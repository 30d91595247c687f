/*
 * Static Android helpers: debug checks on context type, a device and memory report, share intents,
 * battery and low-RAM checks, theme color lookup, and small file operations. All four cache-file
 * methods resolve the same path, cacheDir/subdir/fileName, so a file written by writeCacheFile is
 * found by readCacheFile, hasCacheFile and deleteCacheFile when given the same arguments. Those
 * methods log failures and pass them to BaseApplication.assertFailWith, then return false or null
 * instead of throwing.
 */
package com.evdelin.util2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.evdelin.app.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidUtils {
    private static final String LOG_TAG = Logger2.tagFor(AndroidUtils.class);

    /**
     * Release builds skip all three checks; in debug builds each failing check goes to
     * BaseApplication.assertCondition.
     */
    public static void assertNotUiContext(Context context) {
        if (!BaseApplication.isDebugBuild()) {
            // Early-out
            return;
        }

        BaseApplication.assertCondition(!(context instanceof Activity));
        BaseApplication.assertCondition(!(context instanceof android.support.v4.app.FragmentActivity));
        BaseApplication.assertCondition(!(context instanceof Service));
    }

    /**
     * Builds a multi-line text report from Build constants, the activity's default display metrics
     * and ActivityManager memory figures. totalMem, availMem and threshold are in bytes, while the
     * two heap classes are in megabytes.
     */
    public static String getDeviceInfo(android.support.v7.app.AppCompatActivity activity) {
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String manufacturer = Build.MANUFACTURER;
        String device = Build.DEVICE;
        String build = Build.DISPLAY;
        String release = Build.VERSION.RELEASE;
        int sdkApi = Build.VERSION.SDK_INT;

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        int dpi = metrics.densityDpi;

        ActivityManager acivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        acivityManager.getMemoryInfo(mem);
        long totalMem = mem.totalMem;
        long availMem = mem.availMem;
        long threshold = mem.threshold;
        boolean lowMem = mem.lowMemory;

        int memoryClass = acivityManager.getMemoryClass();
        int largeMemoryClass = acivityManager.getLargeMemoryClass();

        // Each section starts on its own line, for example "Display: 1080x1920 (480dpi)".
        String info =
                "Model: " + brand + "/" + model + "/" + product +
                        "/" + manufacturer + "/" + device + "/" + build +
                        "\nAndroid Version: " + release + " (API=" + sdkApi + ")" +
                        "\nDisplay: " + widthPixels + "x" + heightPixels + " (" + dpi + "dpi)" +
                        "\nMemory: Total=" + totalMem + ", Avail=" + availMem + ", Threshold=" + threshold + ", Low=" + lowMem +
                        ", Heap: " + memoryClass + "/" + largeMemoryClass +
                        "\n";

        return info;
    }

    /**
     * Shares a store link built from this app's package name; the subject is the app name followed
     * by " App".
     */
    public static Intent createShareIntent() {
        final String share = "https://play.google.com/store/apps/details?id=" + BaseApplication.getPackageNameStatic();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, share);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getAppName() + " App");
        return shareIntent;
    }

    /**
     * Uses the same subject as createShareIntent, but the caller supplies the body text.
     */
    public static Intent createShareTextIntent(String share) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, share);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getAppName() + " App");
        return shareIntent;
    }

    public static boolean isLowRamDevice(Context context) {
        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mgr != null) {
            return mgr.isLowRamDevice();
        }
        return false;
    }

    public static boolean isCharging(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last value at once without subscribing, so there is nothing to unregister.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        if (batteryStatus == null) {
            BaseApplication.assertFail();
            return false;
        }
        return isChargingFromIntent(context, batteryStatus);
    }

    public static boolean isChargingFromIntent(Context context, Intent batteryStatus) {
        // EXTRA_PLUGGED is 0 on battery and a positive plug type when connected. A missing extra
        // reads as -1, is asserted against, and then counts as not charging.
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        BaseApplication.assertCondition(chargePlug != -1);

        return (chargePlug > 0);
    }

    public static void setKeepScreenOn(Activity activity, boolean set) {
        if (set) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    public static int getThemeColor(Context context, int resId, int defaultColor){
        return resolveThemeColor(context, resId, defaultColor);
    }

    public static int getThemeColorWithDefault(Context context, int resId){
        return resolveThemeColor(context, resId, 0xFF0000);
    }

    /**
     * resId is a theme attribute rather than a color resource, and it is resolved against the
     * context's theme. The TypedArray is recycled after reading, and defaultColor is returned when
     * the attribute is absent.
     */
    public static int resolveThemeColor(Context context, int resId, int defaultColor){
        int color = defaultColor;
        TypedArray typedArray = context.getTheme()
                .obtainStyledAttributes(new int[] { resId });

        if(typedArray != null){
            color = typedArray.getColor(0, defaultColor);
            typedArray.recycle();
        } else {
            BaseApplication.assertFail();
        }
        return color;
    }

    public static boolean isModernNonLowRamDevice(Context context) {
        return (Build.VERSION.SDK_INT >= 21) && (!isLowRamDevice(context));
    }

    /**
     * Turn a SparseIntArray into a regular int array.
     */
    public static int[] toIntArray(SparseIntArray source) {
        // Copies only the values, in ascending key order, and drops the keys: {5→7, 2→9} gives [9,
        // 7].
        int[] intArray = new int[source.size()];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = source.valueAt(i);
        }
        return intArray;
    }

    public static boolean writeCacheFile(Context context, String subdir, String fileName, byte[] contents) {
        try {
            File cacheDir = context.getCacheDir();
            File folder = new File(cacheDir, subdir);
            // mkdirs also creates missing parents. Its result is ignored and the directory is
            // checked again instead, which also succeeds if another thread created it first.
            if (!folder.isDirectory()) {
                folder.mkdirs();
                if (!folder.isDirectory()) {
                    Logger2.error(LOG_TAG, "Failed to create dir: " + folder.getAbsolutePath());
                    return false;
                }
            }
            File cacheFile = new File(folder, fileName);
            // FileOutputStream truncates an existing file, so writing again replaces the old
            // contents. close still runs in finally if write throws.
            FileOutputStream out = new FileOutputStream(cacheFile);
            try {
                out.write(contents);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            // Never expected
            Logger2.error(LOG_TAG, e.toString());
            BaseApplication.assertFailWith(e);
            return false;
        }
    }

    public static byte[] readCacheFile(Context context, String subdir, String fileName, long maxFileSize) {
        try {
            File cacheDir = context.getCacheDir();
            File folder = new File(cacheDir, subdir);
            if (!folder.isDirectory()) {
                return null;
            }
            File cacheFile = new File(folder, fileName);
            if (!cacheFile.isFile()) {
                return null;
            }
            FileInputStream in = new FileInputStream(cacheFile);
            // Checking the length against maxFileSize before allocating means an unexpectedly
            // large file cannot force a huge buffer. An oversized file reads as null, the same as
            // a missing one.
            if (cacheFile.length() > maxFileSize) {
                // Too large. Something went wrong.
                in.close();
                return null;
            }
            int size = (int) cacheFile.length();
            byte[] buffer = new byte[size];

            in.read(buffer);
            in.close();

            return buffer;
        } catch (Exception e) {
            // Never expected
            Logger2.error(LOG_TAG, e.toString());
            BaseApplication.assertFailWith(e);
            return null;
        }
    }

    public static void deleteCacheFile(Context context, String subdir, String fileName) {
        try {
            File cacheDir = context.getCacheDir();
            File folder = new File(cacheDir, subdir);
            if (!folder.isDirectory()) {
                // Nothing to do.
                return;
            }
            File cacheFile = new File(folder, fileName);
            if (!cacheFile.isFile()) {
                // Nothing to do.
                return;
            }
            cacheFile.delete();
        } catch (Exception e) {
            // Never expected
            Logger2.error(LOG_TAG, e.toString());
            BaseApplication.assertFailWith(e);
        }
    }

    public static boolean hasCacheFile(Context context, String subdir, String fileName) {
        try {
            File cacheDir = context.getCacheDir();
            File folder = new File(cacheDir, subdir);
            if (!folder.isDirectory()) {
                return false;
            }
            File cacheFile = new File(folder, fileName);
            // isFile makes a directory with the same name count as absent.
            if (!cacheFile.isFile()) return false;

            return true;
        } catch (Exception e) {
            // Never expected
            Logger2.error(LOG_TAG, e.toString());
            BaseApplication.assertFailWith(e);
            return false;
        }
    }

    /**
     * Get a folder in the app's primary external files dir, creating it if needed.
     */
    public static File getExternalDir(Context context, String folderName) throws IOException {
        // Index 0 of getExternalFilesDirs is the primary external storage; secondary volumes
        // follow it.
        File[] dirs = context.getExternalFilesDirs(null);
        if ((dirs == null) || (dirs.length < 1)) {
            throw new IOException("AU:323");
        }
        File mediaDir = new File(dirs[0], folderName);
        if (mediaDir.exists() || mediaDir.isDirectory()) {
            return mediaDir;
        } else {
            // mkdir creates only the last path segment, so folderName must be a single name
            // directly under the external files dir.
            boolean isCreated = mediaDir.mkdir();
            if (!isCreated) {
                throw new IOException("AU:332");
            }
        }
        return mediaDir;
    }

    public static void hideKeyboard(View view) {
        // Hides the keyboard for the window that the view is attached to, using the view's window
        // token.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
