/*
 * Fetches a list of track categories from "snap/track/cates" and shows one tab per category, each
 * page being a TrackListFragment built from that category's id. The tab strip stays hidden until
 * the categories arrive; the pager adapter is then created over the categories field, and the
 * TabLayout, already tied to the ViewPager, fills from it. When the selected page changes,
 * playback in the page being left is stopped before currentPosition moves to the new page.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zallevex.snap.R;
import com.zallevex.snap.model.Category;
import com.zallevex.snap.model.CategoryListResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;

import java.util.List;

public class TrackTabsFragment extends Fragment {
    private TabsHost host;
    private View tabContainer;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private TabPagerAdapter pagerAdapter;
    private List<Category> categories;
    /**
     * Index of the page shown before the latest selection; it starts at 0, the pager's first page.
     */
    private int currentPosition = 0;

    public static TrackTabsFragment newInstance() {
        return new TrackTabsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_track_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabContainer = view.findViewById(R.id.tab);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // INVISIBLE rather than GONE, so the layout keeps the strip's space while categories load.
        tabContainer.setVisibility(View.INVISIBLE);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The order matters: refreshCurrentTab still sees the old currentPosition, so it
                // stops the page being left. Example: moving from page 0 to page 2 stops page 0,
                // then sets currentPosition to 2.
                refreshCurrentTab();
                currentPosition = position;
            }
        });
        // Linked before any adapter exists; the tabs are filled once loadCategories sets one.
        tabLayout.setupWithViewPager(viewPager);
        loadCategories();
    }

    /**
     * Does nothing until categories have loaded and the adapter exists.
     */
    public void refreshCurrentTab() {
        if (pagerAdapter != null && currentPosition >= 0) {
            TrackListFragment trackListFragment =
                    (TrackListFragment) pagerAdapter.instantiateItem(viewPager, currentPosition);
            trackListFragment.stopPlayback();
        }
    }

    private void loadCategories() {
        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), "snap/track/cates"),
                new ApiClient.ApiCallback<CategoryListResponse>(CategoryListResponse.class) {
                    @Override
                    public void onSuccess(Context context, CategoryListResponse response) {
                        // The screen may have been left while the request was out.
                        if (!isAdded()) {
                            return;
                        }
                        // Assigned before the adapter is created, because getCount, getItem and
                        // getPageTitle all read this field.
                        categories = response.data.cates;
                        tabContainer.setVisibility(View.VISIBLE);
                        // The child fragment manager nests the pages inside this fragment's own
                        // lifecycle.
                        viewPager.setAdapter(pagerAdapter = new TabPagerAdapter(getChildFragmentManager()));
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError error) {
                        // Only the base handling runs, so the tabs stay hidden after a failed
                        // load.
                        super.onFailure(context, error);
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TabsHost) {
            host = (TabsHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    public interface TabsHost {

    }

    /**
     * Builds each page on demand from categories, with its id as the page argument and its name as
     * the tab title.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Category cate = categories.get(position);
            return TrackListFragment.newInstance(cate.cateId);
        }

        @Override
        public int getCount() {
            // Zero pages while categories is null.
            return categories == null ? 0 : categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).cateName;
        }
    }
}
