/*
 * Shows the tracks of one category in pages of 20, requested from "snap/tracks" with the category
 * id, page number and page size. The tracks fill a TrackAdapter, which plays and downloads them.
 * reload resets page to 1, and each accepted response increments it, so the load-more listener
 * always asks for the page after the last one received. Responses for any page other than the
 * current one are dropped. Whenever the fragment stops, playback stops and the selection is
 * cleared. The host activity must be a TrackActivity.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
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
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackListFragment extends Fragment {
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private TrackAdapter adapter;

    /**
     * Number of the next page to request, starting at 1. It also serves as the key for ignoring
     * stale responses.
     */
    private int page = 1;
    private int pageSize = 20;
    private String categoryId;

    private TrackListHost host;

    public TrackListFragment(){
    }

    /**
     * The category id is passed as the "cate_id" argument and read back in onCreate. It stays null
     * if the fragment is created without arguments.
     */
    public static TrackListFragment newInstance(String categoryId){
        TrackListFragment fragment = new TrackListFragment();
        Bundle arg = new Bundle();
        arg.putString("cate_id", categoryId);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            categoryId = getArguments().getString("cate_id");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops playback before the fragment stops, so a preview does not outlive the visible
        // list.
        stopPlayback();
        super.onStop();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_track_list, container, false);
    }

    @Override
    public void onViewCreated( View view, @Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new TrackAdapter((TrackActivity) getActivity());
        recyclerView.setAdapter(adapter);

        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadPage();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        // Shows the spinner for the first load. The first-page success or error path turns it off.
        refreshLayout.setRefreshing(true);
        reload();
    }

    public void stopPlayback(){
        ((TrackActivity)getActivity()).stopPlayback();
        adapter.clearSelection();
    }

    private void reload(){
        page = 1;
        loadPage();
    }

    private void loadPage(){
        final int requestPage = page;
        String pairs = String.format(Locale.US, "snap/tracks?cate_id=%s&p=%d&per=%d", categoryId, page, pageSize);
        String url = UrlBuilder.build(getActivity(), pairs);

        ApiClient.get(getActivity(), url, new ApiClient.ApiCallback <TrackListResponse> (TrackListResponse.class){
            @Override
            public void onSuccess( Context context,  TrackListResponse response) {
                // Ignores a response whose page no longer matches the current one. For example,
                // page 3 may still be loading when pull-to-refresh resets page to 1; this check
                // keeps it from being appended to the new first page.
                if (requestPage != page) {
                    return;
                }
                List<Track> items = response.data.tracks;
                if(items == null){
                    items = new ArrayList<>();
                }

                // Page 1 replaces the list and resets the paging state; later pages are appended.
                // In both cases the adapter gets this page's item count together with pageSize.
                if(page == 1){
                    adapter.setTracks(items);
                    adapter.refreshState(items.size(), pageSize);
                    refreshLayout.setRefreshing(false);
                } else{
                    adapter.addTracks(items);
                    adapter.updateLoadMoreState(items.size(), pageSize);
                }

                adapter.notifyDataSetChanged();
                // page is incremented only after an accepted page, so a failed page is requested
                // again with the same number.
                page++;
            }

            @Override
            public void onError( Context context,  ApiClient.ApiError error) {
                super.onError(context, error);
                if (requestPage != page) {
                    return;
                }
                // A failed later page sets the adapter back to HAS_MORE so the next scroll retries
                // it. A failed first page only stops the spinner.
                if(page > 1){
                    adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                } else{
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TrackListHost) {
            host = (TrackListHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    public interface TrackListHost{

    }

}
