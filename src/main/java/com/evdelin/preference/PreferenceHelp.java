package com.evdelin.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.app.d_2;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.k;
import android.util.AttributeSet;

import com.evdelin.resources.AppResources;

/**
 * Extension of {@link android.support.v7.preference.PreferenceGroup} that shows a help dialog
 * when clicked.
 * <p/>
 * The dialog title is taken from the `dialogTitle` attribute and its content from the layout
 * given by the `dialogLayout` attribute.
 */
public class PreferenceHelp extends android.support.v7.preference.PreferenceGroup {
    private final int dialogLayoutId;
    private final String dialogTitle;

    /**
     * Constructor.
     * @param context Context
     * @param attrs attrs
     */
    public PreferenceHelp(Context context, AttributeSet attrs) {
        // The preferenceHelpStyle theme attribute supplies defaults for any attributes the XML
        // leaves unset.
        super(context, attrs, AppResources.attr.preferenceHelpStyle);

        // The TypedArray is recycled in finally, so it is released even if reading an attribute
        // throws.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.PreferenceHelp);
        try {
            // 0 means no dialogLayout attribute was given; k() then shows nothing.
            dialogLayoutId = a.getResourceId(AppResources.styleable.PreferenceHelp_dialogLayout, 0);
            // Null when dialogTitle is absent.
            dialogTitle = a.getString(AppResources.styleable.PreferenceHelp_dialogTitle);
        } finally {
            a.recycle();
        }
    }

    // Shows the help dialog when clicked.
    @Override
    protected void k() {
        // Without a layout there is nothing to show, so the click is ignored.
        if (dialogLayoutId == 0) return;
        d_2 dialog = new d_2.a_2(H())
                .a(dialogTitle)
                .b(dialogLayoutId)
                .a(AppResources.StringRes.got_it, null)
                .b();
        dialog.show();
    }

    @Override
    public void a(android.support.v7.preference.k preferenceManager) {
        super.a(preferenceManager);

        preferenceManager.a(false);
    }
}
