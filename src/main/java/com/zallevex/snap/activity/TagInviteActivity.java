/*
 * Lets the user search for members to invite into the tag whose id arrives as the "tag_id" extra,
 * and shows the results in a paged list. Pressing the keyboard's search key with blank text resets
 * the screen to the default layout. With other text it clears old results and calls searchUsers,
 * which builds the query from the cached keyword and the current page, then appends each response
 * to the shared users list. searchGeneration ties each request to the search that issued it, so
 * showEmptyState must run before a new search starts. Each row can open the user's profile or send
 * an invite, and the row shows as invited at once without waiting for the server.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.InvitedUser;
import com.zallevex.snap.model.SearchInvitedResponse;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.UserStorage;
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

/**
 * 邀请圈子成员Activity
 */
public class TagInviteActivity extends BaseActivity {
    /**
     * Read once from the "tag_id" extra; it is sent both in the search query and in every invite
     * request.
     */
    private String tagId;
    private LinearLayout emptyLayout;
    private CustomSwipeRefreshLayout swipeRefresh;
    private CustomRecyclerView defaultRecyclerView;
    private CustomRecyclerView resultRecyclerView;
    private InviteUserAdapter userAdapter;

    /**
     * One-based number of the next result page to request; showEmptyState resets it to 1, and it
     * only increases after a still-current response has been applied.
     */
    private int page = 1;
    private final int pageSize = 30;

