/*
 * Shows a horizontal row of users with their short snaps above a two-column grid feed of followed
 * users' snaps. A refresh runs in a fixed order: reloadKpUsers resets the feed cursor and bumps a
 * generation counter, fetchKpUsers loads the row, and only its success triggers fetchFollowFlow
 * for the first feed page. Later pages reuse the score cursor returned by the previous page, and
 * feed callbacks from an older generation are dropped. While the fragment is resumed, a broadcast
 * receiver prepends newly uploaded snaps to the current user's row entry. A one-time highlight
 * dialog over the row is shown once the activity is created and the page is visible.
 */
package com.zallevex.snap.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.KpPlayActivity;
import com.zallevex.snap.activity.KpRecordActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.dialog.HighlightDialog;
import com.zallevex.snap.model.ScoreResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.UserSnapsListResponse;
import com.zallevex.snap.model.UserWithSnaps;
import com.zallevex.snap.receiver.BroadcastActions;
import com.zallevex.snap.service.PublishService;
import com.zallevex.snap.service.PublishService.PublishState;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.widget.AppBarStateListener;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for the failed-publish bottom menu through onItemClick, and as a
 * Reloadable whose reload() restarts the whole refresh chain.
 */
public class FollowFlowFragment extends Fragment implements BottomMenuDialog.OnMenuItemClickListener, Reloadable {

    /**
     * Null until the first successful row fetch, then replaced as a whole on each one; adapter
     * binding, click handlers, activity results and the receiver all index into or mutate this
     * same list.
     */
    private ArrayList<UserWithSnaps> kpUsers;
    private CustomRecyclerView kpRecyclerView;
    private KpUserAdapter kpAdapter;

    private CustomRecyclerView recyclerView;
    /**
     * Feed data shared with FeedAdapter; the first page replaces it and later pages append to it,
     * and the same list is handed to PlayActivity on click.
     */
    private List<Snap> snaps;

    private FeedAdapter feedAdapter;
    private CustomSwipeRefreshLayout refreshLayout;
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinator;
    private GridLayoutManager gridManager;

    /**
     * Attaches an empty arguments bundle, so getArguments() is non-null for instances built here.
     */
    public static FollowFlowFragment newInstance() {
        FollowFlowFragment f = new FollowFlowFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }


