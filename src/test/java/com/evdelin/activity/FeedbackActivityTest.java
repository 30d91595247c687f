/*
 * Robolectric tests of the feedback screen: open() starts FeedbackActivity with a context line in
 * EXTRA_TEXT, and send() types the feedback, clicks the send menu item and returns the intent the
 * activity then started. The system-info checkbox starts unticked, so each test clicks it an odd
 * or even number of times to decide whether the email body carries the system-info block shown on
 * screen.
 */
package com.evdelin.activity;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evdelin.app.radio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feedback screen composes an email of the user's text, with the system info when it is
 * ticked.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private FeedbackActivity open() {
        // Both tests start from the extra "Path: Radios", which the on-screen system info is
        // expected to end with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "Path: Radios");
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private static Intent send(FeedbackActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.feedback_activity_feedback_tv)).setText(text);
        // Clicking the menu item runs the screen's own send action, so the email intent is built
        // exactly as a user's tap would build it.
        shadowOf(activity).clickMenuItem(R.id.feedback_activity_send_feedback);
        // getNextStartedActivity gives null if the send action started nothing, and the callers
        // then fail on their first read of the intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sendsTheTextWithSystemInfo() {
        FeedbackActivity activity = open();
        CheckBox sysInfo = activity.findViewById(R.id.feedback_activity_sysinfo_checkbox);
        // One click ticks the box, which fills the info view with the gathered details followed by
        // the context line from the extra.
        sysInfo.performClick();
        String shown = ((TextView) activity.findViewById(R.id.feedback_activity_sysinfo_tv)).getText().toString();
        assertTrue(shown, shown.contains("IID=") && shown.contains("Usable Network Interfaces=")
                && shown.endsWith("\nPath: Radios"));

        Intent email = send(activity, "Station list is empty");
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("Raydio Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Station list is empty\n"));
        // The body must end with the heading, a blank line and exactly the text that was on
        // screen, so what the user saw is what gets sent.
        assertTrue(body, body.endsWith("SYSTEM INFO\n\n" + shown));
    }

    @Test
    public void sendsTheTextAloneWhenSystemInfoIsUnticked() {
        FeedbackActivity activity = open();
        CheckBox sysInfo = activity.findViewById(R.id.feedback_activity_sysinfo_checkbox);
        sysInfo.performClick();
        // A second click unticks the box again and the info view falls back to its bare heading.
        sysInfo.performClick();
        assertEquals("SYSTEM INFO", ((TextView) activity.findViewById(R.id.feedback_activity_sysinfo_tv)).getText().toString());

        // Unticked, the body is the typed text alone, with no trailing newline or heading added.
        assertEquals("Works well", send(activity, "Works well").getStringExtra(Intent.EXTRA_TEXT));
    }
}
