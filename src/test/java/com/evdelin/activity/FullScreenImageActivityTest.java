/*
 * Robolectric tests of the full-screen image screen and of how the application opens it. The first
 * test follows the SYSTEM_UI_FLAG_FULLSCREEN bit of the decor view through taps and Home,
 * advancing the main looper between steps so that delayed work can run. The second calls
 * showFullScreenImage on the application and reads the intents it starts, before and after the
 * animation preference is turned off.
 */
package com.evdelin.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.evdelin.app.radio.R;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.util.MenuKeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-screen image: it opens without system bars, a tap shows them, a tap on the image then
 * hides them again, and Home closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenImageActivityTest {

    private static boolean fullScreen(FullScreenImageActivity activity) {
        // The mask tests only the fullscreen flag, so other system UI flags on the decor view do
        // not affect the result.
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void tapsLeaveAndReenterFullScreenAndHomeCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenImageActivity.class)
                .putExtra("image-url", "file:///android_asset/none.png");
        // setup() runs the whole create, start and resume sequence, so the screen is already in
        // its opening state when the first check runs.
        FullScreenImageActivity activity = Robolectric.buildActivity(FullScreenImageActivity.class, intent)
                .setup().get();
        ImageView image = activity.findViewById(R.id.full_screen_image_activity_imageview);
        assertTrue(fullScreen(activity));

        // A tap on the image while full screen clears the flag at once, with no looper time
        // needed.
        image.performClick();
        assertFalse(fullScreen(activity));
        // The looper is advanced 200 ms between taps, and the second tap is checked only after
        // another 200 ms, so hiding the bars again may happen through posted work.
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        image.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(fullScreen(activity));

        // Home is delivered as a MenuKeyEvent carrying android.R.id.home, and isFinishing is read
        // only after 300 ms of looper time, leaving room for a delayed finish.
        activity.onOptionsItemSelected(new MenuKeyEvent(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensWithTheAnimationThatTheLookAndFeelSettingAllows() {
        FullScreenImageActivity from = Robolectric.setupActivity(FullScreenImageActivity.class);
        View art = from.findViewById(R.id.full_screen_image_activity_imageview);
        BaseMusicApplication app = (BaseMusicApplication) from.getApplication();

        // With the preference at its default, the started intent carries both the URL and the
        // transition name, so the animated path was taken.
        app.showFullScreenImage(from, "http://radio.test/jazz.png", art, "art");
        Intent animated = shadowOf(from).getNextStartedActivity();
        assertEquals("http://radio.test/jazz.png", animated.getStringExtra("image-url"));
        assertEquals("art", animated.getStringExtra("transition-name"));

        // commit() writes synchronously, so the next call already reads the animation as turned
        // off.
        PreferenceManager.getDefaultSharedPreferences(from).edit()
                .putBoolean(from.getString(R.string.pref_upnpcast_app_animate_to_fullscreen_activity), false).commit();
        app.showFullScreenImage(from, "http://radio.test/jazz.png", art, "art");
        // Only the transition name is dropped; an intent with the URL is still expected to be
        // started.
        assertNull(shadowOf(from).getNextStartedActivity().getStringExtra("transition-name"));
    }
}
