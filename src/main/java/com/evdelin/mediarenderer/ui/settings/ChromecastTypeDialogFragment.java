package com.evdelin.mediarenderer.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.evdelin.mediarenderer.R2;

/**
 * Asks which Chromecast model a route is and passes the choice back to SelectOutputDeviceActivity.
 */
public class ChromecastTypeDialogFragment extends android.support.v4.app.i {
    private String routeId = null;
    private boolean finishActivity = false;

    /**
     * Fields are set directly rather than through an arguments bundle. They survive recreation
     * only because b() writes them to the saved state.
     */
    public static ChromecastTypeDialogFragment newInstance(String routeId, boolean finishActivity) {
        ChromecastTypeDialogFragment dialogFragment = new ChromecastTypeDialogFragment();
        dialogFragment.routeId = routeId;
        dialogFragment.finishActivity = finishActivity;
        return  dialogFragment;
    }

    /**
     * These keys must match the ones d() reads back.
     */
    @Override
    public void b(Bundle state) {
        super.b(state);
        state.putString("routeid", routeId);
        state.putBoolean("finishactivity", finishActivity);
    }

    @Override
    public Dialog d(Bundle savedInstanceState) {
        // A null bundle means first creation, so the values from newInstance are kept. Otherwise
        // the fields are restored with null and false as defaults.
        if (savedInstanceState != null) {
            routeId = savedInstanceState.getString("routeid", null);
            finishActivity = savedInstanceState.getBoolean("finishactivity", false);
        }

        android.support.v7.app.d_2.a_2 builder = new android.support.v7.app.d_2.a_2(t());
        LayoutInflater inflater = t().getLayoutInflater();
        View customLayout = inflater.inflate(R2.LayoutRes.select_cast_device_type_dialog_fragment, null);
        View row1 = customLayout.findViewById(R2.IdRes.select_cast_device_row1);
        row1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDeviceType("ccv1");
            }
        });
        View row2 = customLayout.findViewById(R2.IdRes.select_cast_device_row2);
        row2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDeviceType("ccv2");
            }
        });

        builder.b(customLayout);
        builder.a(R2.StringRes.media_renderer_device_select_chromecast_model);
        return builder.b();
    }

    /**
     * Only a SelectOutputDeviceActivity host receives the choice. The dialog is cancelled either
     * way.
     */
    private void selectDeviceType(String typeCode) {
        if (t() instanceof SelectOutputDeviceActivity) {
            Activity activity = t();
            ((SelectOutputDeviceActivity) activity).selectDevice(routeId, typeCode, finishActivity);
        }
        h().cancel();
    }
}
