/*
 * Contract for a row that lies outside the adapter's data: first create a holder, then bind it.
 * The two negative constants are the view types of the empty row and the load-more row, so data
 * view types must not use -1 or -2.
 */
package com.zallevex.snap.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class ItemProvider<VH extends RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_EMPTY = -2; //空内容
    public static final int VIEW_TYPE_LOAD_MORE = -1; //底部footer

    public abstract VH createViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(VH viewHolder);


}
