/*
 * Collects free-text feedback and sends it through an email app, optionally followed by a
 * system-information block. onCreate wires the toolbar and a checkbox whose clicks switch a
 * read-only info view between generated system info and a placeholder label. When the send menu
 * item is chosen, sendFeedback reads whatever that info view currently shows and appends it to the
 * message only while the checkbox is checked, so the user sees the exact text that will be sent.
 */
package com.evdelin.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evdelin.app.radio.R;
import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper;

public class FeedbackActivity extends ThemedActivity {

    private EditText feedbackText;
    private TextView sysInfoText;
    private CheckBox sysInfoCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Replaces the default up arrow with a close icon; selecting it finishes the activity
            // in onOptionsItemSelected.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_vd_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        feedbackText = (EditText) findViewById(R.id.feedback_activity_feedback_tv);
        sysInfoText = (TextView) findViewById(R.id.feedback_activity_sysinfo_tv);
        sysInfoCheckBox = (CheckBox) findViewById(R.id.feedback_activity_sysinfo_checkbox);

        sysInfoCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(View v) {
                boolean checked = sysInfoCheckBox.isChecked();
                if (checked) {
                    showSystemInfo();
                } else {
                    // Unchecking restores the placeholder label; that label is never sent, because
                    // sendFeedback appends the info only while the box is checked.
                    sysInfoText.setText("SYSTEM INFO");
                }
            }
        });

        // The click listener only fires on user taps, so a box that starts out checked needs its
        // info filled in here.
        if (sysInfoCheckBox.isChecked()) {
            showSystemInfo();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Does not call setIntent, so showSystemInfo keeps reading the extra from the intent that
        // first created the activity.
        super.onNewIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.feedback_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            android.support.v4.app.ActivityCompat.finishAfterTransition(this);
            return true;
        } else if (item.getItemId() == R.id.feedback_activity_send_feedback) {
            sendFeedback();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendFeedback() {
        String body = feedbackText.getText().toString();
        String sysInfo = sysInfoText.getText().toString();


        // ACTION_SENDTO with a mailto URI limits the handlers to email apps; the subject is the
        // application name followed by " Feedback".
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"));
        email.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getAppName() + " Feedback");

        StringBuilder messageText = new StringBuilder(body);
        // The info block goes after six blank lines and a dashed separator so it stays visually
        // apart from the user's own text.
        if (sysInfoCheckBox.isChecked() && sysInfoCheckBox.isChecked()) {
            messageText.append("\n\n\n\n\n\n");
            messageText.append("------------------------------------\n");
            messageText.append("SYSTEM INFO\n\n");
            messageText.append(sysInfo);
        }
        email.putExtra(Intent.EXTRA_TEXT, messageText.toString());

        try {
            startActivity(email);
        } catch (ActivityNotFoundException e) {
            DialogHelper.showMessage(this, "Email app not available");
        }
    }


    /**
     * Builds the text from the application's report tag, then, if the launching intent carried
     * EXTRA_TEXT, a newline and that text; for tag T and extra E the view shows T, a line break,
     * then E.
     */
    private void showSystemInfo() {
        StringBuilder sysInfo = new StringBuilder(BaseApplication.getReportTag(this));
        String sysInfoIntentText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (sysInfoIntentText != null) {
            sysInfo.append("\n");
            sysInfo.append(sysInfoIntentText);
        }
        sysInfoText.setText(sysInfo.toString());
    }
}
