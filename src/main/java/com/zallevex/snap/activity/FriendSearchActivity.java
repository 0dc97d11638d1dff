/*
 * Searches users by keyword in pages of results, and each row can open a profile or send a friend
 * request. Pressing search calls restartSearch, which resets page, keyword and list, bumps
 * searchGeneration and installs a fresh adapter before loadPage fetches page 1. The list's loading
 * listener fetches further pages through the same loadPage. A response is dropped if a newer
 * search has started; otherwise it is appended to users, which SearchAdapter reads on every bind
 * and click. Nothing loads until the search button is pressed.
 */
package com.zallevex.snap.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.SearchUserResponse;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FriendSearchActivity extends BaseActivity {
    private EditText searchInput;
    private CustomRecyclerView resultList;
    private LoadMoreAdapter adapter;

    /**
     * Null until the first response of a search arrives; the adapter counts null as zero rows.
     */
    private List<UserInfo> users;

    /**
     * Sent as per= in each request and passed with each batch size to the adapter's state methods.
     */
    private final int pageSize = 20;
    /**
     * One-based, and advanced only after a response is accepted, so a load that produces no
     * callback leaves the same page for the next load.
     */
    private int page = 1;
    /**
     * Null means the input box is read on the next request; after that it stays fixed for later
     * pages, so editing the box does not change a search already running.
     */
    private String keyword = null;
    /**
     * Incremented by each restartSearch; a response carrying an older value belongs to a replaced
     * search and is ignored.
     */
    private int searchGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_search);
        initViews();
        ui.statusbar.StatusBarUtils.setColor(activity, Color.parseColor("#161820"));
    }

    @SuppressLint("WrongViewCast")
    private void initViews() {
        searchInput = (EditText) findViewById(R.id.search);
        resultList = (CustomRecyclerView) findViewById(R.id.recycler_view);

        resultList.setLayoutManager(new LinearLayoutManager(activity));
        resultList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Gives every row 5dp of space on the left, top and right and none below, so rows
                // are separated by the top offset alone.
                int p = DensityUtils.dp2px(activity, 5.0F);
                outRect.set(p, p, p, 0);
            }
        });
        // Assigned in the same expression so the field and the list share one adapter instance.
        resultList.setAdapter(adapter = new SearchAdapter());
        adapter.setEmptyView(new EmptyItemProvider(R.layout.activity_search_item_empty));

        // Loads the next page using the current keyword, page counter and generation.
        resultList.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadPage();
            }
        });

        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartSearch();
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
     * Captures the keyword on first use after a reset and returns it URL-encoded for the query
     * string; for example "a b" becomes "a+b".
     */
    private String encodedKeyword() {
        if (keyword == null) {
            keyword = searchInput.getEditableText().toString();
        }
        String search = keyword;
        // UTF-8 is always supported by the platform, so the catch branch is not expected to run;
        // if it did, the raw keyword would be sent.
        try {
            search = URLEncoder.encode(search, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return search;
    }

    private void restartSearch() {
        page = 1;
        keyword = null;
        searchGeneration++;

        // Dropping the list and installing a new adapter clears the rows and any load-more state
        // left from the previous search.
        users = null;
        resultList.setAdapter(adapter = new SearchAdapter());
        adapter.setEmptyView(new EmptyItemProvider(R.layout.activity_search_item_empty));

        loadPage();
    }

    private void loadPage() {
        // Captured so the callback can tell whether a newer search began while this request was in
        // flight.
        final int generation = searchGeneration;
        // For the second page of a search for "cat" the path is search/friend?s=cat&p=2&per=20;
        // Locale.US keeps the numbers as ASCII digits.
        ApiClient.get(activity, UrlBuilder.build(activity, String.format(Locale.US, "search/friend?s=%s&p=%d&per=%d", encodedKeyword(), page, pageSize)),
                new ApiClient.ApiCallback<SearchUserResponse>(SearchUserResponse.class) {
                    @Override
                    public void onSuccess(Context context, SearchUserResponse r) {
                        if (generation != searchGeneration) {
                            return;
                        }
                        List<UserInfo> items = r.data.searchResult;
                        // A null result is treated as an empty batch so addAll and size still
                        // work.
                        if (items == null) {
                            items = new ArrayList<>();
                        }

                        if (users == null) {
                            users = new ArrayList<>();
                        }

                        users.addAll(items);
                        // The first page resets the adapter's state and later pages update its
                        // load-more state, each given the batch size and pageSize, such as 7 and
                        // 20.
                        if (page == 1) {
                            adapter.refreshState(items.size(), pageSize);
                        } else {
                            adapter.updateLoadMoreState(items.size(), pageSize);
                        }
                        adapter.notifyDataSetChanged();

                        // Advanced last, so a stale response that returned early never moves the
                        // counter.
                        page++;
                    }
                });
    }

    private class SearchAdapter extends LoadMoreAdapter {
        @Override
        public int getDataCount() {
            return users == null ? 0 : users.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int i) {
            return new SearchViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_friend_search_user, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            UserInfo user = users.get(i);
            SearchViewHolder holder = (SearchViewHolder) viewHolder;

            ImageLoader.loadAvatarForActivity(activity, user.avatar, holder.avatar);
            holder.nameView.setText(user.name);
            // Verified users get the badge, and their verification text replaces the signature;
            // otherwise the signature is shown, or a fixed placeholder when both are empty.
            holder.verifiedView.setVisibility(TextHelper.isEmpty(user.verifyInfo) ? View.GONE : View.VISIBLE);
            holder.fanCountView.setText(String.format("粉丝：%d", user.fanCount));
            if (!TextHelper.isEmpty(user.verifyInfo)) {
                holder.signatureView.setText(user.verifyInfo);
            } else if (!TextHelper.isEmpty(user.signature)) {
                holder.signatureView.setText(user.signature);
            } else {
                holder.signatureView.setText("本宝宝还没想到能亮瞎你的签名");
            }
            holder.snapCountView.setText(String.format("%d作品", user.snapCount));
            // Any positive friendStatus counts as already added; zero or below gets the add style.
            if (user.friendStatus > 0) {
                holder.addFriendButton.setText("已加好友");
                holder.addFriendButton.setTextColor(Color.parseColor("#c9c9ca"));
                holder.addFriendButton.setBackgroundResource(R.drawable.friend_add_btn_off);
            } else {
                holder.addFriendButton.setText("＋好友");
                holder.addFriendButton.setTextColor(Color.parseColor("#000000"));
                holder.addFriendButton.setBackgroundResource(R.drawable.friend_add_btn_on);
            }
            // INVISIBLE rather than GONE keeps the row layout unchanged for the signed-in user's
            // own entry.
            holder.addFriendButton.setVisibility(user.id.equals(UserStorage.getMemberId(activity)) ? View.INVISIBLE : View.VISIBLE);
        }

        private class SearchViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatar;
            public TextView nameView;
            public ImageView verifiedView;
            public TextView fanCountView;
            public TextView signatureView;
            public TextView snapCountView;
            public Button addFriendButton;

            public SearchViewHolder(View itemView) {
                super(itemView);

                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                nameView = (TextView) itemView.findViewById(R.id.name);
                verifiedView = (ImageView) itemView.findViewById(R.id.verified);
                fanCountView = (TextView) itemView.findViewById(R.id.fan_count);
                signatureView = (TextView) itemView.findViewById(R.id.signature);
                snapCountView = (TextView) itemView.findViewById(R.id.snap_count);
                addFriendButton = (Button) itemView.findViewById(R.id.add_friend);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap while the position is NO_POSITION, during a pending layout, is
                        // ignored instead of indexing users with -1.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            startActivity(new Intent(activity, UserDetailsActivity.class)
                                    .putExtra("id", users.get(position).id));
                        }
                    }
                });

                addFriendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            UserInfo user = users.get(position);
                            if (user.friendStatus > 0) {
                                startActivity(new Intent(activity, UserDetailsActivity.class)
                                        .putExtra("id", user.id));
                            } else {
                                // Setting the field keeps the added style when the row is rebound,
                                // and the button is restyled at once; post is given no callback.
                                user.friendStatus = 1;

                                addFriendButton.setText("已加好友");
                                addFriendButton.setTextColor(Color.parseColor("#c9c9ca"));
                                addFriendButton.setBackgroundResource(R.drawable.friend_add_btn_off);

                                List<Pair<String, Object>> params = new ArrayList<>();
                                params.add(new Pair<String, Object>("member_id", user.id));
                                ApiClient.post(activity, UrlBuilder.build(activity, "friend/build"), params, null);
                            }
                        }
                    }
                });
            }
        }
    }
}
