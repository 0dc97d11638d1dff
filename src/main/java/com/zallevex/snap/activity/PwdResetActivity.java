/*
 * Lets a user set a new password using a phone number and captcha taken from the launching intent,
 * then signs them in with it. Every edit to the password field calls updateSubmitState, which
 * toggles the submit button and the clear and eye icons. submit checks the text and posts phone,
 * captcha and password to the forgot-password endpoint. On success it shows a dialog, and closing
 * that dialog calls login, which posts phone and the saved password to the sign-in endpoint.
 * Validation and server errors go to showMessage, whose banner a two-second timer hides.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ui.statusbar.StatusBarUtils;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.ProgressDialogFragment;
import com.zallevex.snap.model.AuthenticatedUser;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.LoginResponse;
import com.zallevex.snap.text.filter.AlphanumericInputFilter;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.util.TextHelper;

import java.util.ArrayList;
import java.util.List;

public class PwdResetActivity extends BaseActivity {
	
	/**
	 * Both come from intent extras and are null if those extras are missing; they are sent to the
	 * server unchanged.
	 */
	private String mobile;
	private String captcha;
	/**
	 * Set only after submit's checks pass, so login always reads a password that was sent in a
	 * reset request.
	 */
	private String password;
	private AuthenticatedUser user;
	
	private TextView msgView;
	private ImageView pwdIcon;
	private EditText pwdEdit;
	private ImageView clearPwdIcon;
	private ImageView eyeIcon;
	private TextView submitView;
	
	private ProgressDialogFragment progressDialog;

	/**
	 * Built in a field initializer with this activity; login later hands it the signed-in user and
	 * the open progress dialog.
	 */
	private LoginHandler loginHelper = new LoginHandler(this);
	
	/**
	 * Starts true, so the updateEyeIcon call at the end of onCreate first shows the password as
	 * plain text with the open-eye icon.
	 */
	private boolean passwordVisible = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mobile = getIntent().getStringExtra("mobile");
		captcha = getIntent().getStringExtra("captcha");
		
		setContentView(R.layout.activity_pwd_reset);
		
		msgView = (TextView) findViewById(R.id.msg_tv);
		pwdIcon = (ImageView) findViewById(R.id.pwd_iv);
		pwdEdit = (EditText) findViewById(R.id.pwd_et);
		clearPwdIcon = (ImageView) findViewById(R.id.clear_pwd_iv);
		eyeIcon = (ImageView) findViewById(R.id.eye_pwd_iv);
		submitView = (TextView) findViewById(R.id.summit_tv);
		
		// This replaces any filters the layout set on the field, leaving AlphanumericInputFilter
		// as the only one.
		pwdEdit.setFilters(new InputFilter[]{
				new AlphanumericInputFilter()
		});

		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// This runs after every change, including the clear icon's setText(""). Clearing
				// the field therefore hides the clear and eye icons and disables submit.
				updateSubmitState();
			}
		};
		pwdEdit.addTextChangedListener(watcher);
		
		clearPwdIcon.setOnClickListener(new View.OnClickListener() {
			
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
		
		submitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				submit();
			}
		});
		
		findViewById(R.id.back_rl).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		updateEyeIcon();

		StatusBarUtils.setStatusBarColor(activity, Color.parseColor("#161820"));

	}
	
	private void updateEyeIcon() {
		if (!passwordVisible) {
			eyeIcon.setImageResource(R.drawable.eye_close);
			pwdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		else {
			eyeIcon.setImageResource(R.drawable.eye_open);
			// HideReturnsTransformationMethod shows typed characters as they are, while
			// PasswordTransformationMethod above masks them.
			pwdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
	}
	
	private void updateSubmitState() {
		if (TextHelper.isEmpty(pwdEdit.getText().toString())) {
			pwdIcon.setImageResource(R.drawable.pwd_off);
			clearPwdIcon.setVisibility(View.GONE);
			eyeIcon.setVisibility(View.GONE);
			submitView.setEnabled(false);
		}
		else {
			pwdIcon.setImageResource(R.drawable.pwd_on);
			clearPwdIcon.setVisibility(View.VISIBLE);
			eyeIcon.setVisibility(View.VISIBLE);
			submitView.setEnabled(true);
		}
	}
	
	private void submit() {
		final String pwd0 = pwdEdit.getText().toString();
		
		if (TextHelper.isEmpty(pwd0)) {
			showMessage("请输入新密码");
			pwdEdit.requestFocus();
		}
		else if (!TextHelper.isValidUsername(pwd0)) {
			showMessage("密码为6-16位字母、数字");
			pwdEdit.requestFocus();
		}
		else {
			password = pwd0;
			
			List<Pair<String, String>> params = new ArrayList<>();
			params.add(new Pair<>("phone", mobile));
			params.add(new Pair<>("captcha", captcha));
			params.add(new Pair<>("password", pwd0));
			String url = UrlBuilder.build(activity, "user/forgotpassword");
			
			ApiClient.post(activity, url, params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
				
				@Override
				public void onSuccess(Context context, BaseResponse data) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("密码已重置成功！");
					builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// Sign-in hangs off dismissal rather than the button. Closing the dialog any
					// way, such as the button or the back key, continues to login.
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							login();
						}
					});
					builder.create().show();
				}
				
				@Override
				public void onError(Context context, ApiClient.ApiError error) {
					showMessage(error.message);
				}
			});
		}
	}
	
	private void login() {
		// The dialog is kept in a field so that both callbacks below can reach it.
		progressDialog = ProgressDialogFragment.newInstance("正在登录…");
		progressDialog.show(getSupportFragmentManager(), "progress");
		
		String url = UrlBuilder.build(activity, "user/signin");
		List<Pair<String, String>> params = new ArrayList<>();
		params.add(new Pair<>("phone", mobile));
		params.add(new Pair<>("password", password));
		ApiClient.post(activity, url, params, new ApiClient.ApiCallback<LoginResponse>(LoginResponse.class) {
			
			@Override
			public void onSuccess(Context context, LoginResponse data) {
				// The returned user gets localId set to the entered password. The progress dialog
				// is left open here and handed on with the user, while the error branch dismisses
				// it itself.
				user = data.data;
				user.localId = password;
				loginHelper.handleLoginResult(user, progressDialog);
			}
			
			@Override
			public void onError(Context context, ApiClient.ApiError error) {
				progressDialog.dismiss();
				showMessage(error.message);
			}
		});
	}
	
	/**
	 * Runs for 2000 ms with ticks ignored; only onFinish acts, by hiding the banner.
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
	
	private void showMessage(String message) {
		// Null or empty messages are skipped, so an error with no text leaves the banner and timer
		// as they were.
		if (message != null && !message.isEmpty()) {
			msgView.setText(message);
			msgView.setVisibility(View.VISIBLE);
			hideMsgTimer.start();
		}
	}
}
