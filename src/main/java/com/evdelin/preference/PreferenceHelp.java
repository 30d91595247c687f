package com.evdelin.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;

import com.evdelin.app.radio.R;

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
        super(context, attrs, R.attr.preferenceHelpStyle);

        // The TypedArray is recycled in finally, so it is released even if reading an attribute
        // throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceHelp);
        try {
            // 0 means no dialogLayout attribute was given; onClick() then shows nothing.
            dialogLayoutId = a.getResourceId(R.styleable.PreferenceHelp_dialogLayout, 0);
            // Null when dialogTitle is absent.
            dialogTitle = a.getString(R.styleable.PreferenceHelp_dialogTitle);
        } finally {
            a.recycle();
        }
    }

    // Shows the help dialog when clicked.
    @Override
    protected void onClick() {
        // Without a layout there is nothing to show, so the click is ignored.
        if (dialogLayoutId == 0) return;
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(dialogTitle)
                .setView(dialogLayoutId)
                .setPositiveButton(R.string.got_it, null)
                .create();
        dialog.show();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder preferenceManager) {
        super.onBindViewHolder(preferenceManager);

        preferenceManager.setDividerAllowedAbove(false);
    }
}
