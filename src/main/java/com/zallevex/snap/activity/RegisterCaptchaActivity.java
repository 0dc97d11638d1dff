/*
 * Lets the user enter a four-digit SMS code to complete registration for the mobile number and
 * password passed in the launching intent. A TextWatcher on captchaEt copies each typed character
 * into four digit views and enables submit only when exactly four characters are present.
 * resendTimer keeps the resend button disabled for 60 seconds; it starts when the screen opens and
 * again after each successful resend request. Submitting posts phone, captcha and password to
 * user/register and passes the returned user to LoginHandler together with the progress dialog.
 * Errors go to msgTv, which msgHideTimer hides again after two seconds.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ui.statusbar.StatusBarUtils;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.ProgressDialogFragment;
import com.zallevex.snap.model.AuthenticatedUser;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.LoginResponse;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

public class RegisterCaptchaActivity extends BaseActivity {
    private static final String TAG = RegisterCaptchaActivity.class.getSimpleName();

    private TextView msgTv;
    private TextView mobileTv;
    private EditText captchaEt;
    private TextView getCaptchaBtn;
    private TextView submitBtn;
    private TextView digit1, digit2, digit3, digit4;

    private ProgressDialogFragment progressDialog;
    private String mobile;
    private String password;
    private AuthenticatedUser userInfo;
    private LoginHandler presenter = new LoginHandler(this);

    /**
     * Runs for 2000 ms only to hide the message at the end; the one-second ticks are ignored.
     */
    private CountDownTimer msgHideTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            msgTv.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Ticks once a second for 60 seconds; each tick shows the remaining whole seconds, e.g. 45300
     * ms left is shown as 45, and the finish re-enables the button.
     */
    private CountDownTimer resendTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            getCaptchaBtn.setText(String.format("%d秒后重新发送", millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            getCaptchaBtn.setEnabled(true);
            getCaptchaBtn.setText("重新发送验证码");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The code is typed into captchaEt, so the keyboard is requested as soon as the screen
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Intent intent = getIntent();
        // Both values are used only in request parameters and the prompt text; the password is
        // forwarded to user/register unchanged.
        mobile = intent.getStringExtra("mobile");
        password = intent.getStringExtra("password");

        setContentView(R.layout.activity_register_captcha);

        msgTv = (TextView)findViewById(R.id.msg_tv);
        msgTv.setVisibility(View.INVISIBLE);

        mobileTv = (TextView)findViewById(R.id.mobile_tv);
        captchaEt = (EditText)findViewById(R.id.captcha_et);
        getCaptchaBtn = (TextView)findViewById(R.id.get_captcha_btn);
        submitBtn = (TextView)findViewById(R.id.submit_btn);
        // Stays disabled until the watcher sees exactly four characters.
        submitBtn.setEnabled(false);

        digit1 = (TextView)findViewById(R.id.no1);
        digit2 = (TextView)findViewById(R.id.no2);
        digit3 = (TextView)findViewById(R.id.no3);
        digit4 = (TextView)findViewById(R.id.no4);
        digit1.setText("");
        digit2.setText("");
        digit3.setText("");
        digit4.setText("");

        // Tapping any digit box focuses captchaEt and shows the keyboard, so the four boxes act as
        // a single input field.
        View.OnClickListener focusCaptchaListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaEt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(captchaEt, 0);
            }
        };
        digit1.setOnClickListener(focusCaptchaListener);
        digit2.setOnClickListener(focusCaptchaListener);
        digit3.setOnClickListener(focusCaptchaListener);
        digit4.setOnClickListener(focusCaptchaListener);

        // len marks where the number starts, so the white span covers only the mobile number. The
        // full stop is appended after the span is set and stays outside it because
        // SPAN_EXCLUSIVE_EXCLUSIVE does not grow at its end.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("已发送验证码到   ");
        int len = sb.length();
        sb.append(mobile);
        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),
                len, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("。");
        mobileTv.setText(sb);

        TextWatcher captchaWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Leading and trailing spaces do not count toward the length. For example "12"
                // fills the first two boxes and clears the other two, while zero characters or
                // more than four clear all of them through the default case.
                String captcha = captchaEt.getText().toString().trim();
                switch (captcha.length()) {
                    case 1: {
                        digit1.setText(captcha.substring(0, 1));
                        digit2.setText("");
                        digit3.setText("");
                        digit4.setText("");
                        break;
                    }
                    case 2: {
                        digit1.setText(captcha.substring(0, 1));
                        digit2.setText(captcha.substring(1, 2));
                        digit3.setText("");
                        digit4.setText("");
                        break;
                    }
                    case 3: {
                        digit1.setText(captcha.substring(0, 1));
                        digit2.setText(captcha.substring(1, 2));
                        digit3.setText(captcha.substring(2, 3));
                        digit4.setText("");
                        break;
                    }
                    case 4: {
                        digit1.setText(captcha.substring(0, 1));
                        digit2.setText(captcha.substring(1, 2));
                        digit3.setText(captcha.substring(2, 3));
                        digit4.setText(captcha.substring(3, 4));
                        break;
                    }
                    default: {
                        digit1.setText("");
                        digit2.setText("");
                        digit3.setText("");
                        digit4.setText("");
                    }
                }
                // Submit is enabled only at exactly four characters; five characters clear the
                // boxes and disable it again.
                submitBtn.setEnabled(captcha.length() == 4);
            }
        };
        captchaEt.addTextChangedListener(captchaWatcher);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        getCaptchaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha();
            }
        });

        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Locks the resend button for 60 seconds from the moment the screen opens.
        startCountdown();

        StatusBarUtils.setColor(context, Color.parseColor("#000000"));
    }

    /**
     * Asks for a new SMS to mobile with genre "0". The button can only be tapped once the timer
     * has finished. The countdown restarts only on success; on failure the error is shown and the
     * button stays enabled.
     */
    private void requestCaptcha() {
        String url = UrlBuilder.build(context,
                "user/sendsms");
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("phone", mobile));
        params.add(new Pair("genre", "0"));
        ApiClient.request(context, url, params,
                new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context,
                                              BaseResponse response) {
                        startCountdown();
                    }

                    @Override
                    public void onFailure(Context context,
                                              ApiClient.ApiError error) {
                        showMessage(error.message);
                    }
                });
    }

    /**
     * Sets the label and disables the button before starting the timer, so the button cannot be
     * tapped again before the first tick.
     */
    private void startCountdown() {
        getCaptchaBtn.setText(String.format("%d秒后  重新发送验证码", 60));
        getCaptchaBtn.setEnabled(false);
        resendTimer.start();
    }

    private void register() {
        String captcha = captchaEt.getText().toString();
        // Checks the untrimmed text. Because submit is enabled only at four trimmed characters,
        // this branch is reached only if register is called some other way.
        if (TextHelper.isEmpty(captcha)) {
            showMessage("请输入验证码");
            captchaEt.requestFocus();
            return;
        }

        // The dialog is kept in a field so the callbacks can reach it. It is dismissed here only
        // on failure; on success it is passed on to the presenter.
        progressDialog = ProgressDialogFragment.newInstance("正在注册…");
        progressDialog.show(getSupportFragmentManager(), "progress");

        String url = UrlBuilder.build(context,
                "user/register");
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("phone", mobile));
        params.add(new Pair<>("captcha", captcha));
        params.add(new Pair<>("password", password));

        ApiClient.request(context, url, params,
                new ApiClient.ApiCallback<LoginResponse>(LoginResponse.class) {
                    @Override
                    public void onSuccess(Context context,
                                              LoginResponse response) {
                        // Fills phone and localId on the returned user from the values this screen
                        // already holds before handing it to the presenter.
                        userInfo = response.data;
                        userInfo.phone = mobile;
                        userInfo.localId = password;
                        presenter.handleLoginResult(userInfo, progressDialog);
                    }

                    @Override
                    public void onFailure(Context context,
                                              ApiClient.ApiError error) {
                        progressDialog.dismiss();
                        showMessage(error.message);
                    }
                });
    }

    /**
     * Null or empty messages are ignored; any other message is shown and the two-second hide timer
     * is started.
     */
    private void showMessage(String msg) {
        if (msg != null && !msg.isEmpty()) {
            msgTv.setText(msg);
            msgTv.setVisibility(View.VISIBLE);
            msgHideTimer.start();
        }
    }
}
