package com.zallevex.snap.util.net;

import android.content.Context;

import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;

/**
 * Builds API URLs: base URL + API version + "/" + path, with the session's access token as the
 * "token" query parameter ("" when logged out).
 */
public class UrlBuilder {

    public static String build(Context context, String path) {
        String token = PrefsHelper.getSessionPrefs(context).getString("access_token", "");
        // A path that already has a query gets "&" instead, so "feed?page=2" ends in
        // "feed?page=2&token=…".
        return AppConfig.getApiBaseUrl(context) + AppConfig.getApiVersion(context) + "/" + path
                + (path.contains("?") ? "&" : "?") + "token=" + token;
    }

    /**
     * Same result as build; kept under other names for callers that use them.
     */
    public static String buildUrl(Context context, String path) {
        return build(context, path);
    }

    public static String fullUrl(Context context, String path) {
        return build(context, path);
    }
}
