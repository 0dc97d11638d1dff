/*
 * Lets the user pick a tag and returns it to the caller in the extras "tag" and "isNew". On open
 * it shows a default list from search/tags/default, which pull-to-refresh reloads. A non-empty
 * query from the keyboard hides that list and shows search results. On the first results page,
 * when creation is allowed and no result name matches the typed text, a placeholder tag with a
 * null id goes first. Tapping the placeholder opens TagCreateActivity with request code 1, and
 * that result is passed straight back. The search listener and the response callback share
 * searchGeneration, page, keyword and tags, and a generation mismatch drops stale responses.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ui.statusbar.StatusBarUtils;

import com.zallevex.snap.ImageLoader;
import com.zallevex.snap.R;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.model.SearchTagResponse;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.TagListResponse;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagAddActivity extends BaseActivity {
    private CustomSwipeRefreshLayout topRefreshLayout;
    private CustomRecyclerView defaultRecyclerView;
    private LinearLayout emptyLayout;
    private CustomSwipeRefreshLayout searchRefreshLayout;
    private CustomRecyclerView searchRecyclerView;
    private EditText searchEdit;
    private TagAdapter searchAdapter;

    /**
     * Overwritten in onCreate from the "can_create" extra, which defaults to true.
     */
    private boolean canCreate = false;
    /**
     * 1-based page number, reset to 1 for each new query and advanced after each accepted
     * response.
     */
    private int page = 1;
    private final int pageSize = 20;

    /**
     * Null means not yet captured; encodedKeyword fills it from the search box on first use, so
     * later pages of one search reuse the same text.
     */
    private String keyword = null;
    /**
     * Bumped for each new query; every request captures the value it was sent with.
     */
    private int searchGeneration = 0;
    /**
     * Results of the current search across pages; null until its first response arrives.
     */
    private List<Tag> tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_add);

        canCreate = getIntent().getBooleanExtra("can_create", true);
        topRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.default_refresh);
        defaultRecyclerView = (CustomRecyclerView) findViewById(R.id.default_recycler_view);
        defaultRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        topRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDefaultTags();
            }
        });
        emptyLayout = (LinearLayout) findViewById(R.id.default_ll);
        searchRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refresh);
        searchRefreshLayout.setEnabled(false);
        searchRecyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Starts with a null list, which getDataCount treats as zero items.
        searchRecyclerView.setAdapter(searchAdapter = new TagAdapter(null));
        searchAdapter.setEmptyView(new EmptyItemProvider(R.layout.activity_tag_add_item_empty));
        searchEdit = (EditText) findViewById(R.id.search_et);
        // Same 14-character limit as the tag name field in TagCreateActivity.
        searchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // This local shadows the field; the field is set to null below so
                    // encodedKeyword reads the box again.
                    String keyword = searchEdit.getEditableText().toString().trim();
                    // An empty query sends no request and brings back the default list.
                    if (keyword.isEmpty()) {
                        toggleEmptyView(true);
                    } else {
                        toggleEmptyView(false);
                        // Bumping the generation before searchTags makes responses to the previous
                        // query be ignored; clearing tags keeps new results from being appended to
                        // old ones.
                        page = 1;
                        searchGeneration += 1;
                        TagAddActivity.this.keyword = null;
                        tags = null;
                        searchTags();
                    }
                    // Any search action counts as handled, even an empty one; other actions return
                    // false.
                    handled = true;
                }
                return handled;
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toggleEmptyView(true);
        // Shows the spinner by hand while the first default load runs; both callbacks clear it.
        topRefreshLayout.setRefreshing(true);
        loadDefaultTags();

        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#84140d06"));
    }

    private void toggleEmptyView(boolean showEmptyView) {
        emptyLayout.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
        searchRefreshLayout.setVisibility(showEmptyView ? View.GONE : View.VISIBLE);
    }

    private void loadDefaultTags() {
        ApiClient.get(context, UrlBuilder.build(context, "search/tags/default"), new ApiClient.ApiCallback<TagListResponse>(TagListResponse.class) {
            @Override
            public void onSuccess(Context context, TagListResponse tagListResponse) {
                // Each success installs a new adapter with the returned list rather than updating
                // the old one.
                defaultRecyclerView.setAdapter(new TagAdapter(tagListResponse.data.tags));
                topRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Context context, ApiClient.ApiError apiError) {
                // The base callback's error handling runs first, then the spinner stops.
                super.onError(context, apiError);
                topRefreshLayout.setRefreshing(false);
            }
        });
    }

    private String encodedKeyword() {
        if (keyword == null) {
            // Reads the box as typed, without trimming, unlike the trimmed check in the editor
            // listener.
            keyword = searchEdit.getEditableText().toString();
        }
        String encodedKeyword;
        try {
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encodedKeyword = keyword;
        }
        return encodedKeyword;
    }

    private void searchTags() {
        final int generation = searchGeneration;
        // Locale.US keeps the digits ASCII; for the keyword "a b" on page 1 the path is
        // "search/tags?s=a+b&p=1&per=20", as URLEncoder turns a space into "+".
        ApiClient.get(context, UrlBuilder.build(context, String.format(Locale.US, "search/tags?s=%s&p=%d&per=%d", encodedKeyword(), page, pageSize)), new ApiClient.ApiCallback<SearchTagResponse>(SearchTagResponse.class) {
            @Override
            public void onSuccess(Context context, SearchTagResponse data) {
                if (generation != searchGeneration) {
                    return;
                }
                List<Tag> tagList = data.data.searchResult;
                // A missing result list becomes empty, so the match loop and addAll below still
                // work.
                if (tagList == null) {
                    tagList = new ArrayList<>();
                }
                if (TagAddActivity.this.tags == null) {
                    TagAddActivity.this.tags = new ArrayList<>();
                }
                // on the first page, offer to create the typed tag when no exact match exists
                if (canCreate && page == 1) {
                    // Reads the current box text, not the captured keyword, and compares trimmed,
                    // case-sensitive names: a result " cat" matches the typed "cat" and no
                    // placeholder is added.
                    String keyword = searchEdit.getEditableText().toString().trim();
                    if (!keyword.isEmpty()) {
                        boolean found = false;
                        for (Tag tag : tagList) {
                            if (tag.name.trim().equals(keyword)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // The null id marks the placeholder; the adapter shows the create
                            // label for it and routes taps to TagCreateActivity.
                            Tag tag = new Tag();
                            tag.id = null;
                            tag.name = keyword;
                            tagList.add(0, tag);
                        }
                    }
                }
                TagAddActivity.this.tags.addAll(tagList);
                // The adapter and the activity share the same list instance.
                searchAdapter.setTags(TagAddActivity.this.tags);
                if (page == 1) {
                    // Both branches get this page's count, placeholder included; page 1 resets the
                    // load-more state and later pages update it.
                    searchAdapter.refreshState(tagList.size(), pageSize);
                } else {
                    searchAdapter.updateLoadMoreState(tagList.size(), pageSize);
                }
                searchAdapter.notifyDataSetChanged();
                // Advanced only on success, so a failed request leaves the page unchanged.
                page += 1;
            }
        });
    }

    private void returnTag(Tag tag, boolean isNew) {
        setResult(RESULT_OK, new Intent().putExtra("tag", tag).putExtra("isNew", isNew));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the create screen started from TagViewHolder; its tag is passed
        // back unchanged, with isNew defaulting to true.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Tag tag = data.getParcelableExtra("tag");
            boolean isNew = data.getBooleanExtra("isNew", true);
            returnTag(tag, isNew);
        }
    }

    /**
     * Uses whatever list reference it is given, so the search adapter shows appended results after
     * notifyDataSetChanged.
     */
    private class TagAdapter extends LoadMoreAdapter {
        private List<Tag> tags;

        public TagAdapter(List<Tag> tags) {
            this.tags = tags;
        }

        public void setTags(List<Tag> tags) {
            this.tags = tags;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new TagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_tag_add_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            TagViewHolder tagHolder = (TagViewHolder) holder;
            Tag tag = tags.get(position);
            tagHolder.nameView.setText(tag.name);
            // Description text goes through mention parsing, and the row hides it when it is null
            // or empty.
            tagHolder.descView.setText(MentionUtils.parseMentions(TagAddActivity.this.context, tag.description));
            if (TextUtils.isEmpty(tag.description)) {
                tagHolder.descView.setVisibility(View.GONE);
            } else {
                tagHolder.descView.setVisibility(View.VISIBLE);
            }
            // An empty id marks the create placeholder, which gets a fixed label instead of a
            // count.
            if (TextUtils.isEmpty(tag.id)) {
                tagHolder.countView.setText("\u521b\u5efa\u6311\u6218");
            } else {
                tagHolder.countView.setText(tag.snapCount + "\u4e2a\u4f5c\u54c1");
            }
            // The partner image loads only when partnerUrl is non-empty; otherwise the view is
            // hidden.
            if (tag.partnerUrl == null || tag.partnerUrl.isEmpty()) {
                tagHolder.partnerView.setVisibility(View.GONE);
            } else {
                tagHolder.partnerView.setVisibility(View.VISIBLE);
                ImageLoader.with(TagAddActivity.this.context).load(tag.partnerUrl).into(tagHolder.partnerView);
            }
        }

        @Override
        public int getDataCount() {
            return tags == null ? 0 : tags.size();
        }

        private class TagViewHolder extends RecyclerView.ViewHolder {
            public ImageView labelView;
            public TextView nameView;
            public TextView descView;
            public TextView countView;
            public ImageView partnerView;

            public TagViewHolder(View itemView) {
                super(itemView);
                labelView = (ImageView) itemView.findViewById(R.id.tag_label);
                nameView = (TextView) itemView.findViewById(R.id.tag_name);
                descView = (TextView) itemView.findViewById(R.id.tag_desc_tv);
                descView.setOnTouchListener(new LinkTouchListener());
                countView = (TextView) itemView.findViewById(R.id.snap_count);
                partnerView = (ImageView) itemView.findViewById(R.id.partner);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // Clicks during a layout change may report NO_POSITION and are ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            Tag tag = tags.get(position);
                            // The placeholder opens the create screen with its name under request
                            // code 1; an existing tag is returned at once as not new.
                            if (TextUtils.isEmpty(tag.id)) {
                                TagAddActivity.this.startActivityForResult(new Intent(TagAddActivity.this.context, TagCreateActivity.class).putExtra("tag_name", tag.name), 1);
                            } else {
                                returnTag(tag, false);
                            }
                        }
                    }
                });
            }
        }
    }
}
