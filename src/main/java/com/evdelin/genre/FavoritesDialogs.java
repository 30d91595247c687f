package com.evdelin.genre;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v4.app.j;
import android.support.v7.app.d_2;
import android.widget.Toast;

import com.evdelin.app.BaseApplication;
import com.evdelin.radio.R;
import com.evdelin.accounts.AuthManager;
import com.evdelin.stations.dialog.AddStationDialogFragment;
import com.evdelin.stations.dialog.RatingDialogFragment;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.AudioEntryImpl;

import java.util.Objects;

/**
 * Each action is gated on sign-in. When signed out, a sign-in dialog is shown instead, and its
 * kind code picks the message.
 */
public class FavoritesDialogs {
    public static void addToFavorites(j activity, MediaNode entity) {
        if (!AuthManager.isSignedIn()) {
            // "F" selects the favourites message.
            SignInDialogFragment.newInstance("F")
                    .a(activity.i(), "ensuresignedindlg");
        } else {
            RadioProvider.wrapItem(entity);
            Toast.makeText(activity, activity.getString(R.string.zmp_added_to_favs), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showCreateStationDialog(j activity) {
        if (!AuthManager.isSignedIn()) {
            SignInDialogFragment.newInstance("M")
                    .a(activity.i(), "ensuresignedindlg");
        } else {
            AddStationDialogFragment.newInstance()
                    .a(activity.i(), "addstationdialogfragment");
        }
    }

    public static void showEditStationDialog(j activity, ContainerEntry entry) {
        if (!AuthManager.isSignedIn()) {
            SignInDialogFragment.newInstance("M")
                    .a(activity.i(), "ensuresignedindlg");
        } else {
            RadioProvider.updateStationInBackground(entry, "sometitle");
        }
    }

    public static void showRatingDialog(j activity, MediaNode entry) {
        // Only AudioEntryImpl can be rated. Other entries fail the assertion and return before the
        // sign-in check, so no dialog appears.
        if (!(entry instanceof AudioEntryImpl)) {
            BaseApplication.assertFail();
            return;
        }

        if (!AuthManager.isSignedIn()) {
            SignInDialogFragment.newInstance("SRTNG")
                    .a(activity.i(), "ensuresignedindlg");
        } else {
            RatingDialogFragment.newInstance((AudioEntryImpl) entry)
                    .a(activity.i(), "setratingdialogfragment");
        }
    }

    public static class SignInDialogFragment extends i {
        /**
         * The kind is stored under "kc". "M" gives the custom station text and "SRTNG" the rating
         * text. Any other value, "F" included, gives the favourites text.
         */
        public static SignInDialogFragment newInstance(String kind) {
            SignInDialogFragment fragment = new SignInDialogFragment();
            Bundle args = new Bundle();
            args.putString("kc", kind);
            fragment.g(args);
            return fragment;
        }

        @Override
        public Dialog d(Bundle savedInstanceState) {
            d_2.a_2 builder = new d_2.a_2(Objects.requireNonNull(t()));

            String kind = "F";
            Bundle args = o();
            if (args != null) {
                // Missing arguments or a missing key fall back to the favourites message.
                kind = args.getString("kc", "F");
            }

            if ("M".equals(kind)) {
                builder.b("Please sign in to create a custom station");
            } else if ("SRTNG".equals(kind)) {
                builder.b("Please sign in to add a rating this station");
            } else {
                builder.b("Please sign in to add a station to your favorites");
            }

            builder.a(R.string.zmp_sign_in_tc, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity is fetched again when the button is clicked and may be null by
                    // then. In that case sign-in is not started.
                    j activity = SignInDialogFragment.this.t();
                    if (activity != null) {
                        AuthManager.startSignIn(activity);
                    }
                }
            });
            builder.b(R.string.zmp_no_thanks, null);

            return builder.b();
        }
    }
}
