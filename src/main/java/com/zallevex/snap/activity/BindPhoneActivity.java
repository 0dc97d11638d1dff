/*
 * Binds a phone number to the current account with an SMS verification code. The user enters a
 * number, requests a code through user/sendsms, then submits number and code to
 * user/wechat/bindphone. The field sentPhone ties the two requests together: a submit is accepted
 * only for the number a code was last sent to. On success the number is saved in the session
 * preferences and the activity finishes with RESULT_OK. Messages appear in an inline view that a
 * short timer hides again.
 */
package com.zallevex.snap.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;
import com.zallevex.snap.prefs.PrefsHelper;

import ui.statusbar.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class BindPhoneActivity extends BaseActivity {

    private ImageView mobileIcon;
    private ImageView clearMobileIcon;
    private EditText mobileInput;
    private EditText captchaInput;
    private ImageView clearCaptchaIcon;
    private ImageView captchaIcon;
    private TextView captchaButton;
    private TextView submitButton;
    private TextView messageView;

    /**
     * Number for which the last code request succeeded. It starts empty, so submitBind refuses
     * until sendCaptcha has succeeded once.
     */
    private String sentPhone = "";

    /**
     * Finishes 2 seconds after showMessage starts it and then hides the message view. It has no
     * per-second work.
     */
    private CountDownTimer errorTimer = new CountDownTimer(2 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            messageView.setVisibility(View.GONE);
        }
    };

    /**
     * Runs the 60-second resend lockout that sendCaptcha starts. Each tick shows whole seconds
     * left by integer division, so 58990 ms shows 58. At the end the button is re-enabled with
     * resend text.
     */
    private CountDownTimer captchaTimer = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            captchaButton.setText(String.format("%d秒后  重新发送验证码", millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            captchaButton.setEnabled(true);
            captchaButton.setText("重新发送验证码");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_phone);

        messageView = (TextView) findViewById(R.id.msg_tv);
        mobileIcon = (ImageView) findViewById(R.id.mobile_iv);
        mobileInput = (EditText) findViewById(R.id.mobile_et);
        clearMobileIcon = (ImageView) findViewById(R.id.clear_mobile_iv);
        captchaIcon = (ImageView) findViewById(R.id.captcha_iv);
        captchaInput = (EditText) findViewById(R.id.captcha_et);
        clearCaptchaIcon = (ImageView) findViewById(R.id.clear_captcha_iv);
        captchaButton = (TextView) findViewById(R.id.get_captcha_tv);
        submitButton = (TextView) findViewById(R.id.submit_tv);

        // One watcher serves both fields, so any edit to either field re-runs updateButtonStates.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonStates();
            }
        };
        captchaInput.addTextChangedListener(watcher);
        mobileInput.addTextChangedListener(watcher);

        clearCaptchaIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaInput.setText("");
            }
        });
        clearMobileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileInput.setText("");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBind();
            }
        });

        captchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCaptcha();
            }
        });

        findViewById(R.id.back_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The watchers are registered before this prefill, so setText triggers updateButtonStates
        // and the mobile icon and clear button match the saved number. A missing key gives an
        // empty field.
        SharedPreferences prefs = PrefsHelper.getSessionPrefs(activity);
        String phone = prefs.getString("phone", "");
        mobileInput.setText(phone);

        { // 修改状态栏颜色
            int color = Color.parseColor("#161820");
            StatusBarUtils.setColor(activity, color);
        }
    }

    /**
     * Toggles each field's icon and clear button on whether its text is empty. Submit is enabled
     * only when both fields have text; format checks are left to submitBind.
     */
    private void updateButtonStates() {
        String mobile = mobileInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        boolean mobileIsEmpty = TextHelper.isEmpty(mobile);
        boolean captchaIsEmpty = TextHelper.isEmpty(captcha);
        if (mobileIsEmpty) {
            mobileIcon.setImageResource(R.drawable.mobile_off);
            clearMobileIcon.setVisibility(View.GONE);
        } else {
            mobileIcon.setImageResource(R.drawable.mobile_on);
            clearMobileIcon.setVisibility(View.VISIBLE);
        }
        if (captchaIsEmpty) {
            captchaIcon.setImageResource(R.drawable.captcha_off);
            clearCaptchaIcon.setVisibility(View.GONE);
        } else {
            captchaIcon.setImageResource(R.drawable.captcha_on);
            clearCaptchaIcon.setVisibility(View.VISIBLE);
        }
        submitButton.setEnabled(!mobileIsEmpty && !captchaIsEmpty);
    }

    /**
     * Checks in order: phone present, phone format, code present, then code requested for this
     * number. The first failure shows its message and stops, and focus moves to the field at fault
     * where there is one.
     */
    private void submitBind() {
        final String phone = mobileInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        if (TextHelper.isEmpty(phone)) {
            showMessage("请输入手机号");
            mobileInput.requestFocus();
            return;
        }
        if (!TextHelper.isPhoneNumber(phone)) {
            showMessage("请输入正确的手机号");
            mobileInput.requestFocus();
            return;
        }
        if (TextHelper.isEmpty(captcha)) {
            showMessage("请输入验证码");
            captchaInput.requestFocus();
            return;
        }
        // For example, a code sent to number A, with the field then edited to B, is rejected here
        // and the user is asked to fetch a new code.
        if (!sentPhone.equals(phone)) {
            showMessage("请获取验证码");
            return;
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("captcha", captcha));
        params.add(new Pair<>("phone", phone));

        String url = ApiUrls.buildUrl(activity, "user/wechat/bindphone");
        ApiClient.post(activity, url, params, new ApiClient.JsonCallback<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(Context context, BaseResponse result) {
                // commit() writes synchronously, so the new number is stored before the result is
                // delivered and the activity closes.
                PrefsHelper.getSessionEditor(activity).putString("phone", phone).commit();
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                showMessage(error.message);
            }
        });
    }

    private void sendCaptcha() {
        final String phone = mobileInput.getText().toString();
        if (TextHelper.isEmpty(phone)) {
            showMessage("请输入手机号");
            mobileInput.requestFocus();
            return;
        }
        if (!TextHelper.isPhoneNumber(phone)) {
            showMessage("请输入正确的手机号");
            mobileInput.requestFocus();
            return;
        }

        // The genre value "3" is sent as is alongside the phone number.
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("phone", phone));
        params.add(new Pair<>("genre", "3"));

        String url = ApiUrls.buildUrl(activity, "user/sendsms");
        ApiClient.post(activity, url, params, new ApiClient.JsonCallback<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(Context context, BaseResponse result) {
                // Records the number only after the server accepted the request. It then disables
                // the button and starts the 60-second countdown, which re-enables it.
                sentPhone = phone;
                captchaButton.setText("60秒");
                captchaButton.setEnabled(false);
                captchaTimer.start();
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                showMessage(error.message);
            }
        });
    }

    /**
     * Null or empty messages, such as an error without text, are ignored, so the view is never
     * shown blank.
     */
    private void showMessage(String msg) {
        if (msg != null && !msg.isEmpty()) {
            messageView.setText(msg);
            messageView.setVisibility(View.VISIBLE);
            errorTimer.start();
        }
    }
}
