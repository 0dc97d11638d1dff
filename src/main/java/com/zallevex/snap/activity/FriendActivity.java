/*
 * Shows a paged list of friend accounts from the member/friends endpoint, with pull-to-refresh and
 * load-more, plus buttons for contact invite, search, back and a share menu. refresh resets page
 * to 1 and calls loadFriends, and load-more calls loadFriends with the current page. Each
 * successful, still-current response replaces or extends the friends list that FriendAdapter
 * reads, then advances page. Share-menu clicks reach onItemClick, which shares a download link
 * through WeChat or QQ. The QQ path creates the Tencent instance on first use; its results come
 * back through onActivityResult to tencentListener, and onDestroy releases it.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.model.FriendsResponse;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.QqShareHelper;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiClient.ApiError;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter.LoadState;
import com.zallevex.snap.wxapi.WeChatHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import ui.statusbar.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FriendActivity extends BaseActivity implements BottomMenuDialog.OnMenuItemClickListener {

    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;

    private FriendAdapter adapter;

    /**
     * Backing list for FriendAdapter. Page 1 replaces the field with the response list and later
     * pages append to it, so the adapter must always read this field rather than keep its own
     * copy.
     */
    private List<UserInfo> friends = new ArrayList<>();

    /**
     * Next page to request, counted from 1. It is advanced only after a successful, still-current
     * response, so a failed load-more leaves it unchanged.
     */
    private int page = 1;
    /**
     * Sent as the per= query value, and passed with each received row count to the adapter's state
     * methods.
     */
    private int pageSize = 20;

    /**
     * Stays null until the first QQ share calls getTencent; onDestroy releases it only if it was
     * created.
     */
    public Tencent tencent;
    /**
     * Receives QQ share results that onActivityResult forwards; each callback only shows a short
     * toast naming itself.
     */
    private IUiListener tencentListener = new IUiListener() {

        @Override
        public void onComplete(Object response) {
            ToastHelper.showShortToast(activity, "onComplete");
        }

        @Override
        public void onError(UiError e) {
            ToastHelper.showShortToast(activity, "onError");
        }

        @Override
        public void onCancel() {
            ToastHelper.showShortToast(activity, "onCancel");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);

        refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refresh_layout);
        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // 5dp converted to pixels once and reused as the left and right inset of every row.
        final int margin = DensityUtils.dp2px(activity, 5.0f);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // No top offset; the 1-pixel bottom offset leaves a thin gap between consecutive
                // rows.
                outRect.set(margin, 0, margin, 1);
            }
        });
        recyclerView.setAdapter(adapter = new FriendAdapter());
        adapter.setEmptyView(new EmptyItemProvider(R.layout.activity_friend_empty));

        // Load-more does not change page itself, so it requests whatever page the last success
        // left it at.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadFriends();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The spinner is turned on here because refresh() at the end of onCreate starts the first
        // load; it is turned off when page 1 succeeds or fails.
        refreshLayout.setRefreshing(true);

        findViewById(R.id.contact_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, FriendContactActivity.class));
            }
        });

        findViewById(R.id.wx_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onItemClick handles positions 0 and 1 of this menu; position 2 matches no branch
                // there.
                BottomMenuDialog.newInstance(new String[]{"分享给微信好友", "分享给QQ好友", "取消"}, "share_menu")
                        .show(getSupportFragmentManager(), "share_menu");
            }
        });

        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, FriendSearchActivity.class));
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        StatusBarUtils.setColor(activity, Color.parseColor("#161820"));

        refresh();
    }

    /**
     * With page back at 1, the next successful response replaces the list instead of appending to
     * it.
     */
    private void refresh() {
        page = 1;

        loadFriends();
    }

    /**
     * Fetches the current page. Overlapping calls (a pull during load-more) share the one page
     * field, so a response is only applied if page still holds the page it requested.
     */
    private void loadFriends() {
        // Captured at send time, so the callbacks can compare it with page when the response
        // arrives.
        final int requestPage = page;
        ApiClient.get(activity, UrlBuilder.build(activity, String.format(Locale.US, "member/friends?p=%d&per=%d",
                        page, pageSize)),
                new ApiClient.ApiCallback<FriendsResponse>(FriendsResponse.class) {
                    @Override
                    public void onSuccess(Context context, FriendsResponse response) {
                        if (requestPage != page) {
                            return;
                        }
                        List<UserInfo> followUsers = response.data.friends;

                        if (friends == null) {
                            friends = new ArrayList<>();
                        }
                        if (followUsers == null) {
                            followUsers = new ArrayList<>();
                        }
                        // Page 1 swaps in the new list and drops earlier pages. For example, after
                        // three pages (60 rows), a pull-to-refresh leaves only the 20 fresh rows.
                        if (page == 1) {
                            friends = followUsers;
                            adapter.refreshState(followUsers.size(), pageSize);
                        } else {
                            // Later pages extend the list. With pageSize 20, a page returning 7
                            // rows calls the adapter with (7, 20).
                            friends.addAll(followUsers);
                            adapter.updateLoadMoreState(followUsers.size(), pageSize);
                        }
                        adapter.notifyDataSetChanged();

                        if (page == 1) {
                            refreshLayout.setRefreshing(false);
                        }
                        // This is the only place page advances. After page 1 succeeds, the next
                        // load-more asks for p=2.
                        page += 1;
                    }

                    @Override
                    public void onFailure(Context context, ApiError apiError) {
                        // The base handling runs before the staleness check, so it also runs for
                        // stale failures.
                        super.onFailure(context, apiError);
                        if (requestPage != page) {
                            return;
                        }

                        // A failed later page puts the adapter back in HAS_MORE with page
                        // unchanged, so the next load asks for the same page again. A failed first
                        // page only stops the spinner.
                        if (page > 1) {
                            adapter.setLoadState(LoadState.HAS_MORE);
                        } else {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (tencent != null) {
            tencent.releaseResource();
        }
    }

    /**
     * Builds the QQ SDK instance from the configured app id and the application context, then
     * reuses it for later shares.
     */
    public Tencent getTencent(Context context) {
        if (tencent == null) {
            tencent = Tencent.createInstance(AppConfig.getQqAppid(context),
                    context.getApplicationContext());
        }
        return tencent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to the QQ SDK with no request-code filter, so a returning QQ
        // share reaches tencentListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, tencentListener);
    }

    @Override
    public void onItemClick(int position, String text) {
        // Both branches share the same download URL (the WAP base plus index/download), the same
        // title and the same description.
        if (position == 0) {
            WeChatHelper.shareWebpage(activity, AppConfig.getWapUrl(activity) + "index/download",
                    "我发现一个专给北海人玩的小视频APP ^o^",
                    "来看看大北海精彩的生活百态，有趣的人，新鲜的事~", R.mipmap.ic_launcher);
        } else if (position == 1) {
            QqShareHelper.shareToQq(activity, getTencent(activity),
                    AppConfig.getWapUrl(activity) + "index/download",
                    "我发现一个专给北海人玩的小视频APP ^o^",
                    "来看看大北海精彩的生活百态，有趣的人，新鲜的事~",
                    tencentListener);
        }
    }

    /**
     * Reads the activity's friends field directly, so every change to that field must be followed
     * by notifyDataSetChanged.
     */
    private class FriendAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new FriendViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_friend_user, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserInfo user = friends.get(position);

            FriendViewHolder viewHolder = (FriendViewHolder) holder;
            ImageLoader.loadAvatarForActivity(activity, user.avatar, viewHolder.avatar);
            viewHolder.name.setText(user.name);
            // A non-empty verifyInfo shows the badge and becomes the subtitle. Otherwise the
            // subtitle is the signature, or a fixed placeholder when the signature is also empty.
            viewHolder.verified.setVisibility(TextHelper.isEmpty(user.verifyInfo) ? View.GONE : View.VISIBLE);
            if (!TextHelper.isEmpty(user.verifyInfo)) {
                viewHolder.signature.setText(user.verifyInfo);
            } else {
                if (!TextHelper.isEmpty(user.signature)) {
                    viewHolder.signature.setText(user.signature);
                } else {
                    viewHolder.signature.setText("本宝宝还没想到能亮瞎你的签名");
                }
            }
        }

        @Override
        public int getDataCount() {
            // Returns 0 while friends is null.
            return friends == null ? 0 : friends.size();
        }

        private class FriendViewHolder extends RecyclerView.ViewHolder {

            public ImageView avatar;
            public TextView name;
            public ImageView verified;
            public TextView signature;

            public FriendViewHolder(View itemView) {
                super(itemView);
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                name = (TextView) itemView.findViewById(R.id.name);
                verified = (ImageView) itemView.findViewById(R.id.verified);
                signature = (TextView) itemView.findViewById(R.id.signature);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns NO_POSITION while the row is removed or a
                        // data-set change is pending, and such clicks are ignored.
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            // Looks up the row at click time and passes its user id as the id
                            // extra.
                            startActivity(new Intent(activity, UserDetailsActivity.class)
                                    .putExtra("id", friends.get(adapterPosition).id));
                        }
                    }
                });
            }

        }
    }

}
