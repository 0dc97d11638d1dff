/*
 * Provides a ViewHolder that inflates a fixed layout and binds no data; LoadMoreAdapter uses it as
 * the placeholder row when the list is empty. createEmptyItem supplies the default item_empty
 * layout, and the constructor accepts any other layout resource.
 */
package com.zallevex.snap.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallevex.snap.R;

public class EmptyItemProvider extends ItemProvider {

    private int layoutRes;

    public static EmptyItemProvider createEmptyItem() {
        return new EmptyItemProvider(R.layout.item_empty);
    }

    public EmptyItemProvider(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches item views itself; the parent only
        // supplies layout params.
        View item = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new EmptyViewHolder(item);
    }

    /**
     * There is nothing to bind, because the inflated layout is shown exactly as it is.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {

    }


    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View item) {
            super(item);
        }
    }
}
