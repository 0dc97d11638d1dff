/*
 * Completes a new user's profile. The user picks an avatar through AvatarChooseActivity, types a
 * nickname and chooses a gender, and the submit button is enabled only while all three are set.
 * Submitting validates the input, shows a progress dialog and fetches an upload token. It then
 * uploads the avatar with the Qiniu UploadManager and posts the returned file name, nickname and
 * gender to the register-complete endpoint. On success the returned user info goes into session
 * preferences and MainActivity starts with isFirstTime. Each failure dismisses the dialog and
 * shows a message that hides itself after two seconds. A skip path, offered only when a phone
 * number is stored, saves a masked phone number as the name instead.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.ProgressDialogFragment;
import com.zallevex.snap.model.AuthResponse;
import com.zallevex.snap.model.NameData;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.model.UserResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.widget.CircularImageView;
import com.qiniu.android.common.AutoZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    private EditText nicknameEdit;
    private RadioGroup genderGroup;
    private RadioButton maleButton;
    private TextView maleLabel;
    private RadioButton femaleButton;
    private TextView femaleLabel;
    private RadioButton secretButton;
    private TextView secretLabel;
    private CircularImageView avatarView;
    private Button submitButton;
    private TextView msgView;
    /**
     * Stays -1 until a radio button is checked; onCreate checks the secret button, so it is
     * already 0 when the screen first shows.
     */
    private int gender = -1;
    private String nickname;
    private String avatarPath;
    private ProgressDialogFragment progressDialog;
    private Button skipButton;
    /**
     * Read once in onCreate from session preferences; it decides whether the skip button is
     * visible.
     */
    private String phone;

    /**
     * Runs 2000 ms, and its 1000 ms ticks do nothing; onFinish hides the message view. showMessage
     * starts it each time a message is shown.
     */
    private CountDownTimer hideMessageTimer = new CountDownTimer(2000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            msgView.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sessionPrefs = PrefsHelper.getSessionPrefs(activity);
        phone = sessionPrefs.getString("phone", "");
        setContentView(R.layout.activity_profile);
        msgView = (TextView) findViewById(R.id.msg_tv);
        msgView.setVisibility(View.INVISIBLE);
        nicknameEdit = (EditText) findViewById(R.id.nickname_et);
        avatarView = (CircularImageView) findViewById(R.id.avatar_iv);
        genderGroup = (RadioGroup) findViewById(R.id.gender_rg);
        maleButton = (RadioButton) findViewById(R.id.male_rb);
        maleLabel = (TextView) findViewById(R.id.male_tv);
        femaleButton = (RadioButton) findViewById(R.id.female_rb);
        femaleLabel = (TextView) findViewById(R.id.female_tv);
        secretButton = (RadioButton) findViewById(R.id.secret_rb);
        secretLabel = (TextView) findViewById(R.id.secret_tv);
        // The labels are separate TextViews. Tapping one checks its radio button, which fires the
        // group listener below.
        maleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleButton.setChecked(true);
            }
        });
        femaleLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                femaleButton.setChecked(true);
            }
        });
        secretLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secretButton.setChecked(true);
            }
        });
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitState();
            }
        };
        nicknameEdit.addTextChangedListener(textWatcher);
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Gender codes are 1 for male, 2 for female and 0 for any other checked id. The
                // chosen label turns white and the other two grey.
                if (checkedId == R.id.male_rb) {
                    gender = 1;
                    maleLabel.setTextColor(Color.parseColor("#ffffff"));
                    femaleLabel.setTextColor(Color.parseColor("#888888"));
                    secretLabel.setTextColor(Color.parseColor("#888888"));
                } else if (checkedId == R.id.female_rb) {
                    gender = 2;
                    maleLabel.setTextColor(Color.parseColor("#888888"));
                    femaleLabel.setTextColor(Color.parseColor("#ffffff"));
                    secretLabel.setTextColor(Color.parseColor("#888888"));
                } else {
                    gender = 0;
                    maleLabel.setTextColor(Color.parseColor("#888888"));
                    femaleLabel.setTextColor(Color.parseColor("#888888"));
                    secretLabel.setTextColor(Color.parseColor("#ffffff"));
                }
                updateSubmitState();
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarChooser();
            }
        });
        // Must be looked up before the secret button is checked at the end of onCreate, because
        // that check fires the listener, which calls updateSubmitState and uses submitButton.
        submitButton = (Button) findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        skipButton = (Button) findViewById(R.id.skip_btn);
        // Skipping is offered only when session preferences hold a non-empty phone number.
        skipButton.setVisibility(phone == null || phone.isEmpty() ? View.GONE : View.VISIBLE);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipProfile();
            }
        });
        // Makes secret the default gender, so gender becomes 0 and the label colours are set
        // through the listener.
        secretButton.setChecked(true);
        ui.statusbar.StatusBarUtils.setColor(activity, Color.parseColor("#000000"));
    }

    /**
     * Runs after every nickname edit, gender change and avatar pick. For example, a nickname of
     * only spaces trims to empty, so the button stays disabled.
     */
    private void updateSubmitState() {
        boolean nicknameEmpty = TextHelper.isEmpty(nicknameEdit.getText().toString().trim());
        int genderSelId = genderGroup.getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns -1 when nothing is checked, which matches none of the
        // three ids.
        boolean genderNotSel = genderSelId != R.id.male_rb &&
                genderSelId != R.id.female_rb &&
                genderSelId != R.id.secret_rb;
        boolean avtNotSet = avatarPath == null || avatarPath.isEmpty();
        submitButton.setEnabled((!nicknameEmpty) && (!genderNotSel) && (!avtNotSet));
    }

    private void openAvatarChooser() {
        // Request code 1 is the one onActivityResult checks to pick up the chosen path.
        startActivityForResult(new Intent(activity, AvatarChooseActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The chosen file path arrives in the "path" extra; the decoded bitmap is shown at
                // once, and the path is kept for the upload.
                avatarPath = data.getStringExtra("path");
                Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
                avatarView.setImageBitmap(bitmap);
                updateSubmitState();
            }
        }
    }

    /**
     * Checks run in the order avatar, nickname, nickname length, gender, and the first failure
     * shows its message and returns false. As a side effect it stores the trimmed nickname in the
     * field that registerUser sends.
     */
    private boolean validateInput() {
        if (avatarPath == null || avatarPath.isEmpty()) {
            showMessage("请设置头像");
            return false;
        }
        nickname = nicknameEdit.getText().toString().trim();
        if (TextHelper.isEmpty(nickname)) {
            showMessage("请填写昵称");
            nicknameEdit.requestFocus();
            return false;
        }
        // The limit uses TextHelper.getDisplayLength rather than String.length; more than 20 by
        // that measure is rejected.
        if (TextHelper.getDisplayLength(nickname) > 20) {
            showMessage("昵称长度不能超过20个字符");
            nicknameEdit.requestFocus();
            return false;
        }
        // Only secret (0), male (1) or female (2) can be submitted; -1 means unset.
        if (gender != 0 && gender != 1 && gender != 2) {
            showMessage("请选择性别");
            return false;
        }
        return true;
    }

    private void submit() {
        if (!validateInput()) {
            return;
        }
        // The dialog is dismissed only in the failure callbacks; on success the activity finishes
        // with it.
        progressDialog = ProgressDialogFragment.newInstance("正在保存…");
        progressDialog.show(getSupportFragmentManager(), "progress");
        beginSubmit();
    }

    private void beginSubmit() {
        uploadAvatar();
    }

    private void skipProfile() {
        SharedPreferences sessionPrefs = PrefsHelper.getSessionPrefs(activity);
        String phone = sessionPrefs.getString("phone", "");
        if (phone == null || phone.isEmpty()) {
            ToastHelper.showShortToast(activity, "不能跳过啊T5T");
            return;
        }
        SharedPreferences.Editor editor = PrefsHelper.getSessionEditor(activity);
        // Use the phone number with its middle four digits masked as the display name.
        editor.putString("realname", phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
        editor.commit();
        finish();
        // finish runs before MainActivity starts, so this screen is not left behind it;
        // isFirstTime is set just as after a successful submit.
        startActivities(new Intent[] {
                new Intent(activity, MainActivity.class).putExtra("isFirstTime", true),
        });
    }

    private void uploadAvatar() {
        // With no avatar path, registration goes ahead without the avatar parameter.
        if (avatarPath == null || avatarPath.isEmpty()) {
            registerUser(null);
            return;
        }
        // First fetches an upload token for the avatar type; the file upload starts only in
        // onSuccess.
        ApiClient.get(activity, UrlBuilder.build(activity, String.format("config/qiniu/auth?type=%s", "avatar")), new ApiClient.ApiCallback<AuthResponse>(AuthResponse.class) {
            @Override
            public void onSuccess(Context context, AuthResponse resp) {
                String token = resp.data.auth;
                // Files up to 2 MiB (putThreshhold) go up in one request; larger ones are sent in
                // 256 KiB chunks. AutoZone picks the upload region.
                Configuration config = new Configuration.Builder()
                        .zone(new AutoZone(true, null))
                        .chunkSize(256 * 1024)
                        .putThreshhold(2 * 1024 * 1024)
                        .build();
                UploadManager uploadManager = new UploadManager(config);
                uploadManager.put(new File(avatarPath), null, token, new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject response) {
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + response);
                        if (info.isOK()) {
                            // The upload response JSON is parsed into NameData, and its name is
                            // what registerUser sends as the avatar.
                            NameData nd = ApiClient.getGson().fromJson(response.toString(), NameData.class);
                            registerUser(nd.name);
                        } else {
                            showMessage("头像上传失败");
                            // Both failure paths dismiss the dialog, so the user can submit again.
                            progressDialog.dismiss();
                        }
                    }
                }, new UploadOptions(null, null, false, null, null));
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                showMessage("头像上传鉴权获取失败");
                progressDialog.dismiss();
            }
        });
    }

    private void registerUser(String avt) {
        List<Pair<String, String>> q = new ArrayList<>();
        if (avt != null) {
            q.add(new Pair<String, String>("avatar", avt));
        }
        q.add(new Pair<String, String>("realname", nickname));
        // Gender is sent as its numeric code in text, such as "0" for secret.
        q.add(new Pair<String, String>("gender", "" + gender));
        ApiClient.post(activity, UrlBuilder.build(activity, "user/register/complete"), q, new ApiClient.ApiCallback<UserResponse>(UserResponse.class) {
            @Override
            public void onSuccess(Context context, UserResponse resp) {
                UserInfo info = resp.data;
                // Caches the returned profile in session preferences; commit writes it
                // synchronously before the activity finishes.
                SharedPreferences.Editor editor = PrefsHelper.getSessionEditor(activity);
                editor.putString("realname", info.name);
                editor.putString("avatar", info.avatar);
                editor.putInt("gender", info.gender);
                editor.putString("signature", info.signature);
                editor.commit();
                finish();
                startActivities(new Intent[] {
                        new Intent(context, MainActivity.class).putExtra("isFirstTime", true),
                });
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError error) {
                showMessage(error.message);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Null or empty text is ignored. For example, an ApiError with no message shows nothing,
     * though the dialog is still dismissed.
     */
    private void showMessage(String msg) {
        if (msg == null || msg.isEmpty()) {
            return;
        }
        msgView.setText(msg);
        msgView.setVisibility(View.VISIBLE);
        hideMessageTimer.start();
    }
}
