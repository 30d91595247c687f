/*
 * Declares the widget refresh hooks a subclass must supply, each taking the calling service, for
 * whole-widget, title, play-state and widget-id updates.
 */
package com.evdelin.browse;

import android.app.Service;
import android.appwidget.AppWidgetProvider;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    public abstract void refreshWidgets(Service context);
    public abstract void refreshWidgetTitle(Service context, String trackName);
    public abstract void refreshWidgetState(Service context, boolean isPlaying);
    public abstract void refreshWidgetIds(Service context, int[] appWidgetIds);
}
