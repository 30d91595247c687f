package com.evdelin;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as its host: the Application that the
 * manifest names, then the launcher activity (or the activity named by -Dlaunch.activity, or the
 * one that takes the intent action named by -Dlaunch.action), with the app's bound services
 * started for the screens that bind them. Once the screen has settled it
 * prints the title and every visible text and saves the window as target/screen.png.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        startBoundServices(context);
        Intent intent = launchIntent(context);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        settle();

        CharSequence title = activity instanceof AppCompatActivity
                && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Activity: " + activityClass.getName());
        System.out.println("Title: " + title);
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static Intent launchIntent(Context context) {
        String activity = System.getProperty("launch.activity");
        if (activity != null) {
            return new Intent().setClassName(context, activity);
        }
        Intent query = new Intent(System.getProperty("launch.action", Intent.ACTION_MAIN))
                .setPackage(context.getPackageName());
        if (Intent.ACTION_MAIN.equals(query.getAction())) {
            query.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(query, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("No activity of the manifest takes " + query);
        }
        return new Intent(query).setClassName(context, found.get(0).activityInfo.name);
    }

    /**
     * Android starts a bound service for its client; Robolectric does not. The app's screens bind
     * its services (the media browser service, the UPnP service), so each service of the manifest
     * that gives a binder is created and handed to them as Android would.
     */
    private static void startBoundServices(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo serviceInfo : info.services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(serviceInfo.name);
            Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClassName(context, serviceInfo.name);
            Service service = Robolectric.buildService(serviceClass, bind).create().get();
            IBinder binder = service.onBind(bind);
            if (binder != null) {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                        new ComponentName(context, serviceClass), binder);
            }
        }
    }

    /** Lets the main thread and the background loads run until the screen has had time to fill. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
