/*
 * Tracks which in-app products are owned by combining an in-memory map with a string set in the
 * default SharedPreferences, and refreshes both from the billing service on a background task.
 * isPurchased prefers the cached answer, then the stored set, and setPurchased writes to both.
 * queryPurchases runs at most one task at a time: a call made while one is pending reports
 * completion at once without querying. The running task clears the shared field and calls back
 * when it finishes or is cancelled. Completion callbacks in this class always receive code 0.
 */
package com.evdelin.util2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;

import com.android.vending.billing.IInAppBillingService;
import com.evdelin.activity.InAppPurchaseActivity;
import com.evdelin.app.BaseApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PurchaseManager {
  private static final String TAG = "f";
  public static volatile boolean ready;

  public static String skuPrimary = "AEX01Z0HRA5492FG.1";
  public static String skuSecondary = "AEX01Z0HRA5492FG.2";
  // Also used as the preference key for the set of purchased SKUs.
  public static String skuTertiary = "AEX01Z0HRA5492FG.3";
  /**
   * Non-null only while a query is running; it guards against overlapping queries.
   */
  private static AsyncTask<Set<String>, Void, ArrayMap<String, Boolean>> purchaseTask;
  private static int purchaseStatus = -1;
  private static int purchaseSyncStatus = -1;
  private static long lastQueryTime;

  /**
   * Filled by setPurchased and held only in memory, so after a restart answers come from the
   * stored set until a query or setPurchased runs.
   */
  private static ArrayMap<String, Boolean> purchaseCache = new ArrayMap<>();


  public static int getPurchaseStatus() {
    return purchaseStatus;
  }

  public static int getPurchaseSyncStatus() {
    return purchaseSyncStatus;
  }

  public static void setPurchased(Context context, String sku, boolean purchased) {
    purchaseCache.put(sku, purchased);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Copy the stored set; the instance returned by getStringSet() must not be modified.
    Set<String> purchases = new HashSet<>(prefs.getStringSet(skuTertiary, new HashSet<String>()));
    if (purchased) {
      // Writes only when membership changes, e.g. marking an owned SKU as owned again skips
      // apply().
      if (!purchases.contains(sku)) {
        purchases.add(sku);
        prefs.edit().putStringSet(skuTertiary, purchases).apply();
      }
    } else {
      if (purchases.contains(sku)) {
        purchases.remove(sku);
        prefs.edit().putStringSet(skuTertiary, purchases).apply();
      }
    }
  }

  public static boolean isPurchased(Context context, String sku) {
    if (sku == null) {
      // A null SKU counts as owned.
      return true;
    }
    Boolean cached = getCachedPurchase(sku);
    if (cached != null) {
      return cached;
    }
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing stored set means nothing has been recorded as purchased yet.
    Set<String> purchases = prefs.getStringSet(skuTertiary, null);
    if (purchases == null) {
      return false;
    }
    return purchases.contains(sku);
  }

  public static boolean isFeatureUnlocked() {
    Context appContext = BaseApplication.getAppContext();
    BaseApplication application = BaseApplication.getInstance();
    if (appContext == null || application == null) {
      BaseApplication.assertFail();
      // Without an application or its context, the feature is treated as unlocked.
      return true;
    }
    // The SKU checked is whatever getAnalyticsIdOf returns for the application; a null from it
    // makes isPurchased report true.
    return isPurchased(appContext, BaseApplication.getAnalyticsIdOf(application));
  }


  public static Boolean getCachedPurchase(String sku) {
    return purchaseCache.get(sku);
  }

  public static void queryPurchase(final Context context, final IInAppBillingService iap,
                                   final String sku,
                                   final Callbacks.CompletionCallback callback) {

    Set<String> skus = new HashSet<>();
    skus.add(sku);
    queryPurchases(context, iap, skus, callback);
  }

  public static void queryPurchases(final Context context, final IInAppBillingService iap,
                                    final Set<String> skuList,
                                    final Callbacks.CompletionCallback callback) {

    // Later callers are told the query finished but get no fresh results, since only the pending
    // task's SKUs are refreshed.
    if (purchaseTask != null) {
      if (callback != null) {
        callback.onComplete(0);
      }
      return;
    }

    purchaseTask = new AsyncTask<Set<String>, Void, ArrayMap<String, Boolean>>() {

      @SafeVarargs
      @Override
      protected final ArrayMap<String, Boolean> doInBackground(Set<String>... params) {
        Set<String> skuList = params[0];
        ArrayMap<String, Boolean> results = new ArrayMap<>();
        try {
          // Billing API version 3, the in-app product type and no continuation token, so only the
          // first page of owned items is read.
          Bundle purchasesWrapper = iap.getPurchases(3, context.getPackageName(), "inapp", null);
          int responseCode = purchasesWrapper.getInt("RESPONSE_CODE");
          // A non-zero response returns an empty map, so onPostExecute changes nothing but still
          // completes the callback.
          if (responseCode != 0) {
            return results;
          }

          // The list holds product ids, which are matched against the requested set.
          ArrayList<String> purchases = purchasesWrapper.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
          if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
              String sku = purchases.get(i);
              if (BaseApplication.isDebugBuild()) {
                Logger2.verbose(TAG, "updatePurchaseInfo()");
                Logger2.verbose(TAG, "  sku=" + sku);
              }
              // Confirm that this purchase is in our list of SKUs.
              if (skuList.contains(sku)) {
                results.put(sku, true);
              }
            }
          }
          // Every requested SKU that was not found among the purchases is marked as not purchased.
          for (String sku : skuList) {
            if (!results.containsKey(sku)) {
              results.put(sku, false);
            }
          }
        } catch (RemoteException e) {
          // After a RemoteException the map may be partial or empty, and whatever it holds is
          // still applied.
          Logger2.errorWithThrowable(TAG, e);
          e.printStackTrace();
        }
        return results;
      }

      @Override
      protected void onPostExecute(ArrayMap<String, Boolean> results) {
        // Runs on the main thread once the background query returns.
        applyResults(results);
      }

      @Override
      protected void onCancelled(ArrayMap<String, Boolean> results) {
        // Cancellation stores nothing but still clears the task and notifies the caller.
        finishCancelled(results);
      }

      protected void applyResults(ArrayMap<String, Boolean> results) {
        for (String key : results.keySet()) {
          // Each entry updates both the cache and the stored set.
          setPurchased(context, key, results.get(key));
        }
        finishSuccessfully(null);
      }

      protected void finishCancelled(ArrayMap<String, Boolean> results) {
        purchaseTask = null;
        if (callback != null) {
          callback.onComplete(0);
        }
      }

      protected void finishSuccessfully(ArrayMap<String, Boolean> results) {
        // Clearing the field before the callback lets the callback start a new query without being
        // rejected.
        purchaseTask = null;
        if (callback != null) {
          callback.onComplete(0);
        }
      }
    };
    purchaseTask.execute(skuList);
  }

  /** Puts the upgrade offer in front of the user: from an activity, or from the service in a new task. */
  public static void init(Context context) {
    Intent intent = new Intent(context, InAppPurchaseActivity.class);
    // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
    // startActivity throws.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

}
