/*
 * Shows a paged, four-column grid of snaps fetched from "tags/special", each cell showing a cover,
 * a tag name and a sample label, and opens TagDetailsActivity for the tapped cell's tag. The
 * fragment's own snaps list is the adapter's data: loadSnaps appends each page to it and advances
 * page, and CustomRecyclerView's load listener calls loadSnaps again for the next page.
 * LoadMoreAdapter supplies the footer, whose state is set from each page's size.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.SnapListResponse;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All the creative "haha points" (the special tags), page by page, in the 4-column grid of the
 * music picker's preview. Tapping a cell opens its tag.
 */
public class HahaPointFragment extends Fragment {

    private CustomRecyclerView recyclerView;
    private SnapAdapter adapter;
    /**
     * Holds every page received, in order; it only grows, since nothing here clears it.
     */
    private List<Snap> snaps = new ArrayList<>();
    /**
     * Next page to request, counted from 1; it advances after each successful answer.
     */
    private int page = 1;
    /**
     * Number of items asked for per page; it is also handed to the adapter, which compares it with
     * each page's size.
     */
    private int pageSize = 20;

    public static HahaPointFragment newInstance() {
        return new HahaPointFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The recycler view itself is the fragment's whole view, with no layout file.
        recyclerView = new CustomRecyclerView(inflater.getContext());
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer takes a whole row under the grid.
                return adapter.hasFooter() && position == adapter.getItemCount() - 1 ? 4 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter = new SnapAdapter());
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadSnaps();
            }
        });
        // Loads the first page; later pages come from the load-more listener above.
        loadSnaps();
    }

    private void loadSnaps() {
        // With page 2 and pageSize 20 the path is "tags/special?p=2&per=20"; Locale.US keeps the
        // digits ASCII.
        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), String.format(Locale.US, "tags/special?p=%d&per=%d", page, pageSize)),
                new ApiClient.ApiCallback<SnapListResponse>(SnapListResponse.class) {
                    @Override
                    public void onSuccess(Context context, SnapListResponse response) {
                        List<Snap> pageSnaps = response.data.snaps;
                        // A missing list counts as an empty page, so the size passed to the
                        // adapter below is 0 rather than a crash.
                        if (pageSnaps == null) {
                            pageSnaps = new ArrayList<>();
                        }
                        snaps.addAll(pageSnaps);
                        // The first page resets the adapter through refreshState and later pages
                        // go through updateLoadMoreState; both get this page's size and pageSize.
                        if (page == 1) {
                            adapter.refreshState(pageSnaps.size(), pageSize);
                        } else {
                            adapter.updateLoadMoreState(pageSnaps.size(), pageSize);
                        }
                        adapter.notifyDataSetChanged();
                        // The page moves on only after a success, so a failed page is asked for again.
                        page++;
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        // super shows the error message as a toast through ApiCallback.onError.
                        super.onFailure(context, error);
                        // For a later page the footer goes back to HAS_MORE, so load-more can fire
                        // again for the same page; a failed first page only shows the toast.
                        if (page > 1) {
                            adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                        }
                    }
                });
    }

    private class SnapAdapter extends LoadMoreAdapter {

        @Override
        public int getDataCount() {
            return snaps.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new SnapViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_track_select1_snap_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SnapViewHolder holder = (SnapViewHolder) viewHolder;
            // Data positions start at 0 and match indices in snaps; the footer, when present, sits
            // after them.
            Snap snap = snaps.get(position);
            ImageLoader.loadThumbnailForFragment(HahaPointFragment.this, snap.avatarUrl, holder.cover);
            // A snap without a tag shows an empty name; a tag named "dance" shows "#dance".
            holder.tagName.setText(snap.tag != null ? "#" + snap.tag.name : "");
            holder.sampleLabel.setVisibility(snap.sample == 1 ? View.VISIBLE : View.GONE);
        }

        private class SnapViewHolder extends RecyclerView.ViewHolder {
            public ImageView cover, sampleLabel;
            public TextView tagName;

            public SnapViewHolder(View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.cover);
                tagName = itemView.findViewById(R.id.tag_name);
                sampleLabel = itemView.findViewById(R.id.sample_label);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // The position is NO_POSITION while the item is being removed or rebound;
                        // a cell without a tag opens nothing, matching its empty name.
                        if (position != RecyclerView.NO_POSITION && snaps.get(position).tag != null) {
                            startActivity(new Intent(getActivity(), TagDetailsActivity.class)
                                    .putExtra("tag", snaps.get(position).tag));
                        }
                    }
                });
            }
        }
    }
}
