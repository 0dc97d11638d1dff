/*
 * Runs a search screen with two result tabs, tags and users, each paged through a remote search
 * API, and shows saved search history when the input is empty. The initial start, the search
 * button, a tab click and a history tap all go through search(). It resets page, keyword and both
 * result lists, records the query in preference-stored history, installs a fresh adapter for the
 * current tab and requests page 1. When more rows are wanted, the recycler view's loading listener
 * calls loadTags or loadUsers, which append to the shared list and advance page. A response is
 * applied only if the tab and the adapter are still the ones the request was made with.
 */
package com.zallevex.snap.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.R;
import com.zallevex.snap.model.SearchTagResponse;
import com.zallevex.snap.model.SearchUserResponse;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.prefs.PrefsHelper;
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

import ui.statusbar.StatusBarUtils;

public class SearchActivity extends BaseActivity {

    private EditText searchEdit;

    private RelativeLayout tagTab;
    private TextView tagTabText;
    private View tagTabIndicator;
    private RelativeLayout userTab;
    private TextView userTabText;
    private View userTabIndicator;
    private CustomRecyclerView recyclerView;

    private LoadMoreAdapter adapter;

    /**
     * Used both as the per-request item count sent to the server and as the maximum number of
     * saved history entries.
     */
    private final int PAGE_SIZE = 20;
    private TabType tabType = TabType.TAG;
    /**
     * Page number to request next, starting at 1. It is incremented only after an accepted
     * response and reset to 1 by search().
     */
    private int page = 1;
    /**
     * Result lists read by the adapters by position. search() replaces both with new empty lists,
     * so results from an earlier query never mix with new ones.
     */
    private List<UserInfo> users;
    private List<Tag> tags;
    /**
     * Query text cached on the first getEncodedKeyword call after a search, so later load-more
     * pages reuse the same query even if the edit box changes meanwhile.
     */
    private String keyword = null;

    private enum TabType {
        TAG,
        USER,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initViews();
    }

