/*
 * Exercises profile editing and avatar handling end to end under Robolectric against the test
 * server. openEditProfile creates a fresh account, opens its own profile tab in MainActivity and
 * builds EditProfileActivity from the captured edit intent. It also stores main, profile and
 * editIntent, which later steps of the edit tests rely on, so it runs first in those tests. save
 * types a name, submits the form and returns the toast it got, if any. The tests then check the
 * outcome against the member record the server returns and hand each screen's result back with
 * receiveResult.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallevex.snap.activity.AvatarChooseActivity;
import com.zallevex.snap.activity.AvatarReviewActivity;
import com.zallevex.snap.activity.EditProfileActivity;
import com.zallevex.snap.activity.ImageCropActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.fragment.UserDetailFragment;
import com.zallevex.snap.service.PublishService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

public class ProfileJobsTest extends AppTestBase {
    /**
     * These are set by openEditProfile; JUnit makes a new instance for every test, so they never
     * carry over between tests.
     */
    private MainActivity main;
    private Fragment profile;
    private Intent editIntent;

    /** A new account (gender not set yet) opens its own profile tab and taps "edit". */
    private EditProfileActivity openEditProfile(String phone) {
        server.createUser(phone, "123456", "新人");
        logIn(phone, "新人");
        serveBinding(PublishService.class);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.nav_self).performClick();
        // The loop keeps the last UserDetailFragment in the manager, which is the one the profile
        // tab just showed.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserDetailFragment) {
                profile = f;
            }
        }
        // The profile loads asynchronously, so the test waits for the account's name before
        // pressing edit.
        waitFor(() -> texts(profile.getView()).contains("新人"));
        profile.getView().findViewById(R.id.edit_btn).performClick();
        editIntent = nextStarted(main);
        return Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
    }

    private static String save(EditProfileActivity edit, String name) {
        // The reset means a null toast can only signal that no answer has come yet, never a toast
        // left from earlier.
        ShadowToast.reset();
        ((EditText) edit.findViewById(R.id.nickname)).setText(name);
        edit.findViewById(R.id.save_btn).performClick();
        // Success finishes the activity and a refusal shows a toast; either ends the wait. A
        // finish without a toast returns null.
        waitFor(() -> edit.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void editNameGenderAndSignature() {
        EditProfileActivity edit = openEditProfile("13900000011");
        assertEquals("新人", ((EditText) edit.findViewById(R.id.nickname)).getText().toString());
        assertEquals("保密", ((TextView) edit.findViewById(R.id.sex)).getText().toString());
        edit.findViewById(R.id.sex).performClick();
        settle();
        BottomMenuDialog menu = (BottomMenuDialog) edit.getSupportFragmentManager().findFragmentByTag("sex_dialog");
        ((ViewGroup) menu.getView()).getChildAt(1).performClick();
        assertEquals("女", ((TextView) edit.findViewById(R.id.sex)).getText().toString());
        ((EditText) edit.findViewById(R.id.signature)).setText("今天也要开心");
        save(edit, "小新");
        assertTrue(edit.isFinishing());

        // The member record is read back from the server to prove the edit was stored and not just
        // shown.
        JsonObject stored = server.callAs("13900000011", "member/" + server.memberId("13900000011"),
                Collections.emptyMap()).getAsJsonObject().getAsJsonObject("user");
        assertEquals("小新", stored.get("name").getAsString());
        // The choice 女 is saved as gender 2.
        assertEquals(2, stored.get("gender").getAsInt());
        assertEquals("今天也要开心", stored.get("signature").getAsString());
        // back on the profile, which reads the saved values
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        String shown = texts(profile.getView());
        assertTrue(shown, shown.contains("小新") && shown.contains("今天也要开心"));
    }

    @Test
    public void nameTakenOrTooLongIsRefused() {
        EditProfileActivity edit = openEditProfile("13900000012");
        // the server refuses a name another account has (1011)
        assertEquals("该昵称已被占用", save(edit, "阿杰"));
        // a name over 20 (a Chinese character counts 2) is refused before it is sent, in the words of 1013
        assertEquals("昵称长度不能超过20个字符", save(edit, "一二三四五六七八九十一"));
        // Neither refusal finished the form.
        assertFalse(edit.isFinishing());
        // The server still holds the original name, so neither refused name was stored.
        assertEquals("新人", server.callAs("13900000012", "member/" + server.memberId("13900000012"), Collections.emptyMap())
                .getAsJsonObject().getAsJsonObject("user").get("name").getAsString());
    }

    @Test
    public void newAvatarIsCroppedAndUploaded() throws Exception {
        EditProfileActivity edit = openEditProfile("13900000013");
        edit.findViewById(R.id.avatar).performClick();
        Intent chooseIntent = nextStarted(edit);

        // one picture in the device's gallery
        mountSdCard();
        // A gallery row is inserted, then read back for its DATA path, which is where the picture
        // file has to be written.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "cat.png");
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Cursor row = context.getContentResolver().query(
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values), null, null, null, null);
        row.moveToFirst();
        File picture = new File(row.getString(row.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
        row.close();
        // The parent folder may not exist yet, so it is created before a 400 by 300 PNG is
        // written.
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Read access is granted before the chooser is built, so its gallery query can read
        // storage.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // the grid shows the camera tile, then the picture; the picture is cropped
        AvatarChooseActivity choose = Robolectric.buildActivity(AvatarChooseActivity.class, chooseIntent).setup().get();
        RecyclerView grid = choose.findViewById(R.id.recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 0 is the camera tile, so position 1 is the picture.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent cropIntent = nextStarted(choose);
        // The crop screen is given the gallery file's path.
        assertEquals(picture.getPath(), cropIntent.getStringExtra("path"));
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.finish_btn).performClick();
        // Finishing the crop writes a non-empty file at cropPath.
        assertTrue(new File(crop.cropPath).length() > 0);
        // Results travel back in reverse order: first the crop's result to the chooser, then the
        // chooser's result to the form.
        shadowOf(choose).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(edit).receiveResult(chooseIntent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

        // the error path the form checks: once the server has ended the session, the upload token is refused
        server.reset();
        edit.findViewById(R.id.save_btn).performClick();
        waitFor(() -> "头像上传鉴权获取失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        // signed in again, the real Qiniu client uploads the cropped picture (QiniuStorage) and the account has it
        server.createUser("13900000013", "123456", "新人");
        logIn("13900000013", "新人");
        edit.findViewById(R.id.save_btn).performClick();
        waitFor(edit::isFinishing);
        String avatar = server.callAs("13900000013", "member/" + server.memberId("13900000013"), Collections.emptyMap())
                .getAsJsonObject().getAsJsonObject("user").get("avatar").getAsString();
        // The bytes served at the stored avatar URL must equal the cropped file.
        assertArrayEquals(Files.readAllBytes(new File(crop.cropPath).toPath()), fetch(avatar));
    }

    @Test
    public void viewAndSaveAnotherUsersAvatar() throws Exception {
        logIn("13800000003", "喵喵酱");
        mountSdCard();
        // Another user's details screen opens from the id extra alone.
        UserDetailsActivity details = Robolectric.buildActivity(UserDetailsActivity.class,
                new Intent(context, UserDetailsActivity.class).putExtra("id", "10002")).setup().get();
        waitFor(() -> texts(details.getWindow().getDecorView()).contains("阿杰"));
        details.findViewById(R.id.avatar).performClick();
        Intent intent = nextStarted(details);
        // The avatar URL is built from the server's base URL and that user's id.
        assertEquals(server.baseUrl() + "media/avatar-10002.png", intent.getStringExtra("avatar_url"));

        AvatarReviewActivity review = Robolectric.buildActivity(AvatarReviewActivity.class, intent).setup().get();
        PhotoView photo = review.findViewById(R.id.photo_view);
        waitFor(() -> photo.getDrawable() != null);
        // a long press (PhotoView sees it through its gesture detector)
        long t = SystemClock.uptimeMillis();
        // A down with no up, held by idling one second, outlasts the long-press timeout, so the
        // gesture detector reports a long press.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The long press shows a dialog fragment tagged "menu".
        AlertDialog menu = (AlertDialog) ((DialogFragment) review.getSupportFragmentManager().findFragmentByTag("menu")).getDialog();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "bee");
        // The folder may not exist yet; in that case the count before saving is 0.
        int before = album.exists() ? album.list().length : 0;
        // Menu item 0 saves the picture.
        menu.getListView().performItemClick(null, 0, 0);
        assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
        // Saving adds exactly one file to the album folder.
        assertEquals(before + 1, album.list().length);
        List<Intent> broadcasts = shadowOf((Application) context).getBroadcastIntents();
        // The last broadcast asks the media scanner to index the saved file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
