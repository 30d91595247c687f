/*
 * Wraps the support LocalBroadcastManager for three in-process events: refresh, sign-in status
 * change and entity content change. A receiver registered here gets all three actions through one
 * filter and must tell them apart by action. Senders post through the application context, so they
 * need no Context from the caller.
 */
package com.evdelin.genre;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdelin.app.BaseApplication;

public class BroadcastHelper {
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        // A null context is ignored without error, so the call then registers nothing.
        if (context == null) return;

        IntentFilter filter = new IntentFilter("zooter.refresh.action");
        filter.addAction("zooter.signinstatus.changed");
        filter.addAction("zooter.entitycontent.changed");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null) return;

        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void sendRefreshBroadcast(int entityType) {
        Intent intent = new Intent("zooter.refresh.action");
        // The entity type travels as an int extra under this key; only the refresh action carries
        // it.
        intent.putExtra("zooter_intextra_entitytype", entityType);
        android.support.v4.content.LocalBroadcastManager.getInstance(BaseApplication.getAppContext()).sendBroadcast(intent);
    }

    public static void sendSignInStatusChanged() {
        Intent intent = new Intent("zooter.signinstatus.changed");
        android.support.v4.content.LocalBroadcastManager.getInstance(BaseApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Notifies that entity content has changed.
     */
    public static void sendEntityContentChanged() {
        Intent intent = new Intent("zooter.entitycontent.changed");
        android.support.v4.content.LocalBroadcastManager.getInstance(BaseApplication.getAppContext()).sendBroadcast(intent);
    }
}
