/*
 * Shows a dialog with two rows for picking a Chromecast model. The choice, as the code "ccv1" or
 * "ccv2", goes to the hosting SelectOutputDeviceActivity together with the route ID and finish
 * flag. newInstance sets both fields, onSaveInstanceState writes them to the bundle, and
 * onCreateDialog reads them back, so the values survive the fragment being recreated.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.evdelin.mediarenderer.R;

public class ChromecastTypeDialogFragment extends android.support.v4.app.DialogFragment {
    private String routeId = null;
    private boolean finishActivity = false;

    /**
     * The fields are set directly rather than through arguments, so a fragment recreated by the
     * system gets them only from the saved state bundle.
     */
    public static ChromecastTypeDialogFragment newInstance(String routeId, boolean finishActivity) {
        ChromecastTypeDialogFragment dialogFragment = new ChromecastTypeDialogFragment();
        dialogFragment.routeId = routeId;
        dialogFragment.finishActivity = finishActivity;
        return  dialogFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("routeid", routeId);
        state.putBoolean("finishactivity", finishActivity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The bundle is null on first creation, so the values from newInstance are kept; after a
        // recreation the saved ones replace the defaults.
        if (savedInstanceState != null) {
            routeId = savedInstanceState.getString("routeid", null);
            finishActivity = savedInstanceState.getBoolean("finishactivity", false);
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customLayout = inflater.inflate(R.layout.select_cast_device_type_dialog_fragment, null);
        View row1 = customLayout.findViewById(R.id.select_cast_device_row1);
        row1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDeviceType("ccv1");
            }
        });
        View row2 = customLayout.findViewById(R.id.select_cast_device_row2);
        row2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDeviceType("ccv2");
            }
        });

        builder.setView(customLayout);
        builder.setTitle(R.string.media_renderer_device_select_chromecast_model);
        return builder.create();
    }

    private void selectDeviceType(String typeCode) {
        // With any other host activity the selection goes nowhere, but the dialog still closes.
        if (getActivity() instanceof SelectOutputDeviceActivity) {
            Activity activity = getActivity();
            ((SelectOutputDeviceActivity) activity).selectDevice(routeId, typeCode, finishActivity);
        }
        getDialog().cancel();
    }
}
