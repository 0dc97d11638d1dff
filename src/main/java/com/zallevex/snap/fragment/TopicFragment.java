/*
 * Shows one topic as a row of user avatars above a two-column grid of snaps that loads more pages
 * as the list scrolls. Each refresh runs in two steps. First, loadMembers fetches up to five users
 * for the avatar row. Only when that succeeds does it reset cursor to "0" and call loadSnaps, so a
 * failed user request leaves the grid as it was. loadSnaps sends the current cursor as the score
 * parameter and then stores the score the server returns as the next cursor. Pull-to-refresh works
 * only while the app bar is fully expanded, and tapping a snap opens PlayActivity with the loaded
 * list and the paging state.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.TopListActivity;
import com.zallevex.snap.model.Channel;
import com.zallevex.snap.model.ScoreResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.model.UserListResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.widget.AppBarStateListener;
import com.zallevex.snap.widget.CircularImageView;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.ItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TopicFragment extends Fragment implements Reloadable {
    /**
     * Read from the "topic" argument in onCreate. Its id and name build every request path and the
     * top list title, so the fragment is expected to be created through newInstance.
     */
    private Channel topic;
    /**
     * Snaps shown by the grid. The first page replaces this list and later pages append to it.
     * This same list object is passed to PlayActivity on tap.
     */
    private List<Snap> snaps;

    private LinearLayout avatarLayout;
    /**
     * Users from the last successful loadMembers call. It stays null until then, which keeps the
     * top list button from doing anything.
     */
    private java.util.List<UserInfo> topicMembers;

    private CustomSwipeRefreshLayout refreshLayout;
    private AppBarLayout appBarLayout;
    private CustomRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SnapAdapter snapAdapter;
    /**
     * Paging key sent as the score query parameter. "0" marks the first page, and after each
     * accepted page it takes the score the server returned. Every request also compares its own
     * copy with this field so it can drop outdated responses.
     */
    private String cursor = "0";
    private int pageSize = 20;

    private TopicHost host;

    public TopicFragment() {
    }

    /**
     * Stores the channel as a parcelable argument, which onCreate reads back under the same key.
     */
    public static TopicFragment newInstance(Channel topic){
        TopicFragment fragment = new TopicFragment();
        Bundle arg = new Bundle();
        arg.putParcelable("topic", topic);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            topic = getArguments().getParcelable("topic");
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topic, container, false);
    }

    @Override
    public void onViewCreated( View view, @Nullable  Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatarLayout = view.findViewById(R.id.avatar_ll);
        // Clears any children the layout put in the avatar row before the loaded avatars are
        // added.
        avatarLayout.removeAllViews();

        view.findViewById(R.id.top_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the topic's top list only after at least one user has been loaded. The
                // title is the topic name followed by a fixed suffix.
                if(topicMembers != null && topicMembers.size() > 0){
                    Intent intent = new Intent(getActivity(), TopListActivity.class)
                            .putExtra("id", topic.id)
                            .putExtra("title", String.format("%s-人气榜", topic.name))
                            .putExtra("is_tag", false);

                    startActivity(intent);
                }
            }
        });

        refreshLayout = view.findViewById(R.id.refresh);
        appBarLayout = view.findViewById(R.id.appBarLayout);

        // Ties pull-to-refresh to the app bar. Only the EXPANDED state enables it, while COLLAPSED
        // and any in-between state disable it, so a refresh can start only when the header is
        // fully shown.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, OffsetState state) {
                if (state == OffsetState.EXPANDED) {
                    refreshLayout.setEnabled(true);
                } else if (state == OffsetState.COLLAPSED) {
                    refreshLayout.setEnabled(false);
                }
                else {
                    refreshLayout.setEnabled(false);
                }
            }
        });

        recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(getActivity(), 2);

        // When the adapter has a load-more footer as its last item, the footer gets both columns
        // and fills the whole row. Every other item takes one column.
        GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(snapAdapter.hasFooter() && position == snapAdapter.getItemCount() - 1) {
                    return 2;
                } else {
                    return 1;
                }
            }
        };

        layoutManager.setSpanSizeLookup(lookup);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets( Rect outRect,  View view,  RecyclerView parent,  RecyclerView.State state) {
                // Spaces cells by adapter position. Even positions form the left column and odd
                // positions the right; each cell gets half of 1.5dp on its inner side and the full
                // 1.5dp on top. At density 2, px is 3, so each inner inset is (int) 1.5 = 1 and
                // the top inset is 3.
                int position = parent.getChildAdapterPosition(view);
                int column = position % 2;
                int row = position / 2;

                float dp = 1.5f;
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp, getContext().getResources().getDisplayMetrics());

                if(column == 0){
                    outRect.left = 0;
                    outRect.right = (int) (px / 2f);
                } else {
                    outRect.left = (int) (px / 2f);
                    outRect.right = 0;
                }

                outRect.top = (int) px;
                if(row == 0){
                    outRect.bottom = 0;
                } else {
                    outRect.bottom = 0;
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        snapAdapter = new SnapAdapter();
        recyclerView.setAdapter(snapAdapter);
        // The empty view is registered here but is made visible only by loadSnaps, when a short
        // result leaves the list empty.
        snapAdapter.setEmptyView(new EmptyAdapter());

        // Reaching the end of the list requests the next page, using the cursor returned by the
        // last accepted page.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadSnaps();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Starts the first load as soon as the views exist and shows the spinner. The spinner is
        // turned off when the first page of snaps arrives, or in either error path.
        refresh();
        refreshLayout.setRefreshing(true);
    }

    private void refresh(){
        loadMembers();
    }


    /**
     * Requests up to five users and replaces topicMembers with them. It then rebuilds the avatar
     * row as one 30dp round image per user with a 5dp right margin and starts a first-page snap
     * load. On failure it only stops the spinner.
     */
    private void loadMembers(){
        String pairs = String.format(Locale.US, "themes/board/%s?limit=%d", topic.id, 5);
        String url = UrlBuilder.build(getActivity(), pairs);

        ApiClient.get(getActivity(), url, new ApiClient.ApiCallback <UserListResponse > (UserListResponse.class){
            @Override
            public void onSuccess( Context context,  UserListResponse response) {
                List<UserInfo> items = response.data;

                if(topicMembers == null){
                    topicMembers = new ArrayList<>();
                }

                // A missing data list is treated as no users, which leaves the avatar row empty.
                if(items == null){
                    items = new ArrayList<>();
                }

                topicMembers = items;
                avatarLayout.removeAllViews();

                int size = DensityUtils.dp2px(context, 30);
                int right = DensityUtils.dp2px(context, 5);

                for(UserInfo u : topicMembers){
                    CircularImageView imageView = new CircularImageView(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                    params.gravity= Gravity.CENTER_VERTICAL;
                    params.rightMargin=right;
                    imageView.setLayoutParams(params);

                    ImageLoader.loadAvatar(context, u.avatar, imageView);
                    avatarLayout.addView(imageView);
                }

                // Resetting the cursor makes the following loadSnaps a first-page load, so it
                // replaces the grid instead of appending to it.
                cursor = "0";
                loadSnaps();
            }

            @Override
            public void onError( Context context,  ApiClient.ApiError error) {
                super.onError(context, error);

                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Requests one page of snaps after the current cursor. requestCursor records which cursor this
     * call was made with.
     */
    private void loadSnaps(){
        final String requestCursor = cursor;
        String pairs = String.format("themes/snap/%s", topic.id) + "?" +  String.format(Locale.US,
                "score=%s&limit=%d", cursor, pageSize);

        String url = UrlBuilder.build(getActivity(), pairs);

        ApiClient.get(getActivity(), url, new ApiClient.ApiCallback <ScoreResponse> (ScoreResponse.class) {
            @Override
            public void onSuccess( Context context,  ScoreResponse response) {
                // Drops the response if the cursor has moved since the request was sent. For
                // example, a refresh may reset it to "0" while a later page is still loading;
                // without this check that old page would be appended to the fresh results.
                if (!requestCursor.equals(cursor)) {
                    return;
                }
                List<Snap> items = response.data.snaps;
                if(snaps == null){
                    snaps = new ArrayList<>();
                }

                if(items == null){
                    items = new ArrayList<>();
                }

                // The first page replaces the list and resets the adapter's paging state from the
                // reported amount. Later pages are appended and update that state instead.
                if("0".equals(cursor)){
                    snaps = items;
                    snapAdapter.refreshState(response.data.amount, pageSize);
                } else {
                    snaps.addAll(items);
                    snapAdapter.updateLoadMoreState(response.data.amount, pageSize);
                }

                snapAdapter.notifyDataSetChanged();
                if("0".equals(cursor)){
                    refreshLayout.setRefreshing(false);
                }

                // The cursor advances only after the stale check has passed, so the next load
                // continues from this page.
                cursor = response.data.score;

                //如果该页结果为空且后续还有更多数据，则继续加载
                if(items.isEmpty() && snapAdapter.loadState == LoadMoreAdapter.LoadState.HAS_MORE){
                    // The cursor has just advanced, so this repeated call asks for the page after
                    // the empty one.
                    loadSnaps();
                }

                //数据不足一页且列表为空，则显示空视图
                if(response.data.amount < pageSize && snaps.isEmpty()){
                    snapAdapter.setEmptyVisible(true);
                }
            }

            @Override
            public void onError( Context context,  ApiClient.ApiError error) {
                super.onError(context, error);
                // A stale error is ignored for the same reason as a stale success. A failed later
                // page sets the adapter back to HAS_MORE so the next scroll retries the same
                // cursor. A failed first page only stops the spinner.
                if (!requestCursor.equals(cursor)) {
                    return;
                }
                if(!"0".equals(cursor)){
                    snapAdapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                } else{
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host is kept only when the activity implements TopicHost, and that interface declares no
        // methods.
        if (context instanceof TopicHost) {
            host = (TopicHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void reload() {
        // Ignores the call while a refresh is already running, so member and snap loads never
        // overlap.
        if(!refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(true);
            refresh();
        }
    }

    public interface TopicHost{

    }

    /**
     * Supplies the view shown when the topic has no snaps. It inflates a fixed layout and binds
     * nothing into it.
     */
    private class EmptyAdapter extends ItemProvider {

        @Override
        public RecyclerView.ViewHolder createViewHolder( ViewGroup parent) {
            return createEmptyHolder(parent);
        }

        @Override
        public void bindViewHolder( RecyclerView.ViewHolder holder) {
            bindEmptyHolder((EmptyHolder)holder);
        }

        public EmptyHolder createEmptyHolder( ViewGroup parent) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_topic_details_snap_grid_item_empty, parent, false);
            EmptyHolder holder = new EmptyHolder(view);
            return holder;
        }

        public void bindEmptyHolder( EmptyHolder holder){

        }
    }

    private class EmptyHolder extends RecyclerView.ViewHolder{

        public EmptyHolder( View itemView) {
            super(itemView);


        }
    }

    /**
     * Grid adapter over the fragment's snaps list. Its data count is zero until the first page
     * arrives.
     */
    private class SnapAdapter extends LoadMoreAdapter{

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder( ViewGroup parent, int viewType) {
            return new SnapHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_topic_details_snap_grid_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder( RecyclerView.ViewHolder holder, int position) {
            SnapHolder holder2 = (SnapHolder) holder;
            // Fills a cell with the cover, the title with mentions parsed, and the author's avatar
            // and name. The like icon and count are hidden unless the count is above zero.
            Snap s = snaps.get(position);
            ImageLoader.loadThumbnailForFragment(TopicFragment.this, s.avatarUrl, holder2.cover);
            holder2.title.setText(MentionUtils.parseMentions(getContext(), s.title));
            ImageLoader.loadAvatarForActivity(getActivity(), s.user.avatar, holder2.avatar);
            holder2.name.setText(s.user.name);

            holder2.likeCount.setText(s.likeCount + "");
            if(s.likeCount > 0){
                holder2.likeIcon.setVisibility(View.VISIBLE);
                holder2.likeCount.setVisibility(View.VISIBLE);
            } else {
                holder2.likeIcon.setVisibility(View.GONE);
                holder2.likeCount.setVisibility(View.GONE);
            }
        }

        @Override
        public int getDataCount() {
            return snaps == null ? 0 : snaps.size();
        }

        private class SnapHolder extends RecyclerView.ViewHolder{
            public ImageView cover;
            public TextView title;

            public ImageView avatar;
            public TextView name;
            public ImageView likeIcon;
            public TextView likeCount;

            public SnapHolder( View itemView) {
                super(itemView);

                cover = itemView.findViewById(R.id.cover);
                title = itemView.findViewById(R.id.title);
                title.setOnTouchListener(new LinkTouchListener());
                avatar = itemView.findViewById(R.id.avatar);
                name = itemView.findViewById(R.id.name);
                likeIcon = itemView.findViewById(R.id.like_iv);
                likeCount = itemView.findViewById(R.id.like_count);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View v) {
                        // Passes PlayActivity the shared snaps list, the tapped position, the same
                        // path prefix that loadSnaps requests, the current cursor and the page
                        // size. These are the same paging inputs loadSnaps uses.
                        PlayActivity.startScore(
                                getActivity(),
                                snaps,
                                getAdapterPosition(),
                                String.format("themes/snap/%s", topic.id) + "?",
                                cursor,
                                pageSize);
                    }
                });
            }
        }
    }
}
