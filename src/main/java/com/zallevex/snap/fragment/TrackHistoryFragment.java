/*
 * Shows previously selected tracks, stored as a JSON list in shared preferences under
 * "track_select_history". It displays them in a TrackAdapter, so tapping a row plays the track
 * just as in the category list. The history is read when the view is created and again on every
 * pull-to-refresh. Whenever the fragment stops, playback stops and the selection is cleared. The
 * host activity must be a TrackActivity, because both the adapter setup and stopPlayback cast to
 * it.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.R;
import com.zallevex.snap.activity.TrackActivity;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;

import java.lang.reflect.Type;
import java.util.List;

public class TrackHistoryFragment extends Fragment {
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private TrackAdapter adapter;

    private HistoryHost host;

    public TrackHistoryFragment(){
    }

    public static TrackHistoryFragment newInstance(){
        TrackHistoryFragment fragment = new TrackHistoryFragment();
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {

        // Stops playback before the fragment stops, so audio does not keep playing for a list that
        // has left the screen.
        stopPlayback();
        super.onStop();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_track_history, container, false);
    }

    @Override
    public void onViewCreated( View view, @Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new TrackAdapter((TrackActivity) getActivity());
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistory();
            }
        });

        loadHistory();
    }

    /**
     * Stops playback in the activity and clears the adapter's selection. It relies on adapter,
     * which onViewCreated creates.
     */
    public void stopPlayback(){
        ((TrackActivity)getActivity()).stopPlayback();
        adapter.clearSelection();
    }

    /**
     * If the stored JSON is missing or empty, history stays null and the adapter shows zero rows.
     * Otherwise Gson parses it with a TypeToken so the elements become Track objects. The read is
     * synchronous, so the spinner can be stopped at the end of this method.
     */
    private void loadHistory(){
        SharedPreferences prefs = PrefsHelper.getNormalPrefs(getActivity());
        String json = prefs.getString("track_select_history", null);
        List<Track> history = null;

        if(json != null && !json.isEmpty()){
            Gson gson = ApiClient.getGson();
            Type type = new TypeToken<List<Track>>(){}.getType();
            history = gson.fromJson(json, type);
        }

        adapter.setTracks(history);
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HistoryHost) {
            host = (HistoryHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    public interface HistoryHost{

    }
}
