/*
 * Robolectric tests of creating and publishing: the editor, its mention and challenge pickers, the
 * cover screen and upload, the challenge screen, the draft box, the cover bar, resuming an
 * unfinished edit, and music and track screens started directly. A child screen is driven by
 * taking the Intent its parent started, building it with open, and handing its result back with
 * receiveResult, because Robolectric does not deliver activity results itself. Server state is
 * read through server.callAs as a given account, asynchronous work is awaited with waitFor,
 * idleFor and settle, and services run only when runStartedServices is called.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallevex.snap.activity.AtSelectActivity;
import com.zallevex.snap.activity.ChallengeActivity;
import com.zallevex.snap.activity.CoverActivity;
import com.zallevex.snap.activity.CreativeHahaPointActivity;
import com.zallevex.snap.activity.DraftListActivity;
import com.zallevex.snap.activity.EditActivity;
import com.zallevex.snap.activity.ImportActivity;
import com.zallevex.snap.activity.LocalAudioActivity;
import com.zallevex.snap.activity.LocalVideoActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.MakeSnapActivity;
import com.zallevex.snap.activity.RecordActivity;
import com.zallevex.snap.activity.SnapReviewActivity;
import com.zallevex.snap.activity.TagAddActivity;
import com.zallevex.snap.activity.TagCreateActivity;
import com.zallevex.snap.activity.TrackCategoryActivity;
import com.zallevex.snap.activity.TrackDetailsActivity;
import com.zallevex.snap.activity.TrackFavoriteActivity;
import com.zallevex.snap.activity.TrackSearchActivity;
import com.zallevex.snap.activity.TrackSelect1Activity;
import com.zallevex.snap.activity.TrackSelect2Activity;
import com.zallevex.snap.activity.TrimAudioActivity;
import com.zallevex.snap.model.PublishConfig;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Publishing, challenges, drafts, resuming, and the other version's screens. */
public class PublishJobsTest extends CreateTestBase {

    /** A video as the stand-in recorder writes it (RecordFragment's record.mp4). */
    private File recordedVideo() throws Exception {
        // Each call overwrites record.mp4 in the record folder. The text written is what the
        // publish test later expects at the start of the downloaded video, and its 5000 ms figure
        // is what comes back as the "5.0s" duration.
        File video = new File(StorageUtils.getRecordDir(context), "record.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write("stand-in camera section: 5000 ms\n".getBytes(StandardCharsets.UTF_8));
        }
        return video;
    }

    /** Opens the editor's challenge choice and hands TagAddActivity's result back to the editor. */
    private void chooseChallenge(EditActivity edit, Consumer<TagAddActivity> choice) {
        // The editor's Intent for TagAddActivity is taken, that screen is built, and the caller's
        // choice is run on it.
        edit.findViewById(R.id.challenge_btn).performClick();
        Intent addIntent = started(edit, TagAddActivity.class);
        TagAddActivity add = open(TagAddActivity.class, addIntent);
        choice.accept(add);
        // The choice must have finished TagAddActivity; otherwise the result read on the next line
        // would not exist.
        assertTrue(add.isFinishing());
        // The result is handed back as RESULT_OK by hand; the editor's challenge button only
        // changes after this.
        shadowOf(edit).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
    }

