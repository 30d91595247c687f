/*
 * Builds a one-entry preference schema where key "bsfo0" maps to a single-select list whose only
 * option has an empty value and the label "Search". The private constructor leaves create as the
 * only way to get an instance.
 */
package com.evdelin.browse;

import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SearchForm extends PreferenceSchema {

    public static SearchForm create(String emptySelected) {
        final SortedMap<String, PreferenceDefinition> definitions = new TreeMap<>();
        {
            final String fieldName = "bsfo0";
            final List<String> value = Collections.singletonList("");
            final List<String> label = Collections.singletonList("Search");
            final PreferenceDefinition property = new PreferenceDefinition(
                    PreferenceType.SINGLE_SELECT_LIST, value, label);
            definitions.put(fieldName, property);
        }
        return new SearchForm(definitions);
    }

    private SearchForm(SortedMap<String, PreferenceDefinition> definitions) {
        super(definitions, true);
    }

}
