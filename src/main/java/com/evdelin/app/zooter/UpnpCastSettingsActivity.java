/*
 * Hosts the top-level settings screen. It sets up the toolbar with an up button, places
 * UpnpCastSettingsFragment in the settings container, and recreates itself on resume when the
 * resolved theme no longer matches. A hidden layout counts taps since the last onStart; past a
 * threshold it reveals a view that opens InAppPurchaseActivity with the debug extra set.
 */
package com.evdelin.app.zooter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.evdelin.activity.InAppPurchaseActivity;
import com.evdelin.activity.ThemedActivity;
import com.evdelin.app.radio.R;
import com.evdelin.util2.Analytics;
import com.evdelin.util2.ThreadUtils;

public class UpnpCastSettingsActivity extends ThemedActivity {
    private GestureDetectorCompat touchHandler;
    private View hiddenBillingView;
    /**
     * Taps on the hidden layout since the last onStart.
     */
    private int hiddenTapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings_tc);
        }

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // a fresh start keeps a single copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.upnpcast_activity_settings_fragment, new UpnpCastSettingsFragment())
                    .commit();
        }

        setMusicVolumeStream();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops one nested settings screen if any is on the back stack, and closes the
                // activity only when none remain.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        hiddenTapCount = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.create(this).logScreen("Settings");

        // When themeRes no longer equals resolveTheme(), the activity is recreated 100 ms later;
        // the recreate is skipped if by then the activity is finishing or destroyed.
        if (themeRes != resolveTheme()) {
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed() && !isFinishing()) {
                        UpnpCastSettingsActivity.this.recreate();
                    }
                }
            }, 100L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        touchHandler = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchHandler != null) {
            touchHandler.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    private void setMusicVolumeStream() {
        // Wires both views of the hidden entry: the layout counts taps, and the revealed view
        // opens the purchase screen.
        hiddenBillingView =  findViewById(R.id.upnpcast_activity_hidden_billing);
        // Repeated taps on the hidden layout reveal the debug billing entry
        findViewById(R.id.upnpcast_activity_hidden_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Post-increment compares the old count, so taps 1 to 16 see 0 to 15 and the view
                // becomes visible on the 17th tap and stays visible on later taps.
                if (hiddenTapCount++ > 15) {
                    hiddenBillingView.setVisibility(View.VISIBLE);
                }
            }
        });
        hiddenBillingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentIap = new Intent(UpnpCastSettingsActivity.this, InAppPurchaseActivity.class);
                // The debug extra is set to true on every launch from this entry.
                intentIap.putExtra("debug", true);
                startActivity(intentIap);
            }
        });
    }
}
