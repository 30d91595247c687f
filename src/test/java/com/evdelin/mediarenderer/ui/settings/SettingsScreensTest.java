package com.evdelin.mediarenderer.ui.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelin.accounts.RendererManager;
import com.evdelin.browse.MediaFragmentFactory;
import com.evdelin.fake.LibraryTestApp;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback3.CastPlaybackSettings;
import com.evdelin.queue.PlayerController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The renderer settings screens as the app opens them, each setting changed on screen and read
 * back by the code that uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LibraryTestApp.class)
public class SettingsScreensTest {

    @Before
    public void setUp() throws Exception {
        RendererManager.initSettings(RuntimeEnvironment.getApplication(), new MediaFragmentFactory());
        // A new start of the app: the queue is made afresh from the stored settings.
        Field instance = PlayerController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The row of the settings list that shows this title. */
    static View row(Activity activity, String title) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = find(activity.getWindow().getDecorView(), title);
        assertNotNull("no row " + title, row);
        return row;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            while (!(row.getParent() instanceof RecyclerView)) {
                row = (View) row.getParent();
            }
            return row;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void queueSettingsReachTheQueue() {
        Activity activity = Robolectric.setupActivity(QueueSettingsActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Queue Settings", ((android.support.v7.app.AppCompatActivity) activity)
                .getSupportActionBar().getTitle());
        assertTrue(PlayerController.getInstance().isBuffering());

        row(activity, activity.getString(R.string.routes_pref_title_save_queue_on_exit)).performClick();
        row(activity, activity.getString(R.string.routes_pref_title_show_shuffle_repeat_icons)).performClick();

        // isBuffering() reports the queue's save-on-exit flag.
        assertFalse(PlayerController.getInstance().isBuffering());
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_key_save_queue_on_exit), true));
        assertFalse(CastPlaybackSettings.isShowShuffleRepeatIcons(RuntimeEnvironment.getApplication()));
    }
}
