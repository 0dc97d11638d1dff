/*
 * Lets the user find and pick another user, then returns that user to the calling activity. A
 * default layout lists past search terms read from shared preferences, and pulling it down reloads
 * them. The keyboard's search action, or a tap on a past term, switches to a results list that
 * `searchUsers` fills from the `search/user` endpoint one page at a time. `search()` must reset
 * `page`, `keyword`, `users` and `searchId` before the first page request, because `searchUsers`
 * and its callback read and update all four. Tapping a result sets `RESULT_OK` with the chosen
 * `UserInfo` under the extra "user" and closes the screen.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.R;
import com.zallevex.snap.model.SearchUserResponse;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ui.statusbar.StatusBarUtils;

public class AtSelectActivity extends BaseActivity {
    private LinearLayout defaultLayout;
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView defaultRecyclerView;
    private CustomSwipeRefreshLayout searchRefresh;
    private CustomRecyclerView searchRecycler;
    private UserAdapter userAdapter;
    private EditText searchEditText;

    /**
     * Next page number to request. It starts at 1, `search()` resets it, and it grows by one after
     * each response accepted for the current search.
     */
    private int page = 1;
    /**
     * Sent as the `per` query value, and compared with the size of each returned page when the
     * adapter's paging state is updated.
     */
    private final int pageSize = 20;

    /**
     * Search text captured on the first request of a search and reused for later pages, so editing
     * the box afterwards does not change the query. Null means it is not captured yet.
     */
    private String keyword = null;
    /**
     * Results gathered across all pages of the current search. It is null until the first accepted
     * response, and the adapter holds this same list object.
     */
    private List<UserInfo> users;
    /**
     * Counts searches started, so responses that belong to an earlier search can be ignored.
     */
    private int searchId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at_select);

        refreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.default_refresh);
        defaultRecyclerView = (CustomRecyclerView) findViewById(R.id.default_recycler_view);
        // Each row gets 5dp on its left, top and right and none below, so neighbouring rows end up
        // 5dp apart.
        defaultRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        defaultRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int margin = DensityUtils.dp2px(context, 5);
                outRect.set(margin, margin, margin, 0);
            }
        });
        // Pulling down builds a new `HistoryAdapter`, which reads the stored terms again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showHistory();
            }
        });
        defaultLayout = (LinearLayout) findViewById(R.id.default_ll);

        searchRefresh = (CustomSwipeRefreshLayout) findViewById(R.id.refresh);
        // The results list has no pull-to-refresh; its content changes only through `search()` and
        // `searchUsers`.
        searchRefresh.setEnabled(false);
        searchRecycler = (CustomRecyclerView) findViewById(R.id.recycler_view);
        searchRecycler.setLayoutManager(new LinearLayoutManager(context));
        searchRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int margin = DensityUtils.dp2px(context, 5);
                outRect.set(margin, margin, margin, 0);
            }
        });
        // The adapter starts with no users, so `getDataCount` reports 0 until results arrive.
        searchRecycler.setAdapter(userAdapter = new UserAdapter(null));
        userAdapter.setEmptyView(new EmptyItemProvider(R.layout.activity_search_item_empty));

        searchEditText = (EditText) findViewById(R.id.search_et);
        // Search text is limited to 14 characters.
        searchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a search; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The screen opens on the history layout with the spinner shown; `showHistory` loads at
        // once and turns the spinner off again.
        showDefaultLayout(true);
        refreshLayout.setRefreshing(true);
        showHistory();

        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#84140d06"));
    }

    /**
     * A blank box (spaces only) just shows the history layout again and keeps any earlier search
     * state. Otherwise it clears the old results, resets paging and requests page 1. `keyword`
     * must be set to null before `searchUsers` runs, so that `getEncodedKeyword` reads the new
     * text.
     */
    private void search() {
        if (searchEditText.getEditableText().toString().trim().isEmpty()) {
            showDefaultLayout(true);
        } else {
            showDefaultLayout(false);

            page = 1;
            keyword = null;
            users = null;
            userAdapter.setUsers(null);
            userAdapter.notifyDataSetChanged();
            // Raised before the request is sent, so the new request captures the new id and any
            // older callbacks now fail their id check.
            searchId++;

            searchUsers();
        }
    }

    private void showDefaultLayout(boolean isShow) {
        defaultLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        searchRefresh.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    /**
     * A fresh adapter is built each time because `HistoryAdapter` reads preferences only in its
     * constructor.
     */
    private void showHistory() {
        defaultRecyclerView.setAdapter(new HistoryAdapter());
        refreshLayout.setRefreshing(false);
    }

    /**
     * Captures the box text on the first call of a search and URL-encodes it as UTF-8, so "a b"
     * becomes "a+b". If encoding fails, the raw text is used. The text is captured untrimmed; only
     * the emptiness check in `search()` trims it.
     */
    private String getEncodedKeyword() {
        if (keyword == null) {
            keyword = searchEditText.getEditableText().toString();
        }
        String result;
        try {
            result = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = keyword;
        }
        return result;
    }

    /**
     * Builds a path such as "search/user?s=cat&p=2&per=20" for keyword "cat" on page 2.
     * `Locale.US` keeps the numbers in ASCII digits. The callback remembers the id it was issued
     * with and applies only responses whose id still matches `searchId`.
     */
    private void searchUsers() {
        final int requestId = searchId;
        ApiClient.get(context, UrlBuilder.build(context,
                String.format(Locale.US, "search/user?s=%s&p=%d&per=%d", getEncodedKeyword(), page, pageSize)),
                new ApiClient.ApiCallback<SearchUserResponse>(SearchUserResponse.class) {
                    @Override
                    public void onSuccess(Context context, SearchUserResponse data) {
                        if (requestId != searchId) {
                            return;
                        }
                        // A missing result list counts as an empty page, so the paging state below
                        // is still given a size of 0.
                        List<UserInfo> t = data.data.searchResult;
                        if (t == null) {
                            t = new ArrayList<>();
                        }

                        if (users == null) {
                            users = new ArrayList<>();
                        }
                        // Always appends. A response from an earlier search is dropped above, so
                        // it is never mixed into the new results.
                        users.addAll(t);
                        userAdapter.setUsers(users);
                        // The first page goes to `refreshState` and later pages go to
                        // `updateLoadMoreState`; both receive the returned count and the page
                        // size.
                        if (page == 1) {
                            userAdapter.refreshState(t.size(), pageSize);
                        } else {
                            userAdapter.updateLoadMoreState(t.size(), pageSize);
                        }
                        userAdapter.notifyDataSetChanged();
                        // The page number moves on only here, after a response for the current
                        // search has been applied.
                        page++;
                    }
                }
        );
    }

    /**
     * The `putExtra` overload chosen here requires `UserInfo` to be `Parcelable` or
     * `Serializable`.
     */
    private void returnUser(UserInfo userInfo) {
        setResult(RESULT_OK, new Intent().putExtra("user", userInfo));
        finish();
    }

    /**
     * Holds a reference to the list it is given, not a copy. Callers must call
     * `notifyDataSetChanged` after `setUsers` or after appending to the list.
     */
    private class UserAdapter extends LoadMoreAdapter {
        private List<UserInfo> users;

        public UserAdapter(List<UserInfo> users) {
            this.users = users;
        }

        public void setUsers(List<UserInfo> users) {
            this.users = users;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_search_item_user, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserInfo userInfo = users.get(position);
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            ImageLoader.loadAvatarForActivity(context, userInfo.avatar, userViewHolder.avatar);
            userViewHolder.name.setText(userInfo.name);
            // The verified badge and the description both depend on `verifyInfo`. The description
            // shows `verifyInfo` if it is present, otherwise the signature, otherwise a fixed
            // placeholder text.
            userViewHolder.verified.setVisibility(TextHelper.isEmpty(userInfo.verifyInfo) ? View.GONE : View.VISIBLE);
            // `String.format` without a Locale formats the count with the device's default locale.
            userViewHolder.fanCount.setText(String.format("粉丝：%d", userInfo.fanCount));
            if (!TextHelper.isEmpty(userInfo.verifyInfo)) {
                userViewHolder.desc.setText(userInfo.verifyInfo);
            } else if (!TextHelper.isEmpty(userInfo.signature)) {
                userViewHolder.desc.setText(userInfo.signature);
            } else {
                userViewHolder.desc.setText("本宝宝还没想到能亮瞎你的签名");
            }
            // The work count is photos plus videos, so 3 photos and 2 videos display as 5.
            userViewHolder.snapCount.setText(String.format("%d作品", userInfo.photoCount + userInfo.videoCount));
        }

        @Override
        public int getDataCount() {
            return users == null ? 0 : users.size();
        }

        private class UserViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatar;
            public TextView name;
            public ImageView verified;
            public TextView fanCount;
            public TextView desc;
            public TextView snapCount;

            public UserViewHolder(View itemView) {
                super(itemView);
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                name = (TextView) itemView.findViewById(R.id.name);
                verified = (ImageView) itemView.findViewById(R.id.verified);
                fanCount = (TextView) itemView.findViewById(R.id.fan_count);
                desc = (TextView) itemView.findViewById(R.id.desc);
                snapCount = (TextView) itemView.findViewById(R.id.snap_count);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position can be `NO_POSITION` while the list is being laid out; a
                        // click at that moment is ignored.
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            returnUser(users.get(adapterPosition));
                        }
                    }
                });
            }
        }
    }

    /**
     * Position 0 is a header row, and history entries follow it shifted by one. The terms are read
     * once, in the constructor, from the JSON array stored under "search_history", with "[]" used
     * when nothing is stored.
     */
    private class HistoryAdapter extends LoadMoreAdapter {
        private List<String> history;

        public HistoryAdapter() {
            SharedPreferences prefs = PrefsHelper.getNormalPrefs(context);
            String json = prefs.getString("search_history", "[]");
            Gson gson = ApiClient.getGson();
            // Gson returns null for the JSON "null"; `getDataCount` then shows only the header.
            history = gson.fromJson(json, new TypeToken<List<String>>() {
            }.getType());
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    viewHolder = new HistoryHeaderViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.activity_search_item_history_head, parent, false));
                    break;
                case 2:
                    viewHolder = new HistoryViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.activity_search_item_history, parent, false));
                    break;
            }
            return viewHolder;
        }

        // 1: header row, 2: history entry
        @Override
        public int getDataItemViewType(int position) {
            return position == 0 ? 1 : 2;
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header row has no data, so only history entries are bound.
            switch (getDataItemViewType(position)) {
                case 2: {
                    HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
                    // Skips the header: position 1 shows `history[0]`.
                    historyViewHolder.text.setText(history.get(position - 1));
                    break;
                }
            }
        }

        @Override
        public int getDataCount() {
            // Three stored terms give four rows: the header plus three entries.
            return history == null ? 1 : 1 + history.size();
        }

        private class HistoryViewHolder extends RecyclerView.ViewHolder {
            public TextView text;

            public HistoryViewHolder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(R.id.search_text);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            // The text must be set before `search()`, because `search()` reads the
                            // query from the edit box.
                            searchEditText.setText(history.get(adapterPosition - 1));
                            search();
                        }
                    }
                });
            }
        }

        private class HistoryHeaderViewHolder extends RecyclerView.ViewHolder {
            public HistoryHeaderViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
