/*
 * Shows one tag's snaps in a three-column grid that pages through either the hot list (filter 1)
 * or the new list (any other filter). onViewCreated sets up the grid, spacing, adapter and
 * load-more callback, then calls refresh, which resets page and calls loadPage. The response
 * callback replaces or extends snaps, recomputes hotStartIndex and advances page. In the hot list
 * only, the first cell can carry an "add topic" button, controlled by a session preference. Custom
 * drawing order and a touch interceptor keep that button visible and clickable, and results from
 * request codes 3 and 4 dismiss it for good.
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
import com.zallevex.snap.activity.HotStatementActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.model.ScoreResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagDetailFragment extends Fragment {
    /**
     * Identifies the tag; it is formatted into the request path and into the path handed to
     * PlayActivity.
     */
    private String tagId;
    /**
     * A value of 1 selects the hot endpoint and turns on rank badges, drawing-order changes and
     * the topic hint; any other value gets the plain new-list behaviour. The constructor defaults
     * it to 1, and the argument from newInstance replaces it.
     */
    private int filter;
    /**
     * Read from session prefs in onCreate. dismissAddTopicHint clears it and writes false back, so
     * once cleared it stays off.
     */
    private boolean showAddTopicHint; // 仅针对热门标签

    /**
     * Index of the first snap whose sample is not positive; rank badges 1 to 3 start here. For
     * example, sample values [1, 1, 0, 0, 0] give 2, so positions 2, 3 and 4 get badges. If every
     * snap has a positive sample, it stays 0.
     */
    private int hotStartIndex; // 仅针对热门标签

    private CustomRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private TagSnapAdapter adapter;
    private List<Snap> snaps;
    private TagDetailListener listener;

    /**
     * The next page number to request. It starts at 1, is reset by refresh and only advances after
     * a successful response, so a failed page is requested again with the same number.
     */
    private int page = 1;
    /**
     * Sent as "per" and also passed to the adapter with each received count to set its load-more
     * state.
     */
    private int pageSize = 20;

    /**
     * Defaults apply when no arguments bundle is set; onCreate overwrites filter from the
     * arguments.
     */
    public TagDetailFragment() {
        hotStartIndex = 0;
        filter = 1;
    }

    /**
     * Arguments are stored in a Bundle so the fragment can be recreated with the same tag and
     * filter.
     */
    public static TagDetailFragment newInstance(String tagId, int filter) {
        TagDetailFragment fragment = new TagDetailFragment();
        Bundle args = new Bundle();
        args.putString("tag_id", tagId);
        args.putInt("filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tagId = getArguments().getString("tag_id");
            filter = getArguments().getInt("filter");
        }

        // Missing preference reads as false, so the hint only appears after something else has
        // stored true.
        showAddTopicHint = PrefsHelper.getSessionPrefs(getActivity())
                .getBoolean("show_add_topic_in_tag_detail", false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_snap_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = ((CustomRecyclerView) view.findViewById(R.id.snap_recycler_view));

        // Drawing order and the touch interceptor are installed only for the hot list, because
        // only it shows the topic button.
        if (filter == 1) {
            // 热门标签才需要重新排序
            recyclerView.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
                @Override
                public int onGetChildDrawingOrder(int childCount, int taskPos) {
                    // Negative positions are returned unchanged.
                    if (taskPos < 0) {
                        return taskPos;
                    }
                    int newPos = taskPos;
                    // Swaps the first and last child in the drawing order so child 0 paints last,
                    // over its neighbours. For childCount 5, step 0 draws child 4, step 4 draws
                    // child 0, and steps 1 to 3 are unchanged. This lets the topic button, placed
                    // below its own cell, show over the next row.
                    if (taskPos == 0) {
                        newPos = childCount - 1;
                    } else if (taskPos == childCount - 1) {
                        newPos = 0;
                    }

                    return newPos;
                }
            });

            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                    // Looks up the first view tagged "topic" anywhere under the list; every bound
                    // cell sets that tag on its button.
                    View view = rv.findViewWithTag("topic");
                    if (view != null) {
                        // The button is compared in screen coordinates via getLocationOnScreen
                        // against the event's raw coordinates, so the check works even where the
                        // button extends past its cell.
                        int[] lc = new int[2];
                        view.getLocationOnScreen(lc);
                        // 在“话题”按钮上抬起手指时，拦截事件并直接触发其点击
                        if (event.getRawX() > lc[0] && event.getRawX() < lc[0] + view.getWidth() &&
                                event.getRawY() > lc[1] && event.getRawY() < lc[1] + view.getHeight()
                                && event.getAction() == MotionEvent.ACTION_UP) {
                            // Returning true consumes the release, so the grid does not also
                            // handle it as a touch on whatever cell lies beneath.
                            view.performClick();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // Three columns; the adapter is assigned further down, before any layout pass calls the
        // span lookup.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The load-more footer is the last adapter item and takes all 3 spans, so it sits
                // on its own row.
                if (adapter.hasFooter() && position == adapter.getItemCount() - 1) {
                    return 3;
                }
                return 1;
            }
        };
        //设置布局管理器
        layoutManager.setSpanSizeLookup(spanSizeLookup);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            //間隔1.5dp
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Splits 2/3 of the margin across each row's two gaps so all three cells lose the
                // same width. With 1.5dp at density 2, marginPx is 3: column 0 gets left 0 and
                // right 2, column 1 gets 1 and 1, and column 2 gets 2 and 0. That is 2px per cell,
                // plus a 3px top offset on every item.
                int pos = parent.getChildAdapterPosition(view);
                int column = pos % 3;
                int line = pos / 3;
                float marginPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1.5f, getContext().getResources().getDisplayMetrics());

                int left, right;
                if (column == 0) {
                    left = 0;
                    right = (int) (2 * marginPx / 3);
                } else if (column == 1) {
                    left = (int) (marginPx / 3);
                    right = (int) (marginPx / 3);
                } else {
                    left = (int) (2 * marginPx / 3);
                    right = 0;
                }
                outRect.set(left, (int) marginPx, right, 0);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // Setting the adapter here also fills the field read by the span lookup and by the
        // response callbacks.
        recyclerView.setAdapter(adapter = new TagSnapAdapter());

        // Supplies the layout the adapter uses when it shows its empty state.
        adapter.setEmptyView(new EmptyItemProvider(R.layout.tag_snap_grid_item_empty));

        // Fires when CustomRecyclerView wants more; loadPage then sends whatever page already
        // holds, which onSuccess advanced.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadPage();
            }
        });

        // 加载第一页
        refresh();
    }

    /**
     * Resetting page to 1 also makes any in-flight response for another page fail the requestPage
     * check.
     */
    private void refresh() {
        page = 1;
        loadPage();
    }

    private void loadPage() {
        // Captured so the callback can tell whether page has moved on since this request was sent.
        final int requestPage = page;
        // For tagId "abc" on page 2 of the hot list, the path is "tags/snap/hot/abc?p=2&per=20".
        // Locale.US keeps the digits ASCII.
        String path = String.format(filter == 1 ? "tags/snap/hot/%s" : "tags/snap/new/%s", tagId)
                + "?"
                + String.format(Locale.US, "p=%d&per=%d", page, pageSize);

        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), path),
                new ApiClient.ApiCallback<ScoreResponse>(ScoreResponse.class) {
            @Override
            public void onSuccess(Context context, ScoreResponse snapPager) {
                // Drops stale responses, for example a late page-3 reply after refresh has set
                // page back to 1.
                if (requestPage != page) {
                    return;
                }
                List<Snap> list = snapPager.data.snaps;

                // A null list from the server is treated as an empty page, so the steps below
                // still run.
                if (snaps == null) {
                    snaps = new ArrayList<Snap>();
                }

                if (list == null) {
                    list = new ArrayList<Snap>();
                }

                // Page 1 replaces snaps with the received list and resets the adapter's state.
                // Later pages append and update the load-more state.
                if (page == 1) {
                    snaps = list;
                    // The first non-sample index is recomputed after every change to snaps because
                    // appended pages can move it.
                    updateHotStartIndex();
                    adapter.refreshState(list.size(), pageSize);
                } else {
                    snaps.addAll(list);
                    updateHotStartIndex();
                    adapter.updateLoadMoreState(list.size(), pageSize);
                }

                adapter.notifyDataSetChanged();
                // Advanced only after the data is applied, so the next load asks for the following
                // page.
                page++;
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                // The base class handles the error first; the steps below only adjust this
                // screen's state.
                super.onError(context, error);
                if (requestPage != page) {
                    return;
                }
                // On a later page the footer goes back to HAS_MORE so another load can be
                // triggered. A first-page failure leaves the adapter as it was.
                if (page > 1) {
                    adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                }
            }
        });
    }

    private void updateHotStartIndex() {
        // Does nothing outside the hot list, so hotStartIndex keeps its last value there. The scan
        // stops at the first snap with sample of 0 or less.
        if (filter == 1 && snaps != null) {
            hotStartIndex = 0;
            int size = snaps.size();
            for (int i = 0; i < size; i++) {
                if (snaps.get(i).sample <= 0) {
                    hotStartIndex = i;
                    break;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is not required to implement TagDetailListener; otherwise listener stays null.
        if (context instanceof TagDetailListener) {
            listener = (TagDetailListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 3 comes from opening a hot-list item in PlayActivity. Only a snap_id matching the
        // first snap dismisses the hint.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {

            // 播放页返回的是第一个作品时，隐藏“话题”按钮
            if (snaps != null && snaps.get(0).snapId.equals(data.getStringExtra("snap_id"))) {
                dismissAddTopicHint();
            }

        } else if (requestCode == 4
                && resultCode == Activity.RESULT_OK) {

            // 参加话题后隐藏提示
            dismissAddTopicHint();

            // 弹出提示框
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            // Code 4 comes from the topic button's HotStatementActivity. On success the hint is
            // cleared and this confirmation dialog is shown.
            dialog.setMessage("已进入热门推荐通道！");
            dialog.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // The dialog is shown only while the host activity is not finishing.
            if (!getActivity().isFinishing()) {
                dialog.create().show();
            }
        }
    }

    /**
     * Acts once: after showAddTopicHint is cleared, later calls do nothing. commit writes the
     * preference synchronously. The "add_topic" payload on item 0 lets onBindViewHolder hide just
     * the button instead of rebinding the whole cell.
     */
    public void dismissAddTopicHint() {
        if (filter == 1 && showAddTopicHint) {
            showAddTopicHint = false;
            PrefsHelper.getSessionEditor(getActivity())
                    .putBoolean("show_add_topic_in_tag_detail", false)
                    .commit();

            // The adapter is null if the view was never created, for example when called from
            // onDestroy.
            if (adapter != null) {
                adapter.notifyItemChanged(0, "add_topic");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Because the stored flag becomes false, the next onCreate of this fragment reads false
        // and shows no hint.
        super.onDestroy();
        // 退出时取消提示
        dismissAddTopicHint();
    }

    /**
     * Binds snaps to grid cells. Data positions map directly onto snaps, and the load-more footer
     * and empty view come from LoadMoreAdapter.
     */
    private class TagSnapAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tag_snap_grid_item, parent, false);

            return new TagSnapViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            super.onBindViewHolder(holder, position, payloads);

            // An "add_topic" payload only re-evaluates the topic button. With any other payload,
            // or none, the full two-argument bind runs.
            if (payloads != null && !payloads.isEmpty() && "add_topic".equals(payloads.get(0))) {
                final TagSnapViewHolder snapHolder = (TagSnapViewHolder) holder;
                snapHolder.addTopic.setTag("topic");
                snapHolder.addTopic.setVisibility(View.GONE);

                if (filter == 1 && position == 0 && showAddTopicHint) {
                    snapHolder.addTopic.setVisibility(View.VISIBLE);
                    // The placement is delayed 100 ms so the cell has a measured height. setY puts
                    // the button's top 5dp above the cell's bottom, so most of it hangs into the
                    // row below.
                    snapHolder.itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            snapHolder.addTopic.setY(snapHolder.itemView.getHeight()
                                    - DensityUtils.dp2px(TagDetailFragment.this.getActivity(), 5.0f));
                        }
                    }, 100);
                }
            } else {
                onBindViewHolder(holder, position);
            }
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            final TagSnapViewHolder snapHolder = (TagSnapViewHolder) holder;
            // position is a data index into snaps, counted from 0.
            Snap snap = snaps.get(position);

            ImageLoader.loadThumbnailForFragment(TagDetailFragment.this, snap.avatarUrl, snapHolder.cover);
            snapHolder.likeCount.setText(snap.likeCount + "");

            // INVISIBLE keeps the like icon and count taking up space, so cells without likes keep
            // the same layout.
            if (snap.likeCount > 0) {
                snapHolder.like.setVisibility(View.VISIBLE);
                snapHolder.likeCount.setVisibility(View.VISIBLE);
            } else {
                snapHolder.like.setVisibility(View.INVISIBLE);
                snapHolder.likeCount.setVisibility(View.INVISIBLE);
            }

            // A sample snap shows the sample label and never the sponsor label. Otherwise the
            // sponsor label follows the author's sponsor value.
            if (snap.sample > 0) {
                snapHolder.sampleLabel.setVisibility(View.VISIBLE);
                snapHolder.sponsorLabel.setVisibility(View.GONE);
            } else {
                snapHolder.sampleLabel.setVisibility(View.GONE);
                snapHolder.sponsorLabel.setVisibility(snap.user.sponsor > 0 ? View.VISIBLE : View.GONE);
            }

            // Badge levels 1, 2 and 3 go on hotStartIndex and the next two positions. With
            // hotStartIndex 2, that is positions 2, 3 and 4. Every other cell has its badge
            // hidden, because holders are reused.
            if (filter == 1) {
                //仅仅在热门标签下特殊处理
                if (position == hotStartIndex) {
                    snapHolder.order.setImageLevel(1);
                    snapHolder.order.setVisibility(View.VISIBLE);
                } else if (position == hotStartIndex + 1) {
                    snapHolder.order.setImageLevel(2);
                    snapHolder.order.setVisibility(View.VISIBLE);
                } else if (position == hotStartIndex + 2) {
                    snapHolder.order.setImageLevel(3);
                    snapHolder.order.setVisibility(View.VISIBLE);
                } else {
                    snapHolder.order.setVisibility(View.GONE);
                }
            } else {
                snapHolder.order.setVisibility(View.GONE);
            }

            // The button is reset on every bind because holders are recycled. The tag is set again
            // so the touch interceptor can find it.
            snapHolder.addTopic.setTag("topic");
            snapHolder.addTopic.setVisibility(View.GONE);

            // The button is shown only on position 0 of the hot list while the hint flag is still
            // set.
            if (filter == 1 && position == 0 && showAddTopicHint) {
                snapHolder.addTopic.setVisibility(View.VISIBLE);
                snapHolder.itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snapHolder.addTopic.setY(snapHolder.itemView.getHeight()
                                - DensityUtils.dp2px(TagDetailFragment.this.getActivity(), 5.0f));
                    }
                }, 100);
            }
        }

        @Override
        public int getDataCount() {
            // Before the first response, snaps is null and the grid has no data items.
            return snaps == null ? 0 : snaps.size();
        }

        /**
         * Caches the cell's views. Its click handlers read the fragment's current snaps, page and
         * flag at click time, not at bind time.
         */
        private class TagSnapViewHolder extends RecyclerView.ViewHolder {
            public ImageView sponsorLabel;
            public ImageView sampleLabel;
            public ImageView cover;
            public ImageView order;
            public ImageView like;
            public TextView likeCount;
            public ImageView addTopic;

            public TagSnapViewHolder(View itemView) {
                super(itemView);
                sponsorLabel = (ImageView) itemView.findViewById(R.id.sponsor_label);
                sampleLabel = (ImageView) itemView.findViewById(R.id.sample_label);
                this.cover = (ImageView) itemView.findViewById(R.id.cover);
                this.order = (ImageView) itemView.findViewById(R.id.order);
                this.like = (ImageView) itemView.findViewById(R.id.like);
                this.likeCount = (TextView) itemView.findViewById(R.id.like_count);

                // Passes the whole list, the clicked position, the path prefix ending in "?", the
                // next page number and the page size. The hot list opens the player for a result
                // with code 3; the new list starts it without a result.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (filter == 1) {
                            startActivityForResult(PlayActivity.buildListIntent(getActivity(), snaps, getAdapterPosition(),
                                    String.format(filter == 1 ? "tags/snap/hot/%s" : "tags/snap/new/%s", tagId)
                                            + "?", page, pageSize), 3);
                        } else {
                            PlayActivity.startList(getActivity(), snaps, getAdapterPosition(),
                                    String.format(filter == 1 ? "tags/snap/hot/%s" : "tags/snap/new/%s", tagId)
                                            + "?", page, pageSize);
                        }
                    }
                });

                addTopic = (ImageView) itemView.findViewById(R.id.add_topic);
                // Acts only if the holder still has a valid position and the hint is on. It opens
                // HotStatementActivity with that snap's id and request code 4.
                addTopic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int adpPos = getAdapterPosition();
                        if (adpPos != RecyclerView.NO_POSITION && showAddTopicHint) {
                            startActivityForResult(new Intent(
                                    getActivity(), HotStatementActivity.class)
                                            .putExtra("snap_id", snaps.get(adpPos).snapId),
                                    4);
                        }
                    }
                });
            }
        }
    }

    /**
     * Has no methods; onAttach only checks whether the host implements it.
     */
    public interface TagDetailListener {

    }
}
