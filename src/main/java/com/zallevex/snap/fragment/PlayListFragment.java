/*
 * Shows a list of snaps in a vertical pager, taken either from a JSON list passed in the arguments
 * or fetched page by page from a URL. onCreate reads the arguments, onViewCreated builds the pager
 * and may start the first fetch, and requestPage either replaces the list or appends to it, then
 * advances the cursor. The page-change listener allows pull-to-refresh only on the first item and
 * starts the next fetch when the last item is selected. QQ sharing uses one lazily created Tencent
 * instance, which onDestroy releases.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.R;
import com.zallevex.snap.model.ScoreResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.QqShareHelper;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the PlayFragment listener so child pages can read or change the mobile-play setting
 * and start a QQ share.
 */
public class PlayListFragment extends Fragment implements PlayFragment.OnFragmentInteractionListener {
    public static final String ARG_MODE = "arg_mode";
    public static final String ARG_SNAP_LIST_JSON = "arg_snap_list_json";
    public static final String ARG_POSITION = "arg_position";
    public static final String ARG_URL = "arg_url";
    public static final String ARG_PAGE = "arg_page";
    public static final String ARG_SCORE = "arg_score";
    public static final String ARG_PAGE_SIZE = "arg_page_size";
    public static final String ARG_HIDE_MENU = "arg_hide_menu";

    /**
     * Session preference key; when it is unset, isMobilePlayAllowed returns false.
     */
    private static final String KEY_MOBILE_PLAY_ALLOWED = "close_wifi_alert";

    public Tencent tencent;

    private CustomSwipeRefreshLayout refreshLayout;
    private VerticalViewPager viewPager;

    private View loadMoreView;
    private TextView statusText;
    private ProgressBar loadingBar;

    private PlayListHost host;
    private List<Snap> snapList;
    private PlayPagerAdapter pagerAdapter;

    /**
     * Mode 1 shows only the list passed in, mode 2 pages by page number ("p"/"per"), and mode 3
     * pages by a score cursor ("score"/"limit").
     */
    private int mode = 1;
    private String url;
    private int page = 1;
    /**
     * In mode 3, "0" marks a first-page request; after each successful fetch it holds the score
     * the server returned.
     */
    private String score = "0";
    private int pageSize = 20;
    private int position = 0;
    private boolean hideMenu = false;
    /**
     * Becomes false when a response reports fewer than pageSize items, which stops further
     * load-more requests.
     */
    private boolean hasMore = true;

    public interface PlayListHost {
    }

