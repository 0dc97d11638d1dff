/*
 * Shows fresh tagged snaps as a two-column grid with pull-to-refresh and a load-more footer, fed
 * page by page from the tags/fresh endpoint. refresh resets page to 1 and calls loadTags, and the
 * grid's loading listener calls loadTags for later pages. Responses replace or extend the shared
 * tags list, which the inner adapter reads for its count, binding and clicks. page advances only
 * on success, and each callback compares the page it captured with the current one so that stale
 * responses are ignored. Tapping a snap that carries a tag opens its details screen.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.model.ScoreResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagListFragment extends Fragment {

    public interface TagListListener {
    }

    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;

    private GridLayoutManager layoutManager;
    private TagAdapter adapter;

    private TagListListener listener;

    /**
     * Null until the first successful response; replaced for page 1 and appended to for later
     * pages.
     */
    private List<Snap> tags;
    /**
     * Next page to request, counted from 1; advanced only after a successful response.
     */
    private int page = 1;
    private int pageSize = 20;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TagListFragment.
     */
    public static TagListFragment newInstance() {
        TagListFragment fragment = new TagListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_latest_tag_snap_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.snap_recycler_view);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        GridLayoutManager.SpanSizeLookup sizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer, when present, is the last item and spans both columns; each data
                // cell takes one column.
                return adapter.hasFooter() && position == adapter.getItemCount() - 1 ? 2 : 1;
            }
        };
        layoutManager.setSpanSizeLookup(sizeLookup);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                // pos % 2 gives the column: left cells get half the gap on their right and right
                // cells half on their left, so the two halves form one gap between columns.
                // Example: at density 2, 1.5 dp is 3 px, and each half truncates to 1 px.
                int index = pos % 2;
                int row = pos / 2;
                float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getContext().getResources().getDisplayMetrics());

                int paddingL = 0;
                int paddingR = 0;
                if (index == 0) {
                    paddingR = (int) (padding / 2);
                } else {
                    paddingL = (int) (padding / 2);
                }
                // Each cell also gets the full gap above it and nothing below.
                outRect.set(paddingL, (int) padding, paddingR, 0);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Assigned before refresh runs, because the span lookup and the load callbacks read
        // adapter.
        recyclerView.setAdapter(adapter = new TagAdapter());
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadTags();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // refresh() only requests data, so the spinner is switched on by hand here; the page-1
        // branch of either callback switches it off.
        refresh();
        refreshLayout.setRefreshing(true);
    }

    private void refresh() {
        // Returning to page 1 also makes any response still pending for a later page stale, since
        // its captured page no longer matches.
        page = 1;
        loadTags();
    }

    private void loadTags() {
        // Captured so each callback can tell whether page moved on, through a refresh or another
        // success, while this request was in flight.
        final int requestPage = page;
        // Example: with page 2 this requests tags/fresh?p=2&per=20; Locale.US keeps the digits
        // ASCII whatever the device locale.
        ApiClient.request(getActivity(), UrlBuilder.build(getActivity(), "tags/fresh?"
                        + String.format(Locale.US, "p=%d&per=%d",
                        page, pageSize)),
                new ApiClient.ApiCallback<ScoreResponse>(ScoreResponse.class) {
                    @Override
                    public void onSuccess(Context context, ScoreResponse response) {
                        if (requestPage != page) {
                            return;
                        }
                        List<Snap> dataTags = response.data.snaps;
                        if (tags == null) {
                            tags = new ArrayList<>();
                        }
                        // A missing snap list is treated as an empty page so the steps below can
                        // use it.
                        if (dataTags == null) {
                            dataTags = new ArrayList<>();
                        }
                        // Page 1 replaces the list and calls refreshState, while later pages
                        // append and call updateLoadMoreState; both receive the reported amount
                        // and the page size.
                        if (1 == page) {
                            tags = dataTags;
                            adapter.refreshState(response.data.amount, pageSize);
                        } else {
                            tags.addAll(dataTags);
                            adapter.updateLoadMoreState(response.data.amount, pageSize);
                        }

                        adapter.notifyDataSetChanged();
                        if (1 == page) {
                            refreshLayout.setRefreshing(false);
                        }
                        // Advanced before the chained load below, so that call asks for the
                        // following page.
                        page++;
                        // An empty page while more are reported: fetch the next one right away
                        if (dataTags.isEmpty() && adapter.loadState == LoadMoreAdapter.LoadState.HAS_MORE) {
                            loadTags();
                        }
                        // The empty view appears only when nothing has been loaded at all and the
                        // reported amount is below one page.
                        if (response.data.amount < pageSize && tags.isEmpty()) {
                            adapter.setEmptyVisible(true);
                        }
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        super.onFailure(context, error);
                        // page is not advanced on failure, so the next load asks for the same page
                        // again.
                        if (requestPage != page) {
                            return;
                        }
                        if (1 == page) {
                            refreshLayout.setRefreshing(false);
                        } else {
                            // Puts the footer back to HAS_MORE so the failed page can be loaded
                            // again.
                            adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Optional here: a host that does not implement TagListListener still attaches.
        if (context instanceof TagListListener) {
            listener = (TagListListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Binds only the snaps in tags as data items; the footer and empty view come from
     * LoadMoreAdapter.
     */
    private class TagAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new TagViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_latest_tag_snap_grid_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            TagViewHolder tagHolder = (TagViewHolder) holder;
            Snap tag = tags.get(position);
            ImageLoader.loadThumbnailForFragment(TagListFragment.this, tag.avatarUrl, tagHolder.cover);
            tagHolder.title.setText(MentionUtils.parseMentions(getContext(), tag.title));
            ImageLoader.loadAvatarForActivity(getActivity(), tag.user.avatar, tagHolder.avatar);
            tagHolder.name.setText(tag.user.name);
            tagHolder.distance.setText(tag.createTime);

            // Views are recycled, so the tag row is set shown or hidden on every bind, not only
            // when a tag exists.
            if (tag.tag == null) {
                tagHolder.tagLayout.setVisibility(View.GONE);
            } else {
                tagHolder.tagLayout.setVisibility(View.VISIBLE);
                tagHolder.tag.setText(tag.tag.name);
            }
        }

        @Override
        public int getDataCount() {
            // Zero before the first response, while tags is still null.
            return tags == null ? 0 : tags.size();
        }

        private class TagViewHolder extends RecyclerView.ViewHolder {

            public ImageView cover;
            public TextView title;
            public ImageView avatar;
            public TextView name;
            public TextView distance;
            public LinearLayout tagLayout;
            public TextView tag;

            public TagViewHolder(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover);
                title = (TextView) itemView.findViewById(R.id.title);
                title.setOnTouchListener(new LinkTouchListener());
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                name = (TextView) itemView.findViewById(R.id.name);
                distance = (TextView) itemView.findViewById(R.id.distance);
                tagLayout = (LinearLayout) itemView.findViewById(R.id.tag_layout);
                tag = (TextView) itemView.findViewById(R.id.tag);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // NO_POSITION is reported while the item is being removed or the data is
                        // changing, so such clicks are ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            Snap tag = tags.get(position);
                            // Only snaps with a tag open the details screen, which receives that
                            // tag under the extra key "tag".
                            if (tag.tag != null) {
                                startActivity(new Intent(getActivity(), TagDetailsActivity.class).putExtra("tag", tag.tag));
                            }
                        }
                    }
                });
            }
        }
    }

}
