/*
 * Drives the snap player, the quick-snap player, the comment dialog, the share menu, saving and
 * reporting under Robolectric against a local server. Most steps check two things: the screen
 * right after a click, and the server's stored state read back through api or server calls.
 * Answers arrive asynchronously, so waitFor polls a condition and settle runs queued work. The
 * helpers at the end open the comment dialog, post a quick snap as an account, read an account's
 * quick snaps from the follow feed, and start KpPlayActivity with the extras the follow row sends.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zallevex.snap.activity.KpPlayActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.ReportActivity;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.mention.MentionSpan;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.service.PublishService;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.wxapi.WXEntryActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Liking, commenting, quick snaps, sharing, saving and reporting in the players. */
public class WatchJobsTest extends WatchTestBase {

    /**
     * The counter text changes at once after each click, 1 to 2 and back to 1, so it is checked
     * directly. The server is updated later, so its liked flag and like_number are polled with
     * waitFor.
     */
    @Test
    public void likeAndUnlike() {
        logIn("13800000002", "阿杰");
        PlayActivity activity = play("3");
        TextView likes = activity.findViewById(R.id.like_tv);
        assertEquals("1", likes.getText().toString());

        activity.findViewById(R.id.like).performClick();
        assertEquals("2", likes.getText().toString());
        waitFor(() -> api("snap/3").getAsJsonObject("snap").get("liked").getAsInt() == 1);

        activity.findViewById(R.id.like).performClick();
        assertEquals("1", likes.getText().toString());
        waitFor(() -> api("snap/3").getAsJsonObject("snap").get("like_number").getAsInt() == 1);
    }

    /**
     * The player goes through setup, pause, stop and destroy while the server's monitor is held.
     * Server work that locks the same object therefore cannot finish until the activity and its
     * fragment are gone. The test passes as long as settle, which then delivers any late answer,
     * throws nothing.
     */
    @Test
    public void playerLeftBeforeTheSnapLoads() {
        logIn("13800000002", "阿杰");
        Snap snap = snap("1");
        synchronized (server) {
            Robolectric.buildActivity(PlayActivity.class, PlayActivity.buildSingleIntent(context, snap, 0)).setup().pause().stop().destroy();
        }
        // the answer comes to a fragment that is gone
        settle();
    }

