/*
 * A process-wide cache over the app's normal prefs file for server-supplied settings and update
 * info. Each getter reads its key from disk only while its static field is still null, falling
 * back to "", 0 or false, and returns the cached value after that. Setters update the cache first
 * and then write the key with a synchronous commit, so a value read back in the same process is
 * the new one even before the disk write finishes. Keys that have only a getter are read-only
 * here, and init clears just the four update-related values.
 */
package com.zallevex.snap.prefs;

import android.content.Context;

public class AppConfig {
    
    /**
     * Every cached field is a boxed type or reference, so null means "not loaded yet"; a stored
     * false or 0 counts as loaded and is not read again.
     */
    private static Boolean debug;
    
    private static String versionName;
    private static Integer versionCode;
    private static String description;
    private static String downloadUrl;
    private static String apiVersion;
    private static String apiBaseUrl;
    private static String wapUrl;
    private static String pictureUrl;
    private static String mtaAppkey;
    private static String mtaInstallChannel;
    private static String weixinAppid;
    private static String qqAppid;
    private static Boolean bugtagsEnabled;
    private static String bugtagsAppkey;
    
    /**
     * Resets the stored version info.
     */
    public static void init(Context context) {
        // Afterwards getVersionCode gives 0 and the version name, description and download URL
        // getters give "", through four separate synchronous commits.
        setVersionCode(context, 0);
        setVersionName(context, "");
        setDescription(context, "");
        setDownloadUrl(context, "");
    }
    
    public static String getWapUrl(Context context) {
        // Lazy load: only the first call reads the file, so a change made to this key without
        // going through setWapUrl is not seen until the process restarts; the same holds for every
        // getter below.
        if (wapUrl == null) {
            wapUrl = PrefsHelper.getNormalPrefs(context).getString("config_wapurl", "");
        }
        return wapUrl;
    }
    
    public static void setWapUrl(Context context, String wapUrl) {
        // A null argument is cached as "", so later getWapUrl calls in this process return ""
        // rather than null.
        AppConfig.wapUrl = (wapUrl == null ? "" : wapUrl);
        PrefsHelper.getNormalEditor(context).putString("config_wapurl", wapUrl).commit();
    }
    
    public static String getPictureUrl(Context context) {
        if (pictureUrl == null) {
            pictureUrl = PrefsHelper.getNormalPrefs(context).getString("config_pictureurl", "");
        }
        return pictureUrl;
    }
    
    public static void setPictureUrl(Context context, String pictureUrl2) {
        pictureUrl = (pictureUrl2 == null ? "" : pictureUrl2);
        PrefsHelper.getNormalEditor(context).putString("config_pictureurl", pictureUrl2).commit();
    }
    
    public static Integer getVersionCode(Context context) {
        if (versionCode == null) {
            versionCode = PrefsHelper.getNormalPrefs(context).getInt(KEY_VERSION_CODE, 0);
        }
        return versionCode;
    }
    
    public static void setVersionCode(Context context, Integer versionCode) {
        AppConfig.versionCode = versionCode;
        // commit writes on the calling thread and its success flag is ignored; the cached value
        // has already been replaced.
        PrefsHelper.getNormalEditor(context).putInt(KEY_VERSION_CODE, versionCode).commit();
    }
    
    public static String getVersionName(Context context) {
        if (versionName == null) {
            versionName = PrefsHelper.getNormalPrefs(context).getString(KEY_VERSION_NAME, "");
        }
        return versionName;
    }
    
    public static void setVersionName(Context context, String versionName) {
        AppConfig.versionName = versionName;
        PrefsHelper.getNormalEditor(context).putString(KEY_VERSION_NAME, versionName).commit();
    }
    
    public static String getDescription(Context context) {
        if (description == null) {
            description = PrefsHelper.getNormalPrefs(context).getString(KEY_DESCRIPTION, "");
        }
        return description;
    }
    
    public static void setDescription(Context context, String description) {
        AppConfig.description = description;
        PrefsHelper.getNormalEditor(context).putString(KEY_DESCRIPTION, description).commit();
    }
    
