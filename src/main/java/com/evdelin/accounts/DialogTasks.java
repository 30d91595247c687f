package com.evdelin.accounts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.AppResources;
import com.evdelin.browse.BaseMusicApplication;

import java.util.Objects;

public class DialogTasks {
    /**
     * Throwing Error on the main thread ends the process unless something catches it.
     */
    public static class CrashTask implements Runnable {
        @Override
        public void run() {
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

        /**
         * Holds the reference until run, then shows the dialog under the tag "ufragment".
         */
        private android.support.v4.app.j activity;

        public ShowDialogTask(android.support.v4.app.j fm) {
            this.activity = fm;
        }

        @Override
        public void run() {
            UnsupportedVersionDialog dialog = new UnsupportedVersionDialog();
            dialog.a(activity.i(), "ufragment");
        }

        public static class UnsupportedVersionDialog extends android.support.v4.app.i {

            @Override
            public Dialog d(Bundle savedInstanceState) {

                // Throws at once if t() returns null.
                android.support.v7.app.d_2.a_2 builder = new android.support.v7.app.d_2.a_2(Objects.requireNonNull(t()));

                builder.a(BaseApplication.getAppName());

                builder.b("This version of the app is no longer supported. Please update.");

                // The button has no listener. Closing the dialog goes through onDismiss.
                builder.a(AppResources.LibraryStrings.zmp_ok,
                        null);

                return builder.b();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                BaseMusicApplication.exitApp();
            }
        }
    }
}
