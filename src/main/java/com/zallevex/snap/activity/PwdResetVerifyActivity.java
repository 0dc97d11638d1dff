/*
 * Runs the first step of password reset: the user enters a phone number, requests an SMS code, and
 * submits that code for server verification before moving on to PwdResetActivity. Both edit fields
 * share one TextWatcher that calls refreshIcons, which keeps the icons, the clear buttons and the
 * submit button's enabled state in step with whether each field is empty. sendCaptcha posts to
 * user/sendsms and, only on success, records the number in sentPhone and starts the 60-second
 * resend countdown. submitVerify refuses to post to user/verifycaptcha unless the current number
 * equals sentPhone. Validation and server errors both go through showMessage, which shows a banner
 * that a two-second timer hides again.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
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

import ui.statusbar.StatusBarUtils;

import com.zallevex.snap.R;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.TextHelper;

import java.util.ArrayList;
import java.util.List;

public class PwdResetVerifyActivity extends BaseActivity {
	
	/**
	 * Number for which the last SMS request succeeded. It starts empty, so submitVerify's equality
	 * check fails until sendCaptcha has succeeded, and it also fails if the number is edited after
	 * sending.
	 */
	private String sentPhone = "";

	private TextView msgView;

	private ImageView mobileIcon;
	private EditText mobileEdit;
	private ImageView clearMobileIcon;
	
	private ImageView captchaIcon;
	private EditText captchaEdit;
	private ImageView clearCaptchaIcon;
	private TextView getCaptchaView;
	
	private TextView submitView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pwd_reset_verify);

		msgView = (TextView) findViewById(R.id.msg_tv);

		mobileIcon = (ImageView) findViewById(R.id.mobile_iv);
		mobileEdit = (EditText) findViewById(R.id.mobile_et);
		clearMobileIcon = (ImageView) findViewById(R.id.clear_mobile_iv);

		captchaIcon = (ImageView) findViewById(R.id.captcha_iv);
		captchaEdit = (EditText) findViewById(R.id.captcha_et);
		clearCaptchaIcon = (ImageView) findViewById(R.id.clear_captcha_iv);
		getCaptchaView = (TextView) findViewById(R.id.get_captcha_tv);
		
		submitView = (TextView) findViewById(R.id.submit_tv);
		
		// One watcher serves both fields because refreshIcons re-reads both texts, whichever field
		// changed.
		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				refreshIcons();
			}
		};

		captchaEdit.addTextChangedListener(watcher);
		mobileEdit.addTextChangedListener(watcher);
		
		clearCaptchaIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				captchaEdit.setText("");
			}
		});

		clearMobileIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mobileEdit.setText("");
			}
		});
		
		submitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				submitVerify();
			}
		});
		
		getCaptchaView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				sendCaptcha();
			}
		});
		
		findViewById(R.id.back_rl).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		final SharedPreferences sp = PrefsHelper.getNormalPrefs(activity);
		// Prefills the number last saved under latest_login_phone, with an empty default when none
		// is stored; the watcher is already attached, so this setText runs refreshIcons.
		mobileEdit.setText(sp.getString("latest_login_phone", ""));

		StatusBarUtils.setStatusBarColor(activity, Color.parseColor("#161820"));
	}
	
	/**
	 * Recomputes the whole view state from both fields rather than from the one that changed. For
	 * example, a filled number with an empty code shows the number's on icon and clear button,
	 * hides the code's clear button and leaves submit disabled.
	 */
	private void refreshIcons() {
		final String mobile = mobileEdit.getText().toString();
		final String captcha = captchaEdit.getText().toString();

		boolean mobileIsEmpty = TextHelper.isEmpty(mobile);
		boolean captchaIsEmpty = TextHelper.isEmpty(captcha);

		if (mobileIsEmpty) {
			mobileIcon.setImageResource(R.drawable.mobile_off);
			clearMobileIcon.setVisibility(View.GONE);
		}
		else {
			mobileIcon.setImageResource(R.drawable.mobile_on);
			clearMobileIcon.setVisibility(View.VISIBLE);
		}

		if (captchaIsEmpty) {
			captchaIcon.setImageResource(R.drawable.captcha_off);
			clearCaptchaIcon.setVisibility(View.GONE);
		}
		else {
			captchaIcon.setImageResource(R.drawable.captcha_on);
			clearCaptchaIcon.setVisibility(View.VISIBLE);
		}
		
		submitView.setEnabled(!(mobileIsEmpty || captchaIsEmpty));
	}
	
	/**
	 * Checks run in order and stop at the first failure: empty number, malformed number, empty
	 * code, then a number that differs from sentPhone. Only when all of them pass is the code
	 * posted. Focus moves to the offending field in every case except the sentPhone mismatch,
	 * which only shows a message.
	 */
	private void submitVerify() {
		final String mobile = mobileEdit.getText().toString();
		final String captcha = captchaEdit.getText().toString();
		
		if (TextHelper.isEmpty(mobile)) {
			showMessage("请输入手机号");
			mobileEdit.requestFocus();
		}
		else if (!TextHelper.isPhoneNumber(mobile)) {
			showMessage("请输入正确的手机号");
			mobileEdit.requestFocus();
		}
		else if (TextHelper.isEmpty(captcha)) {
			showMessage("请输入验证码");
			captchaEdit.requestFocus();
		}
		else if (!sentPhone.equals(mobile)) {
			// Covers both never having requested a code and having changed the number after the
			// request, since sentPhone holds only the number of the last successful send.
			showMessage("请获取验证码");
		}
		else {
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(new Pair<>("captcha", captcha));
			params.add(new Pair<>("genre", "1"));
			params.add(new Pair<>("phone", mobile));
			String url = UrlBuilder.build(activity, "user/verifycaptcha");
			
			// On success the number and code are passed as extras to PwdResetActivity; finish is
			// not called, so this screen stays on the back stack.
			ApiClient.post(activity, url, params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
				
				@Override
				public void onSuccess(Context context, BaseResponse data) {
					Intent intent = new Intent(context, PwdResetActivity.class);
					intent.putExtra("mobile", mobile);
					intent.putExtra("captcha", captcha);
					startActivity(intent);
				}
				
				@Override
				public void onError(Context context, ApiClient.ApiError error) {
					showMessage(error.message);
				}
			});
		}
	}
	
	private void sendCaptcha() {
		final String mobile = mobileEdit.getText().toString();
		
		if (TextHelper.isEmpty(mobile)) {
			showMessage("请输入手机号");
			mobileEdit.requestFocus();
		}
		else if (!TextHelper.isPhoneNumber(mobile)) {
			showMessage("请输入正确的手机号");
			mobileEdit.requestFocus();
		}
		else {
			List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
			params.add(new Pair<>("phone", mobile));
			params.add(new Pair<>("genre", "1"));
			String url = UrlBuilder.build(activity, "user/sendsms");
			
			ApiClient.post(activity, url, params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
				
				@Override
				public void onSuccess(Context context, BaseResponse data) {
					// sentPhone is set only on server success, so a failed send leaves
					// submitVerify blocked for this number.
					sentPhone = mobile;
					
					// The label changes at once and the view is disabled, so no second request can
					// start until countdownTimer's onFinish re-enables it.
					getCaptchaView.setText("60秒");
					getCaptchaView.setEnabled(false);
					countdownTimer.start();
				}
				
				@Override
				public void onError(Context context, ApiClient.ApiError error) {
					showMessage(error.message);
				}
			});
		}
	}
	
	/**
	 * Counts 60000 ms in 1000 ms ticks, and millisUntilFinished / 1000 truncates, so a tick with
	 * 58999 ms left shows 58. The timer is created along with the activity and reused on every
	 * send.
	 */
	private CountDownTimer countdownTimer = new CountDownTimer(60000, 1000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			getCaptchaView.setText(String.format("%d秒后  重新发送验证码", millisUntilFinished / 1000));
		}
		
		@Override
		public void onFinish() {
			getCaptchaView.setEnabled(true);
			getCaptchaView.setText("重新发送验证码");
		}
	};
	
	/**
	 * Hides the message banner 2000 ms after the latest showMessage. Only onFinish does any work;
	 * the ticks are ignored.
	 */
	private CountDownTimer hideMsgTimer = new CountDownTimer(2000, 1000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
		}
		
		@Override
		public void onFinish() {
			msgView.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Null or empty messages are ignored, so an ApiError without a message leaves the banner
	 * unchanged. Otherwise the banner is shown and the hide timer is started again.
	 */
	private void showMessage(String message) {
		if (message != null && !message.isEmpty()) {
			msgView.setText(message);
			msgView.setVisibility(View.VISIBLE);
			hideMsgTimer.start();
		}
	}
}
