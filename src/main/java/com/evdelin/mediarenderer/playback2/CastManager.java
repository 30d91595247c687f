package com.evdelin.mediarenderer.playback2;

import android.content.Context;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.libraries.cast.companionlibrary.cast.b_2;
import com.google.android.libraries.cast.companionlibrary.cast.e_2;

public class CastManager extends e_2 {

    private static final String logTag = Logger2.tagFor(CastManager.class);

    /**
     * Lazily creates the single shared instance under the class lock. A failed Play Services check
     * is only logged, and the instance is created anyway.
     */
    public static synchronized e_2 getInstance(Context context, b_2 config) {
        if (u == null) {
            com.google.android.libraries.cast.companionlibrary.a.b_2.a(logTag, "New instance of VideoCastManager is created");
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {
                com.google.android.libraries.cast.companionlibrary.a.b_2.b(logTag, "Couldn't find the appropriate version of Google Play Services");
            }
            u = new CastManager(context, config);
            ((CastManager) u).af();
        }
        return u;
    }

    public CastManager(Context context, b_2 config) {
        super(context, config);
    }

    @Override
    public void a(int route, String reason) {
        String routeId = RouteUtil.getSelectedRouteId(BaseApplication.getAppContext());
        // Only handled while a Cast route is the selected route.
        if (routeId != null && RouteUtil.isCastRoute(routeId)) {
            super.a(route, reason);
        }
    }

    @Override
    protected boolean b() {
        return false;
    }

    @Override
    protected boolean a() {
        return false;
    }
}
