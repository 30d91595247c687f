/*
 * Runnables meant to be posted to the main thread to end the app. One throws an Error, one calls
 * exitApp, and one shows a modal update notice that exits the app once it is dismissed. The tasks
 * share no state. The dialog task keeps the activity it was given and uses that activity's
 * fragment manager when run() fires, so the activity must still be able to take a fragment at that
 * time.
 */
package com.evdelin.accounts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;
import com.evdelin.browse.BaseMusicApplication;

import java.util.Objects;

public class DialogTasks {
    public static class CrashTask implements Runnable {
        @Override
        public void run() {
            // Error is not an Exception, so handlers that catch Exception do not stop it, and it
            // propagates out of the main thread's message loop.
            throw new Error();
        }
    }

    public static class DismissTask implements Runnable {
        @Override
        public void run() {
            BaseMusicApplication.exitApp();
        }
    }

    public static class ShowDialogTask implements Runnable {

        private android.support.v4.app.FragmentActivity activity;

        public ShowDialogTask(android.support.v4.app.FragmentActivity fm) {
            this.activity = fm;
        }

        @Override
        public void run() {
            UnsupportedVersionDialog dialog = new UnsupportedVersionDialog();
            // The "ufragment" tag is the name the fragment manager stores this dialog under.
            dialog.show(activity.getSupportFragmentManager(), "ufragment");
        }

        public static class UnsupportedVersionDialog extends android.support.v4.app.DialogFragment {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                // Throws at once if getActivity() returns null.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()));

                builder.setTitle(BaseApplication.getAppName());

                builder.setMessage("This version of the app is no longer supported. Please update.");

                // A null listener means the button only dismisses the dialog, which then leads
                // into onDismiss below.
                builder.setPositiveButton(R.string.zmp_ok,
                        null);

                return builder.create();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                // Every dismissal path, whether the OK button or the back key, ends the app.
                BaseMusicApplication.exitApp();
            }
        }
    }
}
