/*
 * Carries a login through to a saved session. WeChat sign-in can start from an auth code, which
 * fetchWechatUser exchanges for the profile, or from a profile already set, which signInWithWechat
 * sends. The server's user record then goes to handleLoginResult, which posts message 1001 to this
 * Handler. handleMessage registers the user id as the push alias with tags, and only a success
 * result saves preferences and opens the next screen. The fields loginResult and progressDialog
 * are set before the message is posted so the later asynchronous callbacks can reach them.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.App;
import com.zallevex.snap.dialog.ProgressDialogFragment;
import com.zallevex.snap.model.AuthenticatedUser;
import com.zallevex.snap.model.LoginResponse;
import com.zallevex.snap.model.WechatUserResponse;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.LoginRequest;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.wxapi.WeChatHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginHandler extends Handler {
    private final static String TAG = LoginHandler.class.getSimpleName();
    private FragmentActivity activity;

    /**
     * Holds the latest user record from the server; saveLoginState reads every field from it, so
     * it must be set before message 1001 is handled.
     */
    private AuthenticatedUser loginResult;
    /**
     * The dialog shown for the whole login. It is set by handleLoginResult or fetchWechatUser and
     * dismissed by the error callbacks, the failed alias results and saveLoginState, so it must be
     * non-null by then.
     */
    private ProgressDialogFragment progressDialog;

    public LoginHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores the user and dialog, then posts message 1001 carrying user.id; handleMessage later
     * casts msg.obj to String, so the id must be a String.
     */
    public void handleLoginResult(AuthenticatedUser user, ProgressDialogFragment dialog) {
        loginResult = user;
        progressDialog = dialog;
        sendMessage(obtainMessage(1001, user.id));
    }

    /**
     * Shows a new progress dialog and posts the pending WeChat auth code. On success the returned
     * profile goes into WeChatHelper.callback, and signInWithWechat continues with the same
     * dialog.
     */
    public void fetchWechatUser() {
        progressDialog = ProgressDialogFragment.newInstance("正在登录…");
        progressDialog.show(activity.getSupportFragmentManager(), "progress");

        List<Pair<String, String>> parameterPairs = new ArrayList<>();
        String code = WeChatHelper.authCode;
        // The static code is cleared once read, so a second call sends null instead of reusing
        // this code.
        WeChatHelper.authCode = null;
        parameterPairs.add(new Pair<>("code", code));
        ApiClient.post(activity, UrlBuilder.buildUrl(activity, "fetch/wechat/user"), parameterPairs,
                new ApiClient.ApiCallback<WechatUserResponse>(WechatUserResponse.class) {
                    @Override
                    public void onSuccess(Context activity, WechatUserResponse response) {
                        WeChatHelper.callback = response.data;
                        signInWithWechat();
                    }

                    @Override
                    public void onError(Context activity, ApiClient.ApiError error) {
                        // On failure the dialog is closed after base error handling, and no
                        // sign-in request is made.
                        super.onError(activity, error);
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Reuses progressDialog if there is one, showing it again only when it is not already
     * attached; with no dialog, no progress is shown. Every profile field is read from
     * WeChatHelper.callback, so it must be set before this call.
     */
    public void signInWithWechat() {
        if (progressDialog != null) {
            if (!progressDialog.isAdded()) {
                progressDialog.show(activity.getSupportFragmentManager(), "progress");
            }
        }

        List<Pair<String, String>> parameterPairs = new ArrayList<>();
        parameterPairs.add(new Pair<>("openid", WeChatHelper.callback.openId));
        parameterPairs.add(new Pair<>("nickname", WeChatHelper.callback.nickname));
        parameterPairs.add(new Pair<>("sex", WeChatHelper.callback.sex));
        parameterPairs.add(new Pair<>("language", WeChatHelper.callback.language));
        parameterPairs.add(new Pair<>("city", WeChatHelper.callback.city));
        parameterPairs.add(new Pair<>("province", WeChatHelper.callback.province));
        parameterPairs.add(new Pair<>("country", WeChatHelper.callback.country));
        parameterPairs.add(new Pair<>("headimgurl", WeChatHelper.callback.avatarUrl));
        parameterPairs.add(new Pair<>("privilege", WeChatHelper.callback.privilege));
        parameterPairs.add(new Pair<>("unionid", WeChatHelper.callback.unionId));
        ApiClient.post(activity, UrlBuilder.buildUrl(activity, "user/wechatsignin"), parameterPairs,
                new ApiClient.ApiCallback<LoginResponse>(LoginResponse.class) {
                    @Override
                    public void onSuccess(Context activity, LoginResponse response) {
                        loginResult = response.data;
                        // Goes through handleLoginResult like any other login, keeping the current
                        // dialog.
                        handleLoginResult(loginResult, progressDialog);
                    }

                    @Override
                    public void onError(Context activity, ApiClient.ApiError error) {
                        progressDialog.dismiss();
                        super.onError(activity, error);
                    }
                });
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1001:
                Log.d(TAG, "Set alias in handler.");
                Set<String> tags = new HashSet<>();
                tags.add("online");
                tags.add(String.format("version%s", ((App) activity.getApplication()).getVersionName()));
                JPushInterface.setAliasAndTags(
                        activity.getApplication(),
                        (String) msg.obj,
                        tags,
                        new TagAliasCallback() {
                            @Override
                            public void gotResult(int code, String alias, Set<String> tags) {
                                switch (code) {
                                    case 0:
                                        Log.i(TAG, "Set alias success");
                                        saveLoginState();
                                        break;

                                    // Logged as a timeout; the user gets a toast with the same
                                    // text, and nothing is saved.
                                    case 6002:
                                        Log.i(TAG, "Failed to set alias and tags due to timeout. Try again after 60s.");
                                        progressDialog.dismiss();
                                        ToastHelper.showShortToast(activity.getApplicationContext(),
                                                "Failed to set alias and tags due to timeout. Try again after 60s.");
                                        break;

                                    default:
                                        String logs = "Failed to set alias with errorCode = " + code;
                                        Log.e(TAG, logs);
                                        progressDialog.dismiss();
                                        ToastHelper.showShortToast(activity.getApplicationContext(), logs);
                                }
                            }
                        });
                break;

            default:
                Log.i(TAG, "Unhandled msg - " + msg.what);
        }
    }


    /**
     * Writes the login to two preference stores. The session store gets the token, ids and profile
     * fields and is committed synchronously first. The normal store gets the last login phone and,
     * when it applies, the remembered-login list. After that the dialog is dismissed and a fresh
     * task opens, with its first screen chosen by the user record.
     */
    private void saveLoginState() {
        SharedPreferences.Editor sessionEditor = PrefsHelper.getSessionEditor(activity);
        sessionEditor.putString("access_token", loginResult.accessToken);
        sessionEditor.putString("member_id", loginResult.id);
        sessionEditor.putString("phone", loginResult.phone);
        sessionEditor.putString("realname", loginResult.name);
        sessionEditor.putString("avatar", loginResult.avatar);
        sessionEditor.putInt("gender", loginResult.gender);
        sessionEditor.putString("signature", loginResult.signature);
        sessionEditor.putInt("state", loginResult.state);
        sessionEditor.putInt("judge", loginResult.judge);
        sessionEditor.putInt("vip", loginResult.vip);
        sessionEditor.commit();

        SharedPreferences.Editor normalEditor = PrefsHelper.getNormalEditor(activity);
        normalEditor.putString("latest_login_phone", loginResult.phone);
        // The remembered list is changed only when both phone and localId are non-empty; otherwise
        // only latest_login_phone is written.
        if (!TextUtils.isEmpty(loginResult.phone) && !TextUtils.isEmpty(loginResult.localId)) {
            LoginRequest newItem = new LoginRequest(loginResult.phone, loginResult.name, loginResult.gender, loginResult.localId);
            SharedPreferences prefs = PrefsHelper.getNormalPrefs(activity);
            String jsonValue = prefs.getString("login_user", "[]");
            List<LoginRequest> loginUsers =
                    ApiClient.getGson().fromJson(jsonValue, new TypeToken<List<LoginRequest>>() {
                    }.getType());
            // Gson's fromJson returns null when the stored value is the JSON literal null, so an
            // empty list is used instead.
            if (loginUsers == null) {
                loginUsers = new ArrayList<>();
            }

            // Any entry with the same phone is dropped and the new one is put first, so each phone
            // appears once, most recent first. For example, stored [A, B, C] with a new login as B
            // gives [B', A, C].
            List<LoginRequest> updatedUsers = new ArrayList<>();
            for (LoginRequest loginUser : loginUsers) {
                if (!newItem.phone.equals(loginUser.phone)) {
                    updatedUsers.add(loginUser);
                }
            }
            updatedUsers.add(0, newItem);
            normalEditor.putString("login_user", ApiClient.getGson().toJson(updatedUsers));
        }
        // apply writes asynchronously, unlike the commit used for the session store above.
        normalEditor.apply();
        progressDialog.dismiss();
        // A user with no name goes to the profile screen; otherwise the main screen opens, with
        // isFirstTime set when registered is true. NEW_TASK together with CLEAR_TASK removes the
        // earlier screens from the back stack.
        if (loginResult.name == null || loginResult.name.isEmpty()) {
            activity.startActivity(new Intent(activity, ProfileActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            if (loginResult.registered) {
                activity.startActivities(new Intent[]{
                        new Intent(activity, MainActivity.class)
                                .putExtra("isFirstTime", true)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                });
            } else {
                activity.startActivity(new Intent(activity, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        }
    }
}