    public PlayListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getInt(ARG_MODE, 1);
            String json = getArguments().getString(ARG_SNAP_LIST_JSON);
            if (!TextHelper.isEmpty(json)) {
                // The TypeToken keeps the generic element type for Gson; with empty JSON, snapList
                // stays null and the adapter gets null.
                snapList = ApiClient.getGson().fromJson(json, new TypeToken<List<Snap>>() {}.getType());
            }
            position = getArguments().getInt(ARG_POSITION, 0);
            url = getArguments().getString(ARG_URL);
            page = getArguments().getInt(ARG_PAGE, 1);
            // This read has no default, so a missing score becomes null rather than "0", and mode
            // 3 then skips its initial fetch.
            score = getArguments().getString(ARG_SCORE);
            pageSize = getArguments().getInt(ARG_PAGE_SIZE, 20);
            hideMenu = getArguments().getBoolean(ARG_HIDE_MENU, false);
        }
    }

    @Override
    public boolean isMobilePlayAllowed() {
        return PrefsHelper.getSessionPrefs(getActivity()).getBoolean(KEY_MOBILE_PLAY_ALLOWED, false);
    }

    @Override
    public void setMobilePlayAllowed(boolean allowed) {
        PrefsHelper.getSessionEditor(getActivity()).putBoolean(KEY_MOBILE_PLAY_ALLOWED, allowed).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadMoreView = view.findViewById(R.id.loadmore);
        // The text and spinner are made visible inside the footer, but the footer itself stays
        // hidden until a load-more starts.
        statusText = (TextView) loadMoreView.findViewById(R.id.status);
        statusText.setText("努力载入中...");
        statusText.setVisibility(View.VISIBLE);
        loadingBar = (ProgressBar) loadMoreView.findViewById(R.id.loading);
        loadingBar.setVisibility(View.VISIBLE);
        loadMoreView.setVisibility(View.GONE);

        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh);

        viewPager = (VerticalViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter = new PlayPagerAdapter(getChildFragmentManager(), snapList, hideMenu));
        // Opens the pager at the item index the caller passed in.
        viewPager.setCurrentItem(position);
        viewPager.setOnPageChangeListener(pageChangeListener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        // Refresh is enabled only when starting on the first item, and the first fetch runs only
        // for a fresh cursor (page 1 or score "0").
        if (mode == 2 || mode == 3) {
            refreshLayout.setEnabled(position == 0);
            if (mode == 2) {
                if (page == 1) {
                    refreshLayout.setRefreshing(true);
                    loadData();
                }
            } else if (mode == 3) {
                if ("0".equals(score)) {
                    refreshLayout.setRefreshing(true);
                    loadData();
                }
            }
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayListHost) {
            host = (PlayListHost) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tencent != null) {
            tencent.releaseResource();
        }
    }

    /**
     * Creates the instance with the application context on first use; share reuses it and
     * onDestroy releases it.
     */
    public Tencent getTencent(Context context) {
        if (tencent == null) {
            tencent = Tencent.createInstance(AppConfig.getQqAppid(context), context.getApplicationContext());
        }
        return tencent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the QQ SDK so the outcome of a share reaches authListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, authListener);
    }

    @Override
    public void share(String title, String summary, String url) {
        QqShareHelper.shareToQq(getActivity(), getTencent(getActivity()), title, summary, url, authListener);
    }

    /**
     * Pauses playback of the adapter's current page and does nothing when the adapter has none.
     */
    public void refreshCurrentItem() {
        PlayFragment current = pagerAdapter.getCurrentFragment();
        if (current != null) {
            current.pausePlayback();
        }
    }

    // Called once the list has been (re)loaded; nothing to do here yet.
    private void onDataReady() {
    }

    /**
     * Resetting the cursor makes the next successful response replace the whole list instead of
     * appending to it.
     */
    private void loadData() {
        if (mode == 1) {
            onDataReady();
        } else if (mode == 2) {
            page = 1;
            requestPage();
        } else if (mode == 3) {
            score = "0";
            requestPage();
        }
    }

    private void requestPage() {
        // The query is appended to url with no separator; in mode 2 with page 3 and pageSize 20,
        // the suffix is "p=3&per=20".
        String request = url + (mode == 2 ?
                String.format(Locale.US, "p=%d&per=%d", page, pageSize) :
                String.format(Locale.US, "score=%s&limit=%d", score, pageSize));

        ApiClient.request(getActivity(), UrlBuilder.build(getActivity(), request), new ApiClient.ApiCallback<ScoreResponse>(ScoreResponse.class) {
            @Override
            public void onSuccess(Context context, ScoreResponse response) {
                List<Snap> items = response.data.snaps;
                if (snapList == null) {
                    snapList = new ArrayList<>();
                }
                if (items == null) {
                    items = new ArrayList<>();
                }

                // With pageSize 20 and an amount of 12, hasMore becomes false and the last item no
                // longer triggers a fetch.
                hasMore = response.data.amount >= pageSize;
                if (mode == 2) {
                    if (page == 1) {
                        // A first page swaps in the new list with a fresh adapter, while later
                        // pages are appended to the existing list and the current adapter is
                        // notified.
                        snapList = items;
                        viewPager.setAdapter(pagerAdapter = new PlayPagerAdapter(getChildFragmentManager(), snapList, hideMenu));
                        onDataReady();
                    } else {
                        snapList.addAll(items);
                        pagerAdapter.notifyDataSetChanged();
                    }
                    // Advances only on success, so a failed request is retried with the same page
                    // number.
                    page++;
                } else if (mode == 3) {
                    if ("0".equals(score)) {
                        snapList = items;
                        viewPager.setAdapter(pagerAdapter = new PlayPagerAdapter(getChildFragmentManager(), snapList, hideMenu));
                        onDataReady();
                    } else {
                        snapList.addAll(items);
                        pagerAdapter.notifyDataSetChanged();
                    }
                    // The next request continues from the score the server returned.
                    score = response.data.score;
                }

                // Clears both the pull-to-refresh spinner and the load-more footer, whichever one
                // started the request.
                refreshLayout.setRefreshing(false);
                loadMoreView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                super.onFailure(context, error);
                // Hides the indicators but keeps the cursor, so the next attempt asks for the same
                // page again.
                refreshLayout.setRefreshing(false);
                loadMoreView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Receives QQ share results; only an error is shown, as a short toast.
     */
    private IUiListener authListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError error) {
            ToastHelper.showShortToast(getActivity(), "onError");
        }

        @Override
        public void onCancel() {
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Stores the selected index so later logic knows which item is current.
            PlayListFragment.this.position = position;

            if (mode == 2 || mode == 3) {
                // Pull-to-refresh stays enabled on the first item or when the list is empty, so a
                // drag on a later item scrolls the pager instead.
                if (snapList != null && !snapList.isEmpty() && position != 0) {
                    refreshLayout.setEnabled(false);
                } else {
                    refreshLayout.setEnabled(true);
                }
            }

            // Fetches more when the last item is selected; with 20 items, selecting index 19
            // triggers the fetch.
            if ((mode == 2 || mode == 3) && hasMore && snapList != null && position == snapList.size() - 1) {
                // The footer's visibility acts as an in-flight guard, since both success and
                // failure hide it again.
                if (loadMoreView.getVisibility() != View.VISIBLE) {
                    loadMoreView.setVisibility(View.VISIBLE);
                    requestPage();
                }
            }
        }
    };
}
