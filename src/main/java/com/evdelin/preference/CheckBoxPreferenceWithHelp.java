/*
 * A checkbox preference created from XML attributes. It adds no behaviour of its own and passes
 * the context and attributes straight to CheckBoxPreference.
 */
package com.evdelin.preference;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class CheckBoxPreferenceWithHelp extends CheckBoxPreference {
    /**
     * Constructor.
     * @param context Context
     * @param attrs attrs
     */
    public CheckBoxPreferenceWithHelp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
