// Stand-in for mediarouter-v7's MediaRouteSelector (the library is not served): a set of control
// categories that a route matches when one of its control filters has any of them.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(controlCategories);
    }

    public boolean matchControlFilters(List<IntentFilter> filters) {
        if (filters != null) {
            // A null filter in the list throws NullPointerException here, whereas mediarouter's
            // selector skips null filters.
            for (IntentFilter filter : filters) {
                for (String category : controlCategories) {
                    if (filter.hasCategory(category)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategories=" + controlCategories + " }";
    }

    public static final class Builder {
        private final ArrayList<String> controlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(controlCategories));
        }
    }
}
