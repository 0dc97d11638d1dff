/*
 * Shows a paged list of a user's fans, or of the users they follow, chosen by the "isFans" extra,
 * for the id in "id" or for the signed-in member. loadFirstPage replaces the list with page 1, and
 * the recycler view's loading listener calls loadNextPage to add more. Both build the URL from the
 * shared page counter, which each success moves on. UserAdapter reads the shared users list for
 * counts and rows, and tapping a row opens UserDetailsActivity for that user.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.zallevex.snap.util.ColorUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.VerifiedTagSpans;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserListActivity extends BaseActivity {
    /**
     * isSelf decides whether the title refers to the signed-in member or to another user.
     */
    private boolean isFans, isSelf;
    private String userId;

    /**
     * The next page to request, counted from 1. loadFirstPage resets it, and each successful load
     * adds one, so it is 2 after the first page.
     */
    private int page = 1;
    /**
     * Sent as the per parameter; the adapter also compares each page's count against it to judge
     * whether more pages exist.
     */
    private int pageSize = 20;

    private TextView titleView;
    private CustomRecyclerView recyclerView;
    private LoadMoreAdapter adapter;
    /**
     * Replaced by the first load's result, which may be null; getDataCount treats null as empty.
     */
    private List<UserInfo> users = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFans = getIntent().getBooleanExtra("isFans", false);
        userId = getIntent().getStringExtra("id");
        // With no id the list is the signed-in member's own; otherwise isSelf compares the id with
        // the stored member id.
        if (userId == null) {
            userId = UserStorage.getMemberId(activity);
            isSelf = true;
        } else {
            String currentId = UserStorage.getMemberId(activity);
            isSelf = userId.equals(currentId);
        }
        setContentView(R.layout.activity_user_list);
        bindViews();
        loadFirstPage();

        ui.statusbar.StatusBarUtils.setColor(activity, ColorUtils.getColor(activity, R.color.colorTitleBg));
    }

    private void bindViews() {
        // Chooses one of four titles: fans or following, each worded for the member or for another
        // user.
        String title = isFans ?
                String.format("%s的粉丝", isSelf ? "我" : "TA") :
                String.format("%s关注的人", isSelf ? "我" : "TA");

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);

        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter = new UserAdapter());
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadNextPage();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * For example, fans of user 42 on page 2 give member/fans/42?p=2&per=20 before
     * UrlBuilder.buildUrl. Locale.US keeps the numbers in ASCII digits whatever the device locale.
     */
    private String buildRequestUrl() {
        return isFans ?
                UrlBuilder.buildUrl(activity, String.format(Locale.US, "member/fans/%s?p=%d&per=%d", userId, page, pageSize)) :
                UrlBuilder.buildUrl(activity, String.format(Locale.US, "member/follow/%s?p=%d&per=%d", userId, page, pageSize));
    }

    /**
     * Resets to page 1. On success it replaces the list instead of adding to it, then moves page
     * on to 2. There is no error override, so only the base error handling runs.
     */
    private void loadFirstPage() {
        page = 1;
        ApiClient.get(activity, buildRequestUrl(), new ApiClient.ApiCallback<UserListResponse>(UserListResponse.class) {
            @Override
            public void onSuccess(Context context, UserListResponse response) {
                ++page;
                users = response.data;
                int count = users == null ? 0 : users.size();
                adapter.refreshState(count, pageSize);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Requests the current page and adds the rows to the list; the count, 0 when data is null,
     * lets updateLoadMoreState compare with pageSize. On error, page is left unchanged and the
     * state goes back to HAS_MORE, so the next load asks for the same page.
     */
    private void loadNextPage() {
        ApiClient.get(activity, buildRequestUrl(), new ApiClient.ApiCallback<UserListResponse>(UserListResponse.class) {
            @Override
            public void onSuccess(Context context, UserListResponse response) {
                ++page;
                int count = 0;

                List<UserInfo> comments = response.data;
                if (comments != null) {
                    count = comments.size();
                    users.addAll(comments);
                }

                adapter.updateLoadMoreState(count, pageSize);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
                adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
            }
        });
    }

    /**
     * Rows come from the outer users list, so any change to it needs notifyDataSetChanged, as both
     * load callbacks do.
     */
    private class UserAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.activity_user_list_item_user, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserViewHolder viewHolder = (UserViewHolder) holder;
            UserInfo user = users.get(position);
            ImageLoader.loadAvatarForActivity(activity, user.avatar, viewHolder.avatar);
            viewHolder.nameView.setText(user.name);
            // Verified info takes precedence over the signature; with neither, a fixed placeholder
            // text is shown.
            if (!TextHelper.isEmpty(user.verifyInfo)) {
                viewHolder.descView.setText(VerifiedTagSpans.buildVerifiedName(activity, viewHolder.descView, user.verifyInfo));
            } else {
                boolean hasSign = !TextHelper.isEmpty(user.signature);
                viewHolder.descView.setText(hasSign ? user.signature : "本宝宝还没想到能亮瞎你的签名");
            }

            // followed > 0 shows a badge, which becomes the mutual form when followedBy > 0 as
            // well. Otherwise the badge is cleared and hidden, because a recycled holder may still
            // carry an old one.
            if (user.followed > 0) {
                if (user.followedBy > 0) {
                    viewHolder.followView.setText("互相关注");
                    viewHolder.followView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.followView.setText("已关注");
                    viewHolder.followView.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.followView.setText("");
                viewHolder.followView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getDataCount() {
            return users == null ? 0 : users.size();
        }

        private class UserViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatar;
            public TextView nameView;
            public TextView descView;
            public TextView followView;

            public UserViewHolder(View itemView) {
                super(itemView);
                this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
                this.nameView = (TextView) itemView.findViewById(R.id.name);
                this.descView = (TextView) itemView.findViewById(R.id.desc);
                this.followView = (TextView) itemView.findViewById(R.id.follow);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so it matches the current list
                        // rather than the row's position when it was bound.
                        int position = getAdapterPosition();
                        UserInfo user = users.get(position);
                        Intent intent = new Intent(activity, UserDetailsActivity.class);
                        intent.putExtra("id", user.id);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
