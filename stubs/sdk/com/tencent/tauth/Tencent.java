// Stand-in for the Tencent QQ open SDK (com.tencent.tauth.Tencent): not the real SDK. Only the
// members the app calls.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;

public class Tencent {
    /**
     * appId and context are ignored in this stub, unlike the QQ SDK, whose instance is bound to
     * them.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * QQ takes the share (title, summary, targetUrl, ...), logged under the tag "Tencent" with its
     * title and link, and answers the listener as it does after a share went out, with
     * {"ret":0}, on the main thread.
     */
    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        Log.i("Tencent", "share to QQ: " + params.getString("title") + " " + params.getString("targetUrl"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new JSONObject(Collections.singletonMap("ret", 0)));
            }
        });
    }

    /**
     * The share is answered directly by {@link #shareToQQ(Activity, Bundle, IUiListener)}, so no QQ
     * activity result ever arrives here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /** The stand-in holds no QQ connection, so there is nothing to release. */
    public void releaseResource() {
    }
}