    @SuppressLint("WrongViewCast")
    private void initViews() {
        searchEdit = findViewById(R.id.search);

        tagTab = findViewById(R.id.tab_tag);
        tagTabText = findViewById(R.id.tab_tag_text);
        tagTabIndicator = findViewById(R.id.tab_tag_indicator);
        userTab = findViewById(R.id.tab_user);
        userTabText = findViewById(R.id.tab_user_text);
        userTabIndicator = findViewById(R.id.tab_user_indicator);

        tagTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(TabType.TAG);
            }
        });
        userTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(TabType.USER);
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Converts 5dp to pixels for the screen density. The bottom offset is zero, so
                // each row only adds space above itself and gaps between rows are not doubled.
                int dp5 = DensityUtils.dp2px(activity, 5.0F);
                outRect.set(dp5, dp5, dp5, 0);
            }
        });
        // Called by the list when it needs more rows; it loads the next page for whichever tab is
        // current.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                if (tabType == TabType.TAG) {
                    loadTags();
                } else if (tabType == TabType.USER) {
                    loadUsers();
                }
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard once the list is dragged. It returns false so the touch is
                // not consumed and the list still scrolls.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                }
                return false;
            }
        });

        findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs once at start; with the edit box still empty, this shows the history list.
        search();

        StatusBarUtils.setColor(activity, Color.parseColor("#161820"));
    }

    /**
     * The parameter shadows the field, hence this.tabType. After restyling the tabs, it reruns the
     * search with the same text so the newly chosen tab loads fresh results from page 1.
     */
    private void switchTab(TabType tabType) {
        this.tabType = tabType;
        if (tabType == TabType.TAG) {
            tagTabText.setTextColor(Color.parseColor("#ffffff"));
            tagTabIndicator.setVisibility(View.VISIBLE);
            userTabText.setTextColor(Color.parseColor("#b9b9b9"));
            userTabIndicator.setVisibility(View.INVISIBLE);
        } else if (tabType == TabType.USER) {
            tagTabText.setTextColor(Color.parseColor("#b9b9b9"));
            tagTabIndicator.setVisibility(View.INVISIBLE);
            userTabText.setTextColor(Color.parseColor("#ffffff"));
            userTabIndicator.setVisibility(View.VISIBLE);
        }
        this.search();
    }

    /**
     * Resets paging and both result lists before anything else, so each search starts from fresh
     * lists. Empty input shows history; otherwise the trimmed text is saved to
     * history and page 1 of the current tab is requested.
     */
    private void search() {
        page = 1;
        keyword = null;
        users = new ArrayList<>();
        tags = new ArrayList<>();

        String key = searchEdit.getEditableText().toString();
        // Text for which TextHelper.isEmpty holds shows the history adapter and saves nothing.
        if (key == null || TextHelper.isEmpty(key)) {
            recyclerView.setAdapter(adapter = new HistoryAdapter());
            return;
        }

        // Whitespace-only input skips the history update but still goes on to search, and the
        // request uses the untrimmed text.
        if (!TextHelper.isEmpty(key.trim())) {
            String json = PrefsHelper.getNormalPrefs(activity).getString("search_history", "[]");
            // History is a JSON array of strings under "search_history", newest first, and
            // defaults to an empty array.
            List<String> searchHistoryList = ApiClient.getGson().fromJson(json, new TypeToken<List<String>>(){}.getType());
            // Example: with history [a, b], searching "b" takes the else branch and gives [b, a].
            // Searching "c" gives [c, a, b]. If the list already holds 20 entries, adding a new
            // one makes 21, and subList keeps the first 20, dropping the oldest.
            if (!searchHistoryList.contains(key.trim())) {
                searchHistoryList.add(0, key.trim());
                if (searchHistoryList.size() > PAGE_SIZE) {
                    searchHistoryList = searchHistoryList.subList(0, PAGE_SIZE);
                }
            } else { // 去重
                searchHistoryList.remove(key.trim());
                searchHistoryList.add(0, key.trim());
            }
            // commit() writes synchronously, so the HistoryAdapter built on the next empty search
            // reads the updated list.
            PrefsHelper.getNormalEditor(activity).putString("search_history", ApiClient.getGson().toJson(searchHistoryList)).commit();
        }
        
        // Each tab gets a new adapter with an empty-row layout used when the search returns
        // nothing. The adapter instance also marks which search a later response belongs to.
        if (tabType == TabType.TAG) {
            recyclerView.setAdapter(adapter = new TagAdapter());
            adapter.setEmptyView(new EmptyItemProvider(R.layout.activity_search_item_empty));
            loadTags();
        } else if (tabType == TabType.USER) {
            recyclerView.setAdapter(adapter = new UserAdapter());
            adapter.setEmptyView(new EmptyItemProvider(R.layout.activity_search_item_empty));
            loadUsers();
        }
    }

    /**
     * Reads the edit box only when keyword is null, which is only on the first request after
     * search(). Example: "a b&c" is encoded as "a+b%26c", so spaces and ampersands cannot break
     * the query string.
     */
    private String getEncodedKeyword() {
        if (keyword == null) {
            keyword = searchEdit.getEditableText().toString();
        }
        String encodedKeyword;
        try {
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) { // Won't happen
            e.printStackTrace();
            encodedKeyword = keyword;
        }
        return encodedKeyword;
    }

    private void loadTags() {
        // Captures the adapter in use when the request starts; comparing it on response detects a
        // newer search or tab switch.
        final LoadMoreAdapter requestAdapter = adapter;
        ApiClient.request(
                activity,
                UrlBuilder.build(activity, String.format(Locale.US, "search/tags?s=%s&p=%d&per=%d", getEncodedKeyword(), page, PAGE_SIZE)),
                new ApiClient.ApiCallback<SearchTagResponse>(SearchTagResponse.class) {
                    @Override
                    public void onSuccess(Context context, SearchTagResponse body) {
                        // Drops the response if the user switched tabs or started a new search
                        // while it was in flight, so tag results never reach the user adapter.
                        if (tabType == TabType.TAG && adapter == requestAdapter) {

                            // A null result is treated as an empty page, so the paging state below
                            // is still updated with a count of zero.
                            List<Tag> tags = body.data.searchResult;
                            if (tags == null) {
                                tags = new ArrayList<>();
                            }
                            SearchActivity.this.tags.addAll(tags);

                            // Page 1 calls refreshState and later pages call updateLoadMoreState.
                            // Both receive this page's item count alongside PAGE_SIZE, for example
                            // 7 and 20 when the server returns 7 items.
                            if (page == 1) {
                                adapter.refreshState(tags.size(), PAGE_SIZE);
                            } else {
                                adapter.updateLoadMoreState(tags.size(), PAGE_SIZE);
                            }
                            adapter.notifyDataSetChanged();

                            // Only an accepted response advances page. A response dropped by the
                            // check above leaves page as it was.
                            page++;
                        }
                    }
                }
        );
    }

    /**
     * Works like loadTags against the user search endpoint, filling users instead of tags.
     */
    private void loadUsers() {
        final LoadMoreAdapter requestAdapter = adapter;
        ApiClient.request(
                activity,
                UrlBuilder.build(activity, String.format(Locale.US, "search/user?s=%s&p=%d&per=%d", getEncodedKeyword(), page, PAGE_SIZE)),
                new ApiClient.ApiCallback<SearchUserResponse>(SearchUserResponse.class) {
                    @Override
                    public void onSuccess(Context context, SearchUserResponse body) {
                        // Same check as for tags: results for a tab or search no longer shown
                        // are ignored.
                        if (tabType == TabType.USER && adapter == requestAdapter) {

                            List<UserInfo> users = body.data.searchResult;
                            if (users == null) {
                                users = new ArrayList<>();
                            }
                            SearchActivity.this.users.addAll(users);

                            if (page == 1) {
                                adapter.refreshState(users.size(), PAGE_SIZE);
                            } else {
                                adapter.updateLoadMoreState(users.size(), PAGE_SIZE);
                            }
                            adapter.notifyDataSetChanged();

                            page++;
                        }
                    }
                }
        );
    }

    /**
     * Binds entries of the activity's users list by data position; it is installed by search()
     * only for the user tab.
     */
    private class UserAdapter extends LoadMoreAdapter {

        private class UserViewHolder extends RecyclerView.ViewHolder {

            public ImageView avatarView;
            public TextView nameView;
            public ImageView verifiedView;
            public TextView fanCountView;
            public TextView descView;
            public TextView snapCountView;

            public UserViewHolder(View itemView) {
                super(itemView);

                avatarView = itemView.findViewById(R.id.avatar);
                nameView = itemView.findViewById(R.id.name);
                verifiedView = itemView.findViewById(R.id.verified);
                fanCountView = itemView.findViewById(R.id.fan_count);
                descView = itemView.findViewById(R.id.desc);
                snapCountView = itemView.findViewById(R.id.snap_count);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time and ignores NO_POSITION, which is
                        // reported while the row is not bound to a current position. The position
                        // is used directly as the index into users.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            SearchActivity.this.startActivity(
                                    new Intent(activity, UserDetailsActivity.class)
                                            .putExtra("id", users.get(position).id));
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int dataViewType) {
            return new UserViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_item_user, parent, false)
            );
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder dataViewHolder, int dataPosition) {
            UserInfo userInfo = users.get(dataPosition);
            UserViewHolder holder = (UserViewHolder)dataViewHolder;
            ImageLoader.loadAvatarForActivity(activity, userInfo.avatar, holder.avatarView);
            holder.nameView.setText(userInfo.name);
            holder.verifiedView.setVisibility(TextHelper.isEmpty(userInfo.verifyInfo) ? View.GONE : View.VISIBLE);
            // The count shown is the sum of fanCount and extraFanCount.
            holder.fanCountView.setText(String.format("粉丝：%d", userInfo.fanCount + userInfo.extraFanCount));
            // The description uses the verification text if present, otherwise the signature,
            // otherwise a fixed placeholder. Rows showing verification text also show the verified
            // badge.
            if (!TextHelper.isEmpty(userInfo.verifyInfo)) {
                holder.descView.setText(userInfo.verifyInfo);
            } else if (!TextHelper.isEmpty(userInfo.signature)) {
                holder.descView.setText(userInfo.signature);
            } else {
                holder.descView.setText("本宝宝还没想到能亮瞎你的签名");
            }
            holder.snapCountView.setText(String.format("%d作品", userInfo.snapCount));
        }

        @Override
        public int getDataCount() {
            // Returns zero while the list is null, before the first search has created it.
            return users == null ? 0 : users.size();
        }
    }

    /**
     * Binds entries of the activity's tags list by data position; clicking a row opens tag details
     * with that Tag object as an extra.
     */
    private class TagAdapter extends LoadMoreAdapter {

        private class TagViewHolder extends RecyclerView.ViewHolder {

            public TextView tagView;
            public TextView tagDescView;
            public ImageView partnerView;

            public TagViewHolder(View itemView) {
                super(itemView);

                tagView = itemView.findViewById(R.id.tag);
                tagDescView = itemView.findViewById(R.id.tag_desc_tv);
                partnerView = itemView.findViewById(R.id.partner);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            SearchActivity.this.startActivity(
                                    new Intent(activity, TagDetailsActivity.class)
                                            .putExtra("tag", tags.get(position))
                            );
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int dataViewType) {
            return new TagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_item_tag, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder dataViewHolder, int dataPosition) {
            Tag tag = tags.get(dataPosition);
            TagViewHolder holder = (TagViewHolder)dataViewHolder;
            holder.tagView.setText(tag.name);
            // tagDesc is empty, so the label is just the join count in the format string. For
            // example, joinCount 42 puts "42" before the fixed suffix.
            String tagDesc = "";
            holder.tagDescView.setText(String.format("%s人参加", tagDesc + tag.joinCount));
            // The else branch sets GONE explicitly because holders are recycled, so a row for a
            // tag without a partner URL doesn't keep the previous row's visible image.
            if (tag.partnerUrl != null && !tag.partnerUrl.isEmpty()) {
                holder.partnerView.setVisibility(View.VISIBLE);
                com.zallevex.snap.ImageLoader.with(activity).load(tags.get(dataPosition).partnerUrl).into(holder.partnerView);
            } else {
                holder.partnerView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getDataCount() {
            return tags == null ? 0 : tags.size();
        }
    }

    /**
     * Shows the saved history with a header row at data position 0 and history entries from
     * position 1 onward.
     */
    private class HistoryAdapter extends LoadMoreAdapter {

        private List<String> historyList;

        public HistoryAdapter() {
            String json = PrefsHelper.getNormalPrefs(activity).getString("search_history", "[]");
            // Reads the history when constructed. search() builds a new instance on every empty
            // search, so it reflects the latest saved list.
            historyList = ApiClient.getGson().fromJson(json, new TypeToken<List<String>>(){}.getType());
        }

        private class HistoryHeadViewHolder extends RecyclerView.ViewHolder {
            public HistoryHeadViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class HistoryViewHolder extends RecyclerView.ViewHolder {

            public TextView searchTextView;

            public HistoryViewHolder(View itemView) {
                super(itemView);
                searchTextView = itemView.findViewById(R.id.search_text);
                searchTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Subtracts 1 to skip the header row. Filling the edit box and calling
                            // search() runs the query and moves it to the front of the history.
                            searchEdit.setText(historyList.get(position - 1));
                            search();
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int dataViewType) {
            // View type 1 is the header and 2 is a history entry, matching getDataItemViewType.
            RecyclerView.ViewHolder holder = null;
            switch (dataViewType) {
                case 1:
                    holder = new HistoryHeadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_item_history_head, parent, false));
                    break;
                case 2:
                    holder = new HistoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_item_history, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public int getDataItemViewType(int dataPosition) {
            // Example: with 3 saved entries there are data positions 0 to 3; position 0 is the
            // header, and positions 1 to 3 map to history indexes 0 to 2.
            return dataPosition == 0 ? 1 : 2;
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder dataViewHolder, int dataPosition) {
            switch (getDataItemViewType(dataPosition)) {
                case 1:
                    break;
                case 2:
                    ((HistoryViewHolder) dataViewHolder).searchTextView.setText(historyList.get(dataPosition - 1));
                    break;
            }
        }

        @Override
        public int getDataCount() {
            // The header is always counted, so with no history the list still shows the header row
            // alone.
            return historyList == null ? 1 : historyList.size() + 1;
        }
    }
}
