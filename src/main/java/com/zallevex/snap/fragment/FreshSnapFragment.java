/*
 * Shows a two-column grid of snaps that are fetched page by page from one of two feed paths,
 * chosen by the filter argument. Pull-to-refresh resets the paging, and the recycler's load
 * listener fetches the next page. A string cursor, sent as the "score" parameter, is shared
 * between the request and its callback. "0" marks a refresh, and each successful response replaces
 * the cursor with the server's next score. A callback whose starting cursor no longer equals the
 * field is ignored, so a late reply cannot overwrite newer data. The adapter reads the shared
 * snaps list, and tapping a cell hands that list and the cursor to the player.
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
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FreshSnapFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the filter and onCreate reads it back.
     */
    private static final String ARG_FILTER = "filter";

    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private SnapAdapter adapter;
    private List<Snap> snaps;
    /**
     * Paging cursor sent as "score": "0" means the first page, and after each accepted success it
     * holds result.data.score. Callbacks compare it with equals.
     */
    private String cursor = "0";
    private int pageSize = 20;
    /**
     * A value of 1 selects the "flow/stream" path and any other value selects "flow/fresh". It
     * stays 1 when the fragment has no arguments.
     */
    private int filter = 1;

    private SnapListener listener;

    /**
     * The filter goes into the arguments Bundle, which Android restores when it recreates the
     * fragment, so onCreate can read it again.
     */
    public static FreshSnapFragment newInstance(int filter) {
        FreshSnapFragment fragment = new FreshSnapFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    public FreshSnapFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filter = getArguments().getInt(ARG_FILTER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fresh_snap_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.snap_recycler_view);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The last position spans both columns when the adapter reports a footer. With 5 snaps
        // plus a footer, getItemCount is 6, so position 5 gets span 2 and positions 0 to 4 get
        // span 1. The adapter field is assigned before layout asks for spans.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.hasFooter() && position == adapter.getItemCount() - 1) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The column comes from the parity of the adapter position. This matches the grid
                // because every item before the full-width footer takes exactly one span.
                int pos = parent.getChildAdapterPosition(view);

                int colIndex = pos % 2;
                int rowIndex = pos / 2;
                float gap = 1.5F;
                // The 1.5dp gap is converted to pixels. At density 2.0 it is 3px, so the left cell
                // gets right 1 and the right cell gets left 1, since (int)(3/2) is 1. Both get 3px
                // on top.
                gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, gap, getContext().getResources().getDisplayMetrics());
                int left = 0, right = 0;
                if (colIndex == 0) {
                    right = (int) (gap / 2);
                } else {
                    left = (int) (gap / 2);
                }
                outRect.set(left, (int) gap, right, 0);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is assigned inline, so the span lookup and the callbacks below all use this
        // instance.
        recyclerView.setAdapter(adapter = new SnapAdapter());

        // Each load-more request uses whatever cursor the last successful page stored.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadSnaps();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // The first page loads with the cursor reset. The spinner is shown by hand because
        // starting a load from code does not show the refresh indicator.
        reload();
        refreshLayout.setRefreshing(true);
    }

    /**
     * Resetting to "0" makes the next accepted response replace the list instead of appending to
     * it.
     */
    private void reload() {
        cursor = "0";
        loadSnaps();
    }

    private void loadSnaps() {
        // With filter 1, cursor "0" and pageSize 20, this builds "flow/stream?score=0&limit=20"
        // before UrlBuilder adds the rest.
        String url = (filter == 1 ? "flow/stream" : "flow/fresh") + "?";
        url += String.format(Locale.US, "score=%s&limit=%d", cursor, pageSize);
        // The cursor is captured at request time so the callbacks can tell whether a newer reload
        // or page request has moved the field since.
        final String requestCursor = cursor;
        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), url),
                new ApiClient.ApiCallback<ScoreResponse>(ScoreResponse.class) {
            @Override
            public void onSuccess(Context context, ScoreResponse result) {
                if (!requestCursor.equals(cursor)) {
                    return;
                }
                // A null snaps list from the server is treated as an empty page. result.data
                // itself is used without a check.
                List<Snap> thumbList = result.data.snaps;
                if (snaps == null) {
                    snaps = new ArrayList<Snap>();
                }
                if (thumbList == null) {
                    thumbList = new ArrayList<Snap>();
                }
                // The first page replaces the list and resets the adapter state, while later pages
                // append and update the load-more state. Both calls get the server's amount and
                // the page size.
                if ("0".equals(cursor)) {
                    snaps = thumbList;
                    adapter.refreshState(result.data.amount, pageSize);
                } else {
                    snaps.addAll(thumbList);
                    adapter.updateLoadMoreState(result.data.amount, pageSize);
                }
                adapter.notifyDataSetChanged();
                // Only a refresh clears the spinner. The server's score is then stored as the
                // cursor for the next page.
                if ("0".equals(cursor)) {
                    refreshLayout.setRefreshing(false);
                }
                //记录当前查询的cursor
                cursor = result.data.score;
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
                if (!requestCursor.equals(cursor)) {
                    return;
                }
                // A failed page sets the load state back to HAS_MORE so loading can be triggered
                // again with the unchanged cursor. A failed refresh only stops the spinner and
                // keeps the old list.
                if (!"0".equals(cursor)) {//非刷新报错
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
        // The listener is set only when the host implements SnapListener, and it is cleared again
        // in onDetach.
        if (context instanceof SnapListener) {
            listener = (SnapListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface SnapListener {

    }

    /**
     * Binds cells from the fragment's snaps field, so the list replaced or extended in loadSnaps
     * is always what it reads.
     */
    private class SnapAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new SnapViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_fresh_snap_grid_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            SnapViewHolder h = (SnapViewHolder) holder;
            Snap snap = snaps.get(position);
            ImageLoader.loadThumbnailForFragment(FreshSnapFragment.this, snap.avatarUrl, h.cover);
            // Each optional view is set in both branches because holders are recycled. Otherwise a
            // topic or badge from an earlier snap would stay visible.
            if (snap.theme != null) {
                h.topic.setText(snap.theme.name);
                h.topic.setVisibility(View.VISIBLE);
            } else {
                h.topic.setText("");
                h.topic.setVisibility(View.GONE);
            }

            if (snap.judge != null) {
                //话题推荐
                if (snap.judge.topicRecommender != null) {
                    h.recommendTopicIcon.setVisibility(View.VISIBLE);
                } else {
                    h.recommendTopicIcon.setVisibility(View.GONE);
                }
                //发现频道推荐
                if (snap.judge.discoveryRecommender != null) {
                    h.recommendDiscoveryIcon.setVisibility(View.VISIBLE);
                } else {
                    h.recommendDiscoveryIcon.setVisibility(View.GONE);
                }
                //首页推荐
                if (snap.judge.homeRecommender != null) {
                    h.recommendHomeIcon.setVisibility(View.VISIBLE);
                } else {
                    h.recommendHomeIcon.setVisibility(View.GONE);
                }
                //新手马甲
                if (snap.judge.vest != null && "1".equals(snap.judge.vest)) {
                    h.vestIcon.setVisibility(View.VISIBLE);
                } else {
                    h.vestIcon.setVisibility(View.GONE);
                }
            } else {
                h.recommendTopicIcon.setVisibility(View.GONE);
                h.recommendDiscoveryIcon.setVisibility(View.GONE);
                h.recommendHomeIcon.setVisibility(View.GONE);
                h.vestIcon.setVisibility(View.GONE);
            }

            h.title.setText(MentionUtils.parseMentions(getContext(), snap.title));
            // snap.user is dereferenced without a check, so each snap must carry a user.
            ImageLoader.loadAvatarForActivity(getActivity(), snap.user.avatar, h.avatar);
            h.name.setText(snap.user.name);
            h.likeCount.setText(snap.likeCount + "");

            // A count of zero or below hides both the icon and the number.
            if (snap.likeCount > 0) {
                h.likeIcon.setVisibility(View.VISIBLE);
                h.likeCount.setVisibility(View.VISIBLE);
            } else {
                h.likeIcon.setVisibility(View.GONE);
                h.likeCount.setVisibility(View.GONE);
            }
        }

        @Override
        public int getDataCount() {
            // This is 0 until the first successful response creates the list.
            return snaps == null ? 0 : snaps.size();
        }

        private class SnapViewHolder extends RecyclerView.ViewHolder {
            public ImageView cover;
            public ImageView recommendTopicIcon;
            public ImageView recommendDiscoveryIcon;
            public ImageView recommendHomeIcon;
            public ImageView vestIcon;
            public TextView topic;
            public TextView title;
            public ImageView avatar;
            public TextView name;
            public ImageView likeIcon;
            public TextView likeCount;

            public SnapViewHolder(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover);
                recommendTopicIcon = (ImageView) itemView.findViewById(R.id.recommend_topic_iv);
                recommendDiscoveryIcon = (ImageView) itemView.findViewById(R.id.recommend_discovery_iv);
                recommendHomeIcon = (ImageView) itemView.findViewById(R.id.recommend_home_iv);
                vestIcon = (ImageView) itemView.findViewById(R.id.vest);
                topic = (TextView) itemView.findViewById(R.id.topic);
                title = (TextView) itemView.findViewById(R.id.title);
                title.setOnTouchListener(new LinkTouchListener());
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                name = (TextView) itemView.findViewById(R.id.name);
                likeIcon = (ImageView) itemView.findViewById(R.id.like_iv);
                likeCount = (TextView) itemView.findViewById(R.id.like_count);
                // The adapter position is read at tap time, so it follows items that have moved
                // since the holder was bound.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole loaded list, the tapped position, the current cursor and the
                        // page size are passed on. This lets the player keep paging from where
                        // this grid stopped, on the path that loadSnaps uses.
                        PlayActivity.startScore(getActivity(), snaps, SnapViewHolder.this.getAdapterPosition(),
                            (filter == 1 ? "flow/stream" : "flow/fresh") + "?",
                            cursor, pageSize);
                    }
                });
            }
        }
    }
}
