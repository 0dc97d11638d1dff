/*
 * Edits the signed-in user's profile (avatar, nickname, gender, signature), starting from values
 * passed in the launching Intent, and saves it to the server. Each extra is copied twice: into
 * initial fields that the back button uses to decide whether to confirm leaving, and into working
 * fields that validation and the gender menu overwrite. A new avatar picked in
 * AvatarChooseActivity is kept as a local path. On save, that file is uploaded first with a token
 * fetched from the server, and the name returned by the upload replaces the avatar. The profile is
 * then posted, the returned user is written to session preferences, and the activity finishes with
 * RESULT_OK.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.dialog.ProgressDialogFragment;
import com.zallevex.snap.model.AuthResponse;
import com.zallevex.snap.model.NameData;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.model.UserResponse;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.util.ColorUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import ui.statusbar.StatusBarUtils;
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

public class EditProfileActivity
    extends BaseActivity
    implements BottomMenuDialog.OnMenuItemClickListener {
  private ImageView avatarView;
  private EditText nicknameInput;
  private TextView sexView;
  private EditText signatureInput;

  /**
   * Shown by submitProfile and dismissed only on a failure path; on success it is left up because
   * the activity finishes.
   */
  private ProgressDialogFragment progressDialog;

  /**
   * Values as received from the Intent, compared against the current inputs when the back button
   * is pressed.
   */
  private String initialAvatar;
  private String initialRealname;
  private int initialGender;
  private String initialSignature;

  /**
   * Working values sent by saveProfile. validateInput refreshes realname and signature from the
   * inputs and the sex menu sets gender. avatar is never reassigned, so without a new upload the
   * original avatar is posted back.
   */
  private String avatar;
  private String realname;
  private int gender;
  private String signature;

  /**
   * Set from the chooser result; null or empty means no new avatar, and submitProfile then skips
   * the upload.
   */
  private String localAvatarPath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initialAvatar = getIntent().getStringExtra("AVATAR");
    avatar = initialAvatar;
    initialRealname = getIntent().getStringExtra("REALNAME");
    realname = initialRealname;
    // A missing GENDER extra defaults to 0, which is shown as undisclosed.
    initialGender = getIntent().getIntExtra("GENDER", 0);
    gender = initialGender;
    initialSignature = getIntent().getStringExtra("SIGNATURE");
    signature = initialSignature;
    setContentView(R.layout.activity_edit_profile);
    initViews();
    StatusBarUtils.setStatusBarColor(context, ColorUtils.getColor(context, R.color.colorBackground));
  }

  private void initViews() {
    // 头像
    avatarView = (ImageView) findViewById(R.id.avatar);
    avatarView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Request code 1 is the one onActivityResult checks before accepting the returned
            // path.
            startActivityForResult(new Intent(context, AvatarChooseActivity.class), 1);
          }
        });
    ImageLoader.loadAvatarForActivity(context, avatar, avatarView);
    // 昵称
    nicknameInput = (EditText) findViewById(R.id.nickname);
    nicknameInput.setText(realname);
    // 性别
    sexView = (TextView) findViewById(R.id.sex);
    // 1 shows male, 2 shows female, and any other value shows undisclosed; onItemClick repeats
    // this mapping.
    sexView.setText((gender == 1) ? "男" : ((gender == 2) ? "女" : "保密"));
    sexView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The menu opens only while gender is neither 1 nor 2, so once male or female is set
            // it cannot be changed from this screen. The choice comes back through onItemClick.
            if (gender != 1 && gender != 2) {
              BottomMenuDialog.newInstance(new String[]{"男", "女", "保密", "取消"}, "sex")
                  .show(getSupportFragmentManager(), "sex_dialog");
            }
          }
        });
    // 签名
    signatureInput = (EditText) findViewById(R.id.signature);
    // Caps the signature at 40 characters; the filter cuts longer typed or pasted text.
    signatureInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
    signatureInput.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
          }

          @Override
          public void afterTextChanged(Editable s) {
            // Runs on every change that leaves 40 characters, including the setText below when the
            // initial signature is 40 characters long, so the warning can appear as the screen
            // opens.
            if (s.length() >= 40) {
              ToastHelper.showShortToast(context, "字数最多40");
            }
          }
        });
    // Set after the watcher is attached, so the initial text also passes through afterTextChanged.
    signatureInput.setText(signature);
    signatureInput.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent event) {
            // Past five lines, the parent is told not to intercept down and move events, so the
            // EditText keeps the drag gesture; it is released on up. Returning false leaves the
            // event to the EditText's own handling.
            if (signatureInput.getLineCount() > 5) {
              if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
              }
              if (event.getAction() == MotionEvent.ACTION_MOVE) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
              }
              if (event.getAction() == MotionEvent.ACTION_UP) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
              }
            }
            return false;
          }
        });
    // 返回
    findViewById(R.id.back_btn).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Counts as changed when a new avatar was picked, gender differs, or the nickname or
            // signature text differs from its initial value. Text is compared untrimmed, and a
            // null initial value is compared as empty; for example, a null initial realname and an
            // empty field match, so no dialog appears.
            if (localAvatarPath != null && !localAvatarPath.isEmpty() ||
                !nicknameInput.getEditableText().toString().equals(initialRealname == null ? "" : initialRealname) ||
                gender != initialGender ||
                !signatureInput.getEditableText().toString().equals(initialSignature == null ? "" : initialSignature)) {
              AlertDialog.Builder builder = new AlertDialog.Builder(context);
              builder.setMessage("确认要退出编辑页面吗？");
              builder.setPositiveButton(
                  "确认",
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      finish();
                    }
                  });
              builder.setNegativeButton(
                  "取消",
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  });
              // Skips showing the dialog while the activity is already finishing.
              if (!isFinishing()) {
                builder.create().show();
              }
            } else {
              finish();
            }
          }
        });
    // 保存
    findViewById(R.id.save_btn).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            submitProfile();
          }
        });
  }

  /**
   * Copies the inputs into realname (trimmed) and signature (as typed) before checking, and
   * saveProfile sends these fields without reading the views. Only the nickname is checked: an
   * empty one, or one whose display length from TextHelper exceeds 20, fails with a toast and
   * focus on the field.
   */
  private boolean validateInput() {
    boolean valid = true;
    realname = nicknameInput.getEditableText().toString().trim();
    signature = signatureInput.getEditableText().toString();
    if (TextHelper.isEmpty(realname)) {
      valid = false;
      ToastHelper.showShortToast(context, "请填写昵称");
      nicknameInput.requestFocus();
    } else if (TextHelper.getDisplayLength(realname) > 20) {
      valid = false;
      ToastHelper.showShortToast(context, "昵称长度不能超过20个字符");
      nicknameInput.requestFocus();
    }
    return valid;
  }

  private void submitProfile() {
    if (validateInput()) {
      // Shown before either branch, so the upload path and the direct save share one dialog.
      progressDialog = ProgressDialogFragment.newInstance("正在保存…");
      progressDialog.show(getSupportFragmentManager(), "progress");
      if (localAvatarPath != null && !localAvatarPath.isEmpty()) {
        // Requests an upload token of type avatar; the call is asynchronous, and the upload starts
        // from its success callback.
        String path = String.format("config/qiniu/auth?type=%s", "avatar");
        String url = UrlBuilder.build(context, path);
        ApiClient.get(context, url, new ApiClient.ApiCallback<AuthResponse>(AuthResponse.class) {
          @Override
          public void onSuccess(Context context, AuthResponse data) {
            String token = data.data.auth;

            // Chunks are 256 * 1024 = 262144 bytes; files above 2048 * 1024 = 2097152 bytes go
            // through chunked upload, and smaller ones go in a single request.
            Configuration config = new Configuration.Builder()
                .zone(new AutoZone(true, null))
                .chunkSize(256 * 1024)
                .putThreshhold(2048 * 1024)
                .build();
            UploadManager uploadManager = new UploadManager(config);
            // No key is passed, so the stored name is read from the response JSON rather than
            // chosen here.
            uploadManager.put(new File(localAvatarPath), null, token, new UpCompletionHandler() {
              @Override
              public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                Log.i("qiniu", s + ",\r\n " + responseInfo + ",\r\n " + jsonObject);
                if (responseInfo.isOK()) {
                  // Only the parsed name is used. It goes to saveProfile, which keeps the dialog
                  // up until the profile post completes.
                  NameData data = ApiClient.getGson().fromJson(jsonObject.toString(), NameData.class);
                  saveProfile(data.name);
                } else {
                  ToastHelper.showShortToast(EditProfileActivity.this.context, "头像上传失败");
                  progressDialog.dismiss();
                }
              }
            }, new UploadOptions(null, null, false, null, null));
          }

          @Override
          public void onFailure(Context context, ApiClient.ApiError error) {
            ToastHelper.showShortToast(EditProfileActivity.this.context, "头像上传鉴权获取失败");
            progressDialog.dismiss();
          }
        });
      } else {
        saveProfile(null);
      }
    }
  }

  /**
   * path is the newly uploaded name, or null to post the current avatar field unchanged. All four
   * fields are sent together, with gender as its decimal string; for example, 2 becomes "2".
   */
  private void saveProfile(String path) {
    List<Pair<String, String>> parameters = new ArrayList<>();
    if (path != null) {
      parameters.add(new Pair<>("avatar", path));
    } else {
      parameters.add(new Pair<>("avatar", avatar));
    }
    parameters.add(new Pair<>("realname", realname));
    parameters.add(new Pair<>("gender", gender + ""));
    parameters.add(new Pair<>("signature", signature));

    String url = UrlBuilder.build(context, "user/perfectprofile");
    ApiClient.post(
        context,
        url,
        parameters,
        new ApiClient.ApiCallback<UserResponse>(UserResponse.class) {
          @Override
          public void onSuccess(Context context, UserResponse data) {
            // Preferences take the user returned by the server rather than the local fields, so
            // session data matches the response. commit writes synchronously before the result is
            // set and the activity closes.
            UserInfo user = data.data;
            SharedPreferences.Editor editor = PrefsHelper.getSessionEditor(EditProfileActivity.this.context);
            editor.putString("realname", user.name);
            editor.putString("avatar", user.avatar);
            editor.putInt("gender", user.gender);
            editor.putString("signature", user.signature);
            editor.commit();
            setResult(RESULT_OK);
            finish();
          }

          @Override
          public void onFailure(Context context, ApiClient.ApiError error) {
            // Shows the server's error text and removes the dialog, leaving the edits in place for
            // another try.
            ToastHelper.showShortToast(EditProfileActivity.this.context, error.message);
            progressDialog.dismiss();
          }
        });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 1 with RESULT_OK is handled; a cancelled chooser keeps any path chosen
    // earlier.
    if (resultCode == RESULT_OK && requestCode == 1) {
      localAvatarPath = data.getStringExtra("path");
      // The preview is decoded directly from the chosen file, which is the same file uploaded on
      // save.
      avatarView.setImageBitmap(BitmapFactory.decodeFile(localAvatarPath));
    }
  }

  // 点击性别菜单
  @Override
  public void onItemClick(int position, String action) {
    // Positions 0, 1 and 2 (male, female, undisclosed) map to gender 1, 2 and 0. Position 3 is
    // cancel and leaves gender as it was, though the label is still rewritten.
    if (position == 0) {
      gender = 1;
    } else if (position == 1) {
      gender = 2;
    } else if (position == 2) {
      gender = 0;
    }
    sexView.setText((gender == 1) ? "男" : ((gender == 2) ? "女" : "保密"));
  }

}
