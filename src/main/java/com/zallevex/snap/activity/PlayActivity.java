/*
 * Plays snaps full screen in portrait. The caller's list of snaps travels as JSON in the intent,
 * is parsed back in onCreate, and the snap at the given position is handed to a PlaybackFragment.
 * Three builder pairs set mode 1 for a single snap, mode 2 for a page-based list and mode 3 for a
 * score-based list, each with its own paging extras. As host of the playback fragment, it shares
 * to QQ through a lazily created Tencent instance whose results return via onActivityResult into
 * one listener. It also keeps the mobile-data playback choice in session preferences.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.R;
import com.zallevex.snap.fragment.PlayListFragment;
import com.zallevex.snap.fragment.PlaybackFragment;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.util.QqShareHelper;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

public class PlayActivity extends BaseActivity implements PlayListFragment.PlayListHost, PlaybackFragment.OnFragmentInteractionListener {
    private List<Snap> snaps;
    private int position;
    private String snapListJson;
    /**
     * Defaults hold only when the intent has no extras; otherwise each field is read from its own
     * extra in onCreate.
     */
    private int mode = 1;
    private boolean hideMenu = false;
    private String url;
    private int page = 1;
    private String score = "0";
    private int pageSize = 20;
    public Tencent tencent;

    /**
     * Wraps the one snap in a one-element array, so onCreate parses the same list JSON in every
     * mode.
     */
    public static Intent buildSingleIntent(Context c, Snap snap, int position) {
        return new Intent(c, PlayActivity.class)
                .putExtra("arg_mode", 1)
                .putExtra("arg_snap_list_json", ApiClient.getGson().toJson(new Snap[] { snap }))
                .putExtra("arg_position", position);
    }

    public static void startSingle(Context c, Snap snap, int position) {
        c.startActivity(buildSingleIntent(c, snap, position));
    }

    /**
     * Mode 2 adds the source url, the current page and the page size, which onCreate keeps in
     * fields.
     */
    public static Intent buildListIntent(Context c, List<Snap> snaps, int position, String url, int page, int pageSize) {
        return new Intent(c, PlayActivity.class)
                .putExtra("arg_mode", 2)
                .putExtra("arg_snap_list_json", ApiClient.getGson().toJson(snaps))
                .putExtra("arg_position", position)
                .putExtra("arg_url", url)
                .putExtra("arg_page", page)
                .putExtra("arg_page_size", pageSize);
    }

    public static void startList(Context c, List<Snap> snaps, int position, String url, int page, int pageSize) {
        c.startActivity(buildListIntent(c, snaps, position, url, page, pageSize));
    }

    /**
     * Mode 3 carries a score string where mode 2 carries a page number.
     */
    public static Intent buildScoreIntent(Context c, List<Snap> snaps, int position, String url, String score, int pageSize) {
        return new Intent(c, PlayActivity.class)
                .putExtra("arg_mode", 3)
                .putExtra("arg_snap_list_json", ApiClient.getGson().toJson(snaps))
                .putExtra("arg_position", position)
                .putExtra("arg_url", url)
                .putExtra("arg_score", score)
                .putExtra("arg_page_size", pageSize);
    }

    public static void startScore(Context c, List<Snap> snaps, int position, String url, String score, int pageSize) {
        c.startActivity(buildScoreIntent(c, snaps, position, url, score, pageSize));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_play);
        Bundle extras = getIntent().getExtras();
        // Without extras the field defaults stay, and since snapListJson then stays null, the
        // activity finishes a few lines below.
        if (extras != null) {
            mode = extras.getInt("arg_mode", 1);
            snapListJson = extras.getString("arg_snap_list_json");
            position = extras.getInt("arg_position", 0);
            url = extras.getString("arg_url");
            page = extras.getInt("arg_page", 1);
            // getString has no default here, so an intent without arg_score leaves score null
            // rather than "0".
            score = extras.getString("arg_score");
            pageSize = extras.getInt("arg_page_size", 20);
            // None of the builders above set arg_hide_menu, so hideMenu is false unless a caller
            // adds that extra itself.
            hideMenu = extras.getBoolean("arg_hide_menu", false);
        }
        if (!TextHelper.isEmpty(snapListJson)) {
            // The TypeToken keeps the List<Snap> element type, which a plain class literal cannot
            // express because of type erasure.
            snaps = ApiClient.getGson().fromJson(snapListJson, new TypeToken<List<Snap>>() {}.getType());
        }
        // finish does not stop onCreate, so the return is needed to skip adding a fragment for a
        // missing or empty list.
        if (snaps == null || snaps.isEmpty()) {
            finish();
            return;
        }
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // On recreation the fragment manager restores the playback fragment, so one is added only
        // on a fresh start.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, PlaybackFragment.newInstance(snaps.get(position), position, hideMenu));
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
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
     * Created once, on the first share, from the application context so it does not hold this
     * activity; the same instance is reused for later shares and released in onDestroy.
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
        // Forwards every result to the Tencent SDK so that the outcome of a QQ share reaches
        // tencentListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, tencentListener);
    }

    @Override
    public void share(String title, String content, String imageUrl) {
        QqShareHelper.shareToQq(activity, getTencent(activity), title, content, imageUrl, tencentListener);
    }

    @Override
    public boolean isMobileDataAllowed() {
        // True only after allowMobileData(true) has been stored; the default is false when nothing
        // was saved.
        return PrefsHelper.getSessionPrefs(activity).getBoolean("close_wifi_alert", false);
    }

    @Override
    public void allowMobileData(boolean allowed) {
        SharedPreferences.Editor editor = PrefsHelper.getSessionEditor(activity);
        // apply writes the session preference in the background, so the call returns before the
        // value reaches storage.
        editor.putBoolean("close_wifi_alert", allowed).apply();
    }

    /**
     * Success and cancel are ignored; only an error from the share shows a toast.
     */
    private IUiListener tencentListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
        }

        @Override
        public void onError(UiError uiError) {
            ToastHelper.showShortToast(activity, "onError");
        }

        @Override
        public void onCancel() {

        }
    };
}
