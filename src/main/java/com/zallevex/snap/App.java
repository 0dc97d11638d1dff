/*
 * Application startup: onCreate copies the manifest meta-data into preferences, then sets up the
 * stat service, push and bug reporting, each of which takes its flags and keys from AppConfig; the
 * copy step runs first. The remaining public methods read the app label and version from the
 * package manager.
 */
package com.zallevex.snap;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jpush.android.api.JPushInterface;

import com.bugtags.library.Bugtags;
import com.bugtags.library.BugtagsOptions;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.tencent.stat.common.StatLogger;

public class App extends Application {
    /**
     * Logger used only when the stat service fails to start.
     */
    private static StatLogger logger = new StatLogger("MTADemon");
    @Override
    public void onCreate() {
        super.onCreate();
        //加载常量
        loadManifestMetaData();

        initStatistics();
        initPush();
        initBugtags();
    }

    private void initBugtags() {
        // Starts only when enabled; the filter pattern (.*) matches every URL, so all network
        // requests are tracked.
        if (AppConfig.isBugtagsEnabled(this)) {
            BugtagsOptions options = new BugtagsOptions.Builder()
                    .trackingLocation(true)//是否获取位置
                    .trackingCrashLog(true)//是否收集crash
                    .trackingConsoleLog(true)//是否收集控制台日志
                    .trackingUserSteps(true)//是否跟踪用户步骤
                    .trackingNetworkURLFilter("(.*)")//自定义网络请求跟踪的URL规则，使用正则表达式
                    .build();
            Bugtags.start(AppConfig.getBugtagsAppkey(this), this, 2, options);
        }
    }

    /**
     * manifest的meta-data 資料加載到 preference中
     */
    private void loadManifestMetaData() {
        try {
            // GET_META_DATA is needed, otherwise metaData is not filled in.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // getBoolean returns false for a missing key, so an absent DEBUG or BUGTAGS_ENABLED
            // reads as off.
            boolean debug = appInfo.metaData.getBoolean("DEBUG");
            String apiBaseUrl = appInfo.metaData.getString("API_BASE_URL");
            String apiVersion = appInfo.metaData.getString("API_VERSION");
            String wapurl = appInfo.metaData.getString("WAP_URL");
            String pictureurl = appInfo.metaData.getString("PICTURE_URL");

            String mtaAppkey = appInfo.metaData.getString("MTA_APPKEY");
            String mtaInstallChannel = appInfo.metaData.getString("MTA_INSTALL_CHANNEL");

            String weixinAppid = appInfo.metaData.getString("WEIXIN_APPID");
            // Every "tencent" substring is removed, so "tencent123" is stored as "123".
            String qqAppid = appInfo.metaData.getString("QQ_APPID").replace("tencent", "");

            boolean bugtagsEnabled = appInfo.metaData.getBoolean("BUGTAGS_ENABLED");
            String bugtagsAppkey = appInfo.metaData.getString("BUGTAGS_APPKEY");

            SharedPreferences.Editor mEditor = PrefsHelper.getNormalEditor(this);
            mEditor.putBoolean("config_debug", debug);
            mEditor.putString("config_api_base_url", apiBaseUrl);
            mEditor.putString("config_api_version", apiVersion);
            mEditor.putString("config_wapurl", wapurl);
            mEditor.putString("config_pictureurl", pictureurl);
            mEditor.putString("config_mta_appkey", mtaAppkey);
            mEditor.putString("config_mta_install_channel", mtaInstallChannel);
            mEditor.putString("config_weixin_appid", weixinAppid);
            mEditor.putString("config_qq_appid", qqAppid);
            mEditor.putBoolean("config_bugtags_enabled", bugtagsEnabled);
            mEditor.putString("config_bugtags_appkey", bugtagsAppkey);
            // commit writes synchronously, so the values are stored before the init methods run.
            mEditor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, nothing is written to preferences and startup carries
            // on.
            e.printStackTrace();
        }
    }

    private void initStatistics() {
        // Debug builds batch reports and leave exceptions uncaught by the stat service; release
        // builds report at launch and let it catch exceptions automatically.
        if (AppConfig.isDebug(this)) {
            StatConfig.setDebugEnable(true);
            StatConfig.setAutoExceptionCaught(false);
            StatConfig.setStatSendStrategy(StatReportStrategy.BATCH);
        } else {
            StatConfig.setDebugEnable(false);
            StatConfig.setAutoExceptionCaught(true);
            StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
        }
        StatConfig.setInstallChannel(this, AppConfig.getMtaInstallChannel(this));

        try {
            StatService.startStatService(this, AppConfig.getMtaAppkey(this), "3.1.4");
        } catch (MtaSDkException e) {
            // MTA初始化失败
            logger.error("MTA start failed.");
            logger.error("e");
        }
    }

    private void initPush() {
        JPushInterface.setDebugMode(AppConfig.isDebug(this));
        JPushInterface.init(this);
    }

    /**
     * 获得程序名称
     *
     * @return 应用名称 获取不到时返回 "(●'◡'●)"
     */
    public String getAppName() {
        // Fallback label returned when the lookup below fails.
        String appName = "(\u25cf'\u25e1'\u25cf)";
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            // getApplicationLabel returns a CharSequence; any exception, including a failed cast,
            // leaves the fallback in place.
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
        }
        return appName;
    }

    /**
     * 根据清单文件获取版本 名称
     *
     * @return "版本名"
     */
    public String getVersionName() {
        // Read from the PackageInfo looked up below, which is fetched afresh on every call.
        return getPackageInfo().versionName;
    }

    /**
     * 根据清单文件获取版本 号
     *
     * @return "版本号"
     */
    public int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    /**
     * @return 包
     */
    private PackageInfo getPackageInfo() {
        // Stays null if the lookup throws; the exception is only printed.
        PackageInfo pi = null;

        try {
            PackageManager pm = getPackageManager();
            pi = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }
}
