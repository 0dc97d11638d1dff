/*
 * Drives the account screens end to end under Robolectric: each test opens a screen with an
 * Intent, types into its fields, taps its buttons, then opens whichever screen it started,
 * checking the session preferences and the server's records along the way. The static helpers all
 * work on the main looper. tap and answer idle it after each click, so work posted by a listener
 * has run before the next assertion. follow checks the class of the started Intent before building
 * that screen from it. The server field and the waiting and login helpers come from AppTestBase,
 * and each test begins from the state that base sets up.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallevex.snap.activity.AvatarChooseActivity;
import com.zallevex.snap.activity.BindPhoneActivity;
import com.zallevex.snap.activity.CodeLoginActivity;
import com.zallevex.snap.activity.EntryActivity;
import com.zallevex.snap.activity.ImageCropActivity;
import com.zallevex.snap.activity.LaunchActivity;
import com.zallevex.snap.activity.LogoutActivity;
import com.zallevex.snap.activity.LoginActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.ProfileActivity;
import com.zallevex.snap.activity.PwdResetActivity;
import com.zallevex.snap.activity.PwdResetVerifyActivity;
import com.zallevex.snap.activity.RegisterActivity;
import com.zallevex.snap.activity.RegisterCaptchaActivity;
import com.zallevex.snap.activity.SettingActivity;
import com.zallevex.snap.activity.StatementActivity;
import com.zallevex.snap.activity.UpdateActivity;
import com.zallevex.snap.fragment.UserDetailFragment;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.service.HttpCallService;
import com.zallevex.snap.service.PublishService;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.wxapi.WXEntryActivity;
import com.zallevex.snap.prefs.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: log in, register, reset password, WeChat, profile, log out, settings, update. */
public class AccountJobsTest extends AppTestBase {

