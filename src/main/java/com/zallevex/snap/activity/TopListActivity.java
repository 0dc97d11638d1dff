/*
 * Shows a ranking of users by likes in one of three modes chosen from the intent: an overall board
 * when there is no "id" extra, a paged tag board when "is_tag" is true, and an unpaged theme board
 * otherwise. loadBoard builds the URL for the mode, and its callback either replaces rankList or,
 * for later tag pages, appends to it. Pull-to-refresh goes through reloadFirstPage, and reaching
 * the list end calls loadBoard with the next page. Both paths share page, and a callback drops its
 * result when page has moved since its request. The first row is drawn as a large header, and the
 * others as numbered rows with a follow button.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.model.UserListResponse;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ui.statusbar.StatusBarUtils;

/**
 * 排行版Activity
 */
public class TopListActivity extends com.zallevex.snap.activity.BaseActivity {
    /**
     * Rows per tag-board page, sent as the per parameter and passed to the adapter's load-more
     * state calls.
     */
    private int pageSize = 20;

    /**
     * Signed-in member id, read once in onCreate; rows with this id hide the follow button.
     */
    private String currentUserId;
    private String title;
    /**
     * Null selects the overall board; otherwise this id is written into the tag or theme board
     * URL.
     */
    private String boardId;
    private boolean isTagBoard;

    private RankAdapter rankAdapter;
    private List<UserInfo> rankList;

    private CustomSwipeRefreshLayout swipeRefresh;
    /**
     * Next page to request; reloadFirstPage sets it to 1, and it increases after each applied
     * response.
     */
    private int page = 1;
    private CustomRecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentUserId = UserStorage.getMemberId(context);
        boardId = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        isTagBoard = getIntent().getBooleanExtra("is_tag", false);
        // Without a board id, any title from the intent is replaced by the fixed overall-board
        // title.
        if (boardId == null) {
            title = "总人气榜";
        }
        setContentView(R.layout.activity_top_list);
        ((TextView) findViewById(R.id.title)).setText(title);

