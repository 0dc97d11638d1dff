/*
 * Shows one theme's snaps in a two-column grid with pull-to-refresh, paging by a server-supplied
 * "score" cursor instead of page numbers. refresh increments refreshGeneration, sets the cursor
 * back to "0" and calls loadPage. The callback ignores replies from older generations, replaces or
 * extends snaps, then stores the server's next score as the cursor. An empty page that still
 * reports more triggers the next load right away. The host must implement TopicRefreshListener and
 * is told about each pull-to-refresh. Tapping a cell hands the list and current cursor to
 * PlayActivity.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.model.ScoreResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.ItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TopicDetailFragment extends Fragment {
    private String themeId;
    /**
     * "0" requests the first page. The callbacks also read it to tell a first-page reply from a
     * later one.
     */
    private String cursor = "0";
    /**
     * Incremented by each refresh and captured by each request. A reply whose captured value
     * differs is dropped.
     */
    private int refreshGeneration;

    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private TopicSnapAdapter adapter;
    private List<Snap> snaps;
    private TopicRefreshListener listener;

    /**
     * Sent as "limit" and passed to the adapter together with the server's amount.
     */
    private int pageSize = 20;

    public static TopicDetailFragment newInstance(String themeId) {
        TopicDetailFragment fragment = new TopicDetailFragment();
        Bundle args = new Bundle();
        args.putString("theme_id", themeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            themeId = getArguments().getString("theme_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topic_details_snap_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        recyclerView = ((CustomRecyclerView) view.findViewById(R.id.snap_recycler_view));

        // Two columns; the load-more footer spans both.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.hasFooter() && position == adapter.getItemCount() - 1) {
                    return 2;
                }
                return 1;
            }
        };
        //设置布局管理器
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            //間隔1.5dp
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // marginPx is rounded to a whole pixel before splitting. At density 2, 1.5dp
                // becomes 3, so column 0 gets right 1, column 1 gets left 1 (3 / 2 in integer
                // math), and every item gets a 3px top offset.
                int pos = parent.getChildAdapterPosition(view);
                int column = pos % 2;
                int line = pos / 2;
                int marginPx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1.5f, getContext().getResources().getDisplayMetrics());

                int left, right;
                if (column == 0) {
                    left = 0;
                    right = marginPx / 2;
                } else {
                    left = marginPx / 2;
                    right = 0;
                }
                outRect.set(left, marginPx, right, 0);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter = new TopicSnapAdapter());

        // Supplies an empty-state cell built by EmptyFooterAdapter.
        adapter.setEmptyView(new EmptyFooterAdapter());

        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadPage();
            }
        });

        // A pull starts a fresh first page and then notifies the host, if it is attached.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();

                // 下拉刷新时通知宿主
                if (listener != null) {
                    listener.onRefreshRequested();
                }
            }
        });

        // 加载第一页
        refresh();
        // Turns the spinner on for the first load; a first-page reply, success or error, turns it
        // off.
        refreshLayout.setRefreshing(true);
    }

    private void refresh() {
        // Invalidates replies still in flight from before this refresh.
        refreshGeneration++;
        cursor = "0";
        loadPage();
    }

    private void loadPage() {
        // For themeId "t1" at the start, the path is "themes/snap/t1?score=0&limit=20".
        String path = String.format("themes/snap/%s", themeId)
                + "?"
                + String.format(Locale.US, "score=%s&limit=%d", cursor, pageSize);
        final int generation = refreshGeneration;

        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), path),
                new ApiClient.ApiCallback<ScoreResponse>(ScoreResponse.class) {
                    @Override
                    public void onSuccess(Context context, ScoreResponse snapPager) {
                        // A reply from an earlier generation is ignored, so a pull-to-refresh
                        // can't be overwritten by an older page.
                        if (generation != refreshGeneration) {
                            return;
                        }
                        // A null list counts as an empty page; it still goes through cursor update
                        // and possible chaining.
                        List<Snap> list = snapPager.data.snaps;

                        if (snaps == null) {
                            snaps = new ArrayList<Snap>();
                        }

                        if (list == null) {
                            list = new ArrayList<Snap>();
                        }

                        // cursor still holds the value this request was sent with, because it is
                        // only replaced further down.
                        if ("0".equals(cursor)) {
                            snaps = list;
                            // Unlike the tag grid, the load-more state is based on the server's
                            // amount, not the size of the received list.
                            adapter.refreshState(snapPager.data.amount, pageSize);
                        } else {
                            snaps.addAll(list);
                            adapter.updateLoadMoreState(snapPager.data.amount, pageSize);
                        }

                        adapter.notifyDataSetChanged();

                        if ("0".equals(cursor)) {
                            refreshLayout.setRefreshing(false);
                        }

                        // The next request continues from the score the server returned.
                        cursor = snapPager.data.score;
                        // An empty page that still reports more immediately fetches the following
                        // one with the new cursor.
                        if (list.isEmpty() && adapter.loadState == LoadMoreAdapter.LoadState.HAS_MORE) {
                            // 本页为空但还有更多时，继续加载下一页
                            loadPage();
                        }

                        // The empty state is shown only when the server reports fewer than
                        // pageSize items and nothing has loaded at all.
                        if (snapPager.data.amount < pageSize && snaps.isEmpty()) {
                            adapter.setEmptyVisible(true);
                        }
                    }

                    @Override
                    public void onError(Context context, ApiClient.ApiError error) {
                        super.onError(context, error);
                        if (generation != refreshGeneration) {
                            return;
                        }
                        // On a later page the footer goes back to HAS_MORE so loading can be
                        // retried. A first-page failure just stops the spinner.
                        if (!"0".equals(cursor)) {
                            adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                        } else {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement TopicRefreshListener throws a
        // RuntimeException, so listener is set whenever the fragment is attached.
        if (context instanceof TopicRefreshListener) {
            listener = (TopicRefreshListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private class TopicSnapAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_topic_details_snap_grid_item, parent, false);

            return new TopicSnapViewHolder(view);
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            final TopicSnapViewHolder snapHolder = (TopicSnapViewHolder) holder;
            Snap snap = snaps.get(position);

            ImageLoader.loadThumbnailForFragment(
                TopicDetailFragment.this, snap.avatarUrl, snapHolder.cover);
            snapHolder.title.setText(MentionUtils.parseMentions(getContext(), snap.title));

            ImageLoader.loadAvatarForActivity(
                TopicDetailFragment.this.getActivity(), snap.user.avatar, snapHolder.avatar);
            snapHolder.name.setText(snap.user.name);

            snapHolder.likeCount.setText(snap.likeCount + "");

            // GONE removes the like icon and count from the layout when there are no likes.
            if (snap.likeCount > 0) {
                snapHolder.likeIcon.setVisibility(View.VISIBLE);
                snapHolder.likeCount.setVisibility(View.VISIBLE);
            } else {
                snapHolder.likeIcon.setVisibility(View.GONE);
                snapHolder.likeCount.setVisibility(View.GONE);
            }
        }

        @Override
        public int getDataCount() {
            return snaps == null ? 0 : snaps.size();
        }

        private class TopicSnapViewHolder extends RecyclerView.ViewHolder {
            public ImageView cover;
            public TextView title;
            public ImageView avatar;
            public TextView name;
            public ImageView likeIcon;
            public TextView likeCount;

            public TopicSnapViewHolder(View itemView) {
                super(itemView);
                this.cover = (ImageView) itemView.findViewById(R.id.cover);
                title = (TextView) itemView.findViewById(R.id.title);
                // Touches on the title go through LinkTouchListener, which works on the text that
                // MentionUtils produced.
                title.setOnTouchListener(new LinkTouchListener());

                this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
                this.name = (TextView) itemView.findViewById(R.id.name);

                this.likeIcon = (ImageView) itemView.findViewById(R.id.like_iv);
                this.likeCount = (TextView) itemView.findViewById(R.id.like_count);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the full list, the clicked position, the path prefix ending in
                        // "?", the cursor for the next page and the page size, so the player can
                        // keep loading from there.
                        PlayActivity.startScore(getActivity(), snaps, getAdapterPosition(),
                                String.format("themes/snap/%s", themeId) + "?",
                                cursor, pageSize);
                    }
                });
            }
        }
    }

    /**
     * Holds the inflated empty-state view; it keeps no fields.
     */
    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Supplies the empty-state cell to the adapter. It inflates the empty layout, and binding does
     * nothing.
     */
    private class EmptyFooterAdapter extends ItemProvider {

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder) {
            EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
            bindEmptyHolder(emptyHolder);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            return createEmptyHolder(parent);
        }

        public EmptyViewHolder createEmptyHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_topic_details_snap_grid_item_empty, parent, false);
            return new EmptyViewHolder(view);
        }

        public void bindEmptyHolder(EmptyViewHolder holder) {

        }

    }

    /**
     * Implemented by the host, which onAttach requires. It is called after each pull-to-refresh
     * has started a new first-page load.
     */
    public interface TopicRefreshListener {
        void onRefreshRequested();
    }
}