    private EditText searchEdit;
    /**
     * Results of the current search gathered across pages and handed to the adapter by reference
     * after each response; null before the first response and after a reset.
     */
    private List<InvitedUser> users;
    /**
     * Raw search text, captured by the first request after a reset, so later pages of the same
     * search keep using it even if the edit box changes in between.
     */
    private String keyword;
    /**
     * Counts the result lists cleared, so a response that belongs to an earlier search is ignored.
     */
    private int searchGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagId = getIntent().getStringExtra("tag_id");
        setContentView(R.layout.activity_tag_invite);
        keyword = null;
        emptyLayout = (LinearLayout) findViewById(R.id.default_ll);
        swipeRefresh = (CustomSwipeRefreshLayout) findViewById(R.id.default_refresh);
        defaultRecyclerView = (CustomRecyclerView) findViewById(R.id.default_recycler_view);
        defaultRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Insets each row 5dp on the left, top and right with no bottom inset, so the top gap
        // alone separates rows; the result list below uses the same spacing.
        defaultRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int d = DensityUtils.dp2px(context, 5.0F);
                outRect.set(d, d, d, 0);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        resultRecyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        resultRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        resultRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int d = DensityUtils.dp2px(context, 5.0F);
                outRect.set(d, d, d, 0);
            }
        });
        // The adapter starts with no data, so getDataCount reports 0 until the first search
        // response hands it the users list.
        userAdapter = new InviteUserAdapter(null);
        resultRecyclerView.setAdapter(userAdapter);
        userAdapter.setEmptyView(new EmptyItemProvider(R.layout.activity_search_item_empty));

        searchEdit = (EditText) findViewById(R.id.search_et);
        // Makes the keyboard's action key a search key, matching the IME_ACTION_SEARCH case
        // handled below.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        //监听TextView编辑器动作事件
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the search action is consumed by returning true; any other action id
                // returns false, so default editor handling still runs.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        //如果输入内容为空白，则显示默认状态
                        if (searchEdit.getEditableText().toString().trim().isEmpty()) {
                            // Text such as three spaces trims to empty, so the screen only resets
                            // and no request is sent.
                            showEmptyState(true);
                        } else {
                            //内容不为空白则搜索
                            showEmptyState(false);
                            // Runs after the reset above, so the search starts at page 1 with the
                            // new text, and any reply still pending from the previous search no
                            // longer matches the generation.
                            searchUsers();
                        }
                        result = true;
                        break;
                }
                return result;
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#161820"));
    }

    /**
     * Resets all search state so the next searchUsers call starts a fresh query. The page goes
     * back to 1, the cached keyword and results are dropped, and the generation is bumped so
     * in-flight responses are ignored. The argument only chooses whether the default layout or the
     * result list is visible.
     */
    private void showEmptyState(boolean show) {
        page = 1;
        users = null;
        keyword = null;
        searchGeneration++;
        // The adapter holds its own reference to the list, so it is cleared here too; otherwise it
        // would keep drawing the old rows.
        userAdapter.setUsers(null);
        userAdapter.notifyDataSetChanged();
        emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        resultRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    private void refreshList(){

    }

    /**
     * Returns the search text percent-encoded as UTF-8 for the query string, and stores it in
     * keyword on the first call after a reset. For example, "a b&c" becomes "a+b%26c". UTF-8 is a
     * charset every JVM supports, so the raw-text fallback only satisfies the checked exception.
     */
    private String getEncodedKeyword() {
        if (keyword == null) {
            keyword = searchEdit.getEditableText().toString();
        }
        String s; //对搜索词进行URL编码
        try {
            s = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            s = keyword;
        }
        return s;
    }

    /**
     * Requests the current page of results for the current keyword and appends them to users. The
     * generation captured here is checked in the callback, so a response is discarded if
     * showEmptyState ran while it was pending.
     */
    private void searchUsers(){
        final int generation = searchGeneration;
        String url = UrlBuilder.build(context, String.format(Locale.US, "search/user/invitetag?tag_id=%s&s=%s&p=%d", tagId,  getEncodedKeyword(), page, pageSize));
        ApiClient.request(context, url, new ApiClient.ApiCallback<SearchInvitedResponse>(SearchInvitedResponse.class) {
            @Override
            public void onSuccess(Context context, SearchInvitedResponse result) {
                if (generation != searchGeneration) {
                    return;
                }
                // A null result list counts as empty, so 0 rather than a failure reaches the
                // adapter's state calls.
                List<InvitedUser> list = result.data.searchResult;
                if (list == null) list = new ArrayList<>();
                if (users == null) {
                    users = new ArrayList<>();
                }
                users.addAll(list);
                userAdapter.setUsers(users);
                // page still holds the number of the page just received, because it is incremented
                // only at the end of this callback. The first page resets the adapter state, and
                // later pages update the load-more state; both receive the received count and
                // pageSize 30.
                if (page == 1) {
                    userAdapter.refreshState(list.size(), pageSize);
                } else {
                    userAdapter.updateLoadMoreState(list.size(), pageSize);
                }
                userAdapter.notifyDataSetChanged();
                page++;
            }
        });
    }

    /**
     * Binds invitable users into rows. Inside this class, the users field set through setUsers
     * shadows the activity's field of the same name, and the view holder reads this one.
     */
    private class InviteUserAdapter extends LoadMoreAdapter{
        private List<InvitedUser> users;

        public InviteUserAdapter(List<InvitedUser> users) {
            this.users = users;
        }

        public void setUsers(List<InvitedUser> users) {
            this.users = users;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new InviteUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_tag_invite_user, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            InvitedUser user = users.get(position);
            InviteUserViewHolder viewHolder = (InviteUserViewHolder) holder;
            ImageLoader.loadAvatarForActivity(context, user.avatar, viewHolder.avatar);
            viewHolder.nameView.setText(user.name);
            // The verified badge shows exactly when verification text is present. That text takes
            // priority over the signature, and with neither a fixed placeholder line is shown.
            viewHolder.verifiedIcon.setVisibility(TextHelper.isEmpty(user.verifyInfo) ? View.GONE : View.VISIBLE);
            if (!TextHelper.isEmpty(user.verifyInfo)) {
                viewHolder.signatureView.setText(user.verifyInfo);
            } else if (!TextHelper.isEmpty(user.signature)) {
                viewHolder.signatureView.setText(user.signature);
            } else {
                viewHolder.signatureView.setText("本宝宝还没想到能亮瞎你的签名");
            }
            // Any positive invited value gives the greyed "invited" styling; zero or below gives
            // the active invite styling. Both branches set text, colour and background, because
            // recycled holders may carry the other style.
            if (user.invited > 0) {
                viewHolder.inviteButton.setText("已邀请");
                viewHolder.inviteButton.setTextColor(Color.parseColor("#c9c9ca"));
                viewHolder.inviteButton.setBackgroundResource(R.drawable.invite_tag_btn_off);
            } else {
                viewHolder.inviteButton.setText("邀请");
                viewHolder.inviteButton.setTextColor(Color.parseColor("#000000"));
                viewHolder.inviteButton.setBackgroundResource(R.drawable.invite_tag_btn_on);
            }
            // The button is hidden for the signed-in member's own row but keeps its space, so the
            // row layout does not shift.
            viewHolder.inviteButton.setVisibility(user.id.equals(UserStorage.getMemberId(context))?View.INVISIBLE:View.VISIBLE);
        }

        @Override
        public int getDataCount() {
            return users == null ? 0 : users.size();
        }

        private class InviteUserViewHolder extends RecyclerView.ViewHolder{
            public ImageView avatar;
            public TextView nameView;
            public ImageView verifiedIcon;
            public TextView signatureView;
            public Button inviteButton;

            public InviteUserViewHolder(View itemView) {
                super(itemView);
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                nameView = (TextView) itemView.findViewById(R.id.name);
                verifiedIcon = (ImageView) itemView.findViewById(R.id.verified);
                signatureView = (TextView) itemView.findViewById(R.id.signature);
                inviteButton = (Button) itemView.findViewById(R.id.invite_btn);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION while the row is being removed or
                        // is not yet laid out, so such clicks are dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            InvitedUser model = users.get(position);
                            startActivity(new Intent(context, UserDetailsActivity.class).putExtra("id", model.id));
                        }
                    }
                });
                inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        InvitedUser item = users.get(position);
                        // An already invited user opens the profile instead of being invited
                        // again.
                        if (item.invited > 0) {
                            startActivity(new Intent(context, UserDetailsActivity.class).putExtra("id", item.id));
                        } else {
                            // The model is marked invited and the button restyled before the
                            // request, so a later rebind keeps the invited look; no callback is
                            // passed, so the request's outcome is not handled here.
                            item.invited = 1;
                            inviteButton.setText("已邀请");
                            inviteButton.setTextColor(Color.parseColor("#c9c9ca"));
                            inviteButton.setBackgroundResource(R.drawable.invite_tag_btn_off);
                            List<Pair<String, String>> params = new ArrayList<>();
                            params.add(new Pair<>("tag_id", tagId));
                            params.add(new Pair<>("member_id", item.id));
                            ApiClient.request(context, UrlBuilder.build(context, "tag/invite"), params, null);
                        }
                    }
                });
            }
        }
    }
}
