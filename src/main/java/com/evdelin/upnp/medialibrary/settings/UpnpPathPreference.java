/*
 * Dialog preference that holds a UPnP path string and shows it with the preference_upnp_path
 * layout. setPath stores and persists the value and notifies dependent preferences when the
 * empty-or-not state changes, because an empty path disables them. The initial value comes from
 * persisted storage or the XML default. When the preference isn't persistent, the path survives
 * instance-state saving through the nested SavedState parcel.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evdelin.upnp.R;

public class UpnpPathPreference extends DialogPreference {
    private String path;

    public UpnpPathPreference(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public UpnpPathPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Uses the app's editTextPreferenceStyle attribute as the default style and 0 as the default
     * style resource.
     */
    public UpnpPathPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextPreferenceStyle);
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.preference_upnp_path;
    }

    /**
     * Sets the path and notifies dependents when their disabled state changes.
     *
     * @param path The path text to set.
     */
    public void setPath(String path) {
        // shouldDisableDependents() is compared before and after, so notifyDependencyChange() is
        // called only on a change. For example, null to "/music" changes it only when
        // super.shouldDisableDependents() is false.
        final boolean wasBlocking = shouldDisableDependents();

        this.path = path;

        // Persists on every call, including the calls from onSetInitialValue and
        // onRestoreInstanceState, even when the value is unchanged.
        persistString(path);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    /**
     * Returns the current path.
     *
     * @return The current preference value.
     */
    public String getPath() {
        return this.path;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current path (still null on first attach) is the fallback if nothing
        // was persisted. Otherwise the XML default string read by onGetDefaultValue is used, and
        // it may be null.
        setPath(restorePersistedValue ? getPersistedString(path) : (String) defaultValue);
    }

    @Override
    public boolean shouldDisableDependents() {
        // A null or empty path always disables dependents; a non-empty one such as "/music" leaves
        // the choice to the superclass.
        return TextUtils.isEmpty(path) || super.shouldDisableDependents();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // When isPersistent() is true, only the superclass state is kept.
        if (isPersistent()) {
            return superState;
        }

        // Wraps the superclass state with the path so a non-persisted value survives recreation.
        final SavedState myState = new SavedState(superState);
        myState.path = getPath();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match rejects any other state object, which goes straight to the
        // superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState()
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setPath(myState.path);
    }

    /**
     * Parcel layout is the superclass fields followed by the path string; the reading constructor
     * must follow the same order as writeToParcel.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String path;

        public SavedState(Parcel source) {
            super(source);
            path = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(path);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Parcelable requires this CREATOR to rebuild SavedState and its arrays from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
