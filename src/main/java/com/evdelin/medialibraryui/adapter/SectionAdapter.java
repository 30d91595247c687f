/*
 * Abstract paging adapter whose view holders must be paging view holders.
 */
package com.evdelin.medialibraryui.adapter;

import com.evdelin.paging.adapter.PagingAdapter;

public abstract class SectionAdapter<T_VIEWHOLDER extends PagingAdapter.PagingViewHolder> extends PagingAdapter<T_VIEWHOLDER> {
}