    /**
     * CoverActivity as EditActivity opens it for a recorded video with a title and a tag: the caller's,
     * then one picked in the editor, then one created there.
     */
    private CoverActivity openCoverFromEditor() throws Exception {
        openMain();
        Tag tag = new Tag();
        tag.id = "1";
        tag.name = "一起跳舞";
        // The editor is opened as a recording (true) with the video and the caller's tag "1". Its
        // Intent is the next activity started on the application, because the start goes through
        // the context and not through an activity.
        EditActivity.start(context, true, -1, recordedVideo().getPath(), null, tag, false, false);
        EditActivity edit = open(EditActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // typing "@" in the title picks a user to mention
        EditText title = edit.findViewById(R.id.title_input);
        // The text is set first and the cursor moved to its end, then "@" is appended, so the
        // change arrives as one character typed at the cursor.
        title.setText("跳起来 ");
        title.setSelection(title.length());
        title.getText().append("@");
        Intent pick = started(edit, AtSelectActivity.class);
        AtSelectActivity picker = open(AtSelectActivity.class, pick);
        EditText who = picker.findViewById(R.id.search_et);
        who.setText("喵");
        // The search only runs on the IME search action, not on the text change.
        who.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView users = picker.findViewById(R.id.recycler_view);
        waitFor(() -> texts(users).contains("喵喵酱"));
        row(users, "喵喵酱").performClick();
        // The picker's result is handed back by hand, and the editor inserts "@喵喵酱" after the
        // existing text.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("跳起来 @喵喵酱", title.getText().toString());
        TextView challenge = edit.findViewById(R.id.challenge_btn);
        // Before any choice the button shows the tag passed to start, with a leading "#".
        assertEquals("#一起跳舞", challenge.getText().toString());
        chooseChallenge(edit, add -> {
            RecyclerView defaults = add.findViewById(R.id.default_recycler_view);
            waitFor(() -> texts(defaults).contains("猫咪日常"));
            // The short idle after the rows appear lets pending work settle before the row is
            // clicked.
            idleFor(100);
            row(defaults, "猫咪日常").performClick();
        });
        assertEquals("#猫咪日常", challenge.getText().toString());
        chooseChallenge(edit, add -> {
            EditText search = add.findViewById(R.id.search_et);
            search.setText("街舞");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            RecyclerView results = add.findViewById(R.id.recycler_view);
            // A search also lists a "创建挑战" row for the typed name, besides any matches.
            waitFor(() -> texts(results).contains("创建挑战"));
            idleFor(100);
            row(results, "街舞").performClick();
            // Choosing the typed name opens TagCreateActivity; its result goes to TagAddActivity,
            // which then finishes with its own result for the editor.
            Intent createIntent = started(add, TagCreateActivity.class);
            TagCreateActivity create = open(TagCreateActivity.class, createIntent);
            create.findViewById(R.id.confirm).performClick();
            waitFor(create::isFinishing);
            shadowOf(add).receiveResult(createIntent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        });
        assertEquals("#街舞", challenge.getText().toString());
        edit.findViewById(R.id.next_btn).performClick();
        Intent coverIntent = started(edit, CoverActivity.class);
        // The title passed on encodes the mention as "[memberId=@name]" in place of the "@name"
        // shown while editing, e.g. "跳起来 [<id of that account>=@喵喵酱]".
        assertEquals("跳起来 [" + server.memberId("13800000003") + "=@喵喵酱]", coverIntent.getStringExtra("TITLE"));
        Tag created = coverIntent.getParcelableExtra("TAG_TAG");
        assertEquals("街舞", created.name);
        Map<String, String> search = new HashMap<>();
        search.put("s", "街舞");
        // the server has the new challenge under that id
        assertEquals(created.id, server.callAs("13800000001", "search/tags", search).getAsJsonObject()
                .getAsJsonArray("search_result").get(0).getAsJsonObject().get("id").getAsString());
        // IS_NEW_TAG is set because the challenge was created in the editor, and MP4_PATH is
        // edit.mp4 in the record folder, not the recorded record.mp4.
        assertTrue(coverIntent.getBooleanExtra("IS_NEW_TAG", false));
        assertTrue(coverIntent.getBooleanExtra("IS_RECORD", false));
        assertEquals(new File(StorageUtils.getRecordDir(context), "edit.mp4").getPath(), coverIntent.getStringExtra("MP4_PATH"));
        return open(CoverActivity.class, coverIntent);
    }

    /** The first snap of a list the author 13800000001 asks the server for. */
    private JsonObject firstSnap(String path, Map<String, String> params) {
        // Only index 0 is read, so callers rely on each list putting the newest or nearest snap
        // first.
        return server.callAs("13800000001", path, params).getAsJsonObject().getAsJsonArray("snaps").get(0).getAsJsonObject();
    }

    @Test
    public void publishFromEditorThroughCover() throws Exception {
        // Location is granted before the cover screen opens, and the fix is pushed once it is
        // showing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String mentioned = server.memberId("13800000003");
        // The mentioned account's unread count is read first, so the mention can be checked as
        // exactly one more message.
        int unread = server.unreadMessages(mentioned);
        CoverActivity cover = openCoverFromEditor();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.54);
        here.setLongitude(113.94);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        settle();
        // Clearing here leaves only the services started by publishing, which are run later.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        cover.findViewById(R.id.confirm_btn).performClick();
        // The confirm button is disabled right after the tap while publishing runs.
        assertFalse(cover.findViewById(R.id.confirm_btn).isEnabled());

        // the real Qiniu client uploads the video and the cover (QiniuStorage), then the snap is published
        waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // the challenge created in the editor: its page opens, with the new snap on it
        Tag tag = cover.getIntent().getParcelableExtra("TAG_TAG");
        // The MainActivity started afterwards carries the created challenge as its "tag" extra.
        assertEquals(tag.id, ((Tag) started(cover, MainActivity.class).getParcelableExtra("tag")).id);
        JsonObject snap = firstSnap("member/news/" + server.memberId("13800000001"), Map.of());
        assertEquals("跳起来 [" + mentioned + "=@喵喵酱]", snap.get("snap_title").getAsString());
        assertEquals(unread + 1, server.unreadMessages(mentioned));
        assertEquals(tag.id, snap.getAsJsonObject("tag").get("id").getAsString());
        String id = snap.get("snap_id").getAsString();
        // The new snap must head the fresh feed and the challenge's newest list.
        assertEquals(id, firstSnap("flow/fresh", Map.of()).get("snap_id").getAsString());
        assertEquals(id, firstSnap("tags/snap/new/" + tag.id, Map.of()).get("snap_id").getAsString());
        JsonObject nearby = firstSnap("lbs/video", Map.of("longitude", "113.94", "latitude", "22.54"));
        assertEquals(id, nearby.get("snap_id").getAsString());
        // The nearby query uses the fix's coordinates, so the snap's distance is exactly zero.
        assertEquals(0.0, nearby.get("distance").getAsDouble(), 0);
        byte[] video = fetch(snap.get("snap_url").getAsString());
        assertTrue(new String(video, StandardCharsets.UTF_8).startsWith("stand-in camera section: 5000 ms"));

        // SnapInfoService reports what the storage tells of the stored files
        runStartedServices();
        waitFor(() -> !"{}".equals(server.callAs("13800000001", "snap/info/" + id, Map.of())
                .getAsJsonObject().getAsJsonObject("snap").get("extends").getAsString()));
        JsonObject info = new JsonParser().parse(server.callAs("13800000001", "snap/info/" + id, Map.of())
                .getAsJsonObject().getAsJsonObject("snap").get("extends").getAsString()).getAsJsonObject();
        // Sizes are the byte count plus "B": a video of N bytes is reported as "NB", so it is
        // compared with the length of the file fetched from snap_url.
        assertEquals(video.length + "B", info.get("videoSize").getAsString());
        // The 5000 ms written into the video comes back as "5.0s".
        assertEquals("5.0s", info.get("videoDuration").getAsString());
        assertEquals(fetch(snap.get("snap_avatar").getAsString()).length + "B", info.get("coverSize").getAsString());
        // the app scales covers to 540 wide
        assertTrue(info.toString(), info.get("coverRatio").getAsString().startsWith("540 x "));
    }

    @Test
    public void publishShowsTheFailedUploadAndRetries() throws Exception {
        CoverActivity cover = openCoverFromEditor();
        // the server has ended the session meanwhile: it refuses the upload tokens
        server.reset();
        cover.findViewById(R.id.confirm_btn).performClick();
        TextView status = cover.findViewById(R.id.compose_status_tv);
        // Failure shows "上传失败" as the status text and as a toast, shows retry, and enables confirm
        // again.
        waitFor(() -> "上传失败".equals(status.getText().toString()));
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, cover.findViewById(R.id.compose_retry_tv).getVisibility());
        assertTrue(cover.findViewById(R.id.confirm_btn).isEnabled());
        cover.findViewById(R.id.compose_retry_tv).performClick();
        // Retry sets the uploading status at once, before any server answer.
        assertEquals("正在上传...", status.getText().toString());
        // The server is still reset, so the retry fails the same way.
        waitFor(() -> "上传失败".equals(status.getText().toString()));
        cover.findViewById(R.id.compose_quit_tv).performClick();
        // Quit finishes the cover screen without publishing.
        assertTrue(cover.isFinishing());
    }