    public static String getDownloadUrl(Context context) {
        if (downloadUrl == null) {
            downloadUrl = PrefsHelper.getNormalPrefs(context).getString(KEY_DOWNLOAD_URL, "");
        }
        return downloadUrl;
    }
    
    public static void setDownloadUrl(Context context, String downloadUrl) {
        AppConfig.downloadUrl = downloadUrl;
        PrefsHelper.getNormalEditor(context).putString(KEY_DOWNLOAD_URL, downloadUrl).commit();
    }
    
    /**
     * Getters from here through getBugtagsAppkey have no setter in this class, so their values
     * come only from whatever has written the normal prefs file; a missing key gives false here
     * and "" for the strings.
     */
    public static boolean isDebug(Context context) {
        if (debug == null) {
            debug = PrefsHelper.getNormalPrefs(context).getBoolean(KEY_DEBUG, false);
        }
        return debug;
    }
    
    public static String getApiVersion(Context context) {
        if (apiVersion == null) {
            apiVersion = PrefsHelper.getNormalPrefs(context).getString(KEY_API_VERSION, "");
        }
        return apiVersion;
    }
    
    public static String getApiBaseUrl(Context context) {
        if (apiBaseUrl == null) {
            apiBaseUrl = PrefsHelper.getNormalPrefs(context).getString(KEY_API_BASE_URL, "");
        }
        return apiBaseUrl;
    }
    
    public static String getMtaAppkey(Context context) {
        if (mtaAppkey == null) {
            mtaAppkey = PrefsHelper.getNormalPrefs(context).getString(KEY_MTA_APPKEY, "");
        }
        return mtaAppkey;
    }
    
    public static String getMtaInstallChannel(Context context) {
        if (mtaInstallChannel == null) {
            mtaInstallChannel = PrefsHelper.getNormalPrefs(context).getString(KEY_MTA_INSTALL_CHANNEL, "");
        }
        return mtaInstallChannel;
    }
    
    public static String getWeixinAppid(Context context) {
        if (weixinAppid == null) {
            weixinAppid = PrefsHelper.getNormalPrefs(context).getString(KEY_WEIXIN_APPID, "");
        }
        return weixinAppid;
    }
    
    public static String getQqAppid(Context context) {
        if (qqAppid == null) {
            qqAppid = PrefsHelper.getNormalPrefs(context).getString(KEY_QQ_APPID, "");
        }
        return qqAppid;
    }
    
    public static boolean isBugtagsEnabled(Context context) {
        if (bugtagsEnabled == null) {
            bugtagsEnabled = PrefsHelper.getNormalPrefs(context).getBoolean(KEY_BUGTAGS_ENABLED, false);
        }
        return bugtagsEnabled;
    }
    
    public static String getBugtagsAppkey(Context context) {
        if (bugtagsAppkey == null) {
            bugtagsAppkey = PrefsHelper.getNormalPrefs(context).getString(KEY_BUGTAGS_APPKEY, "");
        }
        return bugtagsAppkey;
    }
    
    /**
     * Key names in the normal prefs file; the web page and picture URLs use the literal keys
     * config_wapurl and config_pictureurl instead of constants.
     */
    private static final String KEY_VERSION_NAME = "config_version_name";
    private static final String KEY_VERSION_CODE = "config_version_code";
    private static final String KEY_DESCRIPTION = "config_description";
    private static final String KEY_DOWNLOAD_URL = "config_download_url";
    private static final String KEY_DEBUG = "config_debug";
    private static final String KEY_API_VERSION = "config_api_version";
    private static final String KEY_API_BASE_URL = "config_api_base_url";
    private static final String KEY_MTA_APPKEY = "config_mta_appkey";
    private static final String KEY_MTA_INSTALL_CHANNEL = "config_mta_install_channel";
    private static final String KEY_WEIXIN_APPID = "config_weixin_appid";
    private static final String KEY_QQ_APPID = "config_qq_appid";
    private static final String KEY_BUGTAGS_ENABLED = "config_bugtags_enabled";
    private static final String KEY_BUGTAGS_APPKEY = "config_bugtags_appkey";
    
}
