/*
 * Base class for section rows. It passes null for all five extra BaseViewHolder arguments, and
 * inflate2 inflates a layout with the parent's context without attaching it, leaving that to the
 * list.
 */
package com.evdelin.medialibraryui.container.viewholder;

import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdelin.medialibraryui.container.MediaLibraryContainerFragment;

public class SectionViewHolder extends MediaLibraryContainerFragment.BaseViewHolder {

    public static View inflate2(ViewGroup parent, @LayoutRes int layoutResId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
    }

    public SectionViewHolder(View itemView) {
        super(itemView, null, null, null, null, null);
    }

}
