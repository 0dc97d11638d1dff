/*
 * Signs in with a 4-character invitation code. A hidden EditText holds the typed text, and four
 * TextViews mirror its characters one per box. Tapping any box refocuses the EditText and raises
 * the keyboard. Submit is enabled only at exactly 4 trimmed characters. The code is posted to
 * user/codesignin, and the returned user, tagged with the code, is passed to the login handler
 * together with the progress dialog.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.ProgressDialogFragment;
import com.zallevex.snap.model.LoginResponse;
import com.zallevex.snap.model.AuthenticatedUser;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.ApiUrls;

import java.util.ArrayList;
import java.util.List;

public class CodeLoginActivity extends BaseActivity {

    private EditText codeInput;
    private TextView digit1;
    private TextView digit2;
    private TextView digit3;
    private TextView digit4;
    private TextView submitButton;

    /**
     * Built with this activity; login hands it the signed-in user to finish the login flow.
     */
    private LoginHandler loginHelper = new LoginHandler(this);
    /**
     * Kept in a field so the request callbacks can reach the dialog shown in login.
     */
    private ProgressDialogFragment loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for the soft keyboard to be shown whenever the window gains focus, since entry
        // happens only in the hidden EditText.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setContentView(R.layout.activity_code_login);

        codeInput = (EditText) findViewById(R.id.captcha_et);
        submitButton = (TextView) findViewById(R.id.submit_btn);
        submitButton.setEnabled(false);
        digit1 = (TextView) findViewById(R.id.no1);
        digit2 = (TextView) findViewById(R.id.no2);
        digit3 = (TextView) findViewById(R.id.no3);
        digit4 = (TextView) findViewById(R.id.no4);
        digit1.setText("");
        digit2.setText("");
        digit3.setText("");
        digit4.setText("");

        // The digit boxes only display text, so a tap on any of them forwards input to the
        // EditText and asks the input method to show the keyboard.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(codeInput, 0);
            }
        };

        digit1.setOnClickListener(clickListener);
        digit2.setOnClickListener(clickListener);
        digit3.setOnClickListener(clickListener);
        digit4.setOnClickListener(clickListener);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed before counting, so leading or trailing spaces neither fill
                // a box nor count toward the length.
                String code = codeInput.getText().toString().trim();
                // Each case fills the first n boxes and blanks the rest. For example, "12" gives
                // boxes "1", "2", "", "". The default covers 0 and more than 4 characters,
                // blanking all four.
                switch (code.length()) {
                    case 1:
                        digit1.setText(code.substring(0,1));
                        digit2.setText("");
                        digit3.setText("");
                        digit4.setText("");
                        break;
                    case 2:
                        digit1.setText(code.substring(0,1));
                        digit2.setText(code.substring(1,2));
                        digit3.setText("");
                        digit4.setText("");
                        break;
                    case 3:
                        digit1.setText(code.substring(0,1));
                        digit2.setText(code.substring(1,2));
                        digit3.setText(code.substring(2,3));
                        digit4.setText("");
                        break;
                    case 4:
                        digit1.setText(code.substring(0,1));
                        digit2.setText(code.substring(1,2));
                        digit3.setText(code.substring(2,3));
                        digit4.setText(code.substring(3,4));
                        break;
                    default:
                        digit1.setText("");
                        digit2.setText("");
                        digit3.setText("");
                        digit4.setText("");
                        break;
                }
                // Only a 4-character code enables submit, so length 5 disables it again.
                submitButton.setEnabled(code.length() == 4);
            }
        };
        codeInput.addTextChangedListener(watcher);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * The empty check shows a toast and refocuses the input. Otherwise the progress dialog is
     * shown before the request, and the text is sent as typed, without trimming.
     */
    private void login() {
        final String code = codeInput.getText().toString();
        if (TextHelper.isEmpty(code)) {
            ToastHelper.show(activity, "请输入邀请码");
            codeInput.requestFocus();
            return;
        }
        loadingDialog = ProgressDialogFragment.newInstance("正在登录…");
        loadingDialog.show(getSupportFragmentManager(), "progress");

        String url = ApiUrls.buildUrl(activity, "user/codesignin");

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("code", code));

        ApiClient.post(activity, url, params, new ApiClient.JsonCallback<LoginResponse>(LoginResponse.class) {
            @Override
            public void onSuccess(Context context, LoginResponse response) {
                AuthenticatedUser user = response.data;
                // Stores the entered code on the returned user before it is handed on.
                user.code = code;
                // On success the dialog is passed to the handler rather than dismissed here. Only
                // the error path dismisses it directly.
                loginHelper.handleLoginResult(user, loadingDialog);
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                loadingDialog.dismiss();
                ToastHelper.show(activity, error.message);
            }
        });

    }
}
