/*
 * Wraps a data adapter and adds at most one extra last row, which is either an empty placeholder
 * or a load-more footer that shows loadState. Subclasses supply the data count and the creation
 * and binding of data holders. This class adds the extra row to the count, gives it a negative
 * view type, and routes its creation and binding to the matching ItemProvider. When emptyVisible
 * is set, the empty row takes precedence and the footer stays hidden. CustomRecyclerView reads
 * isLoadMoreShown and loadState to decide whether to fire a load, so the state must leave LOADING
 * through refreshState, updateLoadMoreState or setLoadState.
 */
package com.zallevex.snap.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallevex.snap.R;

public abstract class LoadMoreAdapter extends RecyclerView.Adapter {

    private ItemProvider loadMoreView;
    private ItemProvider emptyView;

    /**
     * Public fields are read directly by CustomRecyclerView's handler and by the footer; assigning
     * them directly skips notifyDataSetChanged.
     */
    public boolean loadMoreEnabled = false;
    public boolean emptyVisible = false;
    public LoadState loadState = LoadState.INIT;

    /**
     * 加载状态
     */
    public enum LoadState {
        INIT, LOADING, HAS_MORE, NO_MORE
    }

    public LoadMoreAdapter() {
        // Both default providers are installed at construction, so the empty row and the footer
        // work without any setup.
        setEmptyView(EmptyItemProvider.createEmptyItem());
        setLoadMoreView(new LoadMoreFooter());
    }

    /**
     * 加载更多状态显示
     */
    public boolean isLoadMoreShown() {
        return !isEmptyShown() && loadMoreEnabled && loadMoreView != null;
    }

    /**
     * 是否显示空内容View
     */
    public boolean isEmptyShown() {
        return emptyVisible && emptyView != null;
    }

    //判断footer是否显示
    public boolean hasFooter() {
        return isLoadMoreShown() || isEmptyShown();
    }

    @Override
    public int getItemCount() {
        // Example: 20 data items with the footer shown give 21 rows; no data with the empty row
        // shown gives 1 row.
        return hasFooter() ? 1 + getDataCount() : getDataCount();
    }

    /**
     * 显示footer时最后一项返回footer的viewType
     */
    @Override
    public int getItemViewType(int position) {
        // Only the last position can be the extra row; for example, with 20 items and the footer
        // shown, position 20 returns VIEW_TYPE_LOAD_MORE and positions 0 to 19 use
        // getDataItemViewType.
        if (position == getItemCount() - 1 && hasFooter()) {

            if (isEmptyShown()) {
                return ItemProvider.VIEW_TYPE_EMPTY;
            } else if (isLoadMoreShown()) {
                return ItemProvider.VIEW_TYPE_LOAD_MORE;
            } else {
                return getDataItemViewType(position);
            }

        }
        return getDataItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == ItemProvider.VIEW_TYPE_LOAD_MORE)
            return loadMoreView.createViewHolder(parent);

        if (viewType == ItemProvider.VIEW_TYPE_EMPTY)
            return emptyView.createViewHolder(parent);

