/*
 * Shows paged track search results for a keyword, fetched from the server's "search/track"
 * endpoint, in a list whose adapter is tied to the host TrackActivity. applyKeyword stores the
 * keyword and then either starts a first-page load through refresh or clears the list. The list's
 * load-more listener calls loadResults for each later page. Each request remembers the keyword and
 * page it was sent with, and its successful response is dropped if either has changed since, so
 * only the latest query fills the adapter. onStop stops playback in the activity and clears the
 * adapter's selection.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.TrackActivity;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.model.TrackListResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackSearchFragment extends Fragment {
    private SearchHost host;
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private TrackAdapter adapter;

    /**
     * 1-based number of the next page to request; it is reset to 1 by refresh and by clearing, and
     * goes up by one after each accepted response.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * A null or empty value means no search is active.
     */
    private String keyword = null;

    public static TrackSearchFragment newInstance() {
        return new TrackSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        releaseSearchState();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_track_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The cast requires the hosting activity to be a TrackActivity; the adapter is only
        // created here, so methods that touch it need the view to exist.
        recyclerView.setAdapter(adapter = new TrackAdapter((TrackActivity)getActivity()));
        adapter.setEmptyView(new EmptyItemProvider(R.layout.fragment_track_search_item_empty));
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadResults();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Pull-to-refresh is switched off, though both callbacks still stop the spinner on the
        // first page.
        refreshLayout.setEnabled(false);
    }

    /**
     * Depends on a TrackActivity host and on the adapter created in onViewCreated.
     */
    public void releaseSearchState() {
        ((TrackActivity)getActivity()).stopPlayback();
        adapter.clearSelection();
    }

    /**
     * A non-empty keyword restarts from page 1, and anything else empties the list.
     */
    public void applyKeyword(String keyword) {
        this.keyword = keyword;
        if (keyword != null && !keyword.isEmpty()) {
            refresh();
        } else {
            // Load-more and the empty view are both hidden, so a cleared search shows a blank list
            // rather than a "no results" cell.
            page = 1;
            adapter.setTracks(null);
            adapter.setLoadMoreEnabled(false);
            adapter.setEmptyVisible(false);
            adapter.notifyDataSetChanged();
        }
    }

    private void refresh() {
        page = 1;
        loadResults();
    }

    private void loadResults() {
        // Snapshot the query so the callback can tell whether it is still current when the reply
        // arrives.
        final String requestKeyword = keyword;
        final int requestPage = page;
        ApiClient.get(getActivity(),
                UrlBuilder.build(getActivity(), String.format(Locale.US, "search/track?s=%s&p=%d&per=%d", keyword, page, pageSize)),
                new ApiClient.ApiCallback<TrackListResponse>(TrackListResponse.class) {
                    @Override
                    public void onSuccess(Context context, TrackListResponse response) {
                        // Example: a request for keyword "a", page 2 is in flight when the user
                        // types "ab". refresh sets page to 1, so when the old reply comes back
                        // both checks differ and it is ignored.
                        if (!TextUtils.equals(requestKeyword, keyword) || requestPage != page) {
                            return;
                        }
                        List<Track> results = response.data.tracks;
                        // A missing list counts as zero results, so the adapter state calls below
                        // receive 0 instead of failing.
                        if (results == null) {
                            results = new ArrayList<>();
                        }
                        // Page 1 replaces the list and stops the refresh spinner, while later
                        // pages append.
                        if (page == 1) {
                            adapter.setTracks(results);
                            adapter.refreshState(results.size(), pageSize);
                            refreshLayout.setRefreshing(false);
                        } else {
                            adapter.addTracks(results);
                            adapter.updateLoadMoreState(results.size(), pageSize);
                        }
                        adapter.notifyDataSetChanged();
                        // Advanced only after the reply is applied, so a failed request leaves
                        // page unchanged and the same page is asked for on the next load.
                        page++;
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        super.onFailure(context, error);
                        // Unlike onSuccess, this path has no staleness check. A later page resets
                        // the footer to HAS_MORE so the load can be tried again, and page 1 only
                        // stops the spinner.
                        if (page > 1) {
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
        // host is set only when the activity implements SearchHost; otherwise it stays null.
        if (context instanceof SearchHost) {
            host = (SearchHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    public interface SearchHost {

    }
}
