/*
 * Shows nearby videos in a two-column grid, fetched page by page from the "lbs/video" endpoint,
 * with the last known longitude and latitude when they exist. Every refresh (first view, pull-down
 * or reload) goes through requestLocation. If a provider is on and fine location is granted, it
 * listens to GPS and network and arms a five-second timer; the first fix, or the timer's null fix,
 * calls resetAndLoad. Otherwise it loads at once with the stored coordinates and shows the
 * settings tip. A generation counter drops responses from superseded loads, and coordinates
 * persist in shared preferences.
 */
package com.zallevex.snap.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.model.ItemListResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.ItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 附近的Video列表展示（Grid样式）
 */
public class NearbySnapFragment extends Fragment implements Reloadable {
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the fine-location prompt.
     */
    private static final int REQUEST_CODE_LOCATION = 1;

    private CustomSwipeRefreshLayout refreshLayout;
    private View tipsView;
    private TextView tipsText;
    private ImageView closeView;
    private CustomRecyclerView recyclerView;

    private GridLayoutManager layoutManager;

    private Listener listener;
    private VideoAdapter adapter;

    private List<Snap> videos;
    /**
     * Next page to request; it starts at 1, resetAndLoad sets it back to 1, and only a successful
     * response advances it.
     */
    private int page = 1;
    /**
     * Bumped by every resetAndLoad; each request captures the value when it is sent and ignores
     * its response if the value has changed since, so a slow old page cannot overwrite a newer
     * refresh.
     */
    private int loadGeneration = 0;
    /**
     * True from startLocationUpdates until resetAndLoad; onStop stops updates without clearing it,
     * so onResume knows a fix was still pending.
     */
    private boolean awaitingLocation = false;

    /**
     * Sent as "per" and also passed to the adapter, which uses it with the returned count to judge
     * whether more pages may exist.
     */
    private int pageSize = 20;//每页数量，默认20

    public static NearbySnapFragment newInstance() {
        NearbySnapFragment fragment = new NearbySnapFragment();
        return fragment;
    }

    private LocationManager locationManager;

    private Location lastLocation = null;
    /**
     * Kept as strings, read from and written to preferences under "last_lon" and "last_lat", and
     * put into the query verbatim; null until a fix has been stored.
     */
    private String lastLon;
    private String lastLat;

