// Stand-in for mediarouter-v7's MediaRouteProviderDescriptor (the library is not served): the
// routes a provider publishes.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteProviderDescriptor {
    final List<MediaRouteDescriptor> routes;

    MediaRouteProviderDescriptor(List<MediaRouteDescriptor> routes) {
        this.routes = routes;
    }

    public List<MediaRouteDescriptor> getRoutes() {
        return routes;
    }

    public static final class Builder {
        private final ArrayList<MediaRouteDescriptor> routes = new ArrayList<>();

        /**
         * This stub accepts a null route, which mediarouter's Builder rejects with
         * IllegalArgumentException.
         */
        public Builder addRoute(MediaRouteDescriptor route) {
            routes.add(route);
            return this;
        }

        public MediaRouteProviderDescriptor build() {
            return new MediaRouteProviderDescriptor(new ArrayList<>(routes));
        }
    }
}
