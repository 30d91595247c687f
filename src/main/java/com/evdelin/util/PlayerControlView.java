/*
 * Abstract MediaRouteProvider whose subclasses refresh their state on request and supply a label.
 */
package com.evdelin.util;

import android.content.Context;

public abstract class PlayerControlView extends android.support.v7.media.MediaRouteProvider {

    public PlayerControlView(Context context) {
        super(context);
    }

    public abstract void refreshState();

    public abstract String getLabel();
}
