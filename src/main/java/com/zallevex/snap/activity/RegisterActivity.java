/*
 * Collects a phone number and a password for sign-up, then runs a chain of checks that ends in a
 * registration SMS and opening RegisterCaptchaActivity with both values. Submitting copies the
 * fields into mobile and password, then runs checkPhone, which validates the number locally and
 * asks user/detectphone whether it is already taken. checkPassword runs only when the server
 * reports the number free, and only a valid password leads to a confirmation dialog whose positive
 * button calls sendSms. A shared TextWatcher keeps the clear buttons, the eye toggle and the
 * submit button in step with which fields are empty. showMessage shows errors in a banner that is
 * hidden after two seconds.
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
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ui.statusbar.StatusBarUtils;

import com.zallevex.snap.R;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.PhoneCheckResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.text.filter.AlphanumericInputFilter;
import com.zallevex.snap.util.TextHelper;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity {

	private TextView msgView;
	
	private EditText mobileEdit;
	private ImageButton clearMobileBtn;
	
	private EditText pwdEdit;
	private ImageButton clearPwdBtn;
	private ImageView eyeIcon;
	private Button submitBtn;
	
	/**
	 * Whether the password is shown as plain text; the eye icon toggles it and updateEyeIcon
	 * applies it.
	 */
	private boolean passwordVisible = false;
	
	/**
	 * Copy of the inputs taken in onSubmit. The later check steps and the async callbacks read
	 * these instead of the edit fields, so edits made while a request is pending do not change
	 * what is sent.
	 */
	private String mobile;
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
        msgView = (TextView) findViewById(R.id.msg_tv);
        // INVISIBLE keeps the banner's space reserved, so showing and hiding it does not shift the
        // layout below.
        msgView.setVisibility(View.INVISIBLE);

        mobileEdit = (EditText) findViewById(R.id.mobile_et);

        clearMobileBtn = (ImageButton) findViewById(R.id.clear_mobile_btn);
        clearMobileBtn.setVisibility(View.INVISIBLE);
        
        pwdEdit = (EditText) findViewById(R.id.pwd_et);
        // Every password character passes through AlphanumericInputFilter before it reaches the
        // field.
        pwdEdit.setFilters(new InputFilter[]{
				new AlphanumericInputFilter()
        });
        clearPwdBtn = (ImageButton) findViewById(R.id.clear_pwd_btn);
        clearPwdBtn.setVisibility(View.INVISIBLE);
        
        eyeIcon = (ImageView) findViewById(R.id.eye_pwd_iv);
        eyeIcon.setVisibility(View.INVISIBLE);
        
        TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateButtons();
			}
		};
		pwdEdit.addTextChangedListener(watcher);
		mobileEdit.addTextChangedListener(watcher);
		
		clearMobileBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mobileEdit.setText("");
			}
		});
		
		clearPwdBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				pwdEdit.setText("");
			}
		});
		
		eyeIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				passwordVisible = !passwordVisible;
				updateEyeIcon();
			}
		});
		
		findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		submitBtn = (Button) findViewById(R.id.submit_btn);
		// Starts disabled because the watcher runs only on text changes; updateButtons enables it
		// once both fields are non-empty.
		submitBtn.setEnabled(false);
		
		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onSubmit();
			}
		});
		
		// Applies the initial hidden-password state, so the field is masked from the start.
		updateEyeIcon();

		StatusBarUtils.setStatusBarColor(activity, Color.parseColor("#000000"));
	}

	/**
	 * Derives visibility from both fields on every change. The number's clear button follows the
	 * number, while the password's clear button and eye icon appear together only when it has
	 * text. Submit needs both fields non-empty.
	 */
	private void updateButtons() {
		final String mobile = mobileEdit.getText().toString();
		final String password = pwdEdit.getText().toString();

		boolean mobileIsEmpty = TextHelper.isEmpty(mobile);
		boolean passwordIsEmpty = TextHelper.isEmpty(password);
		
		if (mobileIsEmpty) {
			clearMobileBtn.setVisibility(View.INVISIBLE);
		}
		else {
			clearMobileBtn.setVisibility(View.VISIBLE);
		}
		
		if (passwordIsEmpty) {
			clearPwdBtn.setVisibility(View.INVISIBLE);
			eyeIcon.setVisibility(View.INVISIBLE);
		}
		else {
			clearPwdBtn.setVisibility(View.VISIBLE);
			eyeIcon.setVisibility(View.VISIBLE);
		}
		
		submitBtn.setEnabled(!(mobileIsEmpty || passwordIsEmpty));
	}
	
	private void updateEyeIcon() {
		// PasswordTransformationMethod masks the characters and HideReturnsTransformationMethod
		// shows them as typed. Only the display changes; the field's text stays the same.
		if (!passwordVisible) {
			eyeIcon.setImageResource(R.drawable.eye_close);
			pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		else {
			eyeIcon.setImageResource(R.drawable.eye_open);
			pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
	}
	
	private void onSubmit() {
		// 校验手机号码
		mobile = mobileEdit.getText().toString();
		password = pwdEdit.getText().toString();
		
		checkPhone();
	}
	
	/**
	 * The local checks stop at the first failure and focus the number field; only a well-formed
	 * number is sent to user/detectphone.
	 */
	private void checkPhone() {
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
			String url = UrlBuilder.build(activity, "user/detectphone");
			
			ApiClient.post(activity, url, params, new ApiClient.ApiCallback<PhoneCheckResponse>(PhoneCheckResponse.class) {
				
				@Override
				public void onSuccess(Context context, PhoneCheckResponse data) {
					// phoneExists equal to 1 stops the chain with a message, and any other value
					// continues to checkPassword, so the password is checked only after the server
					// has answered.
					if (data.data.phoneExists == 1) {
						showMessage("该手机号已被注册！");
					}
					else {
						checkPassword();
					}
				}
				
				@Override
				public void onError(Context context, ApiClient.ApiError error) {
					showMessage(error.message);
				}
			});
		}
	}
	
	private void checkPassword() {
		if (TextHelper.isEmpty(password)) {
			showMessage("请输入密码");
			pwdEdit.requestFocus();
		}
		else if (!TextHelper.isValidUsername(password)) {
			showMessage("密码为6-16位字母、数字");
			pwdEdit.requestFocus();
		}
		else {
			showConfirmDialog();
		}
	}
	
	/**
	 * The SMS is sent only from the positive button, after the number has been shown to the user.
	 * Cancelling just dismisses the dialog and leaves the form as it is.
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("确认手机号码");
		builder.setMessage(String.format("我们将发送验证码短信到这个号码:\n%s", mobile));
		builder.setPositiveButton("好", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendSms();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void sendSms() {
		String url = UrlBuilder.build(activity, "user/sendsms");
		List<Pair<String, String>> params = new ArrayList<>();
		params.add(new Pair<>("phone", mobile));
		params.add(new Pair<>("genre", "0"));  // 用户注册
		ApiClient.post(activity, url, params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
			
			@Override
			public void onSuccess(Context context, BaseResponse data) {
				// The password is passed to RegisterCaptchaActivity as an intent extra along with
				// the number; this activity is not finished, so going back returns to the filled
				// form.
				Intent intent = new Intent(context, RegisterCaptchaActivity.class);
				intent.putExtra("mobile", mobile);
				intent.putExtra("password", password);
				startActivity(intent);
			}
			
			@Override
			public void onError(Context context, ApiClient.ApiError error) {
				showMessage(error.message);
			}
		});
	}
	
	/**
	 * Restores the banner to INVISIBLE, its initial state, 2000 ms after the latest showMessage.
	 */
	private CountDownTimer hideMsgTimer = new CountDownTimer(2000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			msgView.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Null or empty messages are ignored; otherwise the text replaces any shown message and the
	 * hide timer is started again.
	 */
	private void showMessage(String message) {
		if (message != null && !message.isEmpty()) {
			msgView.setText(message);
			msgView.setVisibility(View.VISIBLE);
			hideMsgTimer.start();
		}
	}
}