        swipeRefresh = (CustomSwipeRefreshLayout) findViewById(R.id.refresh);
        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        final int leftRight = DensityUtils.dp2px(context, 5.0F);
        final int topBottom = DensityUtils.dp2px(context, 2.0F);
        // The header row at adapter position 0 gets no inset, so it spans the full width. Every
        // other row gets 5dp on each side and a 2dp top gap, with the pixel sizes computed once
        // above.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildAdapterPosition(view) != 0)
                    outRect.set(leftRight, topBottom, leftRight, 0);
                else
                    outRect.set(0, 0, 0, 0);
            }
        });
        rankAdapter = new RankAdapter();
        recyclerView.setAdapter(rankAdapter);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The list calls this when more rows are wanted. It reuses loadBoard with the current
        // page, which the last applied response has already advanced.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadBoard();
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFirstPage();
            }
        });
        // Shows the spinner before the first load; either callback clears it when the request was
        // for page 1.
        swipeRefresh.setRefreshing(true);

        reloadFirstPage();
        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#161820"));
    }

    /**
     * Restarts at page 1; the resulting response replaces the list instead of appending to it.
     */
    private void reloadFirstPage() {
        page = 1;
        loadBoard();
    }

    private void loadBoard() {
        // Captured so the callback can tell whether page changed after this request was sent. For
        // example, a page-3 request still pending when pull-to-refresh resets page to 1 compares 3
        // with 1 and is ignored.
        final int requestPage = page;
        String url;
        //如果boardId为null，则是总榜单
        if (boardId == null) {
            // The overall board sends limit=100 and no page number, so every call asks for the
            // same rows.
            url = UrlBuilder.build(context, String.format(Locale.US, "member/board?limit=%d", 100));
        } else {
            //匹配话题榜单
            if (isTagBoard) {
                //话题为分页调用
                url = UrlBuilder.build(context, String.format(Locale.US, "tags/board/%s?per=%d&p=%d", boardId, pageSize, page));
            } else {
                //主题调用不是分页调用
                url = UrlBuilder.build(context, String.format(Locale.US, "themes/board/%s?limit=%d", boardId, 100));
            }
        }
        ApiClient.request(context, url, new ApiClient.ApiCallback<UserListResponse>(UserListResponse.class) {
            @Override
            public void onSuccess(Context context, UserListResponse response) {
                if (requestPage != page) {
                    return;
                }
                List<UserInfo> result = response.data;
                // Created lazily so the append path for later tag pages always has a list to add
                // to.
                if (rankList == null) {
                    rankList = new ArrayList<>();
                }
                if (result == null) {
                    result = new ArrayList<>();
                }
                // Tag boards replace the list on page 1 and append on later pages. Other boards
                // always replace it, because their request carries no page number.
                if (isTagBoard) {
                    if (1 == page) {
                        // The received list object itself becomes rankList, so rows from any
                        // earlier load, such as before a refresh, are dropped.
                        rankList = result;
                        rankAdapter.refreshState(result.size(), pageSize);
                    } else {
                        rankList.addAll(result);
                        rankAdapter.updateLoadMoreState(result.size(), pageSize);
                    }
                } else {
                    rankList = result;
                }
                rankAdapter.notifyDataSetChanged();
                if (1 == page) {
                    swipeRefresh.setRefreshing(false);
                }
                // Advanced in every mode; for a tag board this makes the next load-more request
                // ask for the following page.
                page++;
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                // Base failure handling runs first, and a stale request changes nothing else. A
                // failed first page stops the spinner. A failed later page puts the adapter back
                // in HAS_MORE state, and because page was not advanced, the next load asks for the
                // same page.
                super.onFailure(context, error);
                if (requestPage != page) {
                    return;
                }
                if (1 == page) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    rankAdapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                }
            }

        });
    }

    /**
     * Draws rankList with two view types: 1 for the header at data position 0 and 2 for every
     * other row.
     */
    private class RankAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new FirstItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_top_list_item_first, parent, false));
            } else {
                return new OtherItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_top_list_item_other, parent, false));
            }
        }

        @Override
        public int getDataItemViewType(int position) {
            return position == 0 ? 1 : 2;
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type decides which holder cast is used, and rankList is read at the same
            // position.
            int viewType = getItemViewType(position);
            UserInfo user = rankList.get(position);
            if (viewType == 1) {
                FirstItemViewHolder viewHolder = (FirstItemViewHolder) holder;
                ImageLoader.loadAvatarForActivity(context, user.avatar, viewHolder.backgroundAvatar);
                ImageLoader.loadAvatarForActivity(context, user.avatar, viewHolder.avatarView);
                viewHolder.nameView.setText(user.name);
                viewHolder.likeView.setText(user.likeCount + " 赞");
            } else {
                OtherItemViewHolder viewHolder = (OtherItemViewHolder) holder;
                // The displayed rank is position + 1; for example, data position 4 shows 5.
                viewHolder.orderText.setText("" + (position + 1));
                // Data positions 1 and 2 (ranks 2 and 3) show an image in place of the number:
                // order3 for position 2 and order2 for position 1.
                if (position < 3) {
                    viewHolder.orderImage.setVisibility(View.VISIBLE);
                    viewHolder.orderText.setVisibility(View.INVISIBLE);
                    if (position == 2) {
                        viewHolder.orderImage.setImageResource(R.drawable.top_list_order3);
                    } else {
                        viewHolder.orderImage.setImageResource(R.drawable.top_list_order2);
                    }
                } else {
                    // Both views have their visibility set explicitly, because a recycled holder
                    // may come from a row that showed the image.
                    viewHolder.orderImage.setVisibility(View.INVISIBLE);
                    viewHolder.orderText.setVisibility(View.VISIBLE);
                }
                ImageLoader.loadAvatarForActivity(context, user.avatar, viewHolder.avatarView);
                viewHolder.nameView.setText(user.name);
                viewHolder.likeView.setText(user.likeCount + " 赞");
                // The signed-in member's own row hides the follow button; INVISIBLE keeps the
                // button's space in the layout.
                if (currentUserId.equals(user.id)) {
                    viewHolder.followButton.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.followButton.setVisibility(View.VISIBLE);
                    // A followed user gets the "off" background, labelled mutual when followedBy
                    // is also positive; otherwise the button offers to follow.
                    if (user.followed > 0) {
                        viewHolder.followButton.setBackgroundResource(R.drawable.user_details_follow_btn_bg_off);
                        viewHolder.followButton.setText(user.followedBy > 0 ? "互相关注" : "已关注");
                    } else {
                        viewHolder.followButton.setBackgroundResource(R.drawable.user_details_follow_btn_bg_on);
                        viewHolder.followButton.setText("+关注");
                    }
                }
            }
        }

        @Override
        public int getDataCount() {
            return rankList == null ? 0 : rankList.size();
        }

        private class FirstItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView backgroundAvatar;
            public ImageView avatarView;
            public TextView nameView;
            public TextView likeView;

            public FirstItemViewHolder(View itemView) {
                super(itemView);
                backgroundAvatar = (ImageView) itemView.findViewById(R.id.bg_avatar);
                avatarView = (ImageView) itemView.findViewById(R.id.avatar);
                nameView = (TextView) itemView.findViewById(R.id.name);
                likeView = (TextView) itemView.findViewById(R.id.like);
                // Only the avatar and name open the profile; the header has no follow button.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            UserInfo user = rankList.get(position);
                            Intent intent = new Intent(context, UserDetailsActivity.class);
                            intent.putExtra("id", user.id);
                            startActivity(intent);
                        }
                    }
                };
                avatarView.setOnClickListener(listener);
                nameView.setOnClickListener(listener);
            }
        }

        private class OtherItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView orderImage;
            public TextView orderText;

            public ImageView avatarView;
            public TextView nameView;
            public TextView likeView;

            public TextView followButton;

            public OtherItemViewHolder(View itemView) {
                super(itemView);
                orderImage = (ImageView) itemView.findViewById(R.id.image_order);
                orderText = (TextView) itemView.findViewById(R.id.text_order);

                avatarView = (ImageView) itemView.findViewById(R.id.avatar);
                nameView = (TextView) itemView.findViewById(R.id.name);
                likeView = (TextView) itemView.findViewById(R.id.like);
                followButton = (TextView) itemView.findViewById(R.id.follow);

                // Toggles follow: the followed flag in the model is flipped first, then the button
                // is restyled from the new value, then cancel or follow is sent for the member
                // with no callback. Because the model is updated, a later rebind shows the same
                // state.
                followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            UserInfo user = rankList.get(position);
                            String url;
                            if (user.followed > 0) {
                                url = "relationship/cancel";
                                user.followed = 0;
                            } else {
                                url = "relationship/follow";
                                user.followed = 1;
                            }
                            if (user.followed > 0) {
                                followButton.setBackgroundResource(R.drawable.user_details_follow_btn_bg_off);
                                followButton.setText(user.followedBy > 0 ? "互相关注" : "已关注");
                            } else {
                                followButton.setBackgroundResource(R.drawable.user_details_follow_btn_bg_on);
                                followButton.setText("+关注");
                            }
                            List<Pair<String, String>> params = new ArrayList<>();
                            params.add(new Pair("member_id", user.id));
                            ApiClient.request(context, UrlBuilder.build(context, url), params, null);
                        }
                    }
                });
                // Shared by avatar and name, and opens the profile of the user at the row's
                // current adapter position.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            UserInfo user = rankList.get(position);
                            Intent intent = new Intent(context, UserDetailsActivity.class);
                            intent.putExtra("id", user.id);
                            startActivity(intent);
                        }
                    }
                };
                avatarView.setOnClickListener(listener);
                nameView.setOnClickListener(listener);
            }
        }
    }
}
