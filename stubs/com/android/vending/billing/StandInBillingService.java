/*
 * Stand-in for Google Play's in-app billing service, which can't be had here and is not rebuilt.
 * It answers every purchase query with success and no owned items: nothing is ever bought.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StandInBillingService extends Service {

    /** The action that apps bind Google Play's billing service with. */
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