    @Test
    public void startChallengeWithNewTagOrTheExistingOne() throws Exception {
        // Another account creates "dance" first, so the later search for "DANCE" finds that
        // existing tag.
        Map<String, String> other = new HashMap<>();
        other.put("tag_name", "dance");
        server.callAs("13800000002", "tag/create", other);
        openMain();
        ChallengeActivity challenge = open(ChallengeActivity.class, new Intent(context, ChallengeActivity.class));
        // The camera button stays disabled until a search result is chosen.
        assertFalse(challenge.findViewById(R.id.camera_shot).isEnabled());
        EditText name = challenge.findViewById(R.id.tag_name);
        name.setText("街舞");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = challenge.findViewById(R.id.search_recycler_view);
        waitFor(() -> texts(results).contains("我来发起"));
        idleFor(100);
        // The typed name comes first, with the "我来发起" label.
        assertTrue(texts(results), texts(results).startsWith("街舞 | 我来发起 | "));
        results.getChildAt(0).performClick();
        assertTrue(challenge.findViewById(R.id.camera_shot).isEnabled());
        challenge.findViewById(R.id.camera_shot).performClick();
        waitFor(() -> shadowOf(challenge).peekNextStartedActivity() != null);
        Intent make = started(challenge, MakeSnapActivity.class);
        assertEquals("街舞", make.<Tag>getParcelableExtra("tag_tag").name);
        assertNotNull(make.<Tag>getParcelableExtra("tag_tag").id);
        // A short press gives challenging true and a 15000 ms duration.
        assertTrue(make.getBooleanExtra("challenging", false));
        assertEquals(15000L, make.getLongExtra("duration", 0));

        // a name the server already has (another case): recording starts for that tag
        ChallengeActivity again = open(ChallengeActivity.class, new Intent(context, ChallengeActivity.class));
        EditText name2 = again.findViewById(R.id.tag_name);
        name2.setText("DANCE");
        name2.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results2 = again.findViewById(R.id.search_recycler_view);
        waitFor(() -> texts(results2).contains("我来发起"));
        idleFor(100);
        results2.getChildAt(0).performClick();
        // This screen is started with a long press, and its extras differ from the short press
        // above: challenging false and 60000 ms.
        again.findViewById(R.id.camera_shot).performLongClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        Intent make2 = started(again, MakeSnapActivity.class);
        // The tag is the server's "dance", not the typed "DANCE".
        assertEquals("dance", make2.<Tag>getParcelableExtra("tag_tag").name);
        assertFalse(make2.getBooleanExtra("challenging", false));
        assertEquals(60000L, make2.getLongExtra("duration", 0));
    }