    /** The screen the app opens with this intent, created, started and resumed. */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the returned screen already has its views inflated and its listeners in place and can
        // take taps at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen the activity started last, as Android would. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // The Intent comes from the source screen's own record of started activities, so only
        // navigation that screen actually requested can be followed.
        Intent next = nextStarted(from);
        // A missing navigation fails here with the source screen's simple name, which shows which
        // step of a flow stopped.
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        // Comparing class names first means a wrong target fails with a clear mismatch, instead of
        // open() building the requested type from an Intent meant for another screen.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The new screen is built from the very Intent the source sent, so every extra the source
        // put on it reaches the target as it would on a device.
        return open(type, next);
    }

    /** Taps the view as a user can: only when it is enabled. */
    private static void tap(Activity activity, int id) {
        // findViewById returns null for an id missing from this layout, and the next line then
        // fails with a NullPointerException rather than an assertion message.
        View view = activity.findViewById(id);
        // performClick fires the listener even on a disabled view, so this check keeps a test from
        // doing what a user could not, such as submitting a form the screen has greyed out.
        assertTrue("not enabled: " + activity.getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
        // Idling the main looper runs messages the click posted, such as dialogs, toasts and
        // results from background work handed back to the UI thread, before the caller looks at
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText still notifies the field's TextWatchers, which is how typing here can enable or
     * disable a submit button, as the password-only check in the refusal test relies on.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the field's current text as a String; an empty field gives "".
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForStart(Activity activity) {
        // peekNextStartedActivity leaves the Intent queued, so a later nextStarted or follow call
        // still sees the same Intent after this wait.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    /**
     * Counts every ProgressDialog shown since the test began, so callers compare a count taken
     * before and after an action rather than the absolute number.
     */
    private static long logoutSpinners() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    /** Taps the button of the dialog shown last. */
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling after the click lets the dialog's dismissal and any work its listener posted
        // finish before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Own profile tab, then "more": an ordinary account goes straight to the settings. */
    private static SettingActivity openSettings(String realname) {
        // MainActivity is given a PublishService binding before it is built, since the main screen
        // is created and resumed on the next line.
        serveBinding(PublishService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching to the own-profile tab attaches a UserDetailFragment; the loop below finds it
        // among all attached fragments.
        tap(main, R.id.nav_self);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserDetailFragment) {
                // Waiting for the real name makes sure the profile data has loaded before "more"
                // is pressed, so the tap goes to a filled-in profile.
                waitFor(() -> texts(f.getView()).contains(realname));
                // If no UserDetailFragment is attached, nothing is clicked and the follow call
                // below fails, because no screen was started.
                f.getView().findViewById(R.id.more_btn).performClick();
            }
        }
        // For an ordinary account the "more" button goes straight to SettingActivity, and follow
        // asserts exactly that.
        return follow(main, SettingActivity.class);
    }

    private SharedPreferences session() {
        // The session preferences hold member_id, realname, access_token and phone; tests read
        // them to check what a login or logout left behind.
        return PrefsHelper.getSessionPrefs(context);
    }

    @Test
    public void logInWithPhoneAndPassword() {
        // The flow starts at the entry screen, as a user without a session would, and reaches the
        // login form through its phone-login button.
        EntryActivity entry = open(EntryActivity.class, new Intent(context, EntryActivity.class));
        tap(entry, R.id.mobile_login);
        LoginActivity login = follow(entry, LoginActivity.class);
        type(login, R.id.mobile_et, "13800000002");
        type(login, R.id.pwd_et, "123456");
        tap(login, R.id.submit_btn);
        waitForStart(login);
        // A successful password login goes straight to MainActivity; nextStarted reads the Intent
        // the wait saw.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // The stored member id must equal the id the server keeps for this phone, which ties the
        // session to the right account.
        assertEquals(server.memberId("13800000002"), session().getString("member_id", null));
        assertEquals("阿杰", session().getString("realname", null));
        // Only the token's presence is checked, because its value is issued by the server.
        assertFalse(session().getString("access_token", "").isEmpty());

        // the next login screen offers the saved login and fills it in
        LoginActivity again = open(LoginActivity.class, new Intent(context, LoginActivity.class));
        // A fresh login screen fills in the phone number of the last successful login from what
        // the first login saved.
        assertEquals("13800000002", text(again, R.id.mobile_et));
        // The history button opens a list dialog of saved logins; each entry shows the real name,
        // two spaces, then the phone number.
        tap(again, R.id.login_history);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()), texts(dialog.getWindow().getDecorView()).contains("阿杰  13800000002"));
        ((AlertDialog) dialog).getListView().performItemClick(null, 0, 0);
        // Choosing the first saved entry also restores its password, so the user can log in again
        // without typing.
        assertEquals("123456", text(again, R.id.pwd_et));
    }

    @Test
    public void logInRefusesWrongPasswordAndBadPhone() {
        // The screen is opened directly, because this test only checks the form's own validation
        // and the server's refusal.
        LoginActivity login = open(LoginActivity.class, new Intent(context, LoginActivity.class));
        type(login, R.id.pwd_et, "123456");
        // With only a password typed, submit stays disabled; the tap helper would refuse to click
        // it.
        assertFalse(login.findViewById(R.id.submit_btn).isEnabled());
        // Seven digits are enough to enable submit, but the screen rejects them locally and shows
        // the bad-phone message without a server call.
        type(login, R.id.mobile_et, "1380000");
        tap(login, R.id.submit_btn);
        assertEquals("请输入正确的手机号", text(login, R.id.msg_tv));
        type(login, R.id.mobile_et, "13800000002");
        type(login, R.id.pwd_et, "654321");
        tap(login, R.id.submit_btn);
        // The wrong password reaches the server, whose refusal text replaces the earlier local
        // message.
        waitFor(() -> text(login, R.id.msg_tv).equals("用户帐号密码不匹配"));
        // A refused login leaves no access token in the session.
        assertEquals("", session().getString("access_token", ""));
    }

    @Test
    public void registerWithSmsCaptcha() {
        // Registration starts at the entry screen through its phone-registration button.
        EntryActivity entry = open(EntryActivity.class, new Intent(context, EntryActivity.class));
        tap(entry, R.id.mobile_register);
        RegisterActivity register = follow(entry, RegisterActivity.class);
        type(register, R.id.mobile_et, "13900000009");
        type(register, R.id.pwd_et, "abc123");
        tap(register, R.id.submit_btn);
        // Before any SMS is sent, a confirmation dialog appears; the next line checks that it
        // repeats the typed number.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("13900000009"));
        // Confirming sends the captcha request and opens the captcha screen for that number.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForStart(register);
        RegisterCaptchaActivity captcha = follow(register, RegisterCaptchaActivity.class);
        assertTrue(text(captcha, R.id.mobile_tv).contains("13900000009"));
        // The right code is taken from the server's record for this phone, so the test does not
        // depend on a fixed code.
        type(captcha, R.id.captcha_et, server.captchaFor("13900000009"));
        tap(captcha, R.id.submit_btn);
        waitForStart(captcha);
        // A new account goes to ProfileActivity to be completed, not to the main screen.
        assertEquals(ProfileActivity.class.getName(), nextStarted(captcha).getComponent().getClassName());
        String id = server.memberId("13900000009");
        assertNotNull(id);
        assertEquals(id, session().getString("member_id", null));
        // The password chosen at registration works for a direct sign-in at the server, so the
        // account was stored with it.
        assertFalse(server.signIn("13900000009", "abc123").isEmpty());
    }

    @Test
    public void registerRefusesTakenPhoneAndWrongCaptcha() {
        RegisterActivity register = open(RegisterActivity.class, new Intent(context, RegisterActivity.class));
        type(register, R.id.mobile_et, "13800000003");
        type(register, R.id.pwd_et, "abc123");
        // This phone is already registered on the server, so the screen shows the taken-number
        // message and no dialog.
        tap(register, R.id.submit_btn);
        waitFor(() -> text(register, R.id.msg_tv).equals("该手机号已被注册！"));

        // Only the phone is changed; the password typed before stays in its field.
        type(register, R.id.mobile_et, "13900000008");
        tap(register, R.id.submit_btn);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForStart(register);
        RegisterCaptchaActivity captcha = follow(register, RegisterCaptchaActivity.class);
        String right = server.captchaFor("13900000008");
        // A code sure to differ from the right one: if the right code is "0000" the test types
        // "1111", otherwise "0000".
        type(captcha, R.id.captcha_et, right.equals("0000") ? "1111" : "0000");
        tap(captcha, R.id.submit_btn);
        waitFor(() -> text(captcha, R.id.msg_tv).equals("验证码不正确"));
        // A rejected captcha creates no account for the phone.
        assertEquals(null, server.memberId("13900000008"));
    }

    @Test
    public void resetForgottenPasswordThenLogIn() {
        LoginActivity login = open(LoginActivity.class, new Intent(context, LoginActivity.class));
        // The forgotten-password link leads to the verification screen, where a code is requested
        // for the phone.
        tap(login, R.id.forget_pwd_btn);
        PwdResetVerifyActivity verify = follow(login, PwdResetVerifyActivity.class);
        type(verify, R.id.mobile_et, "13800000004");
        tap(verify, R.id.get_captcha_tv);
        // Both conditions must hold: the server has issued a code, and the resend link is disabled
        // while its countdown runs.
        waitFor(() -> server.captchaFor("13800000004") != null && !verify.findViewById(R.id.get_captcha_tv).isEnabled());
        type(verify, R.id.captcha_et, server.captchaFor("13800000004"));
        tap(verify, R.id.submit_tv);
        waitForStart(verify);
        PwdResetActivity reset = follow(verify, PwdResetActivity.class);
        type(reset, R.id.pwd_et, "newpass1");
        // The submit view id is spelled summit_tv in this layout.
        tap(reset, R.id.summit_tv);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Success is shown in a dialog; only its positive button moves on.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("密码已重置成功！"));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForStart(reset);
        assertEquals(MainActivity.class.getName(), nextStarted(reset).getComponent().getClassName());
        // After the reset the user is logged in: the session holds the account that owns the
        // phone.
        assertEquals(server.memberId("13800000004"), session().getString("member_id", null));
        // The new password works at the server, so the reset changed the stored password.
        assertFalse(server.signIn("13800000004", "newpass1").isEmpty());
    }

    @Test
    public void logInWithWeChat() {
        Intent main = logInThroughWeChat();
        // The first WeChat login signs a new account up, and MainActivity is told so through its
        // isFirstTime extra.
        assertTrue(main.getBooleanExtra("isFirstTime", false));
        String id = session().getString("member_id", "");
        assertFalse(id.isEmpty());
        // A new WeChat account is given a generated real name that starts with the WeChat-user
        // prefix.
        assertTrue(session().getString("realname", "").startsWith("微信用户"));

        // the same WeChat user logs in again after logging out: the same account, no sign-up
        session().edit().clear().commit();
        main = logInThroughWeChat();
        // The same WeChat identity maps to the existing account, so the second login is not a
        // first time and keeps the same member id.
        assertFalse(main.getBooleanExtra("isFirstTime", false));
        assertEquals(id, session().getString("member_id", ""));
    }

    private Intent logInThroughWeChat() {
        // The controller is kept so the entry screen can be paused and resumed around the WeChat
        // step, as when a user leaves for WeChat and returns.
        ActivityController<EntryActivity> entryController =
                Robolectric.buildActivity(EntryActivity.class, new Intent(context, EntryActivity.class)).setup();
        EntryActivity entry = entryController.get();
        tap(entry, R.id.weixin_login);
        // Pausing first matches the real order, where the entry screen leaves the foreground when
        // the WeChat screen comes up.
        entryController.pause();
        WXEntryActivity wx = follow(entry, WXEntryActivity.class);
        // The WeChat callback screen finishes as soon as it has handled its Intent, so it never
        // stays on screen.
        assertTrue(wx.isFinishing());
        // Resuming brings the entry screen back, and the login continues from there until it
        // starts MainActivity.
        entryController.resume();
        waitForStart(entry);
        Intent main = nextStarted(entry);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void completeProfileWithAvatar() throws Exception {
        // The account is created without a name (the third argument is empty), so the profile
        // screen is the first place one is set.
        server.createUser("13900000007", "123456", "");
        logIn("13900000007", "");
        mountSdCard();
        // Storage read and camera permissions are granted up front so the avatar chooser shows its
        // camera tile and can start the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ProfileActivity profile = open(ProfileActivity.class, new Intent(context, ProfileActivity.class));
        type(profile, R.id.nickname_et, "新朋友");
        tap(profile, R.id.male_tv);
        // A nickname and gender alone are not enough: submit stays disabled until an avatar is
        // chosen.
        assertFalse(profile.findViewById(R.id.submit_btn).isEnabled());

        // avatar: camera tile, the camera app writes the photo, then the crop screen
        tap(profile, R.id.avatar_iv);
        Intent chooseIntent = nextStarted(profile);
        AvatarChooseActivity choose = open(AvatarChooseActivity.class, chooseIntent);
        RecyclerView grid = choose.findViewById(R.id.recycler_view);
        // Position 0 of the chooser grid is the camera tile, which starts an image-capture Intent.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent camera = nextStarted(choose);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo path is rebuilt from the chooser's EXTRA_OUTPUT: the Pictures directory, then
        // bee, then the Uri's last segment.
        File photo = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "bee"),
                output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 400 by 300 JPEG is written where the camera app would have saved the photo, so the
            // crop screen has a real image.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Camera apps given EXTRA_OUTPUT return no data, so the result carries only RESULT_OK.
        shadowOf(choose).receiveResult(camera, Activity.RESULT_OK, null);
        Intent cropIntent = nextStarted(choose);
        ImageCropActivity crop = open(ImageCropActivity.class, cropIntent);
        tap(crop, R.id.finish_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop screen's result Intent is passed back to the chooser by hand, as Android would
        // deliver it.
        shadowOf(choose).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertTrue(choose.isFinishing());
        // The chooser finished with the crop's result; that result becomes the profile screen's
        // answer to its own request.
        shadowOf(profile).receiveResult(chooseIntent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        // The path extra names the cropped file the profile screen will upload.
        File cropped = new File(shadowOf(choose).getResultIntent().getStringExtra("path"));
        assertTrue(cropped.length() > 0);

        // the real Qiniu client uploads the avatar (QiniuStorage); the account is completed with it
        tap(profile, R.id.submit_btn);
        waitFor(profile::isFinishing);
        Intent first = nextStarted(profile);
        assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("isFirstTime", false));
        // The account is read back from the server's member endpoint as the same user.
        JsonObject user = server.callAs("13900000007", "member/" + server.memberId("13900000007"), Map.of())
                .getAsJsonObject().getAsJsonObject("user");
        assertEquals("新朋友", user.get("name").getAsString());
        // The avatar URL stored on the server serves the very bytes of the cropped file, so the
        // upload changed nothing.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), fetch(user.get("avatar").getAsString()));

        // skipping completes the first login without an avatar
        server.createUser("13900000008", "123456", "");
        // A second new account checks the skip path on a fresh profile screen.
        logIn("13900000008", "");
        profile = open(ProfileActivity.class, new Intent(context, ProfileActivity.class));
        tap(profile, R.id.skip_btn);
        Intent main = nextStarted(profile);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isFirstTime", false));
        // Skipping leaves no nickname, so the session's real name is the phone with its middle
        // digits masked: 13900000008 gives 139****0008.
        assertEquals("139****0008", session().getString("realname", ""));
    }

    @Test
    public void completeProfileKeepingGenderSecret() throws Exception {
        server.createUser("13900000010", "123456", "");
        logIn("13900000010", "");
        ProfileActivity profile = open(ProfileActivity.class, new Intent(context, ProfileActivity.class));
        type(profile, R.id.nickname_et, "不说");
        // A small JPEG in the cache directory plays the part of an already cropped avatar.
        File avatar = new File(context.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        tap(profile, R.id.avatar_iv);
        // The chooser is not opened; its result Intent is handed straight to the profile screen
        // with the file's path.
        shadowOf(profile).receiveResult(nextStarted(profile), Activity.RESULT_OK, new Intent().putExtra("path", avatar.getPath()));
        tap(profile, R.id.submit_btn);
        waitFor(profile::isFinishing);
        JsonObject user = server.callAs("13900000010", "member/" + server.memberId("13900000010"), Map.of())
                .getAsJsonObject().getAsJsonObject("user");
        assertEquals("不说", user.get("name").getAsString());
        // With neither gender tapped, the account is stored with gender 0.
        assertEquals(0, user.get("gender").getAsInt());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarPhotoKeptWhenTheChooserIsRecreated() throws Exception {
        mountSdCard();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The chooser is built through a controller so it can be recreated while the camera is in
        // front.
        ActivityController<AvatarChooseActivity> chooser =
                Robolectric.buildActivity(AvatarChooseActivity.class, new Intent(context, AvatarChooseActivity.class)).setup();
        RecyclerView grid = chooser.get().findViewById(R.id.recycler_view);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // EXTRA_OUTPUT is read from the camera Intent without opening any camera screen; the file
        // named by its last segment is filled below.
        Uri output = nextStarted(chooser.get()).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "bee"),
                output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Android ends the app while the camera is in front, and brings the chooser back for its answer
        chooser.recreate();
        // The result goes to the rebuilt instance, with null data as from the camera, so only
        // state the chooser kept across recreation can find the photo.
        shadowOf(chooser.get()).callOnActivityResult(3, Activity.RESULT_OK, null);
        Intent crop = nextStarted(chooser.get());
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets the same photo path the camera wrote to, so the path survived the
        // recreation.
        assertEquals(photo.getPath(), crop.getStringExtra("path"));
    }

    @Test
    public void logOutFromSettingsAndWhenBanned() {
        logIn("13800000002", "阿杰");
        // Logging in with a real name lets openSettings wait until the profile shows that name.
        SettingActivity settings = openSettings("阿杰");
        tap(settings, R.id.logout);
        // Logout asks for confirmation; only the positive answer goes on.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForStart(settings);
        assertEquals(EntryActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        // After logout the session has no access token.
        assertEquals("", session().getString("access_token", ""));

        // a "bannedUser" push message logs the account out as well
        logIn("13800000003", "喵喵酱");
        // The push message carries an empty body; its instruction sits in the extras JSON as
        // data.do = bannedUser.
        context.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .addCategory(context.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"data\":{\"type\":0,\"do\":\"bannedUser\"}}"));
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast receiver starts activities from the application context, so they are read
        // from the application's record, not from any screen's.
        Intent logoutIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(LogoutActivity.class.getName(), logoutIntent.getComponent().getClassName());
        // The receiver starts LogoutActivity and then LaunchActivity, in that order.
        assertEquals(LaunchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // turned while it waits for the push service: the logout runs once
        long spinners = logoutSpinners();
        // The activity is only created, not resumed, so recreate() hits it while it is still
        // waiting.
        ActivityController<LogoutActivity> controller = Robolectric.buildActivity(LogoutActivity.class, logoutIntent).create();
        LogoutActivity logout = controller.get();
        controller.recreate();
        // The recreated activity ends the logout and opens the entry screen.
        waitForStart(logout);
        assertEquals(EntryActivity.class.getName(), nextStarted(logout).getComponent().getClassName());
        assertEquals("", session().getString("access_token", ""));
        settle();
        // Exactly one new progress dialog shows that the logout ran once across the recreation.
        assertEquals(spinners + 1, logoutSpinners());
    }

    @Test
    public void settingsClearCachesShowStatementAndVersion() throws Exception {
        logIn("13800000002", "阿杰");
        mountSdCard();
        File cached = new File(context.getCacheDir(), "share.png");
        // 3072 bytes in the internal cache and 1024 in the external cache give a total the
        // settings screen reports in KB.
        Files.write(cached.toPath(), new byte[3072]);
        File external = new File(context.getExternalCacheDir(), "video.mp4");
        Files.write(external.toPath(), new byte[1024]);
        // the profile tab on the way has put the avatars it showed into Glide's disk cache as well
        SettingActivity settings = openSettings("阿杰");
        File glideCache = new File(context.getCacheDir(), "image_manager_disk_cache");
        // The profile tab loaded images on the way, so the image cache directory holds files
        // before the clear.
        assertTrue(glideCache.list().length > 0);
        assertTrue(text(settings, R.id.cache_size), text(settings, R.id.cache_size).endsWith("KB"));
        // The version description includes the app's version name.
        assertTrue(text(settings, R.id.version_desc), text(settings, R.id.version_desc).contains("1.0.0"));

        tap(settings, R.id.clear_cache);
        // After clearing, the size reads "0K", and the two files written above are gone.
        assertEquals("0K", text(settings, R.id.cache_size));
        assertFalse(cached.exists());
        assertFalse(external.exists());

        tap(settings, R.id.statement);
        StatementActivity statement = follow(settings, StatementActivity.class);
        // The statement screen shows some text; its content is not checked.
        assertFalse(texts(statement.getWindow().getDecorView()).isEmpty());
    }

    @Test
    public void updateDownloadsTheNewVersion() throws Exception {
        // The server offers version code 2 with name 1.1.0 and a description.
        server.release(2, "1.1.0", "新的滤镜");
        mountSdCard();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the start asks for the latest version (LaunchActivity), the next screen offers it
        HttpCallService.startGet(context, UrlBuilder.build(context, "config/update/android"));
        runStartedServices();
        // The stored version code reaching 2 shows the answer was saved.
        waitFor(() -> AppConfig.getVersionCode(context) == 2);
        // stored, so the offer stands after the app restarts
        SharedPreferences stored = PrefsHelper.getNormalPrefs(context);
        assertEquals("1.1.0", stored.getString("config_version_name", ""));
        assertEquals("新的滤镜", stored.getString("config_description", ""));
        // The download URL is read back through AppConfig and from the raw preference, and the two
        // must match.
        assertEquals(AppConfig.getDownloadUrl(context), stored.getString("config_download_url", ""));
        EntryActivity entry = open(EntryActivity.class, new Intent(context, EntryActivity.class));
        // With a newer version stored, the entry screen opens UpdateActivity on its own.
        UpdateActivity update = follow(entry, UpdateActivity.class);
        Dialog offer = ShadowDialog.getLatestDialog();
        // The offer dialog names the new version and shows its description.
        assertTrue(texts(offer.getWindow().getDecorView()), texts(offer.getWindow().getDecorView()).contains("发现新版本 1.1.0"));
        assertTrue(texts(offer.getWindow().getDecorView()).contains("新的滤镜"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting replaces the offer with a progress dialog that tracks the download.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitForStart(update);
        Intent install = nextStarted(update);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install Intent grants read access to the file Uri, which the package installer needs
        // to open it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The APK is saved as bee/release-1.1.0.apk under the public Downloads directory.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bee/release-1.1.0.apk");
        assertTrue(apk.length() > 0);
        assertTrue(install.getData().toString().endsWith("/release-1.1.0.apk"));
        // The progress maximum and final value both equal the file's length, so progress counts
        // bytes and the download completed.
        assertEquals(apk.length(), progress.getMax());
        assertEquals(apk.length(), progress.getProgress());
        // The update screen finishes once it has started the installer.
        assertTrue(update.isFinishing());
    }

    @Test
    public void updateAsksAgainForStorageAfterADenial() {
        // The system reports that a rationale should be shown, as after an earlier denial, so the
        // screen explains before it asks.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        UpdateActivity update = open(UpdateActivity.class, new Intent(context, UpdateActivity.class));
        // The explanation is shown as a toast when the update screen opens.
        assertEquals("新版本更新需要开启读写外部存储的权限", ShadowToast.getTextOfLatestToast());
        // Only the write-external-storage permission is requested again.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(update).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void logInWithCode() {
        // The code login screen is opened directly.
        CodeLoginActivity login = open(CodeLoginActivity.class, new Intent(context, CodeLoginActivity.class));
        type(login, R.id.captcha_et, "0000");
        // A wrong code is reported in a toast.
        tap(login, R.id.submit_btn);
        // String.valueOf guards against a null toast text while the wait repeats.
        waitFor(() -> "验证码不正确".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        type(login, R.id.captcha_et, "1357");
        tap(login, R.id.submit_btn);
        waitForStart(login);
        // The accepted code logs in and goes to MainActivity, in the account of 13800000002.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(server.memberId("13800000002"), session().getString("member_id", null));
    }

    @Test
    public void bindPhoneToWeChatAccount() throws Exception {
        // The WeChat account is signed up at the server directly, so the binding screen starts
        // with a session that has no phone.
        String id = logInWithNewWeChatAccount("o-bind-test", "微信新人");
        BindPhoneActivity bind = open(BindPhoneActivity.class, new Intent(context, BindPhoneActivity.class));
        type(bind, R.id.mobile_et, "13800000001");
        tap(bind, R.id.get_captcha_tv);
        // A phone that already belongs to another account is refused when the code is requested.
        waitFor(() -> text(bind, R.id.msg_tv).equals("用户手机号已存在"));

        type(bind, R.id.mobile_et, "13900000005");
        tap(bind, R.id.get_captcha_tv);
        // A free phone is accepted: the resend link turns disabled while its countdown runs.
        waitFor(() -> !bind.findViewById(R.id.get_captcha_tv).isEnabled());
        type(bind, R.id.captcha_et, server.captchaFor("13900000005"));
        tap(bind, R.id.submit_tv);
        waitFor(bind::isFinishing);
        // Binding finishes the screen with RESULT_OK for the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
        // The server now finds the WeChat account by the bound phone.
        assertEquals(id, server.memberId("13900000005"));
        // The bound phone is written into the session.
        assertEquals("13900000005", session().getString("phone", ""));
    }

    /** Signs a new WeChat account in at the server (user/wechatsignin) and keeps its session as LoginHandler does. */
    private String logInWithNewWeChatAccount(String openid, String nickname) throws Exception {
        // A form POST with openid and nickname to the server's v1 WeChat sign-in path, sent with a
        // separate OkHttp client.
        Request request = new Request.Builder().url(server.baseUrl() + "v1/user/wechatsignin")
                .post(new FormBody.Builder().add("openid", openid).add("nickname", nickname).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The reply's data object carries the access token and the member id.
            JsonObject data = new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("data");
            // The same session keys a normal login writes are set; commit() writes them at once,
            // so screens opened next see the session.
            PrefsHelper.getSessionEditor(context)
                    .putString("access_token", data.get("access_token").getAsString())
                    .putString("member_id", data.get("id").getAsString())
                    .putString("realname", nickname)
                    .commit();
            return data.get("id").getAsString();
        }
    }
}
