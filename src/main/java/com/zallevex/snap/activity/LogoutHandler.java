/*
 * Runs a sign-out in three steps. logout shows a spinner that cannot be cancelled, then posts
 * message 1001 to this handler, and handleMessage replaces the push tags with the single tag
 * "offline" through JPushInterface.setTags. The result arrives in aliasCallback: code 0 clears the
 * stored session, closes the spinner and restarts at EntryActivity in a fresh task. Any other code
 * closes the spinner and shows a toast, leaving the session in place. The activity and the dialog
 * are shared by all three steps.
 */
package com.zallevex.snap.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.ToastHelper;

import java.util.HashSet;
import java.util.Set;

public class LogoutHandler extends Handler {
    private static final String TAG = LogoutHandler.class.getSimpleName();
    private FragmentActivity activity;
    private ProgressDialog progressDialog;

    /**
     * Receives the setTags result. Code 0 is success, 6002 gets its own fixed toast text, and any
     * other code is logged and shown with its number.
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    Log.i(TAG, "Set alias success");
                    // The session is cleared only on success, so a failed tag update leaves the
                    // user signed in.
                    PrefsHelper.clearSession(activity);
                    dismissDialog();
                    // Launch entry activity only when we successfully set the alias
                    activity.startActivity(new Intent(activity, EntryActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    break;
                case 6002:
                    Log.i(TAG, "Failed to set alias and tags due to timeout. Try again after 60s.");
                    dismissDialog();
                    ToastHelper.showShortToast(activity, "Failed to set alias and tags due to timeout. Try again after 60s.");
                    break;
                default:
                    String logs = "Failed to set alias with errorCode = " + code;
                    Log.e(TAG, logs);
                    dismissDialog();
                    ToastHelper.showShortToast(activity, logs);
            }
        }
    };

    public LogoutHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * The screen may have been destroyed meanwhile, say by a rotation; its dialog has lost its
     * window then and must not be dismissed.
     */
    private void dismissDialog() {
        if (!activity.getSupportFragmentManager().isDestroyed()) {
            progressDialog.dismiss();
        }
    }

    public void logout() {
        // The dialog is built on the first call and reused after that, so repeated logouts show
        // the same dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在退出登录…");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();

        // Posting the message instead of calling handleMessage directly lets show() return first.
        // The tag request then runs from this handler's message queue.
        sendMessage(obtainMessage(1001));
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 1001:
                Log.d(TAG, "Set alias in handler.");
                Set<String> tags = new HashSet<>();
                tags.add("offline");
                // The push library gets the application context, not the activity.
                JPushInterface.setTags(activity.getApplication(), tags, aliasCallback);
                break;
            default:
                Log.i(TAG, "Unhandled msg - " + msg.what);
        }
    }
}
