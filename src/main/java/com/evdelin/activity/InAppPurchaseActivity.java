package com.evdelin.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.PurchaseManager;

/**
 * The premium upgrade screen: it shows the upgrade offer, binds Google Play's billing service and
 * has PurchaseManager ask it whether the premium item is owned, then shows the result. The "debug"
 * extra also shows the item that is asked for.
 */
public class InAppPurchaseActivity extends ThemedActivity {

    private TextView offerText;
    private boolean bound;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IInAppBillingService billing = IInAppBillingService.Stub.asInterface(binder);
            if (billing == null || isFinishing()) {
                return;
            }
            PurchaseManager.queryPurchase(InAppPurchaseActivity.this, billing, premiumSku(),
                    new Callbacks.CompletionCallback() {
                        @Override
                        public void onComplete(int code) {
                            showOffer();
                        }
                    });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUpLayout(savedInstanceState, R.layout.activity_in_app_purchase, R.id.iap_toolbar,
                R.string.pref_title_upgrade_to_premium, false);
        offerText = (TextView) findViewById(R.id.iap_offer_text);
        showOffer();

        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billingIntent.setPackage("com.android.vending");
        bound = bindService(billingIntent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(billingConnection);
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private String premiumSku() {
        return BaseApplication.getAnalyticsIdOf(getApplication());
    }

    private void showOffer() {
        String text = getString(PurchaseManager.isPurchased(this, premiumSku())
                ? R.string.zmp_you_have_already_upgraded_to_premium
                : R.string.zmp_upgrade_to_premium_for_only_x_tc);
        if (getIntent().getBooleanExtra("debug", false)) {
            text += "\n" + premiumSku();
        }
        offerText.setText(text);
    }
}
