/*
 * Drives the app's snap-management and judge screens end to end under Robolectric, against the
 * fake server inherited from WatchTestBase. Each test logs in, opens the player or a management
 * activity, and clicks menu items and dialog buttons. It waits on asynchronous work with waitFor
 * and settle, then checks both the visible views and the server's stored snap through api(). A
 * screen that another screen starts is built by hand from the intent nextStarted returns, and its
 * result intent is fed back with receiveResult, because separately built activities do not
 * exchange results on their own. The judge tests depend on logInJudge adding the judge flag to the
 * session after the ordinary login.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevex.snap.activity.AtSelectActivity;
import com.zallevex.snap.activity.CoverEditActivity;
import com.zallevex.snap.activity.FreshActivity;
import com.zallevex.snap.activity.HotStatementActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.TagAddActivity;
import com.zallevex.snap.activity.TagCreateActivity;
import com.zallevex.snap.activity.TopicAddActivity;
import com.zallevex.snap.activity.TopicAddStatementActivity;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.net.ApiClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Managing one's own snap from the player's menu, and the judge's tools. */
public class ManageJobsTest extends WatchTestBase {

    @Test
    public void editOwnSnapTitleWithMention() {
        logIn("13800000002", "阿杰");
        // The unread count is read before anything happens, so the final before + 1 check counts
        // only the notice caused by the mention.
        int before = server.unreadMessages(server.memberId("13800000003"));
        PlayActivity activity = play("1");
        activity.findViewById(R.id.more).performClick();
        clickPopupItem(R.id.edit_title);
        // The edit dialog is a DialogFragment in the player fragment's child manager under the tag
        // "edit_snap". Its view holds the title field, prefilled with the snap's current title.
        View dialog = ((DialogFragment) player(activity).getChildFragmentManager().findFragmentByTag("edit_snap")).getView();
        EditText title = dialog.findViewById(R.id.title);
        assertEquals("机械舞教学第一课 #一起跳舞", title.getText().toString());

        // typing "@" opens the picker
        title.setText("机械舞第一课 ");
        // The cursor is moved to the end so that the appended "@" lands at the cursor, where the
        // picked name is expected to follow it.
        title.setSelection(title.length());
        title.getText().append("@");
        // Appending "@" made the player start the picker. The returned intent both builds the
        // picker and serves as the request key for receiveResult below.
        Intent pick = nextStarted(activity);
        AtSelectActivity picker = Robolectric.buildActivity(AtSelectActivity.class, pick).setup().get();
        EditText search = picker.findViewById(R.id.search_et);
        search.setText("喵");
        // The search runs on the keyboard's search action, not on the text change alone.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Results arrive asynchronously, so the row is polled for before it is clicked.
        waitFor(() -> row(picker.findViewById(R.id.recycler_view), "喵喵酱") != null);
        row(picker.findViewById(R.id.recycler_view), "喵喵酱").performClick();
        // The picker's result intent is delivered to the player by hand, matched to the request by
        // the same intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("机械舞第一课 @喵喵酱", title.getText().toString());

        dialog.findViewById(R.id.confirm_btn).performClick();
        // The player shows the plain title, while the server stores each mention as the member id
        // in brackets. For example, id 42 is stored as "机械舞第一课 [42=@喵喵酱]".
        waitFor(() -> "机械舞第一课 @喵喵酱".equals(((TextView) activity.findViewById(R.id.title)).getText().toString()));
        String id = server.memberId("13800000003");
        assertEquals("机械舞第一课 [" + id + "=@喵喵酱]", api("snap/1").getAsJsonObject("snap").get("snap_title").getAsString());
        // Saving a title with one mention adds exactly one unread message for the mentioned
        // member.
        assertEquals(before + 1, server.unreadMessages(id));
    }

