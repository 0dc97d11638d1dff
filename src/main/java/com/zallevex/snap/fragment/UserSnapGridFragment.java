/*
 * Shows a member's snaps in a three-column paged grid, picking one of three server lists by
 * filter: 1 uses "member/snaps", 2 uses "member/news", and any other value uses
 * "member/snaps/like". A draft returned with the first page is put at index 0 as a header cell
 * that opens DraftListActivity, so index math shifts by one whenever hasTopicHeader is set. For
 * filters 1 and 2, an add-topic button may appear on the first real snap while a session
 * preference flag is set; it is drawn above neighbouring cells and gets taps through a touch
 * interceptor. Clicking a snap opens PlayActivity with the list minus the header. Results for
 * request codes 3 and 4 clear the hint flag in memory and in preferences.
 */
package com.zallevex.snap.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.DraftListActivity;
import com.zallevex.snap.activity.HotStatementActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.SnapListResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserSnapGridFragment extends Fragment {
    private GridHost host;
    private CustomRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SnapGridAdapter adapter;
    /**
     * Grid data in adapter order; index 0 holds the draft when hasTopicHeader is true.
     */
    private List<Snap> snaps;
    private String memberId;
    private boolean isSelf;
    private boolean showAddTopicHint;
    /**
     * 1-based number of the next page to request.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Set from the first page's reply; true when that reply carried a draft.
     */
    private boolean hasTopicHeader = false;
    /**
     * Stays 1 when the fragment is created without arguments.
     */
    private int filter = 1;

    public static UserSnapGridFragment newInstance(String memberId, int filter) {
        UserSnapGridFragment fragment = new UserSnapGridFragment();
        Bundle args = new Bundle();
        args.putString("member_id", memberId);
        args.putInt("filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            memberId = getArguments().getString("member_id");
            // When arguments are present, member_id must be non-null because equals is called on
            // it.
            isSelf = memberId.equals(UserStorage.getMemberId(getActivity()));
            filter = getArguments().getInt("filter");
        }
        // Each of filters 1 and 2 has its own session preference key, read with a default of
        // false; other filters never show the hint.
        if (filter == 1) {
            showAddTopicHint = PrefsHelper.getSessionPrefs(getActivity())
                    .getBoolean("show_add_topic_in_main_self_0", false);
        } else if (filter == 2) {
            showAddTopicHint = PrefsHelper.getSessionPrefs(getActivity())
                    .getBoolean("show_add_topic_in_main_self_1", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_snap_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.snap_recycler_view);
        if (filter == 1 || filter == 2) {
            // Draw the item that holds the add-topic button last so the button stays on top of its neighbours.
            recyclerView.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
                @Override
                public int onGetChildDrawingOrder(int childCount, int i) {
                    // These are indexes among attached children. Example: with a header and 6
                    // children, step 1 draws child 5 and step 5 draws child 1, so child 1 (the
                    // first real snap when the grid is at the top) is drawn last.
                    int headerPosition = hasTopicHeader ? 1 : 0;
                    // No swap when the target child is already the last one or does not exist.
                    if (headerPosition < childCount - 1) {
                        if (i == headerPosition) {
                            return childCount - 1;
                        } else if (i == childCount - 1) {
                            return headerPosition;
                        }
                    }
                    return i;
                }
            });
            // The add-topic button may extend beyond its item, so taps on it are routed here.
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // Only a visible add-topic button carries the "topic" tag, because binding
                    // clears it on every other cell.
                    View view = rv.findViewWithTag("topic");
                    if (view != null) {
                        int[] pos = new int[2];
                        view.getLocationOnScreen(pos);
                        // Screen coordinates are compared strictly inside the button's bounds, and
                        // only on ACTION_UP. Returning true takes the event from the grid so the
                        // cell underneath does not also get the tap.
                        if (e.getRawX() > pos[0] && e.getRawX() < pos[0] + view.getWidth() &&
                                e.getRawY() > pos[1] && e.getRawY() < pos[1] + view.getHeight() &&
                                e.getAction() == MotionEvent.ACTION_UP) {
                            view.performClick();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        layoutManager = new GridLayoutManager(getActivity(), 3);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The load-more footer, when present, is the last item and spans all three
                // columns; every other cell takes one column.
                if (adapter.hasFooter() && position == adapter.getItemCount() - 1) {
                    return 3;
                }
                return 1;
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                // Adapter positions include the draft header, so columns follow data order from
                // the first cell.
                int col = pos % 3;
                int row = pos / 3;
                // 1.5dp converted to pixels.
                float gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getContext().getResources().getDisplayMetrics());
                // Each column gives up 2/3 of the gap in total, so all cells stay the same width.
                // Example: at 2x density the gap is 3px, giving left/right offsets of 0/2 for
                // column 0, 1/1 for column 1 and 2/0 for column 2, plus 3px on top of every cell.
                outRect.set(col == 2 ? (int) (2 * gap / 3) : col == 1 ? (int) (gap / 3) : 0,
                        (int) (gap),
                        col == 0 ? (int) (2 * gap / 3) : col == 1 ? (int) (gap / 3) : 0,
                        0);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter = new SnapGridAdapter());
        // The empty-state layout depends on the filter and on whether the grid shows the viewer's
        // own snaps.
        adapter.setEmptyView(new EmptyItemProvider(filter == 1 ?
                (isSelf ? R.layout.fragment_user_snap_grid_item_empty_self : R.layout.fragment_user_snap_grid_item_empty) :
                (filter == 2 ?
                        (isSelf ? R.layout.fragment_user_snap_grid_item_news_empty_self : R.layout.fragment_user_snap_grid_item_news_empty) :
                        (isSelf ? R.layout.fragment_user_snap_grid_item_like_empty_self : R.layout.fragment_user_snap_grid_item_like_empty))));
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadSnaps();
            }
        });
        // The first page is requested as soon as the grid is set up.
        reloadFirstPage();
    }

    private void reloadFirstPage() {
        page = 1;
        loadSnaps();
    }

    private void loadSnaps() {
        // Captured so replies to requests that no longer match the current page can be ignored.
        final int requestPage = page;
        // The same path templates are rebuilt in the click handler for PlayActivity.
        String snapUrl = filter == 1 ? "member/snaps/%s" :
                (filter == 2 ? "member/news/%s" : "member/snaps/like/%s");
        // The request URL is the path, then "?p=<page>&per=<pageSize>".
        ApiClient.get(getActivity(),
                UrlBuilder.build(getActivity(), String.format(snapUrl, memberId) + "?" +
                        String.format(Locale.US, "p=%d&per=%d", page, pageSize)),
                new ApiClient.ApiCallback<SnapListResponse>(SnapListResponse.class) {
                    @Override
                    public void onSuccess(Context context, SnapListResponse response) {
                        // Dropped if another reply has already advanced page since this request
                        // was sent.
                        if (requestPage != page) {
                            return;
                        }
                        List<Snap> newSnaps = response.data.snaps;

                        if (snaps == null) {
                            snaps = new ArrayList<>();
                        }
                        if (newSnaps == null) {
                            newSnaps = new ArrayList<>();
                        }
                        if (page == 1) {
                            // A draft is taken only from the first page and put at index 0.
                            // Example: 20 snaps plus a draft gives 21 items, and 21 is the count
                            // passed to refreshState.
                            hasTopicHeader = response.data.draft != null;
                            if (hasTopicHeader) {
                                newSnaps.add(0, response.data.draft);
                            }
                            // The first page replaces the list, while later pages append to it.
                            snaps = newSnaps;
                            adapter.refreshState(newSnaps.size(), pageSize);
                        } else {
                            snaps.addAll(newSnaps);
                            adapter.updateLoadMoreState(newSnaps.size(), pageSize);
                        }
                        adapter.notifyDataSetChanged();
                        // Advanced only after a reply is applied, so a failed page is requested
                        // again on the next load.
                        page++;
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        super.onFailure(context, error);
                        // Ignores failures of stale requests. A first-page failure leaves the grid
                        // as it is, while a later page resets the footer so the load can be
                        // retried.
                        if (requestPage != page) {
                            return;
                        }
                        if (page > 1) {
                            adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GridHost) {
            host = (GridHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 comes back from PlayActivity opened while the hint was shown. The hint is cleared
        // only if the returned snap_id matches the first real snap (index 1 with a header, index 0
        // without).
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            if (snaps != null) {
                Snap first = null;
                if (hasTopicHeader && snaps.size() > 1) {
                    first = snaps.get(1);
                } else if (!hasTopicHeader && snaps.size() > 0) {
                    first = snaps.get(0);
                }
                if (first != null && first.snapId.equals(data.getStringExtra("snap_id"))) {
                    dismissAddTopicHint();
                }
            }
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            // Code 4 comes back from HotStatementActivity. The hint is always cleared, and a
            // one-button alert dialog follows.
            dismissAddTopicHint();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("已进入热门推荐通道！");
            builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // The dialog is skipped when the activity is already finishing.
            if (!getActivity().isFinishing()) {
                builder.create().show();
            }
        }
    }

    /**
     * Acts only for filters 1 and 2 while the hint is on. It clears the field, writes false under
     * that filter's preference key with a synchronous commit, then rebinds the first real snap
     * with the "add_topic" payload so only the button is updated.
     */
    public void dismissAddTopicHint() {
        if ((filter == 1 || filter == 2) && showAddTopicHint) {
            showAddTopicHint = false;
            PrefsHelper.getSessionEditor(getActivity())
                    .putBoolean(filter == 1 ? "show_add_topic_in_main_self_0" :
                            "show_add_topic_in_main_self_1", false)
                    .commit();

            adapter.notifyItemChanged(hasTopicHeader ? 1 : 0, "add_topic");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the fragment stores the hint as dismissed, so it is not offered again in the
        // session.
        dismissAddTopicHint();
    }

    public interface GridHost {

    }

    /**
     * The data count comes from snaps, and the footer and empty cells come from LoadMoreAdapter.
     */
    private class SnapGridAdapter extends LoadMoreAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new SnapViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_user_snap_grid_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            super.onBindViewHolder(holder, position, payloads);
            // The "add_topic" payload only refreshes the button; any other bind falls back to the
            // two-argument onBindViewHolder.
            if (payloads != null && !payloads.isEmpty() && "add_topic".equals(payloads.get(0))) {
                final SnapViewHolder viewHolder = (SnapViewHolder) holder;
                // Holders are recycled, so the button is hidden and untagged before it is shown
                // again on the one cell that qualifies.
                viewHolder.addTopicButton.setTag(null);
                viewHolder.addTopicButton.setVisibility(View.GONE);
                if (position == (hasTopicHeader ? 1 : 0) && showAddTopicHint) {
                    viewHolder.addTopicButton.setTag("topic");
                    viewHolder.addTopicButton.setVisibility(View.VISIBLE);
                    // Runs after 100 ms so the item has been laid out and has a height. The
                    // button's top is placed 5dp above the cell's bottom, so it hangs over the
                    // cell below, which is why draw order and touch routing are changed.
                    viewHolder.itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.addTopicButton.setY(viewHolder.itemView.getHeight() - DensityUtils.dp2px(getActivity(), 5f));
                        }
                    }, 100);
                }
            } else {
                onBindViewHolder(holder, position);
            }
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            final SnapViewHolder viewHolder = (SnapViewHolder) holder;
            // position indexes snaps directly, header included.
            Snap snap = snaps.get(position);
            ImageLoader.loadThumbnailForFragment(UserSnapGridFragment.this, snap.avatarUrl, viewHolder.coverImage);

            // The draft cell shows its badge and never shows likes.
            if (hasTopicHeader && position == 0) {
                viewHolder.draftBadge.setVisibility(View.VISIBLE);

                viewHolder.likeIcon.setVisibility(View.GONE);
                viewHolder.likeCount.setVisibility(View.GONE);
            } else {
                viewHolder.draftBadge.setVisibility(View.GONE);

                viewHolder.likeCount.setText("" + snap.likeCount);
                // Like icon and count are shown only for a positive count.
                if (snap.likeCount > 0) {
                    viewHolder.likeIcon.setVisibility(View.VISIBLE);
                    viewHolder.likeCount.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.likeIcon.setVisibility(View.GONE);
                    viewHolder.likeCount.setVisibility(View.GONE);
                }
            }
            // Same hide-then-show sequence as the payload path; the button goes on the first real
            // snap, at position 1 with a header and 0 without.
            viewHolder.addTopicButton.setTag(null);
            viewHolder.addTopicButton.setVisibility(View.GONE);
            if (position == (hasTopicHeader ? 1 : 0) && showAddTopicHint) {
                viewHolder.addTopicButton.setTag("topic");
                viewHolder.addTopicButton.setVisibility(View.VISIBLE);
                viewHolder.itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.addTopicButton.setY(viewHolder.itemView.getHeight() - DensityUtils.dp2px(getActivity(), 5f));
                    }
                }, 100);
            }
        }

        @Override
        public int getDataCount() {
            // No data cells until the first reply arrives.
            return snaps == null ? 0 : snaps.size();
        }

        private class SnapViewHolder extends RecyclerView.ViewHolder {
            public ImageView coverImage;
            public View draftBadge;
            public ImageView likeIcon;
            public TextView likeCount;
            public ImageView addTopicButton;

            public SnapViewHolder(View itemView) {
                super(itemView);
                coverImage = (ImageView) itemView.findViewById(R.id.cover);
                draftBadge = itemView.findViewById(R.id.draft);
                likeIcon = (ImageView) itemView.findViewById(R.id.like_iv);
                likeCount = (TextView) itemView.findViewById(R.id.like_count);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // NO_POSITION occurs while the holder is being removed or an adapter
                        // update is pending layout.
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }

                        List<Snap> subSnaps;
                        // With a header, the header opens the drafts list. Any other cell is
                        // mapped into a list without the header, e.g. adapter position 3 becomes
                        // index 2 of snaps.subList(1, size), which is still snaps[3].
                        if (hasTopicHeader) {
                            if (position == 0) {
                                startActivity(new Intent(getActivity(), DraftListActivity.class));
                                return;
                            }
                            // subList is a view backed by snaps, not a copy.
                            subSnaps = snaps.subList(1, snaps.size());
                            position = position - 1;
                        } else {
                            subSnaps = snaps;
                        }
                        // While the hint is shown, PlayActivity is started for result code 3 so
                        // the returned snap id can dismiss it in onActivityResult.
                        if (showAddTopicHint) {
                            startActivityForResult(
                                    PlayActivity.buildListIntent(
                                            getActivity(),
                                            subSnaps,
                                            position,
                                            String.format((filter == 1 ? "member/snaps/%s" :
                                                    (filter == 2 ? "member/news/%s" : "member/snaps/like/%s")), memberId) + "?",
                                            page,
                                            pageSize),
                                    3);
                            return;
                        }
                        // PlayActivity receives the list path ending in "?", the next page number
                        // and the page size along with the tapped snap.
                        PlayActivity.startList(
                                getActivity(),
                                subSnaps,
                                position,
                                String.format((filter == 1 ? "member/snaps/%s" :
                                        (filter == 2 ? "member/news/%s" : "member/snaps/like/%s")), memberId) + "?",
                                page,
                                pageSize);
                    }
                });
                addTopicButton = (ImageView) itemView.findViewById(R.id.add_topic);
                addTopicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = getAdapterPosition();
                        // The adapter position indexes snaps with the header included, so with a
                        // draft position 1 picks snaps[1], the first real snap. The result comes
                        // back as request code 4.
                        if (position != RecyclerView.NO_POSITION && showAddTopicHint) {
                            startActivityForResult(
                                    new Intent(getActivity(), HotStatementActivity.class)
                                            .putExtra("snap_id", snaps.get(position).snapId),
                                    4);
                        }
                    }
                });
            }
        }
    }
}
