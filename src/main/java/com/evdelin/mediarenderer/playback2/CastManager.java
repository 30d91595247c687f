/*
 * Supplies a process-wide VideoCastManager singleton of this subclass. It reconnects sessions
 * automatically only while the saved selected route is a Cast route, and it returns false from the
 * notification and lock-screen checks. getInstance is the creation path, since it also starts the
 * progress timer on the new instance.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

public class CastManager extends VideoCastManager {

    private static final String logTag = Logger2.tagFor(CastManager.class);

    /**
     * Synchronized so concurrent first calls create one instance; later calls return the existing
     * sInstance and ignore their arguments. Missing or outdated Google Play Services is only
     * logged, and the instance is still built.
     */
    public static synchronized VideoCastManager getInstance(Context context, CastConfiguration config) {
        if (sInstance == null) {
            LogUtils.LOGD(logTag, "New instance of VideoCastManager is created");
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {
                LogUtils.LOGE(logTag, "Couldn't find the appropriate version of Google Play Services");
            }
            sInstance = new CastManager(context, config);
            ((CastManager) sInstance).restartProgressTimer();
        }
        return sInstance;
    }

    public CastManager(Context context, CastConfiguration config) {
        super(context, config);
    }

    @Override
    public void reconnectSessionIfPossible(int route, String reason) {
        // Reads the persisted selection from RouteUtil rather than the router's live state, so a
        // null id (nothing ever selected) or a UPnP or local id skips reconnection entirely.
        String routeId = RouteUtil.getSelectedRouteId(BaseApplication.getAppContext());
        // Only handled while a Cast route is the selected route.
        if (routeId != null && RouteUtil.isCastRoute(routeId)) {
            super.reconnectSessionIfPossible(route, reason);
        }
    }

    /**
     * Returning false from both checks keeps whatever the base class gates on them switched off
     * for this app.
     */
    @Override
    protected boolean isNotificationEnabled() {
        return false;
    }

    @Override
    protected boolean isLockScreenEnabled() {
        return false;
    }
}