    @Test
    public void changeOwnSnapCoverAfterAFailedUpload() throws Exception {
        // The cover editor downloads the video to external storage, so the card is mounted and the
        // download service made bindable before the editor starts.
        mountSdCard();
        serveBinding(DownloadService.class);
        logIn("13800000002", "阿杰");
        PlayActivity activity = play("5");
        activity.findViewById(R.id.more).performClick();
        clickPopupItem(R.id.edit_cover);
        CoverEditActivity cover = Robolectric.buildActivity(CoverEditActivity.class, nextStarted(activity)).setup().get();
        // the video is fetched first, through the download service (Robolectric lists the binding first)
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().hasExtra("com.zallevex.snap.service.extra.DOWNLOAD_URL"));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Running the queued download lets the editor's wait for the local video end, so that
        // frames can be offered.
        runStartedServices();
        // then its frames are offered as covers
        waitFor(() -> ((RecyclerView) cover.findViewById(R.id.frame_recycler_view)).getAdapter() != null);
        // Settling lets layout run, so the mark has a measured width before the touches below use
        // it.
        settle();
        // the cover is the slot the finger lifts on, the second one here
        View bar = cover.findViewById(R.id.cover_bar);
        View mark = cover.findViewById(R.id.square_mark);
        // At 1.5 mark widths, the finger sits in the middle of the second slot. With a width of
        // 100, x is 150.
        float x = mark.getWidth() * 1.5f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // While the finger is down, the mark is centred under it: leftMargin = x - width / 2,
        // which for width 100 is 150 - 50 = 100.
        assertEquals((int) (x - mark.getWidth() / 2), ((ConstraintLayout.LayoutParams) mark.getLayoutParams()).leftMargin);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 10, 0));
        // On lift, the mark snaps to the start of the slot under the finger. That is slot index 1
        // times the width, 100 in the example, which is why both checks give the same number.
        assertEquals(mark.getWidth(), ((ConstraintLayout.LayoutParams) mark.getLayoutParams()).leftMargin);
        settle();

        // the server has ended the session meanwhile: the upload token is refused and retry is offered
        server.reset();
        cover.findViewById(R.id.confirm_btn).performClick();
        TextView status = cover.findViewById(R.id.compose_status_tv);
        // A refused upload leaves the editor open, with the failure status and a visible retry
        // view instead of finishing.
        waitFor(() -> "上传失败".equals(status.getText().toString()));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.compose_retry_tv).getVisibility());

        // logged in again, the retry uploads the cover through the real Qiniu client (QiniuStorage); the snap has it
        logIn("13800000002", "阿杰");
        cover.findViewById(R.id.compose_retry_tv).performClick();
        // After the retry succeeds, the editor finishes with a success toast, and its result
        // intent carries the avatar URL the server now stores for the snap.
        waitFor(cover::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        String avatar = api("snap/5").getAsJsonObject("snap").get("snap_avatar").getAsString();
        assertEquals(avatar, shadowOf(cover).getResultIntent().getStringExtra("snap_avatar"));
        // The bytes served at the stored URL must equal the cover file the editor wrote in the
        // record directory. This shows that the image itself was uploaded, not only a URL saved.
        assertArrayEquals(Files.readAllBytes(new File(StorageUtils.getRecordDir(context), "cover.jpg").toPath()), fetch(avatar));
    }

    @Test
    public void coverEditorReportsAFailedVideoDownloadAndStopsWhenLeft() throws Exception {
        mountSdCard();
        serveBinding(DownloadService.class);
        // The snap is built directly with a video URL the test expects the server to fail on, so
        // no player is needed.
        Snap snap = ApiClient.getGson().fromJson("{\"snap_id\":\"5\",\"snap_url\":\"" + server.baseUrl() + "videos/no-such-snap.mp4\"}", Snap.class);
        Intent intent = new Intent(context, CoverEditActivity.class).putExtra("snap", snap);
        Application app = RuntimeEnvironment.getApplication();
        // Clearing earlier toasts keeps the later toast check from matching leftovers.
        ShadowToast.reset();
        ActivityController<CoverEditActivity> cover = Robolectric.buildActivity(CoverEditActivity.class, intent).setup();
        // As in the previous test, the binding intent is taken off the queue first, so the peek
        // waits for the actual download start.
        shadowOf(app).getNextStartedService();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        waitFor(() -> "视频未下载到本地".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the latest dialog must be closed, so the screen is not left
        // blocked.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        cover.pause().stop().destroy();

        // left while the video downloads: the poll ends with the screen
        ShadowToast.reset();
        ActivityController<CoverEditActivity> left = Robolectric.buildActivity(CoverEditActivity.class, intent).setup();
        shadowOf(app).getNextStartedService();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // The editor is destroyed before the download is run. Running the service afterwards and
        // settling five times gives any poll that outlived the screen a chance to toast or start
        // another service, and both checks expect neither.
        left.pause().stop().destroy();
        runStartedServices();
        for (int i = 0; i < 5; i++) {
            settle();
        }
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void attachAndRemoveChallengeTag() {
        logIn("13800000001", "小鹿Lulu");
        PlayActivity activity = play("4");
        activity.findViewById(R.id.more).performClick();
        // The menu shows the add label while the snap has no tag. popupItems() is passed as the
        // failure message, so a failure lists every item.
        assertTrue(popupItems(), popupItems().contains("添加挑战"));
        clickPopupItem(R.id.add_challenge);
        Intent pick = nextStarted(activity);
        TagAddActivity tags = Robolectric.buildActivity(TagAddActivity.class, pick).setup().get();
        waitFor(() -> row(tags.findViewById(R.id.default_recycler_view), "家常菜") != null);
        row(tags.findViewById(R.id.default_recycler_view), "家常菜").performClick();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        waitFor(() -> "家常菜".equals(((TextView) activity.findViewById(R.id.tag_tv)).getText().toString()));
        // The server now holds the chosen default tag's id, "3", on the snap.
        assertEquals("3", api("snap/4").getAsJsonObject("snap").getAsJsonObject("tag").get("id").getAsString());

        activity.findViewById(R.id.more).performClick();
        assertTrue(popupItems(), popupItems().contains("删除挑战"));
        // The same menu item removes the tag once one is attached, asking for confirmation instead
        // of opening the picker.
        clickPopupItem(R.id.add_challenge);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> api("snap/4").getAsJsonObject("snap").get("tag").isJsonNull());
        // Settling after the server clears the tag lets the toast and the tag row's hiding run
        // before they are checked.
        settle();
        assertEquals("删除挑战成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.tag).getVisibility());
    }

    @Test
    public void createChallengeTagOrJoinTheExistingOne() {
        logIn("13800000002", "阿杰");
        // The tag name comes from the intent; only the description is typed on this screen.
        TagCreateActivity create = Robolectric.buildActivity(TagCreateActivity.class,
                new Intent(context, TagCreateActivity.class).putExtra("tag_name", "周末野餐")).setup().get();
        ((EditText) create.findViewById(R.id.tag_desc_tv)).setText("晒晒你的野餐垫");
        create.findViewById(R.id.confirm).performClick();
        waitFor(create::isFinishing);
        Tag made = shadowOf(create).getResultIntent().getParcelableExtra("tag");
        // The default of false makes a missing isNew extra fail the check.
        assertTrue(shadowOf(create).getResultIntent().getBooleanExtra("isNew", false));
        // The description is verified through the server's tag search, not only through the
        // returned Tag.
        assertEquals("晒晒你的野餐垫", api("search/tags?s=周末野餐").getAsJsonArray("search_result")
                .get(0).getAsJsonObject().get("description").getAsString());
        assertEquals("周末野餐", made.name);

        // a name that is taken (3001) offers to join that tag
        TagCreateActivity again = Robolectric.buildActivity(TagCreateActivity.class,
                new Intent(context, TagCreateActivity.class).putExtra("tag_name", "家常菜")).setup().get();
        again.findViewById(R.id.confirm).performClick();
        // Polls until the latest dialog is an AlertDialog that is showing, so that the cast on the
        // next line holds.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the offer finishes the screen with the existing tag, id "3", instead of
        // creating a duplicate.
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(again.isFinishing());
        Tag existing = shadowOf(again).getResultIntent().getParcelableExtra("tag");
        assertEquals("3", existing.id);
        // The default of true makes a missing isNew extra fail here, mirroring the earlier check.
        assertFalse(shadowOf(again).getResultIntent().getBooleanExtra("isNew", true));
    }

    @Test
    public void hotStreamTypeSwitchAndDelete() {
        logIn("13800000002", "阿杰");
        // the own grid's add-topic button asks for the hot stream
        HotStatementActivity hot = Robolectric.buildActivity(HotStatementActivity.class,
                new Intent(context, HotStatementActivity.class).putExtra("snap_id", "5")).setup().get();
        hot.findViewById(R.id.submit_btn).performClick();
        waitFor(hot::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(hot).getResultCode());
        // Submitting the hot-stream statement sets the snap's stream field to 1 on the server.
        assertEquals(1, api("snap/5").getAsJsonObject("snap").get("stream").getAsInt());

        PlayActivity activity = play("5");
        activity.findViewById(R.id.more).performClick();
        // Only the first menu entry is checked with startsWith. Its label follows the snap's
        // current type and flips after the switch below.
        assertTrue(popupItems(), popupItems().startsWith("转为作品"));
        clickPopupItem(R.id.change_type);
        // The switch stores type "0" on the server, and the next menu opening shows the opposite
        // label.
        waitFor(() -> "0".equals(api("snap/5").getAsJsonObject("snap").get("type").getAsString()));
        settle();
        assertEquals("已转为作品", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.more).performClick();
        assertTrue(popupItems(), popupItems().startsWith("转为我的视频"));

        clickPopupItem(R.id.delete_snap);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // Deleting finishes the player with the removed snap's id in the result, so the calling
        // list can drop it.
        assertEquals("5", shadowOf(activity).getResultIntent().getStringExtra("snap_id"));
        // Absence is checked on the member's snap list as JSON text, by the snap_id pair.
        assertFalse(api("member/snaps/" + server.memberId("13800000002")).toString().contains("\"snap_id\":\"5\""));
    }

    @Test
    public void judgeRecommendsToDiscoveryAndTheme() {
        logInJudge();
        PlayActivity activity = play("2");
        TextView discovery = activity.findViewById(R.id.recommend_discovery_tv);
        assertEquals("首页热门", discovery.getText().toString());
        activity.findViewById(R.id.recommend_discovery).performClick();
        // The label changes to the judge's name at once, before the server confirms; the waitFor
        // below then polls for the stored recommender.
        assertEquals("小鹿Lulu", discovery.getText().toString());
        waitFor(() -> !api("snap/2").getAsJsonObject("snap").getAsJsonObject("judge").get("discovery_recommender").isJsonNull());

        activity.findViewById(R.id.recommend_discovery).performClick();
        // Once the snap is recommended, a second click opens a menu in the player's child fragment
        // manager, and its cancel entry clears both the label and the stored recommender.
        clickMenuItem(player(activity).getChildFragmentManager(), "取消推荐到首页热门");
        assertEquals("首页热门", discovery.getText().toString());
        waitFor(() -> api("snap/2").getAsJsonObject("snap").getAsJsonObject("judge").get("discovery_recommender").isJsonNull());

        // a theme: the statement first, then the theme picker (the intents the player builds)
        TopicAddStatementActivity statement = Robolectric.buildActivity(TopicAddStatementActivity.class,
                new Intent(context, TopicAddStatementActivity.class).putExtra("snap_id", "3").putExtra("bind", false)).setup().get();
        statement.findViewById(R.id.submit_btn).performClick();
        Intent result = shadowOf(statement).getResultIntent();
        TopicAddActivity topics = Robolectric.buildActivity(TopicAddActivity.class, new Intent(context, TopicAddActivity.class)
                .putExtra("snap_id", result.getStringExtra("snap_id")).putExtra("bind", result.getBooleanExtra("bind", true))).setup().get();
        waitFor(() -> find(topics.findViewById(R.id.recycler_view), "旅行") != null);
        find(topics.findViewById(R.id.recycler_view), "旅行").performClick();
        topics.findViewById(R.id.submit_btn).performClick();
        waitFor(topics::isFinishing);
        // Submitting stores the picked theme on the snap and records the judge as its topic
        // recommender.
        assertEquals("旅行", api("snap/3").getAsJsonObject("snap").getAsJsonObject("theme").get("name").getAsString());
        assertEquals("小鹿Lulu", api("snap/3").getAsJsonObject("snap").getAsJsonObject("judge")
                .getAsJsonObject("topic_recommender").get("name").getAsString());
    }

    @Test
    public void judgeSeesSnapAndUserInfo() {
        logInJudge();
        PlayActivity activity = play("1");
        activity.findViewById(R.id.more).performClick();
        clickPopupItem(R.id.snap_info);
        // The info dialog is shown as a fragment tagged "info"; settling lets its text load before
        // all of its views' texts are joined.
        waitFor(() -> player(activity).getChildFragmentManager().findFragmentByTag("info") != null);
        settle();
        String info = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(info, info.contains("服务器文件名：snap-1.mp4"));

        activity.findViewById(R.id.avatar).performClick();
        // Tapping the avatar starts the profile screen, which is built from the started intent.
        UserDetailsActivity profile = Robolectric.buildActivity(UserDetailsActivity.class, nextStarted(activity)).setup().get();
        settle();
        profile.findViewById(R.id.more_btn).performClick();
        clickPopupItem(R.id.user_info);
        // The user info fills in after a request, so the test polls for the phone line before
        // reading the whole dialog.
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("手机号：13800000002"));
        String user = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(user, user.contains("来源：抖音") && user.contains("昵称：阿杰跳舞") && user.contains("查看个人主页"));
    }

    @Test
    public void judgeReviewQueues() {
        logInJudge();
        UserDetailsActivity profile = Robolectric.buildActivity(UserDetailsActivity.class,
                new Intent(context, UserDetailsActivity.class).putExtra("id", server.memberId("13800000001"))).setup().get();
        // The fresh-flow entry is awaited until visible, since it appears only after the profile
        // has loaded.
        waitFor(() -> profile.findViewById(R.id.fresh_flow).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.fresh_flow).performClick();
        FreshActivity fresh = Robolectric.buildActivity(FreshActivity.class, nextStarted(profile)).setup().get();
        View grid = fresh.findViewById(R.id.container);
        waitFor(() -> texts(grid).contains("两只猫抢逗猫棒"));
        assertTrue(texts(grid).contains("番茄炒蛋的正确做法"));
        row(grid, "两只猫抢逗猫棒").performClick();
        Intent play = nextStarted(fresh);
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the list's URL, so it can page on through the same feed the grid
        // shows.
        assertEquals("flow/fresh?", play.getStringExtra("arg_url"));

        // The topic tab swaps the grid's content, so the earlier fresh item must be gone.
        fresh.findViewById(R.id.topic).performClick();
        waitFor(() -> texts(grid).contains("周末去海边"));
        assertFalse(texts(grid).contains("两只猫抢逗猫棒"));
        // the player pages on from the list the grid shows
        for (Fragment tab : fresh.getSupportFragmentManager().getFragments()) {
            // Hidden tabs stay in the fragment manager, so only the shown tab with a view is
            // clicked.
            if (!tab.isHidden() && tab.getView() != null) {
                row(tab.getView(), "周末去海边").performClick();
            }
        }
        assertEquals("flow/stream?", nextStarted(fresh).getStringExtra("arg_url"));
    }

    /** Logs the judge account in; the login keeps its judge flag in the session, as LoginHandler does. */
    private void logInJudge() {
        logIn("13800000001", "小鹿Lulu");
        // Using commit writes the flag synchronously, so it is set before the next screen reads
        // the session.
        PrefsHelper.getSessionEditor(context).putInt("judge", 1).commit();
    }
}
