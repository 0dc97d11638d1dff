/*
 * Drives the creation screens under Robolectric: recording in sections with speed, beauty, filter,
 * camera and countdown; quick snaps, whose failed upload is retried from the follow feed;
 * importing local videos through a MediaStore provider the test registers; and picking background
 * music, including the pickers' failed-download handling. The recorded "video" files are text, one
 * line per kept section with the settings it was recorded with, so tests read them to check what
 * went into a video. Uploads end on the test server, where each test reads the posted snap back
 * and compares its content.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PlayerState;
import com.zallevex.snap.activity.CoverActivity;
import com.zallevex.snap.activity.EditActivity;
import com.zallevex.snap.activity.KpPlayActivity;
import com.zallevex.snap.activity.KpRecordActivity;
import com.zallevex.snap.activity.MainActivity;
import com.zallevex.snap.activity.MakeSnapActivity;
import com.zallevex.snap.activity.PlaybackController;
import com.zallevex.snap.activity.TrackActivity;
import com.zallevex.snap.activity.TrackCategoryActivity;
import com.zallevex.snap.activity.TrackFavoriteActivity;
import com.zallevex.snap.activity.TrackFeedbackActivity;
import com.zallevex.snap.activity.TrackSearchActivity;
import com.zallevex.snap.activity.TrackSelect1Activity;
import com.zallevex.snap.activity.TrackSelect2Activity;
import com.zallevex.snap.activity.TrimActivity;
import com.zallevex.snap.fragment.RecordFragment;
import com.zallevex.snap.model.PublishConfig;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.model.TrackCategory;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.service.PublishService;
import com.zallevex.snap.util.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Recording, quick snaps, importing and music. */
public class CreateJobsTest extends CreateTestBase {