    private void saveDraft(String title, String tagId) {
        Map<String, String> p = new HashMap<>();
        // The video name comes from the title's length: "舞蹈草稿" (4 characters) gives
        // "snap-draft-4.mp4", "留着明天发" gives "snap-draft-5.mp4", and the empty title gives
        // "snap-draft-0.mp4".
        p.put("snap_url", "snap-draft-" + title.length() + ".mp4");
        p.put("snap_avatar", "cover-draft.png");
        p.put("snap_title", title);
        // An empty tag id saves the draft without a challenge.
        p.put("tag_id", tagId);
        server.callAs("13800000001", "draft/save", p);
    }

    private static JsonArray drafts() {
        // The drafts are read straight from the server as the same account that saved them.
        return server.callAs("13800000001", "draft/box", new HashMap<>()).getAsJsonObject().getAsJsonArray("drafts");
    }

    private static View row(RecyclerView list, String text) {
        // As in the other test class: only attached children are scanned, and the first match
        // wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** Three drafts saved, then the draft box opened from the main screen, with all three shown. */
    private DraftListActivity openDraftBoxOfThree() throws Exception {
        // The three drafts cover a title without a tag, an empty title without a tag, and a title
        // with tag "1".
        saveDraft("留着明天发", "");
        saveDraft("", "");
        saveDraft("舞蹈草稿", "1");
        openMain();
        DraftListActivity box = open(DraftListActivity.class, new Intent(context, DraftListActivity.class));
        RecyclerView list = box.findViewById(R.id.recycler_view);
        // At least three, because the count is the adapter's item count, which may not be the
        // three rows alone.
        waitFor(() -> list.getAdapter().getItemCount() >= 3);
        idleFor(100);
        return box;
    }

    @Test
    public void draftBoxListsPreviewsDeletesPublishesAndClears() throws Exception {
        DraftListActivity box = openDraftBoxOfThree();
        RecyclerView list = box.findViewById(R.id.recycler_view);
        // An empty title is shown as "标题为空", a missing tag as "#还没有添加挑战", and tag "1" as "#一起跳舞".
        assertTrue(texts(list), texts(list).contains("舞蹈草稿 | #一起跳舞 | ")
                && texts(list).contains("标题为空 | #还没有添加挑战 | "));

        row(list, "舞蹈草稿").performClick();
        Intent reviewIntent = started(box, SnapReviewActivity.class);
        // The review gets the draft's video, here "snap-draft-4.mp4" from the 4-character title.
        assertTrue(reviewIntent.getStringExtra("snap_url").endsWith("snap-draft-4.mp4"));
        SnapReviewActivity review = open(SnapReviewActivity.class, reviewIntent);
        assertEquals(View.VISIBLE, review.findViewById(R.id.cover).getVisibility());
        // Any alert showing on the review screen is dismissed with its negative button; after that
        // the cover is hidden.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing()) {
                ((AlertDialog) shown).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
        idleFor(100);
        assertEquals(View.GONE, review.findViewById(R.id.cover).getVisibility());
        // Cancel closes the review and returns to the still-open draft list.
        review.findViewById(R.id.cancel).performClick();
        assertTrue(review.isFinishing());

        row(list, "标题为空").findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server and the adapter must both drop to two, so the row goes only after the server
        // has deleted the draft.
        waitFor(() -> drafts().size() == 2 && list.getAdapter().getItemCount() == 2);
        idleFor(100);

        row(list, "舞蹈草稿").findViewById(R.id.publish).performClick();
        waitFor(() -> shadowOf(box).peekNextStartedActivity() != null);
        Intent main = started(box, MainActivity.class);
        // Publishing a draft opens MainActivity with refreshSelfExtra set and removes the draft
        // from the server.
        assertTrue(main.getBooleanExtra(MainActivity.refreshSelfExtra, false));
        assertEquals(1, drafts().size());
        // The draft left is the titled one without a tag.
        assertEquals("留着明天发", drafts().get(0).getAsJsonObject().get("snap_title").getAsString());

        box.findViewById(R.id.clear_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing all empties the draft list on the server.
        waitFor(() -> drafts().size() == 0);
    }

    @Test
    public void twoDraftsDeletedOneAfterTheOther() throws Exception {
        DraftListActivity box = openDraftBoxOfThree();
        RecyclerView list = box.findViewById(R.id.recycler_view);
        // the upper row first, then the lower one before the first answer is in
        View first = row(list, "标题为空");
        View second = row(list, "留着明天发");
        // The views are swapped if needed so that the upper row by adapter position is deleted
        // first.
        if (list.getChildAdapterPosition(first) > list.getChildAdapterPosition(second)) {
            View upper = second;
            second = first;
            first = upper;
        }
        // Both deletes are tapped and confirmed back to back, without waiting for the server in
        // between.
        for (View draft : new View[]{first, second}) {
            draft.findViewById(R.id.delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Only the tagged draft may be left, on the server and in the list.
        waitFor(() -> drafts().size() == 1 && list.getAdapter().getItemCount() == 1);
        idleFor(100);
        assertTrue(texts(list), texts(list).contains("舞蹈草稿"));
    }

    @Test
    public void coverIsTheSlotTheBarIsDroppedOn() throws Exception {
        logIn("13800000001", "小鹿Lulu");
        Tag tag = new Tag();
        tag.id = "1";
        tag.name = "一起跳舞";
        CoverActivity cover = open(CoverActivity.class, new Intent(context, CoverActivity.class).putExtra("IS_RECORD", true)
                .putExtra("TYPE", 0).putExtra("TITLE", "封面").putExtra("TAG_TAG", tag).putExtra("MP4_PATH", recordedVideo().getPath()));
        View bar = cover.findViewById(R.id.cover_bar);
        View mark = cover.findViewById(R.id.square_mark);
        // The touch lands at 40% of the bar's width.
        float x = bar.getWidth() * 0.4f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // On the down event the mark's left margin becomes x minus half the mark's width, cut to
        // int: with a bar 1000 wide and a mark 100 wide, x is 400 and the margin is 350.
        int dropped = ((ConstraintLayout.LayoutParams) mark.getLayoutParams()).leftMargin;
        // the mark is centred under the finger
        assertEquals((int) (x - mark.getWidth() / 2), dropped);
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 10, 0));
        // On the up event the margin snaps to a whole mark width. Continuing the example,
        // round(350 / 100) = 4, so the margin becomes 400; the slot is capped at 6.
        int slot = Math.min(6, Math.round((float) dropped / mark.getWidth()));
        // The slot must be above zero, so the drop moves the mark off the first slot.
        assertTrue(slot > 0);
        assertEquals(slot * mark.getWidth(), ((ConstraintLayout.LayoutParams) mark.getLayoutParams()).leftMargin);
    }

    @Test
    public void resumeUnfinishedVideoFromMain() throws Exception {
        MainActivity main = openMain();
        // edited and handed on to the cover screen, then left there unpublished
        EditActivity.start(context, true, -1, recordedVideo().getPath(), null, null, false, false);
        EditActivity edit = open(EditActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        edit.findViewById(R.id.next_btn).performClick();
        started(edit, CoverActivity.class);
        // Pausing and resuming the main screen makes it offer to resume the unfinished video in an
        // alert.
        mainController.pause().resume();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting starts the editor again with re_edit.mp4 as the video, IS_RECORD false, and no
        // edit.mp4 left in the record folder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent again = started(main, EditActivity.class);
        File recordDir = StorageUtils.getRecordDir(context);
        assertEquals(new File(recordDir, "re_edit.mp4").getPath(), again.getStringExtra("MP4_PATH"));
        assertFalse(again.getBooleanExtra("IS_RECORD", true));
        assertFalse(new File(recordDir, "edit.mp4").exists());
        EditActivity resumed = open(EditActivity.class, again);
        resumed.findViewById(R.id.next_btn).performClick();
        // Going on from the resumed editor writes edit.mp4 again and passes it to the cover
        // screen.
        assertEquals(new File(recordDir, "edit.mp4").getPath(), started(resumed, CoverActivity.class).getStringExtra("MP4_PATH"));
    }

    @Test
    public void otherVersionMusicPickersRunWithTheExtrasTheyRead() throws Exception {
        // Every media source reports a duration of 30000 ms to the shadow MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        serveBinding(DownloadService.class);
        openMain();
        PublishConfig config = new PublishConfig();
        // The config sent to the picker caps recording at 15000 ms.
        config.maxDuration = 15000;
        TrackSelect1Activity select1 = open(TrackSelect1Activity.class,
                new Intent(context, TrackSelect1Activity.class).putExtra("PUBLISH_CONFIG_PARAMS", config));
        // a track picked here is the music of the recording it opens
        RecyclerView tracks = select1.findViewById(R.id.track_haha_point_recycler_view);
        waitFor(() -> texts(tracks).contains("夏日风"));
        idleFor(100);
        // Clearing first leaves only the download started by the row tap to run.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        row(tracks, "夏日风").performClick();
        runStartedServices();
        File bgmDir = StorageUtils.getBgmDir(context);
        // Exactly one .mp3 in the background-music folder, so the folder is expected to be empty
        // before this download.
        waitFor(() -> bgmDir.list().length == 1 && bgmDir.list()[0].endsWith(".mp3"));
        String bgm = bgmDir.listFiles()[0].getPath();
        // Confirming the track opens the recording screen, where a 4000 ms section is recorded
        // before going on.
        row(tracks, "夏日风").findViewById(R.id.confirm).performClick();
        MakeSnapActivity make = open(MakeSnapActivity.class, started(select1, MakeSnapActivity.class));
        View v = make.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        recordSection(v, 4000);
        v.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(make).peekNextStartedActivity() != null);
        // The editor gets the downloaded file as MUSIC_PATH.
        assertEquals(bgm, started(make, EditActivity.class).getStringExtra("MUSIC_PATH"));

        select1.findViewById(R.id.cate_tw).performClick();
        TrackCategoryActivity category = open(TrackCategoryActivity.class, started(select1, TrackCategoryActivity.class));
        assertEquals("跳舞", ((TextView) category.findViewById(R.id.title)).getText().toString());
        // without a category it only says so and closes
        ActivityController<TrackCategoryActivity> none = Robolectric.buildActivity(TrackCategoryActivity.class).create();
        assertEquals("传参错误", ShadowToast.getTextOfLatestToast());
        assertTrue(none.get().isFinishing());
        none.destroy();
        select1.findViewById(R.id.search).performClick();
        open(TrackSearchActivity.class, started(select1, TrackSearchActivity.class));
        select1.findViewById(R.id.favorite).performClick();
        open(TrackFavoriteActivity.class, started(select1, TrackFavoriteActivity.class));
        select1.findViewById(R.id.creative_haha_point).performClick();
        open(CreativeHahaPointActivity.class, started(select1, CreativeHahaPointActivity.class));
        // what the "local music" pop-up menu opens
        open(LocalAudioActivity.class, new Intent(context, LocalAudioActivity.class));
        open(LocalVideoActivity.class, new Intent(context, LocalVideoActivity.class));

        TrackSelect2Activity select2 = open(TrackSelect2Activity.class, new Intent(context, TrackSelect2Activity.class));
        waitFor(() -> texts(select2.findViewById(R.id.track_hot_recycler_view)).length() > 0);
        select2.findViewById(R.id.search).performClick();
        open(TrackSearchActivity.class, started(select2, TrackSearchActivity.class));

        // A file of 1024 zero bytes written as song.mp3 in the music folder, after the count check
        // above, gives the trim screen a track to open.
        File audio = new File(StorageUtils.getBgmDir(context), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(audio)) {
            out.write(new byte[1024]);
        }
        open(TrimAudioActivity.class, new Intent(context, TrimAudioActivity.class).putExtra("track_path", audio.getPath()));
    }

    @Test
    public void otherVersionTrackPageAndHostsRunWithTheExtrasTheyRead() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        serveBinding(DownloadService.class);
        openMain();
        TrackDetailsActivity details = open(TrackDetailsActivity.class, new Intent(context, TrackDetailsActivity.class).putExtra("id", "1"));
        waitFor(() -> texts(details.getWindow().getDecorView()).contains("夏日风"));
        // making a snap from the page fetches the track and hands it to the recording
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Publishing from the track page starts the track download, and the recording screen is
        // started only after that service has run.
        details.findViewById(R.id.publish).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runStartedServices();
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Track track = started(details, MakeSnapActivity.class).<PublishConfig>getParcelableExtra("PUBLISH_CONFIG_PARAMS").track;
        // The track handed to the recording has a local file on disk.
        assertTrue(track.localPath, new File(track.localPath).isFile());
        // Both host screens put a fragment into their container when started with no extras.
        RecordActivity record = open(RecordActivity.class, new Intent(context, RecordActivity.class));
        assertNotNull(record.getSupportFragmentManager().findFragmentById(R.id.container));
        ImportActivity importer = open(ImportActivity.class, new Intent(context, ImportActivity.class));
        assertNotNull(importer.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
