/*
 * Shows a two-column grid of hot snaps paged from the flow/things?cate=1 endpoint, with
 * pull-to-refresh and load-more. refresh bumps requestGeneration and resets the cursor nextPage to
 * "0". loadPage requests one page at that cursor; its callback replaces or appends to items,
 * updates the adapter's load state and stores the server's next cursor. Replies that belong to an
 * older generation are dropped, so a late response cannot overwrite a newer refresh. HotAdapter
 * reads items directly, and a tap hands the list, cursor and page size to PlayActivity.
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
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HotFragment extends Fragment implements Reloadable {
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private HotAdapter adapter;
    private List<Snap> items;

    private OnHotFragmentInteractionListener listener;

    /**
     * Paging cursor sent as the score query value. "0" marks the first page, and each successful
     * reply replaces it with the response's score.
     */
    private String nextPage = "0";
    private int pageSize = 20;
    /**
     * Incremented on each refresh. Every request captures the value it started with and ignores
     * its reply if the value has changed since.
     */
    private int requestGeneration = 0;

    public static HotFragment newInstance() {
        HotFragment fragment = new HotFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discovery_hot, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.snap_recycler_view);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // When a footer is present it is the last adapter item and spans both columns;
                // every other item takes one column.
                return (adapter.hasFooter() && position == adapter.getItemCount() - 1) ? 2 : 1;
            }
        });
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int itemPosition = parent.getChildAdapterPosition(view);
                // The column follows from the adapter position in a grid two wide, e.g. position 5
                // is column 1. Each item gets a 1.5dp top gap, plus half that gap on its inner
                // side. The two halves meet to form a full gap between the columns, while the
                // outer edges stay flush.
                int column = itemPosition % 2;
                int row = itemPosition / 2;
                int left, top, right;

                float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getContext().getResources().getDisplayMetrics());
                top = (int) spacing;
                switch (column) {
                    case 0:
                        right = (int) (spacing / 2);
                        left = 0;
                        break;
                    default:
                        right = 0;
                        left = (int) (spacing / 2);
                        break;
                }

                outRect.set(left, top, right, 0);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter = new HotAdapter());
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadPage();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Loads the first page as soon as the view exists and shows the spinner while that request
        // is in flight.
        refresh();

        refreshLayout.setRefreshing(true);
    }

    private void refresh() {
        requestGeneration++;
        nextPage = "0";
        loadPage();
    }

    private void loadPage() {
        // For example, nextPage "0" with pageSize 20 gives flow/things?cate=1&score=0&limit=20.
        // Locale.US keeps %d in ASCII digits whatever the device locale is.
        String relativeUrl = "flow/things?cate=1&" + String.format(Locale.US, "score=%s&limit=%d", nextPage, pageSize);
        final int generation = requestGeneration;
        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), relativeUrl), new ApiClient.ApiCallback<ScoreResponse>(ScoreResponse.class) {
            @Override
            public void onSuccess(Context context, ScoreResponse response) {
                // The reply belongs to an earlier refresh, so it must not touch the current list.
                if (generation != requestGeneration) {
                    return;
                }
                List<Snap> list = response.data.snaps;
                if (items == null) {
                    items = new ArrayList<>();
                }

                // A missing snaps list is treated as an empty page instead of failing.
                if (list == null) {
                    list = new ArrayList<>();
                }

                // nextPage still holds the cursor this request was sent with, so "0" here means
                // the reply is a first page. A first page replaces items and resets the load
                // state; any later page is appended.
                if ("0".equals(nextPage)) {
                    items = list;

                    adapter.refreshState(response.data.amount, pageSize);
                } else {
                    items.addAll(list);

                    adapter.updateLoadMoreState(response.data.amount, pageSize);
                }

                adapter.notifyDataSetChanged();

                if ("0".equals(nextPage)) {
                    recyclerView.scrollToPosition(0);

                    refreshLayout.setRefreshing(false);
                }

                // The cursor advances only after the branches above, which depend on its old
                // value.
                nextPage = response.data.score;

                // If a page came back empty while the adapter still reports more, the next cursor
                // is requested at once. This keeps the user from being left at a footer with
                // nothing to scroll.
                if (list.isEmpty() && adapter.loadState == LoadMoreAdapter.LoadState.HAS_MORE) {
                    loadPage();
                }

                // The empty view is shown only when the reply held fewer than pageSize items and
                // the whole list is still empty, for example amount 0 on the first page.
                if (response.data.amount < pageSize && items.isEmpty()) {
                    adapter.setEmptyVisible(true);
                }
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
                if (generation != requestGeneration) {
                    return;
                }

                // A failed later page puts the footer back to HAS_MORE so the next scroll tries
                // again. A failed first page only stops the spinner and keeps the items already
                // shown.
                if (!"0".equals(nextPage)) {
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
        if (context instanceof OnHotFragmentInteractionListener) {
            listener = (OnHotFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void reload() {
        // Ignored while a refresh is already showing, so repeated reloads do not start overlapping
        // first-page requests.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
            refresh();
        }
    }

    /**
     * Supplies the data rows from items and reports its size through getDataCount.
     */
    private class HotAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new HotViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_topic_details_snap_grid_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            final HotViewHolder viewHolder = (HotViewHolder) holder;
            final Snap snap = items.get(position);

            ImageLoader.loadThumbnailForFragment(HotFragment.this, snap.avatarUrl, viewHolder.cover);
            viewHolder.title.setText(MentionUtils.parseMentions(getContext(), snap.title));
            ImageLoader.loadAvatarForActivity(getActivity(), snap.user.avatar, viewHolder.avatar);
            viewHolder.name.setText(snap.user.name);
            // The like count is shown as text, and both the count and the icon are hidden when it
            // is zero or less.
            viewHolder.likeCount.setText(snap.likeCount + "");
            if (snap.likeCount > 0) {
                viewHolder.likeIcon.setVisibility(View.VISIBLE);
                viewHolder.likeCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.likeIcon.setVisibility(View.GONE);
                viewHolder.likeCount.setVisibility(View.GONE);
            }
        }

        @Override
        public int getDataCount() {
            return items == null ? 0 : items.size();
        }

        private class HotViewHolder extends RecyclerView.ViewHolder {
            public ImageView cover;
            public TextView title;
            public ImageView avatar;
            public TextView name;
            public ImageView likeIcon;
            public TextView likeCount;

            public HotViewHolder(View itemView) {
                super(itemView);

                cover = (ImageView) itemView.findViewById(R.id.cover);
                title = (TextView) itemView.findViewById(R.id.title);
                title.setOnTouchListener(new LinkTouchListener());
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                name = (TextView) itemView.findViewById(R.id.name);
                likeIcon = (ImageView) itemView.findViewById(R.id.like_iv);
                likeCount = (TextView) itemView.findViewById(R.id.like_count);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the live list, the tapped position, the same query prefix and the
                        // current cursor. This lets PlayActivity fetch further pages from where
                        // this grid stopped.
                        PlayActivity.startScore(getActivity(), items, getAdapterPosition(), "flow/things?cate=1&", nextPage, pageSize);
                    }
                });
            }
        }
    }

    public interface OnHotFragmentInteractionListener {
    }
}
