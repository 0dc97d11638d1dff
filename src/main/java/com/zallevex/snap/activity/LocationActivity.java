/*
 * Lets the user pick a place and returns the tapped point of interest's title and coordinates to
 * the caller. The AMap location client fixes the device's position once. onLocationChanged then
 * sets currentLatLon, falling back to the last position saved in preferences, and once a position
 * exists it reveals the content and starts a nearby search. Two parallel pipelines, nearby and
 * keyword, each keep a query, a page counter and a PoiAdapter. Load-more asks for the next page,
 * and the listener replaces or appends results depending on whether that page is 1. Text edits,
 * the IME search key and the clear button go through updateSearch, which chooses the visible list.
 */
package com.zallevex.snap.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationClientOption.AMapLocationProtocol;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.zallevex.snap.R;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;

import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends BaseActivity implements AMapLocationListener {
    private View loadingView, contentContainer;
    private EditText searchEditText;
    private ImageView searchClearView;
    private LinearLayout nearbyLayout;
    private CustomRecyclerView nearbyRecyclerView;
    private PoiAdapter nearbyAdapter;
    private LinearLayout searchResultLayout;
    private CustomRecyclerView searchResultRecyclerView;
    private PoiAdapter searchResultAdapter;
    /**
     * 5 dp in pixels, computed in onCreate and used for the left, right and bottom gap of every
     * item in both lists.
     */
    private int itemSpacing;
    /**
     * Stays null until a fix or a saved position arrives. searchNearby and searchKeyword do
     * nothing while it is null.
     */
    private LatLonPoint currentLatLon;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Results per page for both searches. Each reply's count is passed to the adapter together
     * with this value.
     */
    private int pageSize = 20;
    private PoiSearch nearbySearch;
    private PoiSearch.Query nearbyQuery;
    /**
     * Page number the next nearby request will ask for. nearbyListener increments it after each
     * successful reply, and resetAndSearchNearby sets it back to 1.
     */
    private int nearbyPage = 1;
    private PoiSearch keywordSearch;
    private PoiSearch.Query keywordQuery;
    /**
     * Same role as nearbyPage for the keyword list. updateSearch resets it to 1 for each new
     * keyword.
     */
    private int keywordPage = 1;
    /**
     * Text of the latest keyword search. PoiAdapter also reads it to highlight matches in titles,
     * in whichever list it is binding.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemSpacing = DensityUtils.dp2px(activity, 5.0F);
        setContentView(R.layout.activity_location);
        loadingView = findViewById(R.id.loading);
        contentContainer = findViewById(R.id.content_container);
        // The content stays hidden behind loadingView until onLocationChanged has a position to
        // search around.
        contentContainer.setVisibility(View.INVISIBLE);
        nearbyLayout = (LinearLayout) findViewById(R.id.nearby_ll);
        nearbyRecyclerView = (CustomRecyclerView) findViewById(R.id.nearby_recycler_view);
        nearbyRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        nearbyRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(itemSpacing, 0, itemSpacing, itemSpacing);
            }
        });
        nearbyRecyclerView.setAdapter(nearbyAdapter = new PoiAdapter());
        // The load-more callback fetches the page numbered by nearbyPage, which the listener has
        // already advanced past the last reply.
        nearbyRecyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                searchNearby();
            }
        });
        searchResultLayout = (LinearLayout) findViewById(R.id.search_result_ll);
        searchResultRecyclerView = (CustomRecyclerView) findViewById(R.id.search_result_recycler_view);
        searchResultRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        searchResultRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(itemSpacing, 0, itemSpacing, itemSpacing);
            }
        });
        searchResultRecyclerView.setAdapter(searchResultAdapter = new PoiAdapter());
        // Only the search list has an empty view. The nearby list shows nothing when a page comes
        // back empty.
        searchResultAdapter.setEmptyView(new EmptyItemProvider(R.layout.activity_location_item_empty));
        searchResultRecyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                searchKeyword();
            }
        });
        searchEditText = (EditText) findViewById(R.id.search_et);
        searchClearView = (ImageView) findViewById(R.id.search_clear);
        searchClearView.setVisibility(View.GONE);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text emptied by editing runs updateSearch at once, switching back to the nearby
                // list. Non-empty text only shows the clear button, and the search itself waits
                // for the IME search action.
                if (TextHelper.isEmpty(s.toString())) {
                    searchClearView.setVisibility(View.GONE);
                    updateSearch();
                } else {
                    searchClearView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Makes the keyboard show a search key, whose action the listener below turns into
        // updateSearch.
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    updateSearch();
                    return true;
                }
                return false;
            }
        });
        searchClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
                updateSearch();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Sets the initial list visibility from the field's text before any location is known. A
        // keyword search started here would return at once because currentLatLon is still null.
        updateSearch();
        // The client and its options must be built before startLocation. With once-location set,
        // one result is delivered to onLocationChanged.
        initLocationClient();
        startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopLocation destroys the client and clears both references, so calling it again does
        // nothing.
        stopLocation();
    }

    //初始化定位
    private void initLocationClient() {
        locationClient = new AMapLocationClient(getApplicationContext());
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
        // 设置是否GPS优先
        locationOption.setGpsFirst(false);
        // 设置网络请求超时时间
        locationOption.setHttpTimeOut(30000);
        // 设置定位间隔,单位毫秒
        locationOption.setInterval(2000);
        // 设置是否返回地址信息
        locationOption.setNeedAddress(true);
        // 设置是否只定位一次
        locationOption.setOnceLocation(true);
        locationOption.setOnceLocationLatest(false);
        // 设置定位协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationProtocol.HTTP);
        locationOption.setSensorEnable(false);
        // 设置是否开启wifi扫描
        locationOption.setWifiScan(true);
        locationOption.setLocationCacheEnable(true);
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(this);
    }

    //开始定位
    private void startLocation() {
        locationClient.startLocation();
    }

    //销毁定位客户端
    private void stopLocation() {
        // The null check lets this run even if the client was never created or was already
        // destroyed.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Records whether a position is available from any source. Only then are the loading view
        // and content swapped and the nearby list reloaded from page 1.
        boolean ok = false;
        if (amapLocation != null) {
            StringBuffer sb = new StringBuffer();
            if (amapLocation.getErrorCode() == 0) {
                currentLatLon = new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
                ok = true;
                // Saved as "latitude,longitude", e.g. "30.5,114.3", so that getLatestLocation can
                // read it back after a later failed fix.
                PrefsHelper.getNormalEditor(activity).putString("latest_location", amapLocation.getLatitude() + "," + amapLocation.getLongitude()).apply();
            } else {
                // On an error code the last saved position is used instead. Only when none was
                // ever saved is the error shown, and the screen then stays on the loading view.
                LatLonPoint location = getLatestLocation(activity);
                if (location != null) {
                    currentLatLon = location;
                    ok = true;
                } else {
                    ToastHelper.show(getApplicationContext(), "定位失败" + "\n错误码:" + amapLocation.getErrorCode() + "\n错误信息:"
                            + amapLocation.getErrorInfo() + "\n错误描述:"
                            + amapLocation.getLocationDetail());
                }
            }
        } else {
            ToastHelper.show(getApplicationContext(), "定位失败，loc is null");
        }

        if (ok) {
            loadingView.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
            resetAndSearchNearby();
        }
    }

    /**
     * Splits the saved text at its first comma. For "30.5,114.3", the part before the comma gives
     * latitude 30.5 and the rest gives longitude 114.3. Returns null when nothing has been saved
     * yet.
     */
    public static LatLonPoint getLatestLocation(Context context) {
        LatLonPoint result = null;
        String dest = PrefsHelper.getNormalPrefs(context).getString("latest_location", "");
        if (!dest.isEmpty()) {
            double latitude = Double.valueOf(dest.substring(0, dest.indexOf(",")));
            double longitude = Double.valueOf(dest.substring(dest.indexOf(",") + 1));
            result = new LatLonPoint(latitude, longitude);
        }
        return result;
    }

    private OnPoiSearchListener nearbyListener = new OnPoiSearchListener() {
        @Override
        public void onPoiSearched(PoiResult poiResult, int rCode) {
            // The listener treats 1000 as success. Any other code only resets the footer to
            // HAS_MORE so the page can be requested again, and nearbyPage stays unchanged.
            if (rCode == 1000) {
                List<PoiItem> pois = null;
                // A reply whose query is not the latest nearbyQuery is handled as an empty page
                // instead of being shown.
                if (poiResult != null && poiResult.getQuery().equals(nearbyQuery)) {
                    pois = poiResult.getPois();
                }
                if (pois == null) {
                    pois = new ArrayList<>();
                }
                // Page 1 replaces the list, and later pages are appended. Either way the page's
                // count and pageSize go to the adapter for its load-more state, and the counter
                // advances even after an empty page.
                if (nearbyPage == 1) {
                    nearbyAdapter.setPois(pois);
                    nearbyAdapter.refreshState(pois.size(), pageSize);
                } else {
                    nearbyAdapter.appendPois(pois);
                    nearbyAdapter.updateLoadMoreState(pois.size(), pageSize);
                }
                nearbyPage++;
            } else {
                nearbyAdapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
            }
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int i) {

        }
    };
    private OnPoiSearchListener keywordListener = new OnPoiSearchListener() {
        @Override
        public void onPoiSearched(PoiResult poiResult, int rCode) {
            // This has the same rules as nearbyListener, applied to keyword results and
            // keywordQuery, except that a reply to an older query is ignored.
            if (rCode == 1000) {
                if (poiResult != null && !poiResult.getQuery().equals(keywordQuery)) {
                    return;
                }
                List<PoiItem> pois = null;
                if (poiResult != null && poiResult.getQuery().equals(keywordQuery)) {
                    pois = poiResult.getPois();
                }
                if (pois == null) {
                    pois = new ArrayList<>();
                }
                if (keywordPage == 1) {
                    searchResultAdapter.setPois(pois);
                    searchResultAdapter.refreshState(pois.size(), pageSize);
                } else {
                    searchResultAdapter.appendPois(pois);
                    searchResultAdapter.updateLoadMoreState(pois.size(), pageSize);
                }
                keywordPage++;
            } else {
                // A failed keyword reply leaves keywordPage unchanged, so the next load-more
                // retries the same page.
                searchResultAdapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
            }
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int i) {

        }
    };

    private void resetAndSearchNearby() {
        nearbyPage = 1;
        searchNearby();
    }

    private void searchNearby() {
        if (currentLatLon != null) {
            nearbyQuery = new PoiSearch.Query("", "", "");
            nearbyQuery.setPageSize(pageSize);
            nearbyQuery.setPageNum(nearbyPage);
            // A new PoiSearch is built for every page, and nearbyQuery always holds the newest
            // request, which the listener compares replies against.
            nearbySearch = new PoiSearch(this, nearbyQuery);
            nearbySearch.setOnPoiSearchListener(nearbyListener);
            // A circle of 1000 metres around the current position, with results sorted by
            // distance.
            nearbySearch.setBound(new PoiSearch.SearchBound(currentLatLon, 1000, true));
            nearbySearch.searchPOIAsyn();
        }
    }

    private void updateSearch() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is hidden before every search or list switch, including the ones
            // triggered by clearing the text.
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
        String keywords = searchEditText.getEditableText().toString();
        // The search list is emptied and its empty view hidden before each change, so old results
        // never stay under a new keyword.
        searchResultAdapter.setPois(null);
        searchResultAdapter.setEmptyVisible(false);
        if (TextHelper.isEmpty(keywords)) { //如果没有搜索内容，显示周边地点
            nearbyLayout.setVisibility(View.VISIBLE);
            searchResultLayout.setVisibility(View.INVISIBLE);
        } else {                     //显示搜索结果
            nearbyLayout.setVisibility(View.INVISIBLE);
            searchResultLayout.setVisibility(View.VISIBLE);
            keywordPage = 1;
            keyword = keywords;
            searchKeyword();
        }
    }

    private void searchKeyword() {
        if (currentLatLon != null) {
            keywordQuery = new PoiSearch.Query(keyword, "", "");
            keywordQuery.setPageSize(pageSize);
            keywordQuery.setPageNum(keywordPage);
            keywordSearch = new PoiSearch(this, keywordQuery);
            keywordSearch.setOnPoiSearchListener(keywordListener);
            // Keyword search covers a 50,000 metre radius around the current position, against
            // 1000 metres for the nearby list.
            keywordSearch.setBound(new PoiSearch.SearchBound(currentLatLon, 50000, true));
            keywordSearch.searchPOIAsyn();
        }
    }

    private class PoiAdapter extends LoadMoreAdapter {
        private List<PoiItem> pois;

        /**
         * Replaces the list reference as given, including null, which getDataCount counts as zero.
         */
        private void setPois(List<PoiItem> pois) {
            this.pois = pois;
            notifyDataSetChanged();
        }

        /**
         * Creates the backing list on the first append. A null page changes nothing and sends no
         * notification.
         */
        private void appendPois(List<PoiItem> pois) {
            if (pois != null) {
                if (this.pois == null) {
                    this.pois = new ArrayList<>();
                }
                this.pois.addAll(pois);
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new PoiViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_location_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            PoiViewHolder vHolder = (PoiViewHolder) holder;
            PoiItem poi = pois.get(position);
            // Without a title or a keyword the plain title is shown. Otherwise every
            // case-sensitive occurrence of the keyword is wrapped in an orange font tag and
            // rendered through Html.fromHtml. For example, keyword "park" in "Central park"
            // becomes "Central <font color="#f5a623">park</font>".
            if (TextHelper.isEmpty(poi.getTitle()) || TextHelper.isEmpty(keyword)) {
                vHolder.addressView.setText(poi.getTitle());
            } else {
                vHolder.addressView.setText(Html.fromHtml(poi.getTitle().replace(keyword, String.format("<font color=\"#f5a623\">%s</font>", keyword))));
            }
            // The distance is shown in metres with an "m" suffix, e.g. 356m.
            vHolder.distanceView.setText(poi.getDistance() + "m");
        }

        @Override
        public int getDataCount() {
            return pois == null ? 0 : pois.size();
        }

        private class PoiViewHolder extends RecyclerView.ViewHolder {
            public TextView addressView, distanceView;

            public PoiViewHolder(View itemView) {
                super(itemView);
                addressView = (TextView) itemView.findViewById(R.id.address);
                distanceView = (TextView) itemView.findViewById(R.id.distance);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            PoiItem poi = pois.get(position);
                            // A Location with no provider carries the point's coordinates back to
                            // the caller, with the title under "locationName".
                            Location location = new Location((String) null);
                            location.setLongitude(poi.getLatLonPoint().getLongitude());
                            location.setLatitude(poi.getLatLonPoint().getLatitude());
                            setResult(RESULT_OK, new Intent().putExtra("locationName", poi.getTitle())
                                    .putExtra("location", location));
                            finish();
                        }
                    }
                });
            }
        }
    }
}