    private static RecordFragment recordFragment(Activity host) {
        // The recording UI sits in the fragment in the container view of both MakeSnapActivity and
        // KpRecordActivity.
        return (RecordFragment) ((FragmentActivity) host).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String read(String path) throws Exception {
        // Reads the whole file as UTF-8 text; the recorded video files are text, so this gives
        // their section lines.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void recordVideoInSectionsThenOpenEditor() throws Exception {
        MainActivity main = openMain();
        // A long press opens the recorder with a 60000 ms duration extra; the short tap after it
        // opens the recorder that is then used.
        main.findViewById(R.id.nav_publish).performLongClick();
        assertEquals(60000L, started(main, MakeSnapActivity.class).getLongExtra("duration", 0));
        main.findViewById(R.id.nav_publish).performClick();
        MakeSnapActivity make = open(MakeSnapActivity.class, started(main, MakeSnapActivity.class));
        View v = recordFragment(make).getView();

        v.findViewById(R.id.speed_2).performClick();
        // Speed option 2 is labelled "慢" and is checked later as "speed 0.5" in the video text.
        assertEquals("慢", ((TextView) v.findViewById(R.id.speed_desc)).getText().toString());
        v.findViewById(R.id.face_beauty).performClick();
        // One tap switches beauty off, which the video text shows as "beauty false".
        assertEquals("美颜关", ((TextView) v.findViewById(R.id.face_beauty_tv)).getText().toString());
        v.findViewById(R.id.filter).performClick();
        settle();
        // The filter button opens a list dialog; item 1 is chosen, which appears in the video as
        // "filter stand_in_mono".
        ListView filters = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        filters.performItemClick(null, 1, 1);
        // Switching from the default camera gives CAMERA_FACING_BACK in the section lines.
        v.findViewById(R.id.switch_camera).performClick();
        View focus = v.findViewById(R.id.focus_indicator);
        tap(v.findViewById(R.id.camera_preview));
        // A tap on the preview moves the focus indicator into its focused state, which shows by
        // the drawable it was created from.
        assertEquals(R.drawable.ic_focus_focused, shadowOf(focus.getBackground()).getCreatedFromResId());

        // a first section under 3 s: no way on yet; it is taken back
        recordSection(v, 1000);
        // A 1000 ms section counts, but it is under the 3 s minimum, so the next button stays
        // invisible.
        assertEquals(1, recordFragment(make).sectionCount);
        assertEquals(View.INVISIBLE, v.findViewById(R.id.next).getVisibility());
        v.findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation; the positive button removes the last section.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, recordFragment(make).sectionCount);

        // the countdown starts the next section by itself
        v.findViewById(R.id.clock).performClick();
        // After 5200 ms the countdown view is gone and the recorder has started a section by
        // itself.
        idleFor(5200);
        assertEquals(View.GONE, v.findViewById(R.id.countdown).getVisibility());
        // 4000 ms more makes the section long enough; the tap that follows stops it.
        idleFor(4000);
        tap(v.findViewById(R.id.record));
        settle();
        assertEquals(1, recordFragment(make).sectionCount);
        assertEquals(View.VISIBLE, v.findViewById(R.id.next).getVisibility());

        v.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(make).peekNextStartedActivity() != null);
        Intent edit = started(make, EditActivity.class);
        assertTrue(edit.getBooleanExtra("IS_RECORD", false));
        // The video is read from the path handed to the editor.
        String video = read(edit.getStringExtra("MP4_PATH"));
        // Each setting chosen above shows in the section line: speed 0.5, back camera, the chosen
        // filter and beauty off.
        assertTrue(video, video.contains("speed 0.5") && video.contains("CAMERA_FACING_BACK")
                && video.contains("filter stand_in_mono") && video.contains("beauty false"));
        // only the kept section went into the video
        assertEquals(2, video.split("stand-in camera section").length);
    }

    @Test
    public void recordQuickSnapAndFollowItsUploadInTheFollowFeed() throws Exception {
        MainActivity main = openMain();
        RecyclerView kpUsers = main.findViewById(R.id.kp_user_recycler_view);
        // The first quick-snap cell opens the quick-snap recorder; the next line only checks that
        // it was started.
        kpUsers.getChildAt(0).performClick();
        started(main, KpRecordActivity.class);
        main.findViewById(R.id.kp_camera).performClick();
        KpRecordActivity kp = open(KpRecordActivity.class, started(main, KpRecordActivity.class));
        View v = recordFragment(kp).getView();
        // The quick-snap recorder shows its tips when it opens.
        assertEquals(View.VISIBLE, v.findViewById(R.id.kp_tips).getVisibility());
        recordSection(v, 4000);
        v.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(kp).peekNextStartedActivity() != null);

        EditActivity edit = open(EditActivity.class, started(kp, EditActivity.class));
        ((EditText) edit.findViewById(R.id.title_input)).setText("早安 @阿杰");
        // Started services are cleared so the next one seen is the one the editor starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        edit.findViewById(R.id.next_btn).performClick();
        assertTrue(edit.isFinishing());
        // Publishing runs in PublishService; the test takes its Intent and runs it itself below.
        Intent publish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PublishService.class.getName(), publish.getComponent().getClassName());
        started(edit, MainActivity.class);

        // the server has ended the session meanwhile: it refuses the upload token, the post fails
        server.reset();
        // onStartCommand is called directly on the test's service instance with the editor's
        // Intent.
        publishService.onStartCommand(publish, 0, 1);
        waitFor(() -> publishService.state == PublishService.PublishState.PUBLISH_FAILED);
        settle();
        idleFor(100);
        View ownCell = kpUsers.getChildAt(0);
        assertTrue(texts(kpUsers), texts(kpUsers).startsWith("我的快拍"));
        // The own cell is first and shows its failed-upload status in the bottom-right corner.
        assertEquals(View.VISIBLE, ownCell.findViewById(R.id.bottom_right_status).getVisibility());
        main.findViewById(R.id.kp_camera).performClick();
        // While an upload is left failed, the quick-snap camera refuses to open and explains why
        // in a toast.
        assertEquals("您有未发布成功的快拍，请发布完成后再拍摄哦", ShadowToast.getTextOfLatestToast());

        // logged in again, the post is retried from the feed: the real Qiniu client uploads it (QiniuStorage)
        logIn("13800000001", "小鹿Lulu");
        ownCell.performClick();
        settle();
        // The retry item is found by its text in the dialog the own cell opened.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "重新发布");
        // STANDBY after the retry means the publish went through.
        waitFor(() -> publishService.state == PublishService.PublishState.STANDBY);
        settle();
        idleFor(100);
        assertTrue(texts(kpUsers), texts(kpUsers).startsWith("我的快拍"));
        // After success the own cell shows neither the uploading mask nor the failed status.
        assertEquals(View.GONE, kpUsers.getChildAt(0).findViewById(R.id.uploading_mask).getVisibility());
        assertEquals(View.GONE, kpUsers.getChildAt(0).findViewById(R.id.bottom_right_status).getVisibility());
        // the own cell now plays the new quick snap, the one the server lists first for the account
        kpUsers.getChildAt(0).performClick();
        Intent play = started(main, KpPlayActivity.class);
        // The player is given the account's quick snaps; the first is the one just posted.
        Snap posted = play.<Snap>getParcelableArrayListExtra("snapList").get(0);
        assertEquals("早安 @阿杰", posted.title);
        // Its id equals the first snap the server's quick-snap feed lists for the account.
        assertEquals(posted.snapId, server.callAs("13800000001", "flow/kpai/news", Map.of()).getAsJsonArray().get(0)
                .getAsJsonObject().getAsJsonArray("snaps").get(0).getAsJsonObject().get("snap_id").getAsString());
        // The uploaded file holds the recorded section's text, so the video itself reached the
        // server.
        assertTrue(new String(fetch(posted.url), StandardCharsets.UTF_8).startsWith("stand-in camera section: "));
    }

    private static void clickText(View root, String text) {
        // The view's whole text must equal the given text; partial matches are not clicked.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** The phone's media library: one 10 s video and one of 2 s. */
    private File[] mediaLibrary() throws Exception {
        // Both clips are written under the app's external files directory with short text bodies,
        // which the import later copies unchanged.
        File dir = context.getExternalFilesDir(null);
        File longClip = new File(dir, "holiday.mp4");
        File shortClip = new File(dir, "blink.mp4");
        for (File f : new File[]{longClip, shortClip}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(("local video " + f.getName()).getBytes(StandardCharsets.UTF_8));
            }
        }
        // Each row holds a file path and a duration in milliseconds: 10000 for the long clip and
        // 2000 for the short one.
        final MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION});
        cursor.addRow(new Object[]{longClip.getPath(), 10000});
        cursor.addRow(new Object[]{shortClip.getPath(), 2000});
        // The provider answers every query under the MediaStore authority with this same cursor,
        // whatever projection or selection is asked for.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                // The provider has no MIME types and stores nothing: insert returns null and
                // delete and update change no rows.
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Returned in cursor order: the long clip first, then the short one.
        return new File[]{longClip, shortClip};
    }

    private RecyclerView openImportTab(MakeSnapActivity make) {
        // The upload tab lists the phone's videos in the recycler view.
        make.findViewById(R.id.upload).performClick();
        settle();
        RecyclerView list = make.findViewById(R.id.recycler_view);
        // Waits until both library rows are listed, then idles so the rows are laid out before
        // their children are read.
        waitFor(() -> list.getAdapter().getItemCount() >= 2);
        idleFor(100);
        return list;
    }

    @Test
    public void importLocalVideoTrimItAndOpenEditor() throws Exception {
        File[] clips = mediaLibrary();
        MainActivity main = openMain();
        main.findViewById(R.id.nav_publish).performClick();
        MakeSnapActivity make = open(MakeSnapActivity.class, started(main, MakeSnapActivity.class));
        RecyclerView list = openImportTab(make);
        // Durations show as minutes and seconds in cursor order: 10000 ms as 00:10 and 2000 ms as
        // 00:02.
        assertEquals("00:10 | 00:02 | ", texts(list));

        list.getChildAt(0).performClick();
        Intent trimIntent = started(make, TrimActivity.class);
        // The trim screen gets the chosen clip's path.
        assertEquals(clips[0].getPath(), trimIntent.getStringExtra("MP4_PATH"));
        TrimActivity trim = open(TrimActivity.class, trimIntent);
        // the stand-in trimmer cannot read a file Android cannot decode: it takes its stand-in length
        assertEquals("已选取 15s", ((TextView) trim.findViewById(R.id.range_desc)).getText().toString());
        // the right bar dragged a third of the strip to the left selects a shorter part
        View right = trim.findViewById(R.id.right_bar);
        // A negative dx of a third of the frame strip's width drags the right bar left.
        float dx = -trim.findViewById(R.id.frame_recycler_view).getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        // A down, move and up sequence at y 10, with idling between, lets the trimmer handle the
        // move before the drag ends.
        right.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        right.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, dx, 10, 0));
        idleFor(100);
        right.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, dx, 10, 0));
        idleFor(100);
        String range = ((TextView) trim.findViewById(R.id.range_desc)).getText().toString();
        // Removing every non-digit leaves the seconds, so "已选取 15s" gives 15.
        int seconds = Integer.parseInt(range.replaceAll("\\D", ""));
        // The new range is at least 3 s and shorter than the full 15 s.
        assertTrue(range, seconds >= 3 && seconds < 15);
        trim.findViewById(R.id.finish).performClick();
        waitFor(() -> shadowOf(trim).peekNextStartedActivity() != null);
        Intent edit = started(trim, EditActivity.class);
        // An imported clip reaches the editor with IS_RECORD false.
        assertFalse(edit.getBooleanExtra("IS_RECORD", true));
        // The file given to the editor holds the original clip's text.
        assertEquals("local video holiday.mp4", read(edit.getStringExtra("MP4_PATH")));
    }

    @Test
    public void importRefusesClipUnderThreeSeconds() throws Exception {
        mediaLibrary();
        MainActivity main = openMain();
        main.findViewById(R.id.nav_publish).performClick();
        MakeSnapActivity make = open(MakeSnapActivity.class, started(main, MakeSnapActivity.class));
        RecyclerView list = openImportTab(make);
        // The second row is the 2000 ms clip.
        list.getChildAt(1).performClick();
        assertEquals("视频不足3s", ShadowToast.getTextOfLatestToast());
        // No screen is started for a clip under 3 s.
        assertEquals(null, nextStarted(make));
    }

    private static RecyclerView trackList(TrackActivity tracks) {
        // The track list is the recycler view inside the view pager's current page.
        return tracks.findViewById(R.id.viewPager).findViewById(R.id.recycler_view);
    }

    @Test
    public void pickBackgroundMusicThenRecordOverIt() throws Exception {
        // Every media source reports a 30000 ms duration, which the list shows as 0:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        serveBinding(DownloadService.class);
        MainActivity main = openMain();
        main.findViewById(R.id.nav_publish).performClick();
        MakeSnapActivity make = open(MakeSnapActivity.class, started(main, MakeSnapActivity.class));
        View v = recordFragment(make).getView();
        v.findViewById(R.id.music).performClick();
        Intent trackIntent = started(make, TrackActivity.class);

        TrackActivity tracks = open(TrackActivity.class, trackIntent);
        // Waits until the pager has a list with at least three tracks, then idles so the rows are
        // laid out.
        waitFor(() -> trackList(tracks) != null && trackList(tracks).getAdapter().getItemCount() >= 3);
        idleFor(100);
        RecyclerView list = trackList(tracks);
        // The first row shows title, artist and duration, each followed by the separator.
        assertTrue(texts(list), texts(list).startsWith("夏日风 | 晴天乐队 | 0:30 | "));
        // a tap plays the track from the server and fetches it in the background
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        list.getChildAt(0).performClick();
        runStartedServices();
        // One file in the music directory that no longer ends in .tmp means the download has
        // finished.
        waitFor(() -> bgmFiles().length == 1 && !bgmFiles()[0].getName().endsWith(".tmp"));
        list.getChildAt(0).findViewById(R.id.confirm).performClick();
        assertTrue(tracks.isFinishing());
        Intent picked = shadowOf(tracks).getResultIntent();
        // The picker returns the downloaded file's path.
        assertEquals(bgmFiles()[0].getPath(), picked.getStringExtra("path"));

        // the picker again: history, search, and the "not found" page
        TrackActivity again = open(TrackActivity.class, trackIntent);
        again.findViewById(R.id.search).performClick();
        settle();
        idleFor(100);
        // The search page first shows the history, which now holds the track picked before.
        assertTrue(texts(again.findViewById(R.id.container)), texts(again.findViewById(R.id.container)).contains("夏日风"));
        EditText search = again.findViewById(R.id.search_et);
        search.setText("Night");
        // onEditorAction with the search action starts the search, as the keyboard's search key
        // would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(again.findViewById(R.id.container)).contains("Night Drive"));
        // When nothing fits, the not-found link opens the feedback screen.
        again.findViewById(R.id.not_found).performClick();
        open(TrackFeedbackActivity.class, started(again, TrackFeedbackActivity.class));

        // The picked track is handed back to the recorder as the answer to its music request.
        shadowOf(make).receiveResult(trackIntent, Activity.RESULT_OK, picked);
        settle();
        idleFor(100);
        recordSection(v, 4000);
        v.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(make).peekNextStartedActivity() != null);
        Intent edit = started(make, EditActivity.class);
        assertEquals(picked.getStringExtra("path"), edit.getStringExtra("MUSIC_PATH"));
        // While the track plays, the section is recorded muted.
        assertTrue(read(edit.getStringExtra("MP4_PATH")).contains("muted true"));

        // the editor mixes the track into the video that is published
        EditActivity editor = open(EditActivity.class, edit);
        // The editor moves on to the cover screen, whose confirm publishes the video.
        editor.findViewById(R.id.next_btn).performClick();
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        CoverActivity cover = open(CoverActivity.class, started(editor, CoverActivity.class));
        cover.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // The first snap in the account's list is the one just published; its URL is fetched.
        String url = server.callAs("13800000001", "member/news/" + server.memberId("13800000001"), Map.of()).getAsJsonObject()
                .getAsJsonArray("snaps").get(0).getAsJsonObject().get("snap_url").getAsString();
        File track = new File(picked.getStringExtra("path"));
        // The uploaded video ends with a mix line naming the track's path and size, so the editor
        // mixed the track in.
        assertTrue(new String(fetch(url), StandardCharsets.UTF_8).endsWith(
                "stand-in audio mix: " + track.getPath() + ", " + track.length() + " bytes\n"));

        // with the music removed, the microphone records again
        v.findViewById(R.id.music).performClick();
        settle();
        // The music button now opens a menu fragment tagged music_dialog; its second child removes
        // the track.
        Fragment menu = recordFragment(make).getChildFragmentManager().findFragmentByTag("music_dialog");
        ((ViewGroup) menu.getView()).getChildAt(1).performClick();
        tap(v.findViewById(R.id.record));
        // musicPlayer is private, so reflection reads it to check that no music plays while
        // recording.
        Field player = RecordFragment.class.getDeclaredField("musicPlayer");
        player.setAccessible(true);
        assertFalse(((PLMediaPlayer) player.get(recordFragment(make))).getPlayerState() == PlayerState.PLAYING);
        idleFor(4000);
        // Recording 4000 ms and stopping gives a second section recorded with the microphone.
        tap(v.findViewById(R.id.record));
        settle();
        v.findViewById(R.id.next).performClick();
        waitFor(() -> shadowOf(make).peekNextStartedActivity() != null);
        Intent unmuted = started(make, EditActivity.class);
        // Without music the editor gets no MUSIC_PATH.
        assertEquals(null, unmuted.getStringExtra("MUSIC_PATH"));
        String[] sections = read(unmuted.getStringExtra("MP4_PATH")).split("\n");
        // The first section line is the muted one from before; the second, recorded after the
        // music was removed, is unmuted.
        assertTrue(sections[1], sections[0].contains("muted true") && sections[1].contains("muted false"));
    }

    @Test
    public void musicPickerLeftBeforeItsCategoriesLoad() {
        serveBinding(DownloadService.class);
        // Holding the server object's lock for the picker's whole life keeps any server work that
        // locks the same object from finishing while the picker is alive.
        synchronized (server) {
            // The picker is created, shown and destroyed before its category request can be
            // answered.
            Robolectric.buildActivity(TrackActivity.class, new Intent(context, TrackActivity.class)).setup().pause().stop().destroy();
        }
        // the answer comes to a fragment that is gone
        settle();
    }

    @Test
    public void trackPickersReportAFailedDownloadAndStopPollingWhenLeft() throws Exception {
        serveBinding(DownloadService.class);
        PublishConfig publishConfig = new PublishConfig();
        publishConfig.maxDuration = 15000L;
        // Six picker screens, each with the extras it needs to open.
        Intent[] pickers = {new Intent(context, TrackActivity.class), new Intent(context, TrackFavoriteActivity.class),
                new Intent(context, TrackSearchActivity.class).putExtra("title", "选择背景音乐"),
                new Intent(context, TrackCategoryActivity.class).putExtra("category", new TrackCategory("11", "流行")).putExtra("parent", false),
                new Intent(context, TrackSelect1Activity.class).putExtra("PUBLISH_CONFIG_PARAMS", publishConfig),
                new Intent(context, TrackSelect2Activity.class)};
        Application app = RuntimeEnvironment.getApplication();
        Track missing = new Track();
        missing.trackId = "404";
        // The URL points to a file the server does not have.
        missing.url = server.baseUrl() + "tracks/no-such-track.mp3";
        for (Intent intent : pickers) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            // Every picker implements PlaybackController, so the same download call is used on
            // each.
            PlaybackController picker = (PlaybackController) controller.get();
            // confirmed before the service binding has come in; the server has no such file
            ShadowToast.reset();
            shadowOf(app).clearStartedServices();
            // The download is asked for before any service binding has come in.
            picker.downloadTrack(missing, true);
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            runStartedServices();
            // The failed download is reported with a toast.
            waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
            // The download's progress dialog is no longer shown, and the picker stays open.
            assertFalse(intent.toString(), ShadowDialog.getLatestDialog().isShowing());
            assertFalse(controller.get().isFinishing());

            // left while the download runs: its poll ends with the screen
            ShadowToast.reset();
            picker.downloadTrack(missing, true);
            waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            // The picker is destroyed before the download service runs, so any poll it left must
            // end with it.
            controller.pause().stop().destroy();
            runStartedServices();
            // Several rounds of settling give any leftover poll the chance to show a toast or
            // start a service.
            for (int i = 0; i < 5; i++) {
                settle();
            }
            // No toast and no new service means the poll stopped when the screen was destroyed.
            assertEquals(intent.toString(), null, ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(app).peekNextStartedService());
        }
    }

    private File[] bgmFiles() {
        // listFiles returns null when the directory is missing or cannot be read; an empty array
        // keeps callers' length checks simple.
        File[] files = StorageUtils.getBgmDir(context).listFiles();
        return files == null ? new File[0] : files;
    }
}
