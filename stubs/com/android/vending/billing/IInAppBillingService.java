/*
 * Stand-in for Google Play's in-app billing service interface, which no registry serves. It holds
 * only the members that the app calls; billing itself is not rebuilt.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * The owned items of the given type: RESPONSE_CODE and INAPP_PURCHASE_ITEM_LIST.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;
}
