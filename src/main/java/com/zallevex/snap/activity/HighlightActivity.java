/*
 * Lets the user pick a highlight tag for the snap whose id arrives as the "snap_id" extra. Tags
 * are loaded from snap/highlights and shown in a 4-column grid with pull-to-refresh. A tap selects
 * at most one tag at a time. Confirm posts the snap id and the selected ids to
 * snap/highlights/set. On success the activity finishes with RESULT_OK and the selection under
 * "highlights".
 */
package com.zallevex.snap.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.google.gson.JsonArray;
import com.zallevex.snap.R;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.Highlight;
import com.zallevex.snap.model.HighlightListResponse;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class HighlightActivity extends BaseActivity {

    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private HighlightTagAdapter tagAdapter;

    /**
     * Null until the first successful load. getDataCount treats null as zero items.
     */
    private List<Highlight> highlightList;
    /**
     * Holds at most one item, because the click handler clears the list before adding and
     * loadHighlights only clears it.
     */
    private ArrayList<Highlight> selectedHighlights = new ArrayList<>();
    private String snapId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        snapId = getIntent().getStringExtra("snap_id");

        setContentView(R.layout.activity_highlight);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refresh);
        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Converts 5 dp to pixels for left, right and bottom spacing on every item. There
                // is no top offset.
                int spacing = DensityUtils.dp2px(activity, 5);
                outRect.set(spacing, 0, spacing, spacing);
            }
        });
        recyclerView.setAdapter(tagAdapter = new HighlightTagAdapter());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHighlights();
            }
        });

        // setRefreshing(true) does not fire the refresh listener, so the spinner appears for this
        // first load without starting a second request.
        loadHighlights();
        refreshLayout.setRefreshing(true);

        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveHighlights();
            }
        });
    }

    /**
     * The ids are serialized as one JSON array string in the high_id field. One selected tag gives
     * a one-element array, and no selection gives [].
     */
    private void saveHighlights() {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("snap_id", snapId));

        JsonArray idArray = new JsonArray();
        for (Highlight item : selectedHighlights) {
            idArray.add(item.id);
        }
        params.add(new Pair<>("high_id", idArray.toString()));

        String url = ApiUrls.buildUrl(activity, "snap/highlights/set");
        ApiClient.post(activity, url, params, new ApiClient.JsonCallback<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(Context context, BaseResponse result) {
                // Returns the same selection that was posted, so the caller sees what was saved.
                setResult(Activity.RESULT_OK, new Intent().putExtra("highlights", selectedHighlights));
                finish();
            }
        });
    }

    /**
     * Serves both the first load and pull-to-refresh. Success and error both stop the spinner.
     */
    private void loadHighlights() {
        String url = ApiUrls.buildUrl(activity, "snap/highlights");
        ApiClient.get(activity, url, new ApiClient.JsonCallback<HighlightListResponse>(HighlightListResponse.class) {
            @Override
            public void onSuccess(Context context, HighlightListResponse response) {
                refreshLayout.setRefreshing(false);
                highlightList = response.list;
                // The selection is cleared on each reload so it never refers to an entry of the
                // list just replaced.
                selectedHighlights.clear();
                tagAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                // Default error handling from JsonCallback runs first, then the spinner stops.
                super.onError(context, error);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Supplies the data rows to LoadMoreAdapter: one checkable tag per highlight, checked when it
     * is in selectedHighlights.
     */
    private class HighlightTagAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new TagViewHolder(inflater.inflate(R.layout.activity_hightlight_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            TagViewHolder tagHolder = (TagViewHolder) holder;
            Highlight tag = highlightList.get(position);
            tagHolder.tagView.setText(tag.name);
            tagHolder.tagView.setChecked(selectedHighlights.contains(tag));
        }

        @Override
        public int getDataCount() {
            return highlightList == null ? 0 : highlightList.size();
        }

        private class TagViewHolder extends RecyclerView.ViewHolder {

            public CheckedTextView tagView;

            public TagViewHolder(View itemView) {
                super(itemView);
                tagView = (CheckedTextView) itemView.findViewById(R.id.tag_name);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION means the view is no longer bound to a position, for example during a
                        // data change; such clicks are ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // A tap on the selected tag clears the selection, and a tap on any
                            // other tag replaces it with that tag.
                            Highlight tag = highlightList.get(position);
                            if (selectedHighlights.contains(tag)) {
                                selectedHighlights.clear();
                            } else {
                                selectedHighlights.clear();
                                selectedHighlights.add(tag);
                            }
                            // Rebinds every row so the previously checked tag is unchecked as
                            // well.
                            tagAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

    }
}
