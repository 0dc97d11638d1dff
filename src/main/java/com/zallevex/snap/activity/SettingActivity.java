/*
 * Runs the settings screen: it shows and clears the cache size, shows the app name and version,
 * opens the statement screen, and logs out after a confirmation dialog. The LogoutHandler is
 * created in onCreate and used only when the logout is confirmed.
 */
package com.zallevex.snap.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.zallevex.snap.App;
import com.zallevex.snap.R;
import com.zallevex.snap.util.CacheUtils;
import com.zallevex.snap.util.ColorUtils;

import ui.statusbar.StatusBarUtils;

public class SettingActivity extends BaseActivity {

    private static final String TAG = SettingActivity.class.getSimpleName();

    private LogoutHandler session;
    private TextView cacheSizeText;
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        session = new LogoutHandler(activity);

        cacheSizeText = findViewById(R.id.cache_size);
        refreshCacheSize();
        findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the image loader's memory cache on the calling thread and its disk cache
                // on a new background thread. It then clears the app cache through CacheUtils and
                // redisplays the size.
                com.zallevex.snap.ImageLoader.get(activity).clearMemory();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        com.zallevex.snap.ImageLoader.get(activity).clearDiskCache();
                    }
                }).start();
                CacheUtils.clearCache(activity);
                refreshCacheSize();
            }
        });
        versionText = findViewById(R.id.version_desc);
        App app = (App)activity.getApplication();
        // Name and version come from the App instance; the second line is fixed contact text.
        versionText.setText(String.format("%s %s\nsupport@contact.example", app.getAppName(), app.getVersionName()));

        findViewById(R.id.statement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, StatementActivity.class));
            }
        });
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLogout();
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        StatusBarUtils.setColor(activity, ColorUtils.getColor(activity, R.color.colorTitleBg));
    }

    /**
     * Any exception thrown while computing the size is caught, and a fallback text is shown
     * instead.
     */
    private void refreshCacheSize() {
        try {
            cacheSizeText.setText(CacheUtils.getCacheSize(activity));
        } catch (Exception e) {
            e.printStackTrace();
            cacheSizeText.setText("unkown");
        }
    }

    /**
     * Only the positive button calls session.logout(). Both buttons dismiss the dialog, and
     * cancelling changes nothing.
     */
    private void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("确定要退出当前账号吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                session.logout();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