        return onCreateDataViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Binding recomputes the view type from the position, so it picks the same provider that
        // created the holder.
        int itemViewType = getItemViewType(position);
        if (itemViewType == ItemProvider.VIEW_TYPE_LOAD_MORE) {
            loadMoreView.bindViewHolder(holder);
        } else if (itemViewType == ItemProvider.VIEW_TYPE_EMPTY) {
            emptyView.bindViewHolder(holder);
        } else {
            onBindDataViewHolder(holder, position);
        }
    }

    /**
     * 要注意不能与VIEW_TYPE_LOAD_MORE和VIEW_TYPE_EMPTY相冲, 默认为0
     */
    public int getDataItemViewType(int position) {
        return 0;
    }

    /**
     * @param dataCount    当前数据条数
     * @param visibleCount 定义每次加载多少条数据
     */
    public void refreshState(int dataCount, int visibleCount) {
        //没有数据时显示空内容
        if (dataCount <= 0) {
            // With no data, the empty row is shown, and it also hides the footer through
            // isLoadMoreShown; loadState is left unchanged.
            setEmptyVisible(true);
        } else {
            setEmptyVisible(false);
            // If dataCount reaches visibleCount (for example 10 of 10), the footer shows HAS_MORE;
            // if it falls short (for example 7 of 10), the footer is hidden entirely rather than
            // showing NO_MORE.
            if (dataCount >= visibleCount) {
                setLoadState(LoadState.HAS_MORE);
            } else {
                setLoadMoreEnabled(false);
            }
        }
    }

    /**
     * @param dataCount    当前数据条数
     * @param visibleCount 定义每次加载多少条数据
     */
    public void updateLoadMoreState(int dataCount, int visibleCount) {

        // When dataCount reaches visibleCount, the state stays HAS_MORE so the next bottom event
        // loads again; otherwise it becomes NO_MORE, which shows the all-loaded text and blocks
        // further loads from CustomRecyclerView.
        if (dataCount >= visibleCount) {
            setLoadState(LoadState.HAS_MORE);
        } else {
            setLoadState(LoadState.NO_MORE);
        }
    }

    /**
     * 显示空内容
     */
    public void setEmptyVisible(boolean emptyVisible) {
        this.emptyVisible = emptyVisible;
        notifyDataSetChanged();
    }

    /**
     * 控制是否显示加载更多
     */
    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setLoadState(LoadState state) {
        // Every state change also enables the footer, so the footer appears unless the empty row
        // is showing; the refresh is skipped when the footer would not be drawn.
        loadMoreEnabled = true;
        loadState = state;
        if (isLoadMoreShown()) {
            notifyDataSetChanged();
        }
    }

    public void setLoadMoreView(LoadMoreFooter loadMoreView) {
        this.loadMoreView = loadMoreView;
        notifyDataSetChanged();
    }

    public void setEmptyView(ItemProvider emptyView) {
        this.emptyView = emptyView;
        notifyDataSetChanged();
    }

    public abstract int getDataCount();

    public abstract RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position);


    /**
     * A non-static inner class, so bindViewHolder reads the enclosing adapter's current loadState
     * each time it binds.
     */
    public final class LoadMoreFooter extends ItemProvider {

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loadmore, parent, false);
            return new LoadMoreViewHolder(item);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder viewHolder) {

            LoadMoreViewHolder holder = (LoadMoreViewHolder) viewHolder;

            // HAS_MORE shows a load-more prompt, NO_MORE shows an all-loaded message, LOADING
            // shows the spinner with a loading message, and INIT hides both views.
            if (loadState == LoadState.HAS_MORE) {
                // INVISIBLE, unlike GONE, keeps the progress bar's space in the layout, so the row
                // keeps the same arrangement in every state.
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.statusText.setText("加载更多");
                holder.statusText.setVisibility(View.VISIBLE);
            } else if (loadState == LoadState.NO_MORE) {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.statusText.setText("已全部加载完毕");
                holder.statusText.setVisibility(View.VISIBLE);
            } else if (loadState == LoadState.LOADING) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.statusText.setText("努力载入中...");
                holder.statusText.setVisibility(View.VISIBLE);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.statusText.setVisibility(View.INVISIBLE);
            }
        }

        class LoadMoreViewHolder extends RecyclerView.ViewHolder {

            public TextView statusText;
            public ProgressBar progressBar;

            public LoadMoreViewHolder(View itemView) {
                super(itemView);
                // The item_loadmore layout must contain views with the ids status (a TextView) and
                // loading (a ProgressBar).
                statusText = (TextView) itemView.findViewById(R.id.status);
                progressBar = (ProgressBar) itemView.findViewById(R.id.loading);
            }
        }
    }
}
