/*
 * Robolectric tests of what the purchase screen and the app's unlock and ad state do with the
 * billing service's answer. Before each test, AsyncTask work is made to run inline and
 * RegionCheck's include list is switched on so ads count as allowed; after each, the premium flag
 * and the include list are reset, since both are shared between tests. billingService binds a
 * given binder to the billing bind intent, openPurchaseScreen shows the screen and idles the main
 * looper, and the tests then compare the offer text, PurchaseManager.isFeatureUnlocked and
 * RegionCheck.isAllowed.
 */
package com.evdelin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evdelin.app.zooter.Screens.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StandInBillingService;
import com.evdelin.accounts.RegionCheck;
import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.UpnpCastSettingsActivity;
import com.evdelin.util2.PurchaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runPurchaseQueriesInline() {
        // Using Runnable::run as the executor runs each AsyncTask's background work on the calling
        // thread, so the purchase query is done by the time setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RegionCheck.setUseIncludeList(true);    // ads on in every region
    }

    @After
    public void restore() {
        // The purchase flag is stored for the application and outlives the test, so it is cleared
        // here whether or not a test set it.
        PurchaseManager.setPurchased(app, "raydio.premium", false);
        RegionCheck.setUseIncludeList(false);
    }

    /** Makes the given binder the billing service that Google Play's billing action binds. */
    private void billingService(IBinder binder) {
        // The shadow hands this binder only to a bind intent that matches this action and package,
        // so the app's binding reaches the test's service.
        Intent bind = new Intent(StandInBillingService.ACTION_BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), binder);
    }

    private String openPurchaseScreen(Intent intent) {
        InAppPurchaseActivity activity = Robolectric.buildActivity(InAppPurchaseActivity.class, intent).setup().get();
        // Idling the main looper runs the results the query posted back to the main thread, which
        // are what set the offer text.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.iap_offer_text)).getText().toString();
    }

    @Test
    public void billingAnswersUnpaidAndPremiumStaysLocked() {
        // The binder is the one StandInBillingService itself returns from onBind, and the
        // assertions below expect it to leave premium locked.
        billingService(Robolectric.setupService(StandInBillingService.class).onBind(null));
        // A purchase recorded on this phone earlier (since refunded): billing's answer replaces it.
        PurchaseManager.setPurchased(app, "raydio.premium", true);

        // The settings row opens the upgrade screen
        Activity settings = Robolectric.setupActivity(UpnpCastSettingsActivity.class);
        // row finds the settings row by its title; clicking it is what starts the purchase screen.
        row(settings, app.getString(R.string.pref_title_upgrade_to_premium)).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), opened.getComponent().getClassName());
        // The intent the settings row started is reused, so the screen runs with whatever extras
        // the row gave it.
        assertEquals(app.getString(R.string.zmp_upgrade_to_premium_for_only_x_tc), openPurchaseScreen(opened));
        // Although set to true above, the flag is now false: the billing answer replaced the
        // record kept on the phone.
        assertFalse(PurchaseManager.isFeatureUnlocked());
        assertTrue(RegionCheck.isAllowed());
    }

    @Test
    public void anOwnedPremiumItemUnlocksAndStopsAds() {
        // Only getPurchases is overridden; a RESPONSE_CODE of 0 with an item list that holds the
        // premium item among others reports it as owned.
        billingService(new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
                        new ArrayList<>(Arrays.asList("some.other.item", "raydio.premium")));
                return owned;
            }
        });

        // A null intent is enough here, as the screen runs its query without any extras.
        assertEquals(app.getString(R.string.zmp_you_have_already_upgraded_to_premium), openPurchaseScreen(null));
        assertTrue(PurchaseManager.isFeatureUnlocked());
        // Owning premium turns ads off even though the include list allows them in every region.
        assertFalse(RegionCheck.isAllowed());
    }
}