    /**
     * The value "0" marks "next fetch is the first page"; after every successful page it becomes
     * the server's score and is sent as the score query parameter.
     */
    private String feedCursor = "0";
    /**
     * Each fetch captures this value and its callbacks return early if it changed. For example, if
     * a reload moves it from 1 to 2 while a page requested under 1 is in flight, the late response
     * sees 1 != 2 and is discarded.
     */
    private int feedGeneration;
    /**
     * Sent as the limit parameter and passed to the adapter, which compares it with the returned
     * amount to decide whether more pages exist.
     */
    private int pageSize = 20;
    private String currentUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; row entries whose id equals it get the own-entry rendering and
        // click behaviour.
        currentUserId = UserStorage.getMemberId(getActivity());
        if (getArguments() != null) {
        }
    }

    /**
     * One receiver instance, so register and unregister always refer to the same object.
     */
    private SnapReceiver snapReceiver = new SnapReceiver();

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onStop.
        registerSnapReceiver();
        // Rebinds the row so the own entry picks up the publish service's current state, which
        // binding reads live rather than caching.
        kpAdapter.notifyDataSetChanged();
        // Tips need both flags, because either callback may arrive first.
        if (activityCreated && userVisible) {
            showKpTips();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterSnapReceiver();
    }

    /**
     * The tips dialog is only shown once both are true; each callback sets its own flag and then
     * checks the other one.
     */
    private boolean userVisible, activityCreated;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activityCreated = true;
        if (userVisible) {
            showKpTips();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            userVisible = true;
            if (activityCreated) {
                showKpTips();
            }
        } else {
            if (userVisible) {
                userVisible = false;
            }
        }
    }

    /**
     * Does nothing once the "kp_home" preference is true or while the row is hidden. Otherwise it
     * waits one second and checks again before showing. The flag is only written when the dialog
     * is dismissed, so the tips can be scheduled again until the user dismisses them once.
     */
    private synchronized void showKpTips() {
        //显示tips
        boolean tipsShowed = PrefsHelper.getNormalPrefs(getActivity()).getBoolean("kp_home", false);
        if (!tipsShowed && kpRecyclerView.getVisibility() == View.VISIBLE) {
            // The delay lets the row finish laying out, so its window position and size are real
            // when they are read inside the runnable.
            kpRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Visibility and creation can change during the delay, and several calls can
                    // be queued, so the flags are rechecked and an existing "tips" fragment blocks
                    // a second dialog.
                    Fragment foundFragment = getChildFragmentManager().findFragmentByTag("tips");
                    if (activityCreated && userVisible
                            && (foundFragment == null || !foundFragment.isAdded())) {
                        final int[] kpRecyclerViewLocationOnWindow = new int[2];
                        kpRecyclerView.getLocationInWindow(kpRecyclerViewLocationOnWindow);

                        // The highlight spans the row's full height but is inset horizontally.
                        // Example: with the row at window (0, 300), 1080 wide and 240 high, and
                        // 5dp equal to 15px, the rect is (15, 300, 1065, 540).
                        int margin = DensityUtils.dp2px(getActivity(), 5.0f);

                        HighlightDialog dialog = HighlightDialog.newInstance(
                                new RectF(
                                        kpRecyclerViewLocationOnWindow[0] + margin,
                                        kpRecyclerViewLocationOnWindow[1],
                                        kpRecyclerViewLocationOnWindow[0] + kpRecyclerView.getWidth() - margin,
                                        kpRecyclerViewLocationOnWindow[1] + kpRecyclerView.getHeight()
                                ),
                                DensityUtils.dp2px(getActivity(), 8.0f)
                        );
                        // The preference is written only on dismiss, so a dialog that never
                        // appears does not mark the tips as seen.
                        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                PrefsHelper.getNormalEditor(getActivity()).putBoolean("kp_home", true).apply();
                            }
                        });
                        // Skips showing when the fragment is no longer resumed, which avoids
                        // committing a dialog fragment after state may have been saved.
                        if (isResumed()) {
                            dialog.show(
                                    getChildFragmentManager(),
                                    "tips"
                            );
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_follow_flow, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh);
        coordinator = (CoordinatorLayout) view.findViewById(R.id.coordinator);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.appBarLayout);

        //AppBarLayout展开才允许下拉刷新
        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, OffsetState state) {
                // Any state other than EXPANDED, including intermediate offsets, disables the
                // refresh gesture.
                if (state == OffsetState.EXPANDED) {
                    refreshLayout.setEnabled(true);
                } else if (state == OffsetState.COLLAPSED) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });

        kpRecyclerView = (CustomRecyclerView) view.findViewById(R.id.kp_user_recycler_view);
        kpRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        kpAdapter = new KpUserAdapter();
        kpRecyclerView.setAdapter(kpAdapter);
        // Hidden until a row fetch returns a non-empty list.
        kpRecyclerView.setVisibility(View.GONE);

        recyclerView = (CustomRecyclerView) view.findViewById(R.id.recycler_view);
        gridManager = new GridLayoutManager(getActivity(), 2);
        // Makes the load-more footer span both columns. Example: with 5 snaps plus a footer the
        // count is 6, so position 5 gets span 2 and every other position gets 1.
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // feedAdapter is assigned further down; this lookup only runs during layout, after
                // the adapter has been set.
                return feedAdapter.hasFooter() && position == feedAdapter.getItemCount() - 1 ? 2 : 1;
            }
        });

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Offsets depend only on the parity of the adapter position, so columns alternate
                // 0, 1, 0, 1.
                int position = parent.getChildAdapterPosition(view);

                int column = position % 2;
                int row = (position - column) / 2;

                // Despite the name, this is 1.5dp converted to pixels.
                float px1DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getContext().getResources().getDisplayMetrics());

                int paddingLeft = 0;
                int paddingRight = 0;
                // The left column gets half the gap on its right and the right column half on its
                // left. Example: at density 2 the value is 3px, each side gets (int)1.5 = 1px, so
                // the columns are 2px apart and each item has a 3px top offset.
                if (column == 0) {
                    paddingRight = (int) (px1DP / 2);
                } else {
                    paddingLeft = (int) (px1DP / 2);
                }

                int paddingTop = (int) px1DP;
                int paddingBottom = 0;

                outRect.set(paddingLeft , paddingTop, paddingRight, paddingBottom);
            }
        });

        recyclerView.setLayoutManager(gridManager);

        feedAdapter = new FeedAdapter();

        recyclerView.setAdapter(feedAdapter);
        // Load-more fetches the next page using whatever feedCursor the last successful page left.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                fetchFollowFlow();
            }
        });

        // Pull-to-refresh restarts from the row fetch; the feed's first page follows only if that
        // fetch succeeds.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadKpUsers();
            }
        });
        // Initial load, with the spinner shown manually because no swipe started it.
        reloadKpUsers();
        refreshLayout.setRefreshing(true);
    }

    /**
     * The cursor reset and generation bump must come before the fetch, so that any feed request
     * still in flight is ignored and the next feed page is treated as the first.
     */
    private void reloadKpUsers() {
        feedCursor = "0";
        feedGeneration++;
        fetchKpUsers();
    }

    /**
     * On success the row list is replaced, the row is shown and the tips are tried only when the
     * list is non-empty, and the first feed page is requested. On failure only the spinner stops,
     * so the feed is not reloaded.
     */
    private void fetchKpUsers() {
        ApiClient.request(getActivity(), UrlBuilder.build(getActivity(), "flow/kpai/news"),
                new ApiClient.ApiCallback<UserSnapsListResponse>(UserSnapsListResponse.class) {
                    @Override
                    public void onSuccess(Context context, UserSnapsListResponse response) {
                        kpUsers = response.data;
                        if (kpUsers != null && !kpUsers.isEmpty()) {
                            kpRecyclerView.setVisibility(View.VISIBLE);
                            showKpTips();
                        } else {
                            kpRecyclerView.setVisibility(View.GONE);
                        }
                        kpAdapter.notifyDataSetChanged();
                        fetchFollowFlow();
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError e) {
                        super.onFailure(context, e);
                        refreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    /**
     * Builds the query with Locale.US so the %d limit always uses ASCII digits. Example: cursor
     * "0" and pageSize 20 give "flow/follow?score=0&limit=20".
     */
    private void fetchFollowFlow () {
        // Captured now and compared in both callbacks, so responses from before a reload are
        // dropped.
        final int generation = feedGeneration;
        ApiClient.request(getActivity(),
                UrlBuilder.build(getActivity(),
                        "flow/follow?" + String.format(Locale.US, "score=%s&limit=%d", feedCursor, pageSize)),
                new ApiClient.ApiCallback<ScoreResponse>(ScoreResponse.class) {
                    @Override
                    public void onSuccess(Context context, ScoreResponse response) {
                        if (generation != feedGeneration) {
                            return;
                        }
                        // A null snaps list from the server is treated as an empty page.
                        List<Snap> moreMatches = response.data.snaps;
                        if (snaps == null) {
                            snaps = new ArrayList<>();
                        }
                        if (moreMatches == null) {
                            moreMatches = new ArrayList<>();
                        }
                        // Both "0" checks must read the cursor before it is overwritten below. The
                        // first page replaces the list and resets the adapter's paging state,
                        // while later pages append and update it.
                        if ("0".equals(feedCursor)) {
                            snaps = moreMatches;
                            feedAdapter.refreshState(response.data.amount, pageSize);
                        } else {
                            snaps.addAll(moreMatches);
                            feedAdapter.updateLoadMoreState(response.data.amount, pageSize);
                        }
                        feedAdapter.notifyDataSetChanged();
                        if ("0".equals(feedCursor)) {
                            // On the first page the app bar is expanded, and the coordinator is
                            // told so that views depending on it relayout; then the spinner stops.
                            appBarLayout.setExpanded(true);
                            coordinator.dispatchDependentViewsChanged(appBarLayout);
                            refreshLayout.setRefreshing(false);
                        }
                        // Advances the cursor to the server score, which the next load-more and
                        // the chained fetch below will send.
                        feedCursor = response.data.score;
                        // An empty page while the adapter still reports HAS_MORE immediately
                        // requests the next page with the new cursor. This repeats for as long as
                        // the server keeps returning empty pages in that state.
                        if (moreMatches.isEmpty() && feedAdapter.loadState == LoadMoreAdapter.LoadState.HAS_MORE) {
                            fetchFollowFlow();
                        }
                        // The empty view is shown when the server returned fewer than a page and
                        // nothing has accumulated; this callback never hides it again.
                        if (response.data.amount < pageSize && snaps.isEmpty()) {
                            feedAdapter.setEmptyVisible(true);
                        }
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError e) {
                        super.onFailure(context, e);
                        // super.onFailure runs before the generation check, so stale failures are
                        // still reported by the base callback but change no state here.
                        if (generation != feedGeneration) {
                            return;
                        }
                        // A failed later page puts the adapter back to HAS_MORE so load-more can
                        // retry it with the unchanged cursor; a failed first page only stops the
                        // spinner.
                        if (!"0".equals(feedCursor)) {
                            feedAdapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                        } else {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Data positions map one-to-one onto snaps, and LoadMoreAdapter adds the footer after them.
     */
    private class FeedAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new FeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment_friend_snap_grid_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            FeedViewHolder handler = (FeedViewHolder) holder;
            Snap snap = snaps.get(position);
            // The cover comes from snap.avatarUrl, and the small avatar comes from
            // snap.user.avatar.
            ImageLoader.loadThumbnailForFragment(FollowFlowFragment.this, snap.avatarUrl, handler.coverImage);
            // The title is run through mention parsing, and the LinkTouchListener set on titleView
            // in the holder lets touches reach the resulting spans.
            handler.titleView.setText(MentionUtils.parseMentions(getContext(), snap.title));
            ImageLoader.loadAvatarForActivity(getActivity(), snap.user.avatar, handler.avatarView);
            handler.nameView.setText(snap.user.name);
            // distanceView is filled with the snap's createTime.
            handler.distanceView.setText(snap.createTime);
        }

        @Override
        public int getDataCount() {
            return snaps == null ? 0 : snaps.size();
        }

        private class FeedViewHolder extends RecyclerView.ViewHolder {

            public ImageView coverImage;
            public TextView titleView;
            public ImageView avatarView;
            public TextView nameView;
            public TextView distanceView;

            public FeedViewHolder(View itemView) {
                super(itemView);
                coverImage = (ImageView) itemView.findViewById(R.id.cover);
                titleView = (TextView) itemView.findViewById(R.id.title);
                titleView.setOnTouchListener(new LinkTouchListener());
                avatarView = (ImageView) itemView.findViewById(R.id.avatar);
                nameView = (TextView) itemView.findViewById(R.id.name);
                distanceView = (TextView) itemView.findViewById(R.id.distance);
                // Passes the whole feed list, the tapped position, and the same endpoint prefix,
                // cursor and page size the feed would use for its next page.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlayActivity.startScore(
                                getActivity(),
                                snaps,
                                getAdapterPosition(),
                                "flow/follow?",
                                feedCursor,
                                pageSize
                        );
                    }
                });
            }
        }
    }

    /**
     * Binds the horizontal row. The entry whose id matches currentUserId reflects the publish
     * service's state, and every other entry shows a read or unread border.
     */
    private class KpUserAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new KpUserViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment_discovery_hot_kp_user, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            KpUserViewHolder h = (KpUserViewHolder) holder;
            UserWithSnaps u = kpUsers.get(position);
            ImageLoader.loadAvatarForActivity(getActivity(), u.avatar, h.avatarView);

            // For the own entry the publish state is read from MainActivity's publishService; any
            // other activity, or a null service, falls through to the snaps-based rendering.
            if (u.id.equals(currentUserId)) {
                FragmentActivity activity = getActivity();
                PublishService publishService = null;
                PublishState ps = null;

                if (activity != null && activity instanceof MainActivity) {
                    publishService = ((MainActivity) activity).publishService;
                    if (publishService != null) {
                        ps = publishService.state;
                    }
                }

                // PUBLISHING shows the progress mask and hides the status icon, and PUBLISH_FAILED
                // shows the failed icon. Both keep the unread border and set their own name label.
                if (activity != null && publishService != null && (ps == PublishState.PUBLISHING || ps == PublishState.PUBLISH_FAILED)) {
                    if (PublishState.PUBLISHING == ps) {
                        h.nameView.setText("上传中...");
                        h.uploadingMask.setVisibility(View.VISIBLE);
                        h.statusIcon.setVisibility(View.GONE);
                        h.avatarView.setBackgroundResource(R.drawable.kp_border_unread);
                    } else {
                        h.nameView.setText("我的快拍");
                        h.uploadingMask.setVisibility(View.GONE);
                        h.statusIcon.setImageResource(R.drawable.kp_upload_failed);
                        h.statusIcon.setVisibility(View.VISIBLE);
                        h.avatarView.setBackgroundResource(R.drawable.kp_border_unread);
                    }
                } else {
                    h.nameView.setText("我的快拍");
                    h.uploadingMask.setVisibility(View.GONE);
                    // With no snaps the own entry shows the plus icon and the no-snap border;
                    // otherwise it shows the unread border.
                    if (isNullOrEmpty(u.snaps)) {
                        h.statusIcon.setImageResource(R.drawable.kp_plus);
                        h.statusIcon.setVisibility(View.VISIBLE);
                        h.avatarView.setBackgroundResource(R.drawable.kp_border_no);
                    } else {
                        h.statusIcon.setVisibility(View.GONE);
                        h.avatarView.setBackgroundResource(R.drawable.kp_border_unread);
                    }
                }
            } else {
                h.nameView.setText(u.name);
                // Another user's border is unread when any of their snaps has readed equal to "0",
                // and read otherwise, including when the user has no snaps.
                h.avatarView.setBackgroundResource(hasUnreadSnap(u.snaps) ? R.drawable.kp_border_unread : R.drawable.kp_border_read);
                h.statusIcon.setVisibility(View.GONE);
                h.uploadingMask.setVisibility(View.GONE);
            }
        }

        private boolean isNullOrEmpty(ArrayList<Snap> snaps) {
            return snaps == null || snaps.isEmpty();
        }

        /**
         * Returns false for a null or empty list; otherwise it is true as soon as a snap's readed
         * equals "0".
         */
        private boolean hasUnreadSnap(ArrayList<Snap> snaps) {
            if (isNullOrEmpty(snaps)) {
                return false;
            } else {
                for (Snap snap : snaps) {
                    if ("0".equals(snap.readed)) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Returns the first index whose readed is "0", or 0 when none is unread or the list is
         * null or empty. Example: readed values ["1", "0", "0"] give 1.
         */
        private int indexOfUnreadSnap(ArrayList<Snap> snaps) {
            if (isNullOrEmpty(snaps)) {
                return 0;
            } else {
                int size = snaps.size();
                for (int i = 0; i < size; i++) {
                    if ("0".equals(snaps.get(i).readed)) {
                        return i;
                    }
                }
                return 0;
            }
        }

        @Override
        public int getDataCount() {
            return kpUsers == null ? 0 : kpUsers.size();
        }

        private class KpUserViewHolder extends RecyclerView.ViewHolder {

            public ImageView avatarView;
            public ImageView statusIcon;
            public ProgressBar uploadingMask;
            public TextView nameView;

            public KpUserViewHolder(View itemView) {
                super(itemView);
                avatarView = (ImageView) itemView.findViewById(R.id.avatar);
                uploadingMask = (ProgressBar) itemView.findViewById(R.id.uploading_mask);
                statusIcon = (ImageView) itemView.findViewById(R.id.bottom_right_status);
                nameView = (TextView) itemView.findViewById(R.id.name);
                // Click behaviour mirrors the binding logic and recomputes the publish state at
                // click time.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int adapterPosition = getAdapterPosition();
                        // NO_POSITION occurs while the item is being removed or rebound, so the
                        // click returns before indexing kpUsers.
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return;
                        }

                        UserWithSnaps u = kpUsers.get(adapterPosition);
                        if (u.id.equals(currentUserId)) {
                            FragmentActivity activity = getActivity();
                            PublishService publishService = null;
                            PublishState ps = null;

                            if (activity != null && activity instanceof MainActivity) {
                                publishService = ((MainActivity) activity).publishService;
                                if (publishService != null) {
                                    ps = publishService.state;
                                }
                            }

                            // While publishing, a click on the own entry does nothing. After a
                            // failure it opens the bottom menu tagged "fail_menu", whose choice
                            // arrives in onItemClick.
                            if (activity != null && publishService != null && (ps == PublishState.PUBLISHING || ps == PublishState.PUBLISH_FAILED)) {
                                if (PublishState.PUBLISHING != ps) {
                                    BottomMenuDialog.newInstance(
                                            new String[]{"重新发布", "放弃发布", "取消"},
                                            "fail_menu"
                                    ).show(getChildFragmentManager(), "fail_menu");
                                }
                            } else if (u.snaps == null || u.snaps.isEmpty()) {
                                // With no snaps of their own, the user is sent to the recorder
                                // instead of the player.
                                startActivity(new Intent(getActivity(), KpRecordActivity.class));
                            } else {
                                // Request code 1 makes the player's result come back through
                                // onActivityResult, which replaces that user's snaps; the own
                                // entry always starts at position 0.
                                startActivityForResult(
                                        new Intent(activity, KpPlayActivity.class)
                                                .putExtra("memberId", u.id)
                                                .putExtra("snapList", u.snaps)
                                                .putExtra("position", 0),
                                        1
                                );
                            }
                        } else {
                            // Other users start playback at their first unread snap.
                            startActivityForResult(
                                    new Intent(getActivity(), KpPlayActivity.class)
                                            .putExtra("memberId", u.id)
                                            .putExtra("snapList", u.snaps)
                                            .putExtra("position", indexOfUnreadSnap(u.snaps)),
                                    1);
                        }
                    }
                });
            }
        }
    }

    public interface Host {
    }

    /**
     * Set in onAttach only when the context implements Host, and cleared in onDetach.
     */
    private Host host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Host) {
            host = (Host) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    /**
     * Ignored while a refresh is already running, so repeated reload calls cannot start
     * overlapping chains.
     */
    @Override
    public void reload() {
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
            reloadKpUsers();
        }
    }

    /**
     * Only the "fail_menu" tag is handled. Index 0 retries and index 1 discards the failed
     * publish, while the third item, or a missing MainActivity or service, leaves things
     * unchanged.
     */
    @Override
    public void onItemClick(int itemIndex, String tag) {
        if ("fail_menu".equals(tag)) {
            if (itemIndex == 0) { //再次上传
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof MainActivity) {
                    PublishService publishService = ((MainActivity) activity).publishService;
                    if (publishService != null) {
                        publishService.retryPublish();
                    }
                }
            } else if (itemIndex == 1) { //放弃上传
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof MainActivity) {
                    PublishService publishService = ((MainActivity) activity).publishService;
                    if (publishService != null) {
                        publishService.discardFailed();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from both player launches. The returned list replaces the snaps of
        // every row entry whose id matches memberId, and the row is then rebound.
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            String kpUserId = data.getStringExtra("memberId");
            ArrayList<Snap> newKpUserSnaps = data.getParcelableArrayListExtra("snapList");
            if (kpUsers != null && !kpUsers.isEmpty()) {
                for (UserWithSnaps u : kpUsers) {
                    if (u.id.equals(kpUserId)) {
                        u.snaps = newKpUserSnaps;
                    }
                }
            }
            kpAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The action string is built from the context, and the priority of 1000 orders this receiver
     * early among receivers of an ordered broadcast.
     */
    private void registerSnapReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(BroadcastActions.getKpUploadStatusRefreshAction(getActivity()));
        getContext().registerReceiver(snapReceiver, filter);
    }

    private void unregisterSnapReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so a stop without a matching registration is tolerated.
        try {
            getContext().unregisterReceiver(snapReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Prepends the uploaded snap to the current user's row entry, creating the list when it is
     * null, so the newest snap comes first. The member id is read fresh from storage here rather
     * than from currentUserId.
     */
    private class SnapReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.getKpUploadStatusRefreshAction(context).equals(intent.getAction())) {

                Snap snap = (Snap) intent.getParcelableExtra("kp_snap");
                if (snap != null && kpUsers != null && !kpUsers.isEmpty()) {
                    for (UserWithSnaps u : kpUsers) {
                        if (u.id.equals(UserStorage.getMemberId(context))) {
                            if (u.snaps == null) {
                                u.snaps = new ArrayList<>();
                            }
                            u.snaps.add(0, snap);
                        }
                    }
                }
                // The row is rebound even when the extra is missing or the list is empty, so
                // publish-state changes still redraw the own entry.
                kpAdapter.notifyDataSetChanged();
            }
        }
    }
}
