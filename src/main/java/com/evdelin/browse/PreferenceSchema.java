/*
 * Defines preference keys held in a sorted map wrapped as synchronized. Each key is a
 * single-select list of stored values with display labels matched to them by index. A flag says
 * whether stores built on the schema start enabled.
 */
package com.evdelin.browse;

import com.evdelin.app.BaseApplication;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public class PreferenceSchema {
    public enum PreferenceType {
        SINGLE_SELECT_LIST
    }

    public static class PreferenceDefinition {
        public final PreferenceType type;
        public final List<String> values;
        public final List<String> labels;

        public PreferenceDefinition(PreferenceType type, List<String> values, List<String> labels) {
            this.type = type;
            this.values = values;

            // Null labels reuse the value list, so labels and values then show the same text. A
            // length mismatch only asserts; the object is still built.
            this.labels = (labels != null) ? labels : values;
            if (this.labels.size() != this.values.size()) {
                BaseApplication.assertFail();
            }
        }

        public List<String> getLabels() {
            return labels;
        }

        /**
         * Finds the label's index and returns the value at that index. For example, values [lo,
         * hi] with labels [Low, High] turn High into hi. An unknown label gives null, and with
         * duplicate labels the first one wins.
         */
        public String labelToValue(String label) {
            if (type == PreferenceType.SINGLE_SELECT_LIST) {
                int index = labels.indexOf(label);
                if (index < 0) {
                    return null;
                }

                return values.get(index);
            }

            BaseApplication.assertFail();
            return null;
        }

        public String valueToLabel(String value) {
            if (type == PreferenceType.SINGLE_SELECT_LIST) {
                int index = values.indexOf(value);
                if (index < 0) {
                    return null;
                }

                return labels.get(index);
            }

            BaseApplication.assertFail();
            return null;
        }
    }

    private final SortedMap<String, PreferenceDefinition> definitions;
    private final boolean enabled;

    public PreferenceSchema(SortedMap<String, PreferenceDefinition> definitions, boolean defaultOn) {
        // The wrapper is a view of the caller's map, so later changes to that map show through.
        this.definitions = Collections.synchronizedSortedMap(definitions);
        this.enabled = defaultOn;
    }

    public Set<Map.Entry<String, PreferenceDefinition>> getEntries() {
        return definitions.entrySet();
    }

    public PreferenceDefinition getDefinition(String key) {
        return definitions.get(key);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
