/*
 * Drives the sleep-timer row of the settings activity through its dialog and checks the SleepTimer
 * singleton it starts and stops. The music service, session and await come from ScreenTest. The
 * dialog is reached by its fragment tag after the row click. The @After stops the timer so a
 * running one never carries into the next test.
 */
package com.evdelin.mediarenderer.ui;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;

import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.UpnpCastSettingsActivity;
import com.evdelin.mediarenderer.SessionShadows;
import com.evdelin.mediarenderer.playback.SleepTimer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.evdelin.app.zooter.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sleep-timer dialog of the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp",
        shadows = {SessionShadows.Session.class, SessionShadows.Controller.class, SessionShadows.Transport.class})
public class SleepTimerDialogTest extends ScreenTest {

    // SleepTimer is a singleton from getInstance, so a timer left running here would break the
    // first assertNull of any later test in the same process.
    @After
    public void stopTimer() {
        SleepTimer.getInstance().stopTimer(context);
    }

    private static AlertDialog dialog(AppCompatActivity activity) throws InterruptedException {
        // The row click does not add the fragment straight away, so this waits until the fragment
        // manager holds it under the tag before its dialog is read.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("sleeptimer.dialog.tag") != null);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sleeptimer.dialog.tag");
        assertNotNull(fragment);
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void theSwitchOpensTheDialogWhichStartsTheTimerAndTheSwitchStopsIt() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(UpnpCastSettingsActivity.class);
        // Null remaining text is how the tests tell that no timer is running.
        assertNull(SleepTimer.getInstance().getRemainingText());

        row(activity, "Sleep timer").performClick();
        AlertDialog dialog = dialog(activity);
        ((RadioButton) dialog.findViewById(R.id.dialog_sleep_timer_minutes_30)).setChecked(true);
        // This click toggles the play-last-song checkbox, and the assertion on getPlayToEnd below
        // expects it to end up off.
        dialog.findViewById(R.id.dialog_sleep_timer_playlastsongtoend_cb).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> SleepTimer.getInstance().getRemainingText() != null);
        // The 30-minute button checked above is stored as 30 × 60 = 1800 seconds.
        assertEquals(1800, SleepTimer.getInstance().getDurationSeconds(context));
        assertEquals(false, SleepTimer.getInstance().getPlayToEnd(context));
        String remaining = SleepTimer.getInstance().getRemainingText();
        // The text may be read right at start ("30:00") or once a few seconds have gone ("29:.."),
        // so both forms pass.
        assertTrue(remaining, remaining.startsWith("29:") || remaining.equals("30:00"));

        // Off: the timer stops
        row(activity, "Sleep timer").performClick();
        await(() -> SleepTimer.getInstance().getRemainingText() == null);
        assertNull(SleepTimer.getInstance().getRemainingText());

        // On again, then Cancel: no timer, and the switch is off again
        row(activity, "Sleep timer").performClick();
        dialog = dialog(activity);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> true);
        assertNull(SleepTimer.getInstance().getRemainingText());
        // Cancel must also put the row's switch back to off, not only leave the timer unset.
        assertEquals(false, ((android.widget.Checkable) row(activity, "Sleep timer").findViewById(android.R.id.switch_widget)).isChecked());
    }
}
