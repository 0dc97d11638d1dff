/*
 * Lets the user search tags by keyword, pick an existing one or offer the typed name as a new one,
 * and then start a timed recording for it. The keyboard search action resets paging and requests
 * the first page. Scrolling to the end requests further pages through the same method, and each
 * response is appended to the shared tags list that the adapter displays. A generation counter
 * rises whenever the list is cleared, and a late response from an older search checks it and drops
 * itself. Picking an offered tag enables the camera button, and tapping or long-pressing that
 * button posts the tag name to the server before opening the recorder.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.SearchTagResponse;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.TagResponse;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.ToastHelper;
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

public class ChallengeActivity extends BaseActivity {
    private EditText searchInput;
    private ImageButton clearButton;
    private View defaultLayout;
    private View cameraShotButton;

    // 搜索结果
    private View searchResultLayout;
    private View resultTipsView;
    private CustomRecyclerView searchRecyclerView;
    private TagAdapter tagAdapter;
    // 每次搜索重新初始化
    private List<Tag> tags;

    /**
     * Tag picked from the results. It is kept in step with the camera button's enabled state:
     * selectTag sets it and enables the button, and an edit to the input clears it and disables
     * the button.
     */
    private Tag selectedTag;

    // 分页参数
    private int page = 1;
    /**
     * Sent as the per-page size and also passed to the adapter together with each page's result
     * count.
     */
    private final int pageSize = 20;

    // 本次搜索关键字(不会变)
    private String query = null;
    /**
     * Counts the result lists cleared, so a response that belongs to an earlier search is ignored.
     */
    private int searchGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);
        searchInput = (EditText) findViewById(R.id.tag_name);
        // Caps the typed name at 14 characters, which also bounds the keyword sent to the search
        // endpoint.
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        clearButton = (ImageButton) findViewById(R.id.tag_clear);
        clearButton.setVisibility(View.GONE);
        defaultLayout = findViewById(R.id.default_layout);
        cameraShotButton = findViewById(R.id.camera_shot);
        // Stays disabled until selectTag runs, because createChallenge needs selectedTag.
        cameraShotButton.setEnabled(false);
        // A normal tap asks for the short recording length (15000 ms) and a long press for the
        // long one (60000 ms); createChallenge maps the flag to the duration.
        cameraShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createChallenge(false);
            }
        });
        cameraShotButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createChallenge(true);
                return true;
            }
        });

        searchResultLayout = findViewById(R.id.search_result);
        resultTipsView = findViewById(R.id.result_tips);
        searchRecyclerView = (CustomRecyclerView) findViewById(R.id.search_recycler_view);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        tagAdapter = new TagAdapter(null);
        searchRecyclerView.setAdapter(tagAdapter);
        searchRecyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                // Load-more reuses the current page, cached query and generation, so it fetches
                // the next page of the same search and appends it.
                searchTags();
            }
        });
        tagAdapter.setEmptyView(new EmptyItemProvider(R.layout.activity_search_item_empty));

        // input
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String trim = editable.toString();
                // Editing the text away from the picked tag's name drops the pick and disables
                // recording. The comparison is done after trimming, so retyping the same name with
                // extra spaces keeps the pick.
                if (selectedTag != null && !trim.trim().equals(selectedTag.name)) {
                    selectedTag = null;
                    cameraShotButton.setEnabled(false);
                }
                // Uses the untrimmed text, so the clear button shows for any non-empty text,
                // including whitespace only.
                clearButton.setVisibility(trim.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires afterTextChanged, which hides this button and drops any
                // picked tag whose name is not empty.
                searchInput.setText("");
            }
        });
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    String query = searchInput.getEditableText().toString().trim();
                    // A blank query returns to the default layout and clears earlier results
                    // without sending a request.
                    if (query.isEmpty()) {
                        setSearchMode(true);
                        return true;
                    }
                    // Order matters here. setSearchMode bumps the generation before searchTags
                    // captures it, and clearing query makes encodeQuery read the new text, so page
                    // 1 of the new keyword starts a fresh list.
                    setSearchMode(false);
                    ChallengeActivity.this.page = 1;
                    ChallengeActivity.this.tags = null;
                    ChallengeActivity.this.query = null;
                    searchTags();
                    return true;
                }
                return false;
            }
        });

        // nav
        View backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setSearchMode(true);
        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#161820"));
    }

    /**
     * true shows the default layout and false shows the result list. Both modes wipe the list and
     * increment searchGeneration, so any request still in flight is ignored when it returns;
     * selectTag relies on this as well.
     */
    private void setSearchMode(boolean searching) {
        tags = null;
        searchGeneration++;
        tagAdapter.setItems(null);
        tagAdapter.notifyDataSetChanged();
        resultTipsView.setVisibility(View.GONE);
        defaultLayout.setVisibility(searching ? View.VISIBLE : View.GONE);
        searchResultLayout.setVisibility(searching ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads the input once per search and caches it in query, so later pages reuse the first
     * keyword even if the field is edited; the raw text is encoded without trimming. UTF-8 is a
     * charset that every Java platform must support, so the fallback to unencoded text is not
     * expected to run.
     */
    private String encodeQuery() {
        if (query == null) {
            query = searchInput.getEditableText().toString();
        }
        try {
            return URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return query;
    }

    private void searchTags() {
        // Captured now and compared in the callback. If setSearchMode runs in between, the two
        // values differ and the response is dropped.
        final int generation = searchGeneration;
        // For example, page 2 of keyword ab requests search/tags?s=ab&p=2&per=20.
        ApiClient.get(context,
                UrlBuilder.build(context, String.format(Locale.US, "search/tags?s=%s&p=%d&per=%d",
                        encodeQuery(), page, pageSize)),
                new ApiClient.ApiCallback<SearchTagResponse>(SearchTagResponse.class) {
                    @Override
                    public void onSuccess(Context context, SearchTagResponse resp) {
                        if (generation != searchGeneration) {
                            return;
                        }
                        List<Tag> tagList = resp.data.searchResult;
                        if (tagList == null) {
                            tagList = new ArrayList<>();
                        }

                        if (tags == null) {
                            tags = new ArrayList<>();
                        }

                        // On the first page only, the current trimmed input is offered as a new
                        // tag unless a result already has exactly that name. The offered tag has a
                        // null id, so the adapter shows it as a start entry and selects it on tap
                        // instead of opening details. The tips view is shown only when an exact
                        // match exists.
                        if (page == 1) {
                            String searchQuery = searchInput.getEditableText().toString().trim();
                            if (!searchQuery.isEmpty()) {
                                boolean hasEqualsName = false;
                                for (Tag tag : tagList) {
                                    if (tag.name.trim().equals(searchQuery)) {
                                        hasEqualsName = true;
                                        break;
                                    }
                                }
                                if (!hasEqualsName) {
                                    Tag makeTag = new Tag();
                                    makeTag.id = null;
                                    makeTag.name = searchQuery;
                                    tagList.add(0, makeTag);
                                    resultTipsView.setVisibility(View.GONE);
                                } else {
                                    resultTipsView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // Results accumulate in tags across pages, and the adapter receives this
                        // same list, so page 2 is appended after page 1.
                        tags.addAll(tagList);
                        tagAdapter.setItems(tags);

                        // On page 1 the count includes any inserted offered tag: 20 server results
                        // plus the offered tag pass 21.
                        if (page == 1) {
                            tagAdapter.refreshState(tagList.size(), pageSize);
                        } else {
                            tagAdapter.updateLoadMoreState(tagList.size(), pageSize);
                        }
                        tagAdapter.notifyDataSetChanged();
                        // Incremented only after a successful response of the current generation,
                        // so a failed or dropped request leaves the next load asking for the same
                        // page.
                        page++;
                    }
                });
    }

    /**
     * Returns to the default layout, which also clears the results, and enables the record button
     * for this tag.
     */
    private void selectTag(Tag tag) {
        selectedTag = tag;
        setSearchMode(true);
        cameraShotButton.setEnabled(true);
    }

    /**
     * Without a picked tag only a toast is shown. Otherwise it posts the picked name with an empty
     * description to tag/create, and longDuration picks 60000 ms over 15000 ms for the duration
     * extra passed to the recorder.
     */
    private void createChallenge(final boolean longDuration) {
        if (selectedTag == null) {
            ToastHelper.showShortToast(context, "请确认挑战名");
            return;
        }
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("tag_name", selectedTag.name));
        params.add(new Pair<>("description", ""));
        ApiClient.post(context, UrlBuilder.build(context, "tag/create"), params,
                new ApiClient.ApiCallback<TagResponse>(TagResponse.class) {
                    @Override
                    public void onSuccess(Context context, TagResponse resp) {
                        //第一次发起
                        startActivity(new Intent(ChallengeActivity.this.context, MakeSnapActivity.class)
                                .putExtra("duration", longDuration ? 60000L : 15000L)
                                .putExtra("tag_tag", resp.data)
                                .putExtra("challenging", true));
                        finish();
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        // Error code 3001 still carries a TagResponse in its body, which is
                        // parsed; the recorder then opens with that tag but without the
                        // challenging extra. Any other error goes to the default failure handling.
                        if ("3001".equals(error.code)) {
                            TagResponse resp = ApiClient.getGson().fromJson(error.body, TagResponse.class);
                            startActivity(new Intent(ChallengeActivity.this.context, MakeSnapActivity.class)
                                    .putExtra("duration", longDuration ? 60000L : 15000L)
                                    .putExtra("tag_tag", resp.data));
                            finish();
                        } else {
                            super.onFailure(context, error);
                        }
                    }
                });
    }

    /**
     * Displays the list it is handed by reference. The activity swaps that list through setItems
     * and calls notifyDataSetChanged itself, and a null list shows no rows.
     */
    private class TagAdapter extends LoadMoreAdapter {
        private List<Tag> items;

        public TagAdapter(List<Tag> items) {
            this.items = items;
        }

        public void setItems(List<Tag> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int type) {
            return new TagViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_tag_add_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            TagViewHolder viewHolder = (TagViewHolder) holder;
            Tag item = items.get(position);
            viewHolder.nameView.setText(item.name);
            viewHolder.descView.setText(MentionUtils.parseMentions(context, item.description));
            // The description is parsed for mentions, and its view is hidden when the text is
            // empty.
            if (TextUtils.isEmpty(item.description)) {
                viewHolder.descView.setVisibility(View.GONE);
            } else {
                viewHolder.descView.setVisibility(View.VISIBLE);
            }
            // An empty id marks the offered tag built in searchTags. Existing tags show their join
            // count instead.
            if (TextUtils.isEmpty(item.id)) {
                viewHolder.countView.setText("我来发起");
            } else {
                viewHolder.countView.setText(item.joinCount + "人参加挑战");
            }
        }

        @Override
        public int getDataCount() {
            return items == null ? 0 : items.size();
        }

        private class TagViewHolder extends RecyclerView.ViewHolder {
            public ImageView labelView;
            public TextView nameView;
            public TextView descView;
            public TextView countView;

            public TagViewHolder(final View itemView) {
                super(itemView);
                labelView = (ImageView) itemView.findViewById(R.id.tag_label);
                nameView = (TextView) itemView.findViewById(R.id.tag_name);
                descView = (TextView) itemView.findViewById(R.id.tag_desc_tv);
                // LinkTouchListener receives touches on the description, whose mentions are parsed
                // in onBindDataViewHolder.
                descView.setOnTouchListener(new LinkTouchListener());
                countView = (TextView) itemView.findViewById(R.id.snap_count);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int pos = TagViewHolder.this.getAdapterPosition();
                        // NO_POSITION means the row has no current adapter position, and the tap
                        // is ignored in that case. Offered tags are picked for recording, and
                        // existing ones open their details screen.
                        if (pos != RecyclerView.NO_POSITION) {
                            final Tag tag = items.get(pos);
                            if (TextUtils.isEmpty(tag.id)) {
                                selectTag(tag);
                            } else {
                                startActivity(new Intent(context, TagDetailsActivity.class)
                                        .putExtra("tag", tag));
                            }
                        }
                    }
                });
            }
        }

    }
}
