/*
 * Runs the phone-and-password sign-in screen. Both text fields share one watcher that keeps the
 * clear buttons, the eye toggle and the submit button in step with what has been typed. The submit
 * button checks the input locally and, only if every check passes, posts phone and password to the
 * sign-in endpoint and hands the returned user to the LoginHandler. The screen also reads the
 * saved login history from preferences, fills the fields when a history entry is picked, and shows
 * a notice when opened with a force_exit extra.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.R;
import com.zallevex.snap.dialog.LoginUserDialog;
import com.zallevex.snap.dialog.ProgressDialogFragment;
import com.zallevex.snap.model.AuthenticatedUser;
import com.zallevex.snap.model.LoginResponse;
import com.zallevex.snap.prefs.LoginRequest;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.text.filter.AlphanumericInputFilter;
import com.zallevex.snap.wxapi.WeChatHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ui.statusbar.StatusBarUtils;

public class LoginActivity extends BaseActivity implements LoginUserDialog.UserSelectListener {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private TextView messageView;

    private EditText mobileInput;
    private ImageButton clearMobileButton;

    private EditText passwordInput;
    private ImageButton clearPasswordButton;
    /**
     * Starts true, so the password is shown in plain text until the eye button is tapped; onCreate
     * applies this state through updatePasswordVisibility.
     */
    private boolean passwordVisible = true;
    private ImageView eyeButton;

    private TextView submitButton;

    private View historyView;

    private ProgressDialogFragment progressDialog;

    /**
     * Built with this activity; it finishes both the phone sign-in (handleLoginResult) and the
     * WeChat sign-in (fetchWechatUser).
     */
    private LoginHandler loginHelper = new LoginHandler(this);

    /**
     * Set only by a successful phone sign-in and then handed on to loginHelper.
     */
    private AuthenticatedUser user;

    /**
     * A single two-second countdown that hides messageView when it ends; the one-second tick does
     * nothing.
     */
    private CountDownTimer hideMessageTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            messageView.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        messageView = findViewById(R.id.msg_tv);
        messageView.setVisibility(View.INVISIBLE);

        mobileInput = findViewById(R.id.mobile_et);
        clearMobileButton = findViewById(R.id.clear_mobile_btn);
        clearMobileButton.setVisibility(View.INVISIBLE);

        passwordInput = findViewById(R.id.pwd_et);
        // Limits what can be typed into the password field to the characters
        // AlphanumericInputFilter accepts.
        passwordInput.setFilters(new InputFilter[]{new AlphanumericInputFilter()});
        clearPasswordButton = findViewById(R.id.clear_pwd_btn);
        clearPasswordButton.setVisibility(View.INVISIBLE);
        eyeButton = findViewById(R.id.eye_pwd_iv);
        eyeButton.setVisibility(View.INVISIBLE);

        // One watcher serves both fields, so an edit to either one re-checks the state of every
        // button.
        TextWatcher textChangeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                updateButtonStates();
            }
        };
        passwordInput.addTextChangedListener(textChangeWatcher);
        mobileInput.addTextChangedListener(textChangeWatcher);
        clearMobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobileInput.setText("");
            }
        });
        clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordInput.setText("");
            }
        });
        eyeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordVisible = !passwordVisible;
                updatePasswordVisibility();
            }
        });

        historyView = findViewById(R.id.login_history);
        // The history is stored as a JSON array under "login_user", and a missing key reads as
        // "[]", an empty list.
        String latestLoginUsersJson = PrefsHelper.getNormalPrefs(context).getString("login_user", "[]");
        Type listType = new TypeToken<List<LoginRequest>>(){}.getType();
        List<LoginRequest> requests = ApiClient.getGson().fromJson(latestLoginUsersJson, listType);
        // Gson can return null, for example when the stored JSON is the literal null, so an empty
        // list is used in its place.
        if (requests == null) {
            requests = new ArrayList<>();
        }
        // The history entry point is hidden when nothing has been saved; picking an entry in the
        // dialog reaches onUserSelected.
        historyView.setVisibility(requests.isEmpty() ? View.GONE : View.VISIBLE);
        historyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginUserDialog.newInstance().show(getSupportFragmentManager(), "history");
            }
        });
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.forget_pwd_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PwdResetVerifyActivity.class);
                startActivity(intent);
            }
        });
        submitButton = findViewById(R.id.submit_btn);
        // Disabled until both fields have text; updateButtonStates turns it back on.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // This must come after submitButton is assigned: setting the text fires the watcher, and
        // updateButtonStates reads submitButton. A restored phone number therefore also shows the
        // clear button right away.
        mobileInput.setText(PrefsHelper.getNormalPrefs(context).getString("latest_login_phone", ""));

        updatePasswordVisibility();


        Bundle bundle = getIntent().getExtras();
        // Only the presence of the key counts, not its value; the dialog tells the user the
        // account has been signed in on another phone.
        if (bundle != null && bundle.containsKey("force_exit")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("当前账号已在其它手机登录，请重新登录");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#000000"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // authCode is static state on WeChatHelper, so a WeChat authorization finished elsewhere
        // is picked up when the screen comes back to the front.
        if (WeChatHelper.authCode != null) {
            loginHelper.fetchWechatUser();
        }
    }

    /**
     * Called after every edit to either field. The clear buttons follow their own field, the eye
     * button follows the password field, and submit needs both fields filled. For example, phone
     * "138…" with an empty password shows the phone's clear button but leaves submit disabled.
     */
    private void updateButtonStates() {
        String mobile = mobileInput.getText().toString();
        String password = passwordInput.getText().toString();

        boolean isMobileEmpty = TextUtils.isEmpty(mobile);
        boolean isPasswordEmpty = TextUtils.isEmpty(password);
        if (isMobileEmpty) {
            clearMobileButton.setVisibility(View.INVISIBLE);
        } else {
            clearMobileButton.setVisibility(View.VISIBLE);
        }
        if (isPasswordEmpty) {
            clearPasswordButton.setVisibility(View.INVISIBLE);
            eyeButton.setVisibility(View.INVISIBLE);
        } else {
            clearPasswordButton.setVisibility(View.VISIBLE);
            eyeButton.setVisibility(View.VISIBLE);
        }
        submitButton.setEnabled(!isMobileEmpty && !isPasswordEmpty);
    }

    /**
     * passwordVisible false masks the text and shows the closed eye; true shows the open eye and
     * plain text.
     */
    private void updatePasswordVisibility() {
        if (!passwordVisible) {
            eyeButton.setImageResource(R.drawable.eye_close);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            eyeButton.setImageResource(R.drawable.eye_open);
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    /**
     * The checks run in a fixed order, and the first one that fails shows its message and moves
     * focus to the field at fault. The request goes out only when all four checks pass.
     */
    private void attemptLogin() {
        final String mobile = mobileInput.getText().toString();
        final String password = passwordInput.getText().toString();

        if (TextUtils.isEmpty(mobile)) {
            showMessage("请输入手机号");
            mobileInput.requestFocus();

        } else if (!TextHelper.isPhoneNumber(mobile)) {
            showMessage("请输入正确的手机号");
            mobileInput.requestFocus();

        } else if (TextUtils.isEmpty(password)) {
            showMessage("请输入密码");
            passwordInput.requestFocus();

        } else if (!TextHelper.isValidUsername(password)) {
            showMessage("密码为6-16位字母、数字");
            passwordInput.requestFocus();

        } else {
            // The progress dialog is kept in a field so both callbacks below can reach it.
            progressDialog = ProgressDialogFragment.newInstance("正在登录…");
            progressDialog.show(getSupportFragmentManager(), "progress");
            String url = UrlBuilder.buildUrl(context, "user/signin");
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<String, String>("phone", mobile));
            params.add(new Pair<String, String>("password", password));
            ApiClient.post(context, url, params, new ApiClient.ApiCallback<LoginResponse>(LoginResponse.class) {
                @Override
                public void onSuccess(Context context, LoginResponse result) {
                    user = result.data;
                    user.localId = password;
                    // On success the dialog is passed to handleLoginResult rather than closed
                    // here; only the error path dismisses it directly.
                    loginHelper.handleLoginResult(user, progressDialog);
                }
                @Override
                public void onError(Context context, ApiClient.ApiError error) {
                    progressDialog.dismiss();
                    showMessage(error.message);
                }
            });
        }
    }

    private void showMessage(String message) {
        // Null or empty text is ignored, so an error without a message leaves messageView as it
        // was.
        if (message == null || message.isEmpty()) {
            return;
        }
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        // Each message starts the two-second countdown that hides it again.
        hideMessageTimer.start();
    }

    @Override
    public void onUserSelected(LoginRequest request) {
        mobileInput.setText(request.phone);
        passwordInput.setText(request.password);
    }
}
