// Stand-in for mediarouter-v7's MediaRouteProvider (the library is not served): a source of routes.
// It publishes its routes as a descriptor; the router that it is added to builds its routes from
// it and hands the selected route's volume requests to a RouteController.
package android.support.v7.media;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class MediaRouteProvider {
    private final ComponentName componentName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRouteProviderDescriptor descriptor;
    private Callback callback;

    public MediaRouteProvider(Context context) {
        this.componentName = new ComponentName(context, getClass());
    }

    final ComponentName getComponentName() {
        return componentName;
    }

    public final MediaRouteProviderDescriptor getDescriptor() {
        return descriptor;
    }

    /** Publishes the provider's routes; the router is told at once when on the main thread. */
    public final void setDescriptor(MediaRouteProviderDescriptor descriptor) {
        this.descriptor = descriptor;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliverDescriptorChanged();
        } else {
            handler.post(this::deliverDescriptorChanged);
        }
    }

    private void deliverDescriptorChanged() {
        if (callback != null) {
            callback.onDescriptorChanged(this, descriptor);
        }
    }

    final void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Returns the controller of one of this provider's routes, or null when it has none. */
    public RouteController onCreateRouteController(String routeId) {
        return null;
    }

    public static abstract class Callback {
        public void onDescriptorChanged(MediaRouteProvider provider, MediaRouteProviderDescriptor descriptor) {
        }
    }

    public static abstract class RouteController {
        public void onSetVolume(int volume) {
        }

        public void onUpdateVolume(int delta) {
        }
    }
}
