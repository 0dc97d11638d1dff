/*
 * Builds a discover screen from three chained requests: a looping banner pager with dot indicators
 * and auto-advance on top, and below it a list made of a latest-snaps grid header followed by one
 * row per tag with horizontally scrolling snaps. A refresh first loads adverts, then on success
 * tags, then on success the latest snaps; the spinner stops on any failure or when the last step
 * succeeds, and a failure ends the chain. The pager, its adapter, the page listener and the
 * auto-scroll handler all read the shared bannerSlots array. In that array the keys
 * Integer.MIN_VALUE and Integer.MAX_VALUE mark copies of the last and first banners, which let
 * paging wrap around.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.ChallengeActivity;
import com.zallevex.snap.activity.LatestTagActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.SearchActivity;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.model.Advert;
import com.zallevex.snap.model.AdvertListResponse;
import com.zallevex.snap.model.ScoreResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.TagSnapsResponse;
import com.zallevex.snap.model.TagSnapsResponse.TagSnaps;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.AppBarStateListener;
import com.zallevex.snap.widget.FixedDurationScroller;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import ui.statusbar.StatusBarUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagFragment extends android.support.v4.app.Fragment {
    private CustomSwipeRefreshLayout refreshLayout;
    private LinearLayout indicator;
    private AppBarLayout appBar;
    private ViewPager pager;
    private CustomRecyclerView tagRecycler;
    private TagAdapter tagAdapter;
    private BannerAdapter bannerAdapter;
    /**
     * Raw advert list from the last successful banner load; the handler uses its size to decide
     * whether auto-advance runs.
     */
    private List<Advert> banners;
    /**
     * SparseArray keeps keys sorted, so MIN_VALUE is always at index 0 and MAX_VALUE at the last
     * index, with the real banners 0..n-1 between them. Pager positions are indexes into this
     * array, not keys.
     */
    private SparseArray<Advert> bannerSlots = new SparseArray<>();
    /**
     * Tag rows for the list; list position p shows tags.get(p - 1) because position 0 is the
     * header.
     */
    private List<TagSnaps> tags;
    private List<Snap> latestSnaps;
    private Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Auto-advance needs at least two banners; with one or none there are no wrap pages to
            // move through.
            if (banners == null || banners.size() < 2) return;
            // This message does not post the next one. The next tick is queued by the page
            // listener when scrolling returns to idle.
            if (msg.what == 1) {
                int currentItem = pager.getCurrentItem();
                // Steps to the next index, falling back to 0 past the end. For example, with 3
                // banners the slots are [MIN,0,1,2,MAX] (size 5): index 3 becomes 4, whose key is
                // MAX_VALUE, so the pager goes to indexOfKey(0) = 1.
                if (currentItem + 1 < bannerSlots.size()) currentItem++;
                else currentItem = 0;
                int key = bannerSlots.keyAt(currentItem);
                if (key == Integer.MIN_VALUE) {
                    pager.setCurrentItem(bannerSlots.indexOfKey(banners.size() - 1));
                } else if (key == Integer.MAX_VALUE) {
                    pager.setCurrentItem(bannerSlots.indexOfKey(0));
                } else {
                    pager.setCurrentItem(currentItem);
                }
            }
        }
    };

    public static TagFragment newInstance() {
        return new TagFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending advance messages so none reach the pager after the fragment is destroyed.
        autoScrollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        indicator = view.findViewById(R.id.indicator);
        indicator.removeAllViews();
        appBar = view.findViewById(R.id.appBarLayout);
        // Pull-to-refresh is allowed only while the app bar is fully expanded; collapsed and
        // in-between states both disable it.
        appBar.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, OffsetState state) {
                if (state == OffsetState.EXPANDED) {
                    refreshLayout.setEnabled(true);
                } else if (state == OffsetState.COLLAPSED) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });
        pager = view.findViewById(R.id.ad_view_pager);
        // Swap in a custom scroller via reflection; the default one stays if this fails.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedDurationScroller fs = new FixedDurationScroller(pager.getContext());
            field.set(pager, fs);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
        // The adapter is created before any data arrives; getCount is 0 until loadBanners fills
        // bannerSlots.
        pager.setAdapter(bannerAdapter = new BannerAdapter(getChildFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The indicator has one dot per real banner, so count equals banners.size() and
                // the real keys run 0..count-1.
                int count = indicator.getChildCount();
                int key = bannerSlots.keyAt(position);
                // Landing on a wrap copy jumps straight to the real page it mirrors. That jump
                // fires onPageSelected again with a real key, and that call updates the dots.
                if (key == Integer.MIN_VALUE) {
                    pager.setCurrentItem(bannerSlots.indexOfKey(count - 1));
                } else if (key == Integer.MAX_VALUE) {
                    pager.setCurrentItem(bannerSlots.indexOfKey(0));
                } else {
                    for (int i = 0; i < count; i++) {
                        ImageView child = (ImageView) indicator.getChildAt(i);
                        // The dot index matches the slot key, not the pager position, which is
                        // shifted by one when the MIN_VALUE page exists.
                        if (i == key) {
                            child.setImageResource(R.drawable.indicator_on);
                        } else {
                            child.setImageResource(R.drawable.indicator_off);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Each time paging settles, the next advance is queued 3000 ms later.
                        autoScrollHandler.sendEmptyMessageDelayed(1, 3000);
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // A user drag cancels the pending advance so it does not move the page
                        // mid-gesture; releasing leads back to idle, which queues a new one.
                        autoScrollHandler.removeCallbacksAndMessages(null);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });
        tagRecycler = view.findViewById(R.id.tag_recycler_view);
        tagRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Cleared so the first latest-snaps load for this view attaches a new adapter to this
        // view's recycler instead of only notifying an adapter left from an earlier view.
        tagAdapter = null;
        view.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        view.findViewById(R.id.challenge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ChallengeActivity.class));
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // Shows the spinner for the initial load; refresh() is called directly below, so the
        // listener never fires for it.
        refreshLayout.setRefreshing(true);
        StatusBarUtils.setStatusBarColor(getActivity(), Color.parseColor("#161820"));
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reapplies the same status bar color as onViewCreated each time the fragment is shown
        // again through hide/show.
        if (!hidden) StatusBarUtils.setStatusBarColor(getActivity(), Color.parseColor("#161820"));
    }

    private void refresh() {
        // Only the first request is started here; loadTags and loadLatestSnaps run from the
        // success callbacks before them.
        loadBanners();
    }

    private void loadBanners() {
        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), "advert/discover"), new ApiClient.ApiCallback<AdvertListResponse>(AdvertListResponse.class) {
            @Override
            public void onSuccess(Context context, AdvertListResponse body) {
                banners = body.data.adverts;
                // Dots and slots are rebuilt from scratch on every successful load, so old banners
                // never mix with new ones.
                indicator.removeAllViews();
                bannerSlots = new SparseArray<>();
                if (banners != null && !banners.isEmpty()) {
                    // Each dot is 5 dp square with half that as left and right margin. For
                    // example, at density 2 this gives a 10 px dot with 5 px margins, so dot
                    // centres are 20 px apart.
                    int indicatorCellSize = DensityUtils.dp2px(getActivity(), 5);
                    int size = banners.size();
                    int currentItem = 0;
                    // Extra pages under the keys MIN_VALUE and MAX_VALUE let the pager wrap around.
                    if (size >= 2) {
                        bannerSlots.put(Integer.MIN_VALUE, banners.get(size - 1));
                        // With wrap pages, index 0 holds the copy of the last banner, so the first
                        // real banner sits at index 1.
                        currentItem = 1;
                    }
                    for (int i = 0; i < size; i++) {
                        ImageView cell = new ImageView(getActivity());
                        cell.setAdjustViewBounds(true);
                        // The first dot starts highlighted to match the initial page;
                        // onPageSelected keeps it in step afterwards.
                        if (i == 0) cell.setImageResource(R.drawable.indicator_on);
                        else cell.setImageResource(R.drawable.indicator_off);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indicatorCellSize, indicatorCellSize);
                        lp.leftMargin = lp.rightMargin = indicatorCellSize / 2;
                        cell.setLayoutParams(lp);
                        indicator.addView(cell);
                        bannerSlots.put(i, banners.get(i));
                    }
                    // With a single banner no wrap pages are added: bannerSlots has one entry and
                    // the pager stays on index 0.
                    if (size >= 2) bannerSlots.put(Integer.MAX_VALUE, banners.get(0));
                    // Called before setCurrentItem so the pager already knows the new page count
                    // when it is moved.
                    bannerAdapter.notifyDataSetChanged();
                    pager.setCurrentItem(currentItem);
                    pager.setVisibility(View.VISIBLE);
                } else {
                    bannerAdapter.notifyDataSetChanged();
                    // With no banners bannerSlots is empty, so the pager has no pages and is
                    // hidden.
                    pager.setVisibility(View.GONE);
                }
                autoScrollHandler.removeCallbacksAndMessages(null);
                // The timer restarts even for 0 or 1 banners; the handler ignores it in that case.
                autoScrollHandler.sendEmptyMessageDelayed(1, 3000);
                loadTags();
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                super.onFailure(context, error);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadTags() {
        ApiClient.get(getActivity(), UrlBuilder.build(getContext(), "tags/discover"), new ApiClient.ApiCallback<TagSnapsResponse>(TagSnapsResponse.class) {
            @Override
            public void onSuccess(Context context, TagSnapsResponse body) {
                // The list is not notified here; the new tags appear when loadLatestSnaps succeeds
                // and notifies or attaches the adapter. If that step fails, the list keeps showing
                // its previous binding.
                tags = body.tagSnaps;
                loadLatestSnaps();
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                super.onFailure(context, error);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadLatestSnaps() {
        int page = 1;
        // Four snaps fill one row of the four-column grid in the header. Locale.US keeps the
        // digits in the query ASCII.
        int per = 4;
        ApiClient.get(getActivity(),
                UrlBuilder.build(getActivity(), "tags/fresh?" + String.format(Locale.US, "p=%d&per=%d", page, per)),
                new ApiClient.ApiCallback<ScoreResponse>(ScoreResponse.class) {
                    @Override
                    public void onSuccess(Context context, ScoreResponse body) {
                        // A null list becomes empty so the header hides the grid instead of
                        // binding nothing.
                        List<Snap> list = body.data.snaps == null ? new ArrayList<Snap>() : body.data.snaps;
                        latestSnaps = list;
                        // The adapter is created once per view; later refreshes only notify it of new data.
                        if (tagAdapter == null) {
                            tagRecycler.setAdapter(tagAdapter = new TagAdapter());
                        } else {
                            tagAdapter.notifyDataSetChanged();
                        }
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        super.onFailure(context, error);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    private class BannerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each page position to the fragment created for it, so getItemPosition can find an
         * existing page object again.
         */
        private SparseArray<Fragment> fragments = new SparseArray<>();
        /**
         * Per-entry flags saying whether a page was already reported once since the last data
         * change; a missing entry counts as not yet reported.
         */
        private SparseArray<Boolean> reloadFlags = new SparseArray<>();

        public BannerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // valueAt uses the pager position as an index, which also covers the wrap copies
            // stored under MIN_VALUE and MAX_VALUE.
            Fragment fragment = AdFragment.newInstance(bannerSlots.valueAt(position));
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // This is an index into the fragments array, found by value, and is used as the flag
            // key.
            int index = fragments.indexOfValue((Fragment) object);
            // After a data change each page is reported as gone once so it gets recreated.
            if (reloadFlags.get(index, true)) {
                reloadFlags.put(index, false);
                // POSITION_NONE makes the ViewPager drop this page and request it again from
                // getItem, so it shows the new banner data.
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public void notifyDataSetChanged() {
            // Clearing every flag makes each existing page report POSITION_NONE once after the
            // next change.
            reloadFlags.clear();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Includes the two wrap pages when there are at least two banners. For example, 3
            // banners give 5 pages.
            return bannerSlots.size();
        }
    }

    /**
     * Position 0 is the header (view type 1) and every later position is a tag row (view type 2),
     * so the count is tags.size() + 1.
     */
    private class TagAdapter extends LoadMoreAdapter {
        private int snapSpacing;

        {
            // Right-hand gap of 1 dp after each snap in the horizontal tag rows.
            snapSpacing = DensityUtils.dp2px(getContext(), 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return viewType == 1 ? new HeaderViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tag_item_head, parent, false)
            ) : new TagViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tag_item_tag, parent, false)
            );
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 1) {
                HeaderViewHolder header = (HeaderViewHolder) holder;
                if (latestSnaps == null || latestSnaps.isEmpty()) {
                    header.latestRecycler.setVisibility(View.GONE);
                    header.latestRecycler.setAdapter(null);
                } else {
                    header.latestRecycler.setVisibility(View.VISIBLE);
                    // A new adapter is set on every bind, and the scroll reset stops a recycled
                    // holder from keeping the previous offset.
                    header.latestRecycler.setAdapter(new LatestAdapter(latestSnaps));
                    header.latestRecycler.scrollToPosition(0);
                }
            } else {
                TagViewHolder tagHolder = (TagViewHolder) holder;
                // Subtracting 1 skips the header at position 0.
                TagSnaps snaps = tags.get(position - 1);
                tagHolder.name.setText(snaps.tag.name);
                // A null or empty partner URL hides the image rather than loading nothing into a
                // recycled view.
                if (snaps.tag.partnerUrl == null || snaps.tag.partnerUrl.isEmpty()) {
                    tagHolder.partner.setVisibility(View.GONE);
                } else {
                    tagHolder.partner.setVisibility(View.VISIBLE);
                    com.zallevex.snap.ImageLoader.with(getActivity()).load(snaps.tag.partnerUrl).into(tagHolder.partner);
                }
                // Appending "" turns the number into text, so setText does not treat it as a
                // resource id.
                tagHolder.snapCount.setText(snaps.tag.snapCount + "");
                if (snaps.snaps == null || snaps.snaps.isEmpty()) {
                    tagHolder.snapRecycler.setVisibility(View.GONE);
                    tagHolder.snapRecycler.setAdapter(null);
                } else {
                    tagHolder.snapRecycler.setVisibility(View.VISIBLE);
                    tagHolder.snapRecycler.setAdapter(new SnapAdapter(snaps));
                    tagHolder.snapRecycler.scrollToPosition(0);
                }
            }
        }

        @Override
        public int getDataCount() {
            return (tags == null ? 0 : tags.size()) + 1;
        }

        @Override
        public int getDataItemViewType(int position) {
            return position == 0 ? 1 : 2;
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            public View latest;
            public CustomRecyclerView latestRecycler;
            public Button challengeButton;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                latest = itemView.findViewById(R.id.latest);
                latestRecycler = itemView.findViewById(R.id.latest_snap_recycler_view);
                latestRecycler.setNestedScrollingEnabled(false);
                latestRecycler.setLayoutManager(new GridLayoutManager(getContext(), 4));
                latestRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        int column = parent.getChildAdapterPosition(view) % 4;
                        // L is 3 dp. Outer columns get no outer inset, and each of the four cells
                        // gives up 2L/3 in total, so all columns stay the same width. For example,
                        // with L = 9 px the left/right insets are 0/6, 3/3, 3/3 and 6/0, and every
                        // row gets 9 px on top.
                        float labelWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
                        int left = 0;
                        int right = 0;
                        if (column == 0) {
                            left = 0;
                            right = (int) (2 * labelWidth / 3);
                        } else if (column == 3) {
                            left = (int) (2 * labelWidth / 3);
                            right = 0;
                        } else {
                            left = (int) (labelWidth / 3);
                            right = (int) (labelWidth / 3);
                        }
                        outRect.set(left, (int) labelWidth, right, 0);
                    }
                });
                challengeButton = itemView.findViewById(R.id.challenge);
                challengeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), ChallengeActivity.class));
                    }
                });
                // Tapping the latest section title opens the full latest list; tapping a single
                // cell instead opens that snap's tag.
                latest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getActivity(), LatestTagActivity.class));
                    }
                });
            }
        }

        private class TagViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageView partner;
            public TextView snapCount;
            public CustomRecyclerView snapRecycler;

            public TagViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tag_name);
                partner = itemView.findViewById(R.id.partner);
                snapCount = itemView.findViewById(R.id.snap_count);
                snapRecycler = itemView.findViewById(R.id.snap_recycler_view);
                snapRecycler.setNestedScrollingEnabled(false);
                snapRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                snapRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        int left = 0;
                        int top = 0;
                        int right = snapSpacing;
                        int bottom = 0;
                        outRect.set(left, top, right, bottom);
                    }
                });
                snapRecycler.setOnRightListener(new CustomRecyclerView.OnRightListener() {
                    @Override
                    public void onRightSwipe() {
                        // NO_POSITION means the holder is not bound to a position at this moment, for
                        // example while a row is being removed.
                        int position = getAdapterPosition();
                        // Subtracting 1 skips the header row.
                        if (position == RecyclerView.NO_POSITION) return;
                        TagSnaps snaps = tags.get(position - 1);
                        // More than 3 snaps is the same rule under which SnapAdapter adds a
                        // trailing "more" cell, so swiping past the end opens details only when
                        // that cell exists.
                        if (snaps.snaps != null && snaps.snaps.size() > 3)
                            startActivity(new Intent(getActivity(), TagDetailsActivity.class).putExtra("tag", snaps.tag));
                    }
                });
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        TagSnaps snaps = tags.get(position - 1);
                        // A tap on the row opens details whenever the tag has at least one snap.
                        if (snaps.snaps != null && snaps.snaps.size() > 0)
                            startActivity(new Intent(getActivity(), TagDetailsActivity.class).putExtra("tag", snaps.tag));
                    }
                });
            }
        }

        private class SnapAdapter extends LoadMoreAdapter {
            private Tag tag;
            private List<Snap> snaps;

            /**
             * Keeps the tag for building the play path and holds the same list object the tag row
             * came from.
             */
            public SnapAdapter(TagSnaps tagSnaps) {
                this.tag = tagSnaps.tag;
                this.snaps = tagSnaps.snaps;
            }

            @Override
            public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
                return viewType == 1 ? new SnapViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tag_item_tag_snap, parent, false)
                ) : new MoreViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tag_item_tag_snap_more, parent, false)
                );
            }

            @Override
            public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (getItemViewType(position) == 1) {
                    SnapViewHolder infoHolder = (SnapViewHolder) holder;
                    // Only view type 1 binds data; the "more" cell has nothing to bind.
                    Snap snap = snaps.get(position);
                    ImageLoader.loadThumbnailForFragment(TagFragment.this, snap.avatarUrl, infoHolder.cover);
                }
            }

            @Override
            public int getDataCount() {
                // With more than 3 snaps one trailing "more" cell is added. For example, 5 snaps
                // give 6 items, and position 5 is type 2 because it is not below snaps.size().
                int size = snaps == null ? 0 : snaps.size();
                if (size > 3) size++;
                return size;
            }

            @Override
            public int getDataItemViewType(int position) {
                return position < (snaps == null ? 0 : snaps.size()) ? 1 : 2;
            }

            private class SnapViewHolder extends RecyclerView.ViewHolder {
                public ImageView cover;

                public SnapViewHolder(View itemView) {
                    super(itemView);
                    cover = itemView.findViewById(R.id.cover);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = getAdapterPosition();
                            // Hands the whole snap list and the tapped index to the player, with a
                            // path formatted from this tag's id; the two numbers are passed as
                            // they are.
                            PlayActivity.startList(getActivity(), snaps, position, String.format("tags/snap/new/%s", tag.id) + "?", 2, 8);
                        }
                    });
                }
            }

            private class MoreViewHolder extends RecyclerView.ViewHolder {

                public MoreViewHolder(View itemView) {
                    super(itemView);
                }
            }
        }

        private class LatestAdapter extends LoadMoreAdapter {
            private List<Snap> snaps;

            public LatestAdapter(List<Snap> snaps) {
                this.snaps = snaps;
            }

            @Override
            public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
                return new LatestSnapViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_tag_item_latest_snap, parent, false)
                );
            }

            @Override
            public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
                LatestSnapViewHolder snapHolder = (LatestSnapViewHolder) holder;
                // Each cell shows the thumbnail and "#" followed by the tag name, or only "#" when
                // the snap has no tag.
                Snap snap = snaps.get(position);
                ImageLoader.loadThumbnailForFragment(TagFragment.this, snap.avatarUrl, snapHolder.cover);
                snapHolder.tagName.setText(snap.tag == null ? "#" : "#" + snap.tag.name);
            }

            @Override
            public int getDataCount() {
                return snaps == null ? 0 : snaps.size();
            }

            private class LatestSnapViewHolder extends RecyclerView.ViewHolder {
                public ImageView cover;
                public TextView tagName;

                public LatestSnapViewHolder(View itemView) {
                    super(itemView);
                    cover = itemView.findViewById(R.id.cover);
                    tagName = itemView.findViewById(R.id.tag_name);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) return;
                            Snap snap = snaps.get(position);
                            // Snaps without a tag cannot open tag details, so the tap is ignored.
                            if (snap.tag == null) return;
                            startActivity(new Intent(getActivity(), TagDetailsActivity.class).putExtra("tag", snap.tag));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host stays null when the context does not implement TagFragmentHost.
        if (context instanceof TagFragmentHost) host = (TagFragmentHost) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        host = null;
    }

    private TagFragmentHost host;

    public interface TagFragmentHost {
    }
}
