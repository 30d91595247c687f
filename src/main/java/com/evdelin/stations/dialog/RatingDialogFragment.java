package com.evdelin.stations.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.BaseDialogFragment;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.media.R;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.genre.BroadcastHelper;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.ThreadUtils;

public class RatingDialogFragment extends BaseDialogFragment {
    /**
     * Held statically, not in the arguments Bundle, so only one rating dialog can be open at a
     * time. newInstance asserts it is unset, and both onDismiss and dismissAllowingStateLoss()
     * clear it so the next newInstance passes that check.
     */
    private static AudioEntryImpl station;

    private ViewGroup formLayout;

    private ViewGroup busyLayout;
    private TextView busyMessage;
    private ZooterRadioProvider.StationTaskRunner pendingRequest;
    /**
     * Runs on the main thread. It hides the busy view and drops the pending request before acting,
     * so a second result cannot act on a stale request. Code 0 calls dismiss(); any other code shows the
     * message, but only while getActivity() returns non-null.
     */
    private Callbacks.ErrorCallback requestCallback = new Callbacks.ErrorCallback() {
        @Override
        public void onFailure(int callCode, String message) {
            ThreadUtils.assertMainThread();
            setBusy(false, null);
            clearPendingRequest();

            if (callCode == 0) {
                RatingDialogFragment.this.dismiss();
            } else {
                FragmentActivity activity = RatingDialogFragment.this.getActivity();
                if (activity != null) {
                    DialogHelper.showMessage(activity, message);
                }
            }
        }
    };

    public RatingDialogFragment() {
    }

    /**
     * Precondition: the previous dialog's station was cleared; otherwise an assertion fails and
     * the shared station is overwritten.
     */
    public static RatingDialogFragment newInstance(AudioEntryImpl station) {
        if (RatingDialogFragment.station != null) {
            BaseApplication.assertFail();
        }
        RatingDialogFragment.station = station;

        Bundle args = new Bundle();
        RatingDialogFragment result = new RatingDialogFragment();
        result.setArguments(args);
        return result;
    }

    private void clearPendingRequest() {
        ThreadUtils.isMainThread();

        if (pendingRequest != null) {
            pendingRequest.setListener(null);
            pendingRequest = null;
        }
    }

    /**
     * Does nothing until setupView has found both layouts. A null message keeps the previous text.
     * The form goes INVISIBLE rather than GONE so it keeps its layout space while the busy view
     * shows.
     */
    private void setBusy(boolean show, String message) {
        if ((busyLayout == null) || (formLayout == null)) {
            return;
        }
        busyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        formLayout.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

        if (message != null) {
            busyMessage.setText(message);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.set_rating_dialog_fragment;
    }

    @Override
    public void configureBuilder(AlertDialog.Builder builder) {
        if (station == null) {
            builder.setTitle(R.string.zmp_rate_this_station);
        } else {
            builder.setTitle(R.string.zmp_rate_this_station);
        }
        builder.setNegativeButton(R.string.zmp_cancel, null);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void setupView(final AlertDialog dialog, View root, Bundle savedInstanceState) {
        dialog.getContext();

        formLayout = (ViewGroup) root.findViewById(R.id.add_station_dlg_frag_form_layout);

        busyLayout = (ViewGroup) root.findViewById(R.id.add_station_dlg_frag_busy_layout);
        busyMessage = (TextView) root.findViewById(R.id.add_station_dlg_frag_busy_message);

        // Ratings passed to rate: green 3, yellow 2, red 1.
        bindRatingButton(root, R.id.set_rating_green_button, 3);
        bindRatingButton(root, R.id.set_rating_yellow_button, 2);
        bindRatingButton(root, R.id.set_rating_red_button, 1);

        AudioEntryImpl existing = station;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Cleared before super so a new dialog can be created, and the request is cancelled so its
        // callback cannot run against this one.
        station = null;
        clearPendingRequest();
        super.onDismiss(dialog);
    }

    @Override
    public void dismissAllowingStateLoss() {
        station = null;
        clearPendingRequest();
        super.dismissAllowingStateLoss();
    }

    private void bindRatingButton(View root, int buttonId, final int rating) {
        Button view = (Button) root.findViewById(buttonId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate(rating);
            }
        });
    }

    /**
     * Station is set between newInstance and dismissal; if it is unset the dialog just closes. The
     * local flags and broadcast go out before the update is sent, so views refresh even if the send
     * is slow.
     */
    private void rate(int rating) {
        if (station == null) {
            dismiss();
            return;
        }
        station.setStateFlags(rating);
        BroadcastHelper.sendEntityContentChanged();

        ZooterRadioProvider.updateRating(station, rating);

        dismiss();
    }
}
