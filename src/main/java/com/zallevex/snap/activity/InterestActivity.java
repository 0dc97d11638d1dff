/*
 * Lets the user pick interest categories from a grid and shows recommended users for the picked
 * ones in a list below it. Categories come from one GET request, and those the server marks
 * selected are passed to selectCategories. That method clears any earlier picks and their users,
 * posts the new category ids, and puts the returned users at the front of the list. The
 * categories, selectedCategories and users lists are shared by the activity and its three
 * adapters, so each change to them is followed by a notify call on the matching adapter. Tapping a
 * user opens their details, tapping follow flips the follow state at once and posts the change,
 * and tapping a snap thumbnail plays it.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.zallevex.snap.R;
import com.zallevex.snap.model.Category;
import com.zallevex.snap.model.CategoryListResponse;
import com.zallevex.snap.model.RecommendResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.UserInfo2;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.widget.AppBarStateListener;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class InterestActivity extends BaseActivity {

    private CustomSwipeRefreshLayout swipeRefreshLayout;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private CustomRecyclerView categoryRecyclerView;
    /**
     * Full category list from the last successful load. It is null until then, and getDataCount
     * treats null as zero cells.
     */
    private List<Category> categories;
    private View loadingView;
    private CategoryAdapter categoryAdapter;
    private View noSelectView;
    private View hasSelectView;

    private CustomRecyclerView recyclerView;
    /**
     * Recommended users shown in the list. Every category reload replaces it with a fresh empty
     * list, and each recommend response is inserted at its front.
     */
    private List<UserInfo2> users = new ArrayList<>();
    private UserAdapter userAdapter;
    /**
     * Categories whose users are currently in users. It is kept in step with each category's
     * selected flag, which the grid reads to draw its checked state.
     */
    private List<Category> selectedCategories = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadingView = findViewById(R.id.loading);
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallow clicks while the loading overlay is shown
            }
        });
        // The loading overlay and both selection hints start hidden; updateViewVisibility later
        // shows exactly one of the two hints.
        loadingView.setVisibility(View.GONE);

        hasSelectView = findViewById(R.id.has_select);
        hasSelectView.setVisibility(View.GONE);
        noSelectView = findViewById(R.id.no_select);
        noSelectView.setVisibility(View.GONE);

        swipeRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.refresh);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        // Pull-to-refresh works only while the app bar is fully expanded. Collapsed and in-between
        // states both disable it, so scrolling the page back down is not taken as a refresh.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, OffsetState state) {
                if (state == OffsetState.EXPANDED) {
                    swipeRefreshLayout.setEnabled(true);
                } else if (state == OffsetState.COLLAPSED) {
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });


        categoryRecyclerView = (CustomRecyclerView) findViewById(R.id.category_recycler_view);
        // Five categories per row. The decoration adds 5dp at the left, right and bottom of each
        // cell and nothing on top.
        categoryRecyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        categoryRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int dp = DensityUtils.dp2px(context, 5);
                outRect.set(dp, 0, dp, dp);
            }
        });
        categoryRecyclerView.setAdapter(categoryAdapter = new CategoryAdapter());

        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int dp = DensityUtils.dp2px(context, 10);
                outRect.set(dp, 0, dp, dp);
            }
        });
        recyclerView.setAdapter(userAdapter = new UserAdapter());


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories();
            }
        });
        // The first load turns the spinner on by hand, because setRefreshing(true) does not call
        // the refresh listener and the listener does not start it either.
        loadCategories();
        swipeRefreshLayout.setRefreshing(true);

    }

    /**
     * Fetches the category list and replaces both categories and users. The user list is emptied
     * before any reselection, so users from the old list never mix with the new ones. Categories
     * returned with selected == 1 are picked together in one selectCategories call; for example,
     * two marked categories produce one recommend request carrying both ids. On error the spinner
     * stops and the previous categories stay.
     */
    private void loadCategories() {
        ApiClient.get(context, ApiUrls.fullUrl(context, "member/talent/cates"), new ApiClient.JsonCallback<CategoryListResponse>(CategoryListResponse.class) {
            @Override
            public void onSuccess(Context context, CategoryListResponse res) {
                swipeRefreshLayout.setRefreshing(false);
                categories = res.data.cates;
                categoryAdapter.notifyDataSetChanged();

                users = new ArrayList<>();
                userAdapter.notifyDataSetChanged();

                if (categories != null && !categories.isEmpty()) {
                    List<Category> selected = new ArrayList<>();
                    for (Category category : categories) {
                        if (category.selected == 1) {
                            selected.add(category);
                        }
                    }
                    if (!selected.isEmpty()) {
                        selectCategories(selected);
                    }
                }
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Makes newCategories the whole selection. Each earlier pick is unchecked and its users
     * removed first, so a grid tap replaces the previous choice rather than adding to it. The new
     * picks are recorded before the request so the hints update at once, and the loading overlay
     * takes taps while the request runs. On error the new picks are unchecked and dropped again.
     * Null or empty input returns before anything changes.
     */
    private void selectCategories(final List<Category> newCategories) {
        if (newCategories == null || newCategories.isEmpty()) return;

        if (selectedCategories != null && selectedCategories.size() > 0) {
            // Iterates over a copy because removeSelectedCategory removes entries from
            // selectedCategories during the loop.
            for (Category cate : new ArrayList<>(selectedCategories)) {
                cate.selected = 0;
                removeSelectedCategory(cate); // 删除已经选中的分类  同时清除该分类下的用户数据
            }
        }
        categoryAdapter.notifyDataSetChanged();
        selectedCategories.addAll(newCategories);  // 添加选中分类
        updateViewVisibility();

        loadingView.setVisibility(View.VISIBLE);

        List<Pair<String, String>> params = new ArrayList<>();
        JsonArray jsonArray = new JsonArray();
        for (Category c : newCategories) {
            jsonArray.add(c.cateId);
        }
        // All ids travel in one cate_id form field holding JSON array text; two categories give a
        // single value shaped like [id1,id2].
        params.add(new Pair<>("cate_id", jsonArray.toString()));

        ApiClient.post(context, ApiUrls.fullUrl(context, "user/talent/recommend"), params, new ApiClient.JsonCallback<RecommendResponse>(RecommendResponse.class) {
            @Override
            public void onSuccess(Context context, RecommendResponse res) {
                loadingView.setVisibility(View.GONE);
                if (res.users != null && !res.users.isEmpty()) {
                    // New results go to the front and the list scrolls to the top so they are seen
                    // first. An empty response only redraws the adapter.
                    users.addAll(0, res.users);
                    recyclerView.scrollToPosition(0);
                }
                userAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
                loadingView.setVisibility(View.GONE);
                // Rolls back only the categories of this request, matching them through contains
                // and remove. No users were added for them, so nothing else needs undoing.
                for (Category c : categories) {
                    if (newCategories.contains(c)) {
                        c.selected = 0;
                        selectedCategories.remove(c);
                    }
                }

                updateViewVisibility();
                categoryAdapter.notifyDataSetChanged();
            }
        });

    }

    private void selectCategory(Category category) {
        selectCategories(Arrays.asList(category));
    }

    /**
     * Drops one category from the selection and removes each user whose tagId equals that
     * category's cateId. It walks with an iterator because removal during the loop is allowed that
     * way. It does not touch the category's selected flag; callers clear that themselves.
     */
    private void removeSelectedCategory(Category category) {
        selectedCategories.remove(category);
        updateViewVisibility();

        if (users != null) {
            Iterator<UserInfo2> iterator = users.iterator();
            while (iterator.hasNext()) {
                UserInfo2 cu = iterator.next();
                if (cu.tagId.equals(category.cateId)) {
                    iterator.remove();
                }
            }
            userAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one hint is shown. With at least one selected category, the user list and the
     * has-select hint appear; otherwise the no-select hint replaces both.
     */
    private void updateViewVisibility() {
        if (selectedCategories != null && selectedCategories.size() > 0) {
            hasSelectView.setVisibility(View.VISIBLE);
            noSelectView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            hasSelectView.setVisibility(View.GONE);
            noSelectView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Grid adapter over categories. The check mark comes from each category's selected flag, so
     * redrawing after a flag change is enough to update it.
     */
    private class CategoryAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup viewGroup, int type) {
            return new CategoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_interest_category_item, viewGroup, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
            Category category = categories.get(position);
            holder.categoryView.setText(category.cateName);
            holder.categoryView.setChecked(category.selected == 1);
        }

        @Override
        public int getDataCount() {
            return categories == null ? 0 : categories.size();
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {

            public CheckedTextView categoryView;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                categoryView = (CheckedTextView) itemView.findViewById(R.id.category);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores taps on cells whose adapter position is not known, such as
                        // during a pending layout change.
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            Category category = categories.get(pos);
                            // The flag and check mark change before the call so the cell updates
                            // at once. Selecting goes through selectCategory, which also unchecks
                            // every other picked category.
                            if (category.selected == 1) {
                                category.selected = 0;
                                categoryView.setChecked(false);
                                removeSelectedCategory(category);
                            } else {
                                category.selected = 1;
                                categoryView.setChecked(true);
                                selectCategory(category);
                            }
                        }
                    }
                });
            }
        }
    }

    private class UserAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup viewGroup, int i) {
            return new UserViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_interest_user_item, viewGroup, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            UserViewHolder holder = (UserViewHolder) viewHolder;
            UserInfo2 user = users.get(i);
            ImageLoader.loadAvatar(context, user.avatar, holder.avatar);
            holder.verified.setVisibility(!TextHelper.isEmpty(user.verifyInfo) ? View.VISIBLE : View.GONE);
            holder.name.setText(user.name);
            holder.tag.setText(user.tag);
            // followed > 0 gives the grey off style, and the text depends on whether the other
            // user follows back (followedBy > 0). Otherwise the button gets the black on style and
            // the follow prompt. The follow click handler sets the same three properties, so both
            // places must change together.
            if (user.followed > 0) {
                holder.follow.setTextColor(Color.parseColor("#666666"));
                holder.follow.setBackgroundResource(R.drawable.friend_add_btn_off);
                if (user.followedBy > 0) {
                    holder.follow.setText("互相关注");
                } else {
                    holder.follow.setText("已关注");
                }
            } else {
                holder.follow.setTextColor(Color.parseColor("#000000"));
                holder.follow.setBackgroundResource(R.drawable.friend_add_btn_on);
                holder.follow.setText("＋关注");
            }
            // The follow button is hidden on the signed-in member's own entry. INVISIBLE keeps its
            // space, so rows stay aligned.
            holder.follow.setVisibility(user.id.equals(UserStorage.getMemberId(context)) ? View.INVISIBLE : View.VISIBLE);
            // A new UserSnapAdapter is made on each bind because holders are recycled across
            // users. Rows without snaps clear the adapter and hide the grid.
            if (user.snaps != null && !user.snaps.isEmpty()) {
                holder.snapRecyclerView.setAdapter(new UserSnapAdapter(user));
                holder.snapRecyclerView.setVisibility(View.VISIBLE);
            } else {
                holder.snapRecyclerView.setAdapter(null);
                holder.snapRecyclerView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getDataCount() {
            return users == null ? 0 : users.size();
        }

        private class UserViewHolder extends RecyclerView.ViewHolder {
            public ImageView avatar;
            public ImageView verified;
            public TextView name;
            public TextView tag;
            public Button follow;
            public CustomRecyclerView snapRecyclerView;

            public UserViewHolder(View itemView) {
                super(itemView);
                this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
                verified = (ImageView) itemView.findViewById(R.id.verified);
                name = (TextView) itemView.findViewById(R.id.name);
                tag = (TextView) itemView.findViewById(R.id.tag);
                follow = (Button) itemView.findViewById(R.id.follow);

                snapRecyclerView = (CustomRecyclerView) itemView.findViewById(R.id.snap_recycler_view);
                // Three thumbnails per row. Nested scrolling is off so the inner grid does not
                // scroll on its own inside the outer list.
                snapRecyclerView.setLayoutManager(new GridLayoutManager(context, 3));
                snapRecyclerView.setNestedScrollingEnabled(false);
                snapRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        // The column is derived from the adapter position, which assumes each
                        // thumbnail takes one of the three spans.
                        int position = parent.getChildAdapterPosition(view);
                        // Three columns. The outer edges get no gap, and each cell gives up about
                        // two thirds of halfspace in total, so all three columns end up the same
                        // width. With halfspace = 3px that is 0+2, 1+1 and 2+0.
                        int spanIndex = position % 3;

                        // spread the gap evenly over the three columns
                        float halfspace = DensityUtils.dp2px(context, 1.5f);
                        int left = 0;
                        int right = 0;
                        // Each cell, including those in the first row, gets halfspace truncated to
                        // whole pixels on top. This leaves a gap between rows and above the grid.
                        int top = (int) halfspace;
                        int bottom = 0;
                        if (spanIndex == 0) {
                            left = 0;
                            right = (int) (halfspace * 2f / 3f);
                        } else if (spanIndex == 1) {
                            left = (int) (halfspace / 3f);
                            right = (int) (halfspace / 3f);
                        } else {
                            left = (int) (halfspace * 2f / 3f);
                            right = 0;
                        }
                        outRect.set(left, top, right, bottom);
                    }
                });
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the row opens UserDetailsActivity with the user's id under the
                        // "id" extra.
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            startActivity(new Intent(context, UserDetailsActivity.class)
                                    .putExtra("id", users.get(pos).id));
                        }
                    }
                });
                follow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            UserInfo2 user = users.get(position);
                            // The local flag and button change right away. The request is posted
                            // without a callback, so its outcome does not feed back into this
                            // screen.
                            if (user.followed > 0) {
                                user.followed = 0;
                                follow.setTextColor(Color.parseColor("#000000"));
                                follow.setBackgroundResource(R.drawable.friend_add_btn_on);
                                follow.setText("＋关注");

                                List<Pair<String, String>> params = new ArrayList<>();
                                params.add(new Pair<>("member_id", user.id));
                                ApiClient.post(context, ApiUrls.fullUrl(context, "relationship/cancel"), params, null);
                            } else {
                                user.followed = 1;
                                follow.setTextColor(Color.parseColor("#666666"));
                                follow.setBackgroundResource(R.drawable.friend_add_btn_off);
                                if (user.followedBy > 0) {
                                    follow.setText("互相关注");
                                } else {
                                    follow.setText("已关注");
                                }

                                List<Pair<String, String>> params = new ArrayList<>();
                                params.add(new Pair<>("member_id", user.id));
                                ApiClient.post(context, ApiUrls.fullUrl(context, "relationship/follow"), params, null);
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Shows one user's snaps as thumbnails. snaps is read from the user at construction, so a null
     * user gives zero items.
     */
    private class UserSnapAdapter extends LoadMoreAdapter {

        private ArrayList<Snap> snaps;
        private UserInfo2 user;

        public UserSnapAdapter(UserInfo2 user) {
            this.user = user;
            this.snaps = user == null ? null : user.snaps;
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup viewGroup, int i) {
            return new SnapViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_interest_user_snap_item, viewGroup, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            SnapViewHolder holder = (SnapViewHolder) viewHolder;
            Snap snap = snaps.get(i);
            ImageLoader.loadThumbnail(context, snap.avatarUrl, holder.cover);
        }

        @Override
        public int getDataCount() {
            return snaps == null ? 0 : snaps.size();
        }

        private class SnapViewHolder extends RecyclerView.ViewHolder {
            public ImageView cover;

            public SnapViewHolder(View itemView) {
                super(itemView);
                cover = (ImageView) itemView.findViewById(R.id.cover);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks do nothing when there is no user; otherwise the tapped snap is
                        // played on its own through PlayActivity.startSingle.
                        if (user != null) {
                            int position = getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                Snap s = snaps.get(position);
                                PlayActivity.startSingle(context, s, 0);
                            }
                        }
                    }
                });
            }
        }
    }

}
