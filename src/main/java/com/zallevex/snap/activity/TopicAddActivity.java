/*
 * Shows the theme list from the server as a four-column grid of checkable tiles and lets the user
 * pick one, then submits that choice together with the snap_id extra. selectedTopic is the shared
 * state. The adapter reads it to decide each tile's checked state, tile clicks write it, and the
 * submit button stays disabled until it is set. A pull-to-refresh clears the selection before
 * reloading. A successful submit returns the chosen topic and the bind flag to the caller before
 * finishing.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.Channel;
import com.zallevex.snap.model.ThemeListResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopicAddActivity extends BaseActivity {

    /**
     * Null until the first themes request succeeds; the adapter reports zero items until then.
     */
    private List<Channel> topics;
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private TopicAdapter adapter;
    private Button submitButton;
    /**
     * Tiles are matched to this by id, not by reference, so a tile built from a reloaded list can
     * still show as checked.
     */
    private Channel selectedTopic;
    private String snapId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        snapId = intent.getStringExtra("snap_id");
        setContentView(R.layout.activity_topic_add);

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reloaded list may no longer contain the chosen theme, so the selection and
                // the submit button are reset before the request.
                selectedTopic = null;
                submitButton.setEnabled(false);
                loadTopics();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(adapter = new TopicAdapter());

        findViewById(R.id.desc2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, TopicAddStatementActivity.class));
            }
        });
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitButton = findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Only a tile click enables the button, so selectedTopic is non-null whenever submit runs.
        submitButton.setEnabled(false);

        // Turns on the spinner for the first load; loadTopics turns it off on both success and
        // error.
        refreshLayout.setRefreshing(true);
        loadTopics();
    }

    private void submit() {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("theme_id", selectedTopic.id));
        params.add(new Pair<String, String>("snap_id", snapId));

        // The bind extra defaults to true, so a caller that omits it associates the snap with the
        // theme; false sends the same two parameters to the promote endpoint instead.
        if (getIntent().getBooleanExtra("bind", true)) {
            String url = UrlBuilder.build(context, "snap/associate/theme");
            ApiClient.request(context, url, params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                @Override
                public void onSuccess(Context context, BaseResponse response) {
                    // Both branches return the same extras, so the caller can tell the two actions
                    // apart only by the bind value it reads back.
                    setResult(RESULT_OK, new Intent()
                            .putExtra("topic", selectedTopic)
                            .putExtra("bind", getIntent().getBooleanExtra("bind", true)));
                    finish();
                }
            });
        } else {
            String url = UrlBuilder.build(context, "themes/snap/promote");
            ApiClient.request(context, url, params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                @Override
                public void onSuccess(Context context, BaseResponse response) {
                    setResult(RESULT_OK, new Intent()
                            .putExtra("topic", selectedTopic)
                            .putExtra("bind", getIntent().getBooleanExtra("bind", true)));
                    finish();
                }
            });
        }
    }

    private void loadTopics() {
        String url = UrlBuilder.build(context, "themes");
        ApiClient.request(context, url, new ApiClient.ApiCallback<ThemeListResponse>(ThemeListResponse.class) {
            @Override
            public void onSuccess(Context context, ThemeListResponse response) {
                // Replaces the list wholesale and redraws every tile; the spinner is cleared on
                // both success and error so it never stays on.
                topics = response.themes;
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private class TopicAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new TopicViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_topic_add_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Checked state is recomputed from selectedTopic on every bind, because a recycled
            // holder keeps the state of whatever tile it showed before.
            TopicViewHolder thatHolder = (TopicViewHolder) holder;
            Channel topic = topics.get(position);
            thatHolder.topicView.setText(topic.name);
            if (selectedTopic != null && selectedTopic.id.equals(topic.id)) {
                thatHolder.topicView.setChecked(true);
            } else {
                thatHolder.topicView.setChecked(false);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            if (payloads != null && !payloads.isEmpty() && "check".equals(payloads.get(0))) {
                TopicViewHolder thatHolder = (TopicViewHolder) holder;
                Channel topic = topics.get(position);
                if (selectedTopic != null && selectedTopic.id.equals(topic.id)) {
                    thatHolder.topicView.setChecked(true);
                } else {
                    thatHolder.topicView.setChecked(false);
                }
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }


        @Override
        public int getDataCount() {
            // Zero before the first load keeps the grid empty instead of reading a null list.
            return topics == null ? 0 : topics.size();
        }

        private class TopicViewHolder extends RecyclerView.ViewHolder {
            public CheckedTextView topicView;
            public ImageView hotLabel;

            public TopicViewHolder(View itemView) {
                super(itemView);
                topicView = itemView.findViewById(R.id.topic);
                hotLabel = itemView.findViewById(R.id.hot_label);
                // The hot badge is hidden on every tile.
                hotLabel.setVisibility(View.GONE);
                topicView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // NO_POSITION occurs while the holder is being removed or the adapter is
                        // mid-update, when indexing topics would be invalid.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // Tapping the tile that is already selected does nothing, so a choice can
                        // be changed but not cleared.
                        if (topicView.isChecked()) {
                            return;
                        }
                        Channel topic = topics.get(position);
                        selectedTopic = topic;
                        submitButton.setEnabled(true);
                        // Every item is notified because the previously checked tile may be
                        // anywhere. For example, with tile 3 checked, tapping tile 7 sends "check"
                        // to all items, so tile 3 unchecks and tile 7 checks without any name
                        // being rebound.
                        notifyItemRangeChanged(0, getItemCount(), "check");
                    }
                });
            }
        }
    }
}
