/*
 * Gates the favourite, custom-station, edit and rating actions behind sign-in. Each entry point
 * checks AuthManager first. When the user is signed out it shows SignInDialogFragment with a kind
 * code that picks the prompt text. When the user is signed in it performs the action or opens the
 * matching dialog. Every dialog is shown through the activity's support fragment manager under a
 * fixed tag.
 */
package com.evdelin.genre;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;
import com.evdelin.accounts.AuthManager;
import com.evdelin.stations.dialog.AddStationDialogFragment;
import com.evdelin.stations.dialog.RatingDialogFragment;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.AudioEntryImpl;

import java.util.Objects;

public class FavoritesDialogs {
    public static void addToFavorites(FragmentActivity activity, MediaNode entity) {
        if (!AuthManager.isSignedIn()) {
            // Kind "F" selects the favourites prompt, which is also the fallback in
            // onCreateDialog.
            SignInDialogFragment.newInstance("F")
                    .show(activity.getSupportFragmentManager(), "ensuresignedindlg");
        } else {
            ZooterRadioProvider.addToFavourites(entity);
            Toast.makeText(activity, activity.getString(R.string.zmp_added_to_favs), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showCreateStationDialog(FragmentActivity activity) {
        if (!AuthManager.isSignedIn()) {
            // Kind "M" selects the create-custom-station prompt; the edit path below reuses it.
            SignInDialogFragment.newInstance("M")
                    .show(activity.getSupportFragmentManager(), "ensuresignedindlg");
        } else {
            AddStationDialogFragment.newInstance()
                    .show(activity.getSupportFragmentManager(), "addstationdialogfragment");
        }
    }

    public static void showEditStationDialog(FragmentActivity activity, ContainerEntry entry) {
        if (!AuthManager.isSignedIn()) {
            SignInDialogFragment.newInstance("M")
                    .show(activity.getSupportFragmentManager(), "ensuresignedindlg");
        } else {
            // When signed in, no dialog is opened; the update goes straight to the provider with a
            // fixed title string.
            ZooterRadioProvider.updateStationInBackground(entry, "sometitle");
        }
    }

    public static void showRatingDialog(FragmentActivity activity, MediaNode entry) {
        // The rating dialog takes an AudioEntryImpl, so any other MediaNode fails the assertion
        // and the method returns without showing anything, even to signed-out users.
        if (!(entry instanceof AudioEntryImpl)) {
            BaseApplication.assertFail();
            return;
        }

        if (!AuthManager.isSignedIn()) {
            SignInDialogFragment.newInstance("SRTNG")
                    .show(activity.getSupportFragmentManager(), "ensuresignedindlg");
        } else {
            RatingDialogFragment.newInstance((AudioEntryImpl) entry)
                    .show(activity.getSupportFragmentManager(), "setratingdialogfragment");
        }
    }

    public static class SignInDialogFragment extends DialogFragment {
        /**
         * The kind code goes into the fragment arguments so it survives the framework recreating
         * the fragment.
         */
        public static SignInDialogFragment newInstance(String kind) {
            SignInDialogFragment fragment = new SignInDialogFragment();
            Bundle args = new Bundle();
            args.putString("kc", kind);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // requireNonNull throws if the fragment is not attached when the dialog is built.
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));

            String kind = "F";
            Bundle args = getArguments();
            if (args != null) {
                // Missing arguments or a missing "kc" key both fall back to "F", the favourites
                // message.
                kind = args.getString("kc", "F");
            }

            if ("M".equals(kind)) {
                builder.setMessage("Please sign in to create a custom station");
            } else if ("SRTNG".equals(kind)) {
                builder.setMessage("Please sign in to add a rating this station");
            } else {
                builder.setMessage("Please sign in to add a station to your favorites");
            }

            builder.setPositiveButton(R.string.zmp_sign_in_tc, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity is looked up again at click time because the fragment may have
                    // been detached after the dialog was created.
                    FragmentActivity activity = SignInDialogFragment.this.getActivity();
                    if (activity != null) {
                        AuthManager.startSignIn(activity);
                    }
                }
            });
            // A null listener just closes the dialog.
            builder.setNegativeButton(R.string.zmp_no_thanks, null);

            return builder.create();
        }
    }
}
