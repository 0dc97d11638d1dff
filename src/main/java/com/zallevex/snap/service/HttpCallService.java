/*
 * Runs HTTP GET and POST requests off the caller's thread by packing a URL, and for POST a Bundle
 * of parameters, into an intent that the worker thread dispatches on its action. GET requests are
 * routed by URL prefix. Three known endpoints get typed callbacks that store the response in app
 * config or preferences, and any other URL is fetched with no callback. POSTs turn the bundle into
 * key/value pairs and are sent with no callback, so their results are not read. Intents with no
 * recognised action are ignored.
 */
package com.zallevex.snap.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;

import com.zallevex.snap.model.AdvertResponse;
import com.zallevex.snap.model.SharePreviewResponse;
import com.zallevex.snap.model.VersionResponse;
import com.zallevex.snap.model.Advert;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class HttpCallService extends IntentService {
    private static final String ACTION_GET = "com.zallevex.snap.service.action.GET";
    private static final String ACTION_POST = "com.zallevex.snap.service.action.POST";

    private static final String EXTRA_URL = "com.zallevex.snap.service.extra.URL";
    private static final String EXTRA_PARAMS = "com.zallevex.snap.service.extra.PARAMS";

    /**
     * The URL must contain "?token=", because fetchAndDispatch cuts it at that marker and
     * substring(0, -1) throws when the marker is absent.
     */
    public static void startGet(Context context, String url) {
        Intent intent = new Intent(context, HttpCallService.class);
        intent.setAction(ACTION_GET);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }

    public static void startPost(Context context, String url, Bundle params) {
        Intent intent = new Intent(context, HttpCallService.class);
        intent.setAction(ACTION_POST);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PARAMS, params);
        context.startService(intent);
    }

    public HttpCallService() {
        super("HttpCallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The action chosen by startGet or startPost selects the handler; the same URL extra
            // is read in both branches.
            final String action = intent.getAction();
            if (ACTION_GET.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_URL);
                fetchAndDispatch(url);
            } else if (ACTION_POST.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_URL);
                final Bundle params = intent.getBundleExtra(EXTRA_PARAMS);
                postParams(url, params);
            }
        }
    }

    // Picks the response handler by comparing the URL up to its token query.
    private void fetchAndDispatch(final String url) {
        // Example: for ".../config?token=abc" the prefix is ".../config". The branches are tried
        // in order, and the first built endpoint URL that begins with this prefix decides which
        // response type is parsed.
        int start = url.indexOf("?token=");
        // Only the part before the token is compared with the start of the built URL, so matching
        // also assumes both URLs put the token at the same position.
        if (UrlBuilder.build(this, "config").startsWith(url.substring(0, start))) {
            // Config response: the share page URL and the picture URL are stored in AppConfig.
            // Errors are ignored, so the values stored earlier stay.
            ApiClient.get(this, url, new ApiClient.ApiCallback<SharePreviewResponse>(SharePreviewResponse.class) {
                @Override
                public void onSuccess(Context context, SharePreviewResponse response) {
                    SharePreviewResponse.SharePreview sharePreview = response.data;
                    AppConfig.setWapUrl(context, sharePreview.wapUrl);
                    AppConfig.setPictureUrl(context, sharePreview.pictureUrl);
                }

                @Override
                public void onError(Context context, ApiClient.ApiError error) {
                }
            });
        } else if (UrlBuilder.build(this, "config/update/android").startsWith(url.substring(0, start))) {
            // Update check: the four fields are stored in AppConfig, where other code can compare
            // the version with the installed one; failures leave the old values.
            ApiClient.get(this, url, new ApiClient.ApiCallback<VersionResponse>(VersionResponse.class) {
                @Override
                public void onSuccess(Context context, VersionResponse response) {
                    VersionResponse.VersionInfo verInfo = response.data;
                    AppConfig.setVersionCode(context, verInfo.versionCode);
                    AppConfig.setVersionName(context, verInfo.versionName);
                    AppConfig.setDescription(context, verInfo.description);
                    AppConfig.setDownloadUrl(context, verInfo.downloadUrl);
                }

                @Override
                public void onError(Context context, ApiClient.ApiError error) {
                }
            });
        } else if (UrlBuilder.build(this, "advert/startup").startsWith(url.substring(0, start))) {
            ApiClient.get(this, url, new ApiClient.ApiCallback<AdvertResponse>(AdvertResponse.class) {
                @Override
                public void onSuccess(Context context, AdvertResponse response) {
                    Advert ad = response.data;
                    // A null advert writes null for "launch_ad", which SharedPreferences treats as
                    // a removal, so an advert from an earlier launch is not shown again.
                    if (ad != null) {
                        // The advert is stored as JSON from the shared Gson instance, so a reader
                        // can restore it with the same instance.
                        PrefsHelper.getNormalEditor(context).putString("launch_ad", ApiClient.getGson().toJson(ad)).apply();
                    } else {
                        PrefsHelper.getNormalEditor(context).putString("launch_ad", null).apply();
                    }
                }

                @Override
                public void onError(Context context, ApiClient.ApiError error) {

                }
            });
        } else {
            // Any other GET is fired with a null callback; its response is not used here.
            ApiClient.get(this, url, null);
        }
    }

    private void postParams(String url, Bundle params) {
        // A null bundle yields an empty list, so the POST is still sent, without form parameters.
        List<Pair<String, String>> paramList = new ArrayList<>();
        if (params != null) {
            for (String key : params.keySet()) {
                // Bundle.getString returns null for a value that is not a String, so only string
                // extras carry a real value.
                paramList.add(new Pair<>(key, params.getString(key)));
            }
        }
        ApiClient.post(this, url, paramList, null);
    }
}
