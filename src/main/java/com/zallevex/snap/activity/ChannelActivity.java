/*
 * Loads the theme list, groups the channels by their group field, and shows each group as a row
 * holding a four-column grid of channels. The outer adapter reads channelGroups and builds a fresh
 * inner adapter for its group on every bind. Tapping a channel returns it to the caller as the
 * channel extra with RESULT_OK and closes the screen. After loading, a local nearby channel with a
 * null id is appended to the first group.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.Channel;
import com.zallevex.snap.model.ThemeListResponse;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.statusbar.StatusBarUtils;

public class ChannelActivity extends BaseActivity {
    private CustomRecyclerView recyclerView;
    private CategoryAdapter groupAdapter;

    /**
     * Null until the themes response arrives, so the outer list starts empty. Each inner list is
     * one group, kept in sorted key order.
     */
    private List<List<Channel>> channelGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        groupAdapter = new CategoryAdapter();
        recyclerView.setAdapter(groupAdapter);
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadChannels();
        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#ffffff"));
    }

    private void loadChannels() {
        // The application context is passed to the request, while the callback updates this
        // activity's adapter.
        ApiClient.get(context.getApplicationContext(), UrlBuilder.build(context, "themes"),
                new ApiClient.ApiCallback<ThemeListResponse>(ThemeListResponse.class) {
                    @Override
                    public void onSuccess(Context context, ThemeListResponse resp) {
                        List<Channel> themes = resp.themes;
                        Map<String, List<Channel>> groupMap = new HashMap<>();
                        if (themes != null) {
                            List<Channel> safeChannels;
                            for (Channel channel : themes) {
                                List<Channel> channels = groupMap.get(channel.group);
                                // A missing key and a key mapped to null both get a new list, so a
                                // channel is never added to null. Example: groups b, a, b give
                                // a→[a1] and b→[b1, b2].
                                if (!groupMap.containsKey(channel.group) || channels == null) {
                                    safeChannels = new ArrayList<>();
                                    groupMap.put(channel.group, safeChannels);
                                    channels = safeChannels;
                                }
                                channels.add(channel);
                            }
                        }
                        ArrayList<String> groupKeys = new ArrayList<>(groupMap.keySet());
                        // HashMap order is unspecified, so the keys are sorted to give a stable
                        // group order. A null group key sorts last.
                        Collections.sort(groupKeys, new Comparator<String>() {
                            @Override
                            public int compare(String a, String b) {
                                if (a == null) {
                                    return b == null ? 0 : 1;
                                }
                                if (b == null) {
                                    return -1;
                                }
                                return a.compareTo(b);
                            }
                        });
                        // Continuing the example, the sorted keys are a then b, so channelGroups
                        // becomes [[a1], [b1, b2]].
                        channelGroups = new ArrayList<>();
                        for (String groupKey : groupKeys) {
                            channelGroups.add(groupMap.get(groupKey));
                        }
                        // With no themes at all, a single empty group is created, so the nearby
                        // channel below always has a group to join and the screen shows one row.
                        if (channelGroups.size() <= 0) {
                            channelGroups.add(new ArrayList<Channel>());
                        }

                        //添加定位频道
                        Channel nearby = new Channel();
                        nearby.id = null; // 本地标识
                        nearby.name = "附近";
                        // Nearby goes at the end of the first group after sorting, e.g. [a1,
                        // nearby].
                        channelGroups.get(0).add(nearby);

                        // Rebinds the whole list because channelGroups was replaced.
                        groupAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        super.onFailure(context, error);
                    }
                });
    }

    /**
     * Shows one group's channels, using the same list object that is stored in channelGroups.
     */
    class ChannelAdapter extends LoadMoreAdapter {
        private List<Channel> channels;

        public ChannelAdapter(List<Channel> channels) {
            this.channels = channels;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new ChannelViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_channel_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ChannelViewHolder viewHolder = (ChannelViewHolder) holder;
            Channel item = channels.get(position);
            // A null id marks the locally added nearby channel, which gets a bundled icon; every
            // other channel loads its iconUrl.
            if (item.id == null) {
                //默认"附近"频道
                viewHolder.iconView.setImageResource(R.drawable.nearby_channel);
            } else {
                ImageLoader.loadImage(ChannelActivity.this, item.iconUrl, viewHolder.iconView);
            }
            viewHolder.nameView.setText(item.name);
        }

        @Override
        public int getDataCount() {
            return channels == null ? 0 : channels.size();
        }

        class ChannelViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;
            public TextView nameView;

            public ChannelViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                nameView = (TextView) itemView.findViewById(R.id.name);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = ChannelViewHolder.this.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            final Channel channel = channels.get(pos);
                            // The chosen channel, the nearby one included, is returned in the
                            // result intent.
                            setResult(RESULT_OK, new Intent().putExtra("channel", channel));
                            finish();
                        }
                    }
                });
            }
        }
    }

    class CategoryAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_channel_cate_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
            // A new ChannelAdapter is created on each bind, so a recycled row always shows the
            // group at its current position.
            viewHolder.innerRecyclerView.setAdapter(new ChannelAdapter(channelGroups.get(position)));

        }

        @Override
        public int getDataCount() {
            // Returns zero rows before the response arrives.
            return channelGroups == null ? 0 : channelGroups.size();
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {
            public CustomRecyclerView innerRecyclerView;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                innerRecyclerView = (CustomRecyclerView) itemView.findViewById(R.id.recycler_view);
                // Lays out each group's channels four per row; for example, five channels take two
                // grid rows.
                innerRecyclerView.setLayoutManager(new GridLayoutManager(context, 4));
            }
        }
    }
}