    @Test
    public void commentReplyMentionAndDeleteOwn() {
        logIn("13800000003", "喵喵酱");
        PlayActivity activity = play("1");
        View view = openComments(activity);
        // Snap 1 starts with two comments. The header reaches three after the reply and falls back
        // to two after the delete.
        assertTrue(texts(view).contains("评论（2）"));

        // the author's reply names the one it answers; the name opens that profile
        View reply = row(view, "谢谢支持～");
        TextView name = reply.findViewById(R.id.name);
        assertEquals("阿杰(作者) 回复 @喵喵酱", name.getText().toString());
        // The name line holds two mention spans. The started profile's id shows that spans[1] is
        // the span of the account being answered, not the author's.
        MentionSpan[] spans = ((Spanned) name.getText()).getSpans(0, name.length(), MentionSpan.class);
        spans[1].onClick(name);
        assertEquals(server.memberId("13800000003"), nextStarted(activity).getStringExtra("id"));

        // tapping someone else's comment answers it
        reply.performClick();
        EditText input = view.findViewById(R.id.comment_et);
        assertEquals("回复 阿杰", input.getHint().toString());
        input.setText("一起跳吧");
        view.findViewById(R.id.send_btn).performClick();
        waitFor(() -> texts(view).contains("评论（3）"));
        assertEquals("喵喵酱 回复 @阿杰(作者)", ((TextView) row(view, "一起跳吧").findViewById(R.id.name)).getText().toString());
        // Both counters must move: the dialog header and the player's own comment_tv.
        assertEquals("3", ((TextView) activity.findViewById(R.id.comment_tv)).getText().toString());
        // The stored list is read newest first, so index 0 is the comment just posted, and its
        // reply_user must name the author that was answered.
        JsonArray stored = api("snap/comment/list/1").getAsJsonArray("comments");
        assertEquals("一起跳吧", stored.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("阿杰", stored.get(0).getAsJsonObject().getAsJsonObject("reply_user").get("name").getAsString());

        // tapping one's own comment offers to delete it
        row(view, "太帅了！").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs the work queued by the confirm click before the server is polled. The list,
        // header and toast are checked only after the stored comments no longer contain the
        // deleted text.
        settle();
        waitFor(() -> !api("snap/comment/list/1").toString().contains("太帅了！"));
        assertFalse(texts(view).contains("太帅了！"));
        assertTrue(texts(view).contains("评论（2）"));
        assertEquals("已删除评论", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The send and the delete overlap. The delete dialog opens before the new comment arrives, and
     * the confirm is pressed only after the header shows three, so the list has shifted under the
     * tapped row. The other two comments must still be stored, which shows that the comment tapped
     * is the one removed, not whatever now sits at its old position.
     */
    @Test
    public void ownCommentDeletedWhileAnotherIsSent() {
        logIn("13800000003", "喵喵酱");
        PlayActivity activity = play("1");
        View view = openComments(activity);
        ((EditText) view.findViewById(R.id.comment_et)).setText("再来一段");
        view.findViewById(R.id.send_btn).performClick();
        // the new comment lands at the top while the delete is being confirmed
        row(view, "太帅了！").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> texts(view).contains("评论（3）"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !api("snap/comment/list/1").toString().contains("太帅了！"));
        String stored = api("snap/comment/list/1").toString();
        assertTrue(stored, stored.contains("谢谢支持～") && stored.contains("再来一段"));
    }

    @Test
    public void inlineCommentIgnoresBlankInput() {
        logIn("13800000003", "喵喵酱");
        PlayActivity activity = play("1");
        EditText input = activity.findViewById(R.id.comment_et);
        // Input of spaces only must post nothing. After settle the server still holds exactly two
        // comments.
        input.setText("   ");
        activity.findViewById(R.id.send_btn).performClick();
        settle();
        assertEquals(2, api("snap/comment/list/1").getAsJsonArray("comments").size());

        // Input with surrounding spaces is posted, and the stored content is checked without the
        // spaces.
        input.setText(" 好看 ");
        activity.findViewById(R.id.send_btn).performClick();
        waitFor(() -> "3".equals(((TextView) activity.findViewById(R.id.comment_tv)).getText().toString()));
        assertEquals("好看", api("snap/comment/list/1").getAsJsonArray("comments").get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void goneSnapClosesThePlayer() {
        logIn("13800000003", "喵喵酱");
        // The Snap object is fetched before account 13800000004 deletes snap 3 through the server.
        // The player therefore opens with a snap whose server copy is gone, and must finish itself
        // and show the toast.
        Snap held = snap("3");
        server.callAs("13800000004", "snap/delete", Collections.singletonMap("snap_id", "3"));
        PlayActivity activity = play(held);
        waitFor(activity::isFinishing);
        assertEquals("视频已被删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickSnapsOfAFollowedUser() throws Exception {
        addQuickSnap("13800000002", "第二段");
        logIn("13800000001", "小鹿Lulu");
        KpPlayActivity activity = playQuickSnaps("13800000002");
        // the first run explains that a tap plays the next one
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(texts(tips.getWindow().getDecorView()).contains("轻触屏幕，播放下一个快拍"));
        ((ViewGroup) tips.findViewById(android.R.id.content)).getChildAt(0).performClick();
        settle();
        View root = activity.findViewById(R.id.root);
        // Position 0 is the newest quick snap, the one just added.
        assertTrue(texts(root).contains("第二段"));
        // The read mark travels through a started service, so runStartedServices must run before
        // the feed shows readed "1" on the first quick snap.
        runStartedServices();
        waitFor(() -> "1".equals(quickSnapsOf("13800000002").get(0).readed));

        activity.findViewById(R.id.like).performClick();
        ((EditText) activity.findViewById(R.id.comment_et)).setText("加油");
        activity.findViewById(R.id.send_btn).performClick();
        waitFor(() -> "1".equals(((TextView) activity.findViewById(R.id.comment_tv)).getText().toString()));
        // quickSnapsOf reads the feed again, so liked and commentCount here come from the server,
        // not from the activity.
        Snap first = quickSnapsOf("13800000002").get(0);
        assertEquals(1, first.liked);
        assertEquals(1, first.commentCount);

        // at the end of the clip the next one plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        settle();
        assertTrue(texts(root).contains("练舞花絮"));

        activity.findViewById(R.id.more).performClick();
        clickMenuItem(activity.getSupportFragmentManager(), "举报快拍");
        Intent report = nextStarted(activity);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // Reporting a quick snap opens ReportActivity with typeId "7".
        assertEquals("7", report.getStringExtra("typeId"));
    }

    @Test
    public void ownQuickSnapsKeptAndDeleted() {
        String id = addQuickSnap("13800000002", "第二段");
        logIn("13800000002", "阿杰");
        // Setting kp_click in the normal prefs before the player opens means no tips dialog
        // appears, so nothing has to be closed first.
        PrefsHelper.getNormalEditor(context).putBoolean("kp_click", true).commit();
        KpPlayActivity activity = playQuickSnaps("13800000002");
        View root = activity.findViewById(R.id.root);
        assertTrue(texts(root).contains("第二段"));

        activity.findViewById(R.id.more).performClick();
        // Converting the quick snap to a lasting video sets its stored type to "1" and moves the
        // player on to the remaining clip. The result intent's snapList then holds only that one.
        clickMenuItem(activity.getSupportFragmentManager(), "转为我的视频(长久保存)");
        waitFor(() -> texts(root).contains("练舞花絮"));
        assertEquals("1", api("snap/" + id).getAsJsonObject("snap").get("type").getAsString());
        List<Snap> left = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("snapList");
        assertEquals(1, left.size());
        assertEquals("练舞花絮", left.get(0).title);

        activity.findViewById(R.id.more).performClick();
        // Deleting the last remaining quick snap finishes the player. Both the feed and the result
        // list must end up empty.
        clickMenuItem(activity.getSupportFragmentManager(), "删除快拍");
        waitFor(activity::isFinishing);
        assertTrue(quickSnapsOf("13800000002").isEmpty());
        assertTrue(shadowOf(activity).getResultIntent().getParcelableArrayListExtra("snapList").isEmpty());
    }

    @Test
    public void quickSnapsWatchedInTheFollowRowShowRead() {
        addQuickSnap("13800000002", "第二段");
        addQuickSnap("13800000002", "第三段");
        logIn("13800000001", "小鹿Lulu");
        PrefsHelper.getNormalEditor(context).putBoolean("kp_click", true).commit();
        // PublishService is made available for binding before MainActivity starts.
        serveBinding(PublishService.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View users = main.findViewById(R.id.kp_user_recycler_view);
        waitFor(() -> row(users, "阿杰") != null);
        View avatar = row(users, "阿杰").findViewById(R.id.avatar);
        // Before watching, the avatar's background is built from the unread border drawable.
        assertEquals(R.drawable.kp_border_unread, shadowOf(avatar.getBackground()).getCreatedFromResId());
        row(users, "阿杰").performClick();
        Intent play = nextStarted(main);
        KpPlayActivity activity = Robolectric.buildActivity(KpPlayActivity.class, play).setup().get();
        settle();
        // all three clips play to the end, one after the other
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            settle();
        }
        assertTrue(texts(activity.findViewById(R.id.root)).contains("练舞花絮"));
        // The player's result intent is handed back to MainActivity as if the player had returned,
        // and the row must then switch to the read border.
        shadowOf(main).receiveResult(play, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        settle();
        avatar = row(users, "阿杰").findViewById(R.id.avatar);
        assertEquals(R.drawable.kp_border_read, shadowOf(avatar.getBackground()).getCreatedFromResId());
        row(users, "阿杰").performClick();
        // Once every clip has been read, tapping the row starts the player at position 0.
        assertEquals(0, nextStarted(main).getIntExtra("position", -1));
    }

    @Test
    public void shareSnapAndTagToWeChatAndQq() throws Exception {
        logIn("13800000003", "喵喵酱");
        PlayActivity activity = play("1");
        String title = "@喵喵酱 发了个北海小视频给你，快来看看喂~";
        String link = "http://127.0.0.1:18081/wap/index/snapview?snap_id=1";
        activity.findViewById(R.id.share).performClick();
        clickMenuItem(player(activity).getChildFragmentManager(), "分享给微信好友");
        // The WeChat share is checked through the last log line under the WXAPI tag, which must
        // carry the title and the snap link.
        assertEquals("share to WeChat: " + title + " " + link, lastLog("WXAPI"));
        // WeChat answers at the app's entry screen, which closes
        Intent answer = nextStarted(activity);
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());

        activity.findViewById(R.id.share).performClick();
        clickMenuItem(player(activity).getChildFragmentManager(), "分享给QQ好友");
        assertEquals("share to QQ: " + title + " " + link, lastLog("Tencent"));
        // The QQ share must raise no toast, and the shared link must serve a page containing the
        // snap's title.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(page(link).contains("机械舞教学第一课"));

        // the tag page shares the tag's own link
        activity.findViewById(R.id.tag).performClick();
        TagDetailsActivity tagPage = Robolectric.buildActivity(TagDetailsActivity.class, nextStarted(activity)).setup().get();
        settle();
        String tagLink = "http://127.0.0.1:18081/wap/index/tag?tag_id=1";
        tagPage.findViewById(R.id.share_btn).performClick();
        clickMenuItem(tagPage.getSupportFragmentManager(), "分享给微信好友");
        // Only the end of the tag share is checked: the tag's text followed by the tag link.
        assertTrue(lastLog("WXAPI"), lastLog("WXAPI").endsWith("一起跳舞，超多有趣短视频，快来和我一起吧！ " + tagLink));
        tagPage.findViewById(R.id.share_btn).performClick();
        clickMenuItem(tagPage.getSupportFragmentManager(), "分享给QQ好友");
        assertTrue(lastLog("Tencent").endsWith(" " + tagLink));
        assertTrue(page(tagLink).contains("#一起跳舞"));
    }

    @Test
    public void saveSnapVideoToThePhone() throws Exception {
        // External storage must be mounted for the save. The file is named after the hash of the
        // full media URL, with ".mp4" added, under DCIM/Camera.
        mountSdCard();
        logIn("13800000002", "阿杰");
        PlayActivity activity = play("1");
        activity.findViewById(R.id.more).performClick();
        clickPopupItem(R.id.save_snap);
        assertEquals("开始下载保存..", ShadowToast.getTextOfLatestToast());
        // The download runs in a started service, so runStartedServices must run before waiting
        // for the file.
        runStartedServices();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/" + HashUtils.hash(server.baseUrl() + "media/snap-1.mp4") + ".mp4");
        waitFor(saved::isFile);
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // The saved file must have the same length as the bytes fetched from the same media URL.
        assertEquals(fetch(server.baseUrl() + "media/snap-1.mp4").length, saved.length());
    }

    @Test
    public void reportSnapAndUser() {
        logIn("13800000003", "喵喵酱");
        String me = server.memberId("13800000003");
        PlayActivity activity = play("1");
        activity.findViewById(R.id.more).performClick();
        clickPopupItem(R.id.report_snap);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, nextStarted(activity)).setup().get();
        waitFor(() -> texts(report.findViewById(R.id.recycler_view)).contains("广告骚扰"));
        // Sending before a reason is picked only shows a toast and keeps the screen open.
        report.findViewById(R.id.publish_tv).performClick();
        assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());
        row(report.findViewById(R.id.recycler_view), "广告骚扰").performClick();
        report.findViewById(R.id.publish_tv).performClick();
        waitFor(report::isFinishing);
        assertEquals("举报成功!", ShadowToast.getTextOfLatestToast());
        // Each stored report starts with the reporter's member id and ends with the id of what was
        // reported. Its third field is "2" for this snap and "1" for the account report below.
        assertArrayEquals(new String[]{me, "3", "2", "1"}, server.reports().get(0));

        // an account, from its profile's menu
        activity.findViewById(R.id.avatar).performClick();
        UserDetailsActivity profile = Robolectric.buildActivity(UserDetailsActivity.class, nextStarted(activity)).setup().get();
        settle();
        profile.findViewById(R.id.more_btn).performClick();
        clickPopupItem(R.id.report_user);
        ReportActivity userReport = Robolectric.buildActivity(ReportActivity.class, nextStarted(profile)).setup().get();
        waitFor(() -> texts(userReport.findViewById(R.id.recycler_view)).contains("其他"));
        row(userReport.findViewById(R.id.recycler_view), "其他").performClick();
        userReport.findViewById(R.id.publish_tv).performClick();
        waitFor(userReport::isFinishing);
        assertArrayEquals(new String[]{me, "5", "1", server.memberId("13800000002")}, server.reports().get(1));
    }

    // ------------------------------------------------------------------ helpers

    /** The comment dialog of snap 1, opened from its player, once its comments are shown. */
    private static View openComments(PlayActivity activity) {
        activity.findViewById(R.id.comment).performClick();
        settle();
        // The comment dialog is a child fragment of the player fragment, found under the tag
        // comment_dialog. Waiting for the author's reply text means its list has loaded.
        DialogFragment dialog = (DialogFragment) player(activity).getChildFragmentManager().findFragmentByTag("comment_dialog");
        View view = dialog.getView();
        waitFor(() -> texts(view).contains("谢谢支持～"));
        return view;
    }

    /** Posts a quick snap for the account as the app's quick-snap upload does; returns its id. */
    private String addQuickSnap(String phone, String title) {
        Map<String, String> params = new HashMap<>();
        params.put("snap_url", "kp-new.mp4");
        params.put("snap_title", title);
        // The server's answer to kpai/save carries snap_id, which is returned as a string for
        // later api lookups.
        return server.callAs(phone, "kpai/save", params).getAsJsonObject().get("snap_id").getAsString();
    }

    /** The account's quick snaps as the follow feed's user row holds them. */
    private List<Snap> quickSnapsOf(String phone) {
        // Walks the users in the follow feed's quick-snap list, matching each id against the
        // phone's member id. The matching user's snaps array is turned into Snap objects with the
        // app's Gson.
        for (JsonElement u : api("flow/kpai/news").getAsJsonArray("list")) {
            if (u.getAsJsonObject().get("id").getAsString().equals(server.memberId(phone))) {
                return ApiClient.getGson().fromJson(u.getAsJsonObject().get("snaps"), new TypeToken<List<Snap>>() {}.getType());
            }
        }
        // An account that is not in the list gives an empty list rather than null, so callers can
        // test isEmpty.
        return new ArrayList<>();
    }

    /** Opens the quick-snap player as the follow feed's user row does. */
    private KpPlayActivity playQuickSnaps(String phone) {
        // memberId names whose quick snaps these are, snapList carries them as the feed returned
        // them, and position 0 starts at the first, newest one.
        Intent intent = new Intent(context, KpPlayActivity.class).putExtra("memberId", server.memberId(phone))
                .putExtra("snapList", new ArrayList<>(quickSnapsOf(phone))).putExtra("position", 0);
        KpPlayActivity activity = Robolectric.buildActivity(KpPlayActivity.class, intent).setup().get();
        settle();
        return activity;
    }
}