    /**
     * Watches provider changes while the fragment is resumed and only toggles the tip bar; it does
     * not start a reload.
     */
    private class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // The tip hides when GPS or network is on and fine location is granted, and shows
                // in every other case.
                if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) &&
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    setTipsVisible(true);
                } else {
                    setTipsVisible(false);
                }
            }
        }
    }

    private LocationReceiver locationReceiver = new LocationReceiver();

    private void registerLocationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Registered in onResume and unregistered in onStop, so the receiver runs only between
        // those calls.
        getContext().registerReceiver(locationReceiver, filter);
    }

    private void unregisterLocationReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is swallowed so onStop can run without a matching registration.
        try {
            getContext().unregisterReceiver(locationReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because requestLocation, the receiver and the update calls all use it, and
        // the first of these runs from onViewCreated.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        SharedPreferences prefs = PrefsHelper.getNormalPrefs(getActivity());
        // Restores the coordinates of the last stored fix, so a load that runs without a fresh fix
        // still sends a position.
        lastLon = prefs.getString("last_lon", null);
        lastLat = prefs.getString("last_lat", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerLocationReceiver();
        // A fix was pending when the fragment stopped, so the lookup restarts; it will again start
        // updates or load directly.
        if (awaitingLocation) {
            awaitingLocation = false;
            requestLocation();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterLocationReceiver();
        stopLocationUpdates();
    }

    private void requestLocation() {
        // With both providers off no fix can arrive, so the list loads now with the stored
        // coordinates and the tip is shown.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            setTipsVisible(false);
            resetAndLoad();
            return;
        }

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            setTipsVisible(true);
            startLocationUpdates();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            setTipsVisible(false);
            resetAndLoad();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTipsVisible(true);
                    startLocationUpdates();
                } else {
                    setTipsVisible(false);
                    resetAndLoad();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The parameter means location is usable: true hides the tip bar and false shows it.
     */
    private void setTipsVisible(boolean hasPermission) {
        if (hasPermission) {
            tipsView.setVisibility(View.GONE);
        } else {
            tipsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout so its onFinish cannot call resetAndLoad after the fragment is
        // destroyed.
        timeoutTimer.cancel();
    }

    /**
     * Receives fixes from both providers; the first call runs resetAndLoad, which removes the
     * updates, so normally one fix triggers one reload. A null location comes from the timeout and
     * leaves the stored coordinates unchanged.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("bingzi", "location:" + location);
            lastLocation = location;
            if (location != null) {
                // Concatenating "" turns the double into its decimal string; for example, 116.397
                // becomes "116.397".
                lastLon = location.getLongitude() + "";
                lastLat = location.getLatitude() + "";

                SharedPreferences.Editor editor = PrefsHelper.getNormalEditor(getActivity());
                editor.putString("last_lon", lastLon);
                editor.putString("last_lat", lastLat);
                // commit writes synchronously, so the pair is saved before the reload starts.
                editor.commit();
            }

            // Jumps to the top before page 1 replaces the list.
            recyclerView.scrollToPosition(0);
            resetAndLoad();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Five-second fallback: if no fix arrives in time, onFinish passes a null location to the
     * listener, so the list still loads with the previously stored coordinates; ticks do nothing.
     */
    private CountDownTimer timeoutTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            locationListener.onLocationChanged((Location) null);
        }
    };

    @SuppressWarnings({"MissingPermission"})
    private void startLocationUpdates() {
        // Checked again because both requestLocation and onRequestPermissionsResult reach this
        // method; without permission nothing starts and awaitingLocation is left as it was.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // A minimum time and distance of zero ask for a fix as soon as a provider has one;
            // both providers race and the first fix wins.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            timeoutTimer.start();
            awaitingLocation = true;
        }
    }

    private void stopLocationUpdates() {
        // Called from resetAndLoad as well as from onStop, so every fresh load removes the
        // listener and the timeout.
        locationManager.removeUpdates(locationListener);
        timeoutTimer.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nearby_snap_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tipsView = view.findViewById(R.id.tips);
        tipsText = (TextView) view.findViewById(R.id.tips_tv);
        closeView = (ImageView) view.findViewById(R.id.tips_close);

        /**
         * 打开系统设置
         */
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open system settings page.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        /**
         * 关闭
         */
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsView.setVisibility(View.GONE);
            }
        });
        // Hidden at first; requestLocation decides whether to show it.
        tipsView.setVisibility(View.GONE);

        /**
         * 实现下拉刷新效果
         */
        refreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.snap_recycler_view);
        layoutManager = new GridLayoutManager(getActivity(), 2);

        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer row (the last item, present only when the adapter has one) spans both
                // columns; each video takes one column.
                if (adapter.hasFooter() && position == (adapter.getItemCount() - 1)) {
                    return 2;
                }

                return 1;
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);

        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Splits a 1.5dp gap: each cell gets the full gap on top and half of it on its
                // inner side. At density 2.0 the gap is 3px, so a left cell gets right 1, a right
                // cell gets left 1 (1.5 truncated), and each cell gets top 3.
                int itemPosition = parent.getChildAdapterPosition(view);
                int column = itemPosition % 2;
                int row = itemPosition / 2;

                int horSpace = 0;
                int verSpace = 0;

                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getContext().getResources().getDisplayMetrics());
                if (column == 0) {
                    horSpace = 0;
                } else {
                    horSpace = (int) (px / 2);
                }
                verSpace = (int) px;

                outRect.set(horSpace, verSpace, column == 0 ? (int) (px / 2) : 0, 0);
            }
        };

        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);

        EmptyAdapter emptyAdapter = new EmptyAdapter();
        // Supplies the row shown while the adapter has no data.
        adapter.setEmptyView(emptyAdapter);

        /**
         * 加载回调
         */
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                // Requests the current value of page without resetting it, which appends the next
                // page.
                loadVideos();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestLocation();
            }
        });
        // Shows the spinner for the first load; both success and failure on page 1 clear it.
        refreshLayout.setRefreshing(true);
        requestLocation();
    }

    /**
     * Starts a fresh list: it stops location work, invalidates requests still in flight through
     * the generation, and loads page 1.
     */
    private void resetAndLoad() {
        stopLocationUpdates();
        awaitingLocation = false;
        loadGeneration++;
        page = 1;
        loadVideos();
    }

    /**
     * 加载列表
     */
    private void loadVideos() {
        // Builds, for example, "lbs/video?longitude=116.3&latitude=39.9&p=1&per=20"; without
        // stored coordinates only the paging part follows "?". Locale.US keeps the page numbers in
        // ASCII digits.
        String api = "lbs/video?";
        String arg = "";
        if (lastLon != null && lastLat != null) {
            arg = String.format("longitude=%s&latitude=%s&", lastLon, lastLat);
            api += arg;
        }
        api += String.format(Locale.US, "p=%d&per=%d", page, pageSize);
        final int generation = loadGeneration;
        ApiClient.request(getActivity(), UrlBuilder.build(getActivity(), api), new ApiClient.ApiCallback<ItemListResponse>(ItemListResponse.class) {
            @Override
            public void onSuccess(Context context, ItemListResponse response) {
                // A resetAndLoad happened after this request was sent, so its result belongs to an
                // abandoned list.
                if (generation != loadGeneration) {
                    return;
                }
                List<Snap> remoteVideos = response.data.items;

                if (videos == null) {
                    videos = new ArrayList<>();
                }
                // A missing item list is treated as an empty page.
                if (remoteVideos == null) {
                    remoteVideos = new ArrayList<>();
                }

                //刷新预处理
                if (page == 1) {
                    // Page 1 replaces the list and reports the returned count and the page size to
                    // refreshState; later pages append and report the same pair to
                    // updateLoadMoreState.
                    videos = remoteVideos;
                    adapter.refreshState(remoteVideos.size(), pageSize);
                } else {//加载更多预处理
                    videos.addAll(remoteVideos);
                    adapter.updateLoadMoreState(remoteVideos.size(), pageSize);
                }

                adapter.notifyDataSetChanged();

                // 完成加载/刷新
                if (page == 1) {
                    recyclerView.scrollToPosition(0);
                    refreshLayout.setRefreshing(false);
                }
                // Advanced only here, so a page that failed is requested again on the next load.
                page++;
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                super.onFailure(context, error);
                if (generation != loadGeneration) {
                    return;
                }

                // A failed later page sets the footer back to HAS_MORE so that loading more can
                // run again; a failed first page only stops the spinner and keeps the old items.
                if (page > 1) {
                    adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stored only when the host implements Listener; otherwise it stays null.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface Listener {

    }

    /**
     * 有数据
     */
    private class VideoAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_nearby_snap_grid_item, parent, false);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            // Positions index videos directly, because getDataCount reports the size of the same
            // list.
            Snap snap = videos.get(position);

            // The cover image comes from snap.avatarUrl and is loaded through this fragment.
            ImageLoader.loadThumbnailForFragment(
                    NearbySnapFragment.this,//使用fragment方式加载
                    snap.avatarUrl,
                    videoViewHolder.coverView);

            videoViewHolder.titleView.setText(MentionUtils.parseMentions(getContext(), snap.title));

            //加载头像
            ImageLoader.loadAvatarForActivity(NearbySnapFragment.this.getActivity(), snap.user.avatar, videoViewHolder.avatarView);
            videoViewHolder.nameView.setText(snap.user.name);

            //生成距离信息
            String distanceStr;
            // Distances below 1 are shown in metres, truncated: 0.4567 gives "456m". Others get
            // one decimal in km: 3.26 gives "3.3km". The km format uses the default locale, so the
            // decimal separator can vary.
            if (snap.distance < 1) {
                distanceStr = ((int) (snap.distance * 1000)) + "m";
            } else {
                distanceStr = String.format("%1.1fkm", snap.distance);
            }

            videoViewHolder.distanceView.setText(distanceStr);
        }

        @Override
        public int getDataCount() {
            // Zero until a page has arrived, which lets the adapter show the empty view.
            return videos == null ? 0 : videos.size();
        }

        /**
         * 当前Adapter类中的内部类
         */
        private class VideoViewHolder extends RecyclerView.ViewHolder {
            public ImageView coverView;
            public TextView titleView;

            public ImageView avatarView;
            public TextView nameView;
            public TextView distanceView;

            public VideoViewHolder(View itemView) {
                super(itemView);
                coverView = (ImageView) itemView.findViewById(R.id.cover);
                titleView = (TextView) itemView.findViewById(R.id.title);
                // Lets touches on mention links inside the title be handled.
                titleView.setOnTouchListener(new LinkTouchListener());

                avatarView = (ImageView) itemView.findViewById(R.id.avatar);
                nameView = (TextView) itemView.findViewById(R.id.name);
                distanceView = (TextView) itemView.findViewById(R.id.distance);

                /**
                 * 点击进入播放页
                 */
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Gives PlayActivity the current list, the clicked position, the base
                        // query with coordinates but without paging, the next page number and the
                        // page size.
                        String api = "lbs/video?";
                        if (lastLon != null && lastLat != null) {
                            api += String.format("longitude=%s&latitude=%s&", lastLon, lastLat);
                        }
                        PlayActivity.startList(getActivity(), videos, getAdapterPosition(), api, page, pageSize);
                    }
                });
            }
        }
    }

    /**
     * 无数据
     */
    private class EmptyAdapter extends ItemProvider {
        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            EmptyViewHolder emptyViewHolder = EmptyAdapter.this.createEmptyViewHolder(parent);
            return emptyViewHolder;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder) {
            EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
            EmptyAdapter.this.bindEmptyViewHolder(emptyViewHolder);
        }

        public EmptyViewHolder createEmptyViewHolder(ViewGroup parent) {
            // Inflates the static layout shown when there are no videos.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_nearby_snap_grid_item_empty, parent, false);
            EmptyViewHolder emptyViewHolder = new EmptyViewHolder(view);
            return emptyViewHolder;
        }

        /**
         * Nothing to bind; the empty row has no data.
         */
        public void bindEmptyViewHolder(EmptyViewHolder holder) {

        }
    }

    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public void reload() {
        // Ignored while a refresh is running, so repeated calls do not start overlapping location
        // lookups.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
            requestLocation();
        }
    }
}
