/*
 * Launches activities under Robolectric to check that they start and that they survive recreation.
 * The first test takes every activity the package manager lists for the app and builds each one
 * with the extras its screen reads, or with a bare intent. It gathers every thrown error into one
 * report, so a single run names all failing screens. The second test builds a set of fragment
 * screens, recreates each one, and walks the fragment tree to check that no container holds a
 * restored fragment twice. Both tests depend on AppTestBase for the server, the session, storage
 * and service bindings, which must be ready before any activity is built.
 */
package com.zallevex.snap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zallevex.snap.activity.*;
import com.zallevex.snap.model.Channel;
import com.zallevex.snap.model.PublishConfig;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.TrackCategory;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.service.PublishService;
import com.zallevex.snap.util.net.ApiClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Every activity the manifest declares opens, with the extras its callers pass, without a resource fault. */
public class ActivitiesCreateTest extends AppTestBase {

    /**
     * Runs after startServer has reset the server; fixtures are written to the app's external
     * files dir, so screens given file paths find files that exist.
     */
    @Test
    public void everyDeclaredActivityCanBeCreated() throws Exception {
        // Granted up front, so permission checks in the screens see camera, audio and storage as
        // allowed.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Shared storage must be mounted before any screen looks for public directories; every
        // test in the run reuses the same temp root.
        mountSdCard();
        // Without these, Robolectric hands bindService a null binder, so screens that bind the
        // publish or download service would get nothing.
        serveBinding(PublishService.class);
        serveBinding(DownloadService.class);
        // The clip and song hold short text, not real media; only the paths and files need to
        // exist for the screens to be created.
        File video = new File(context.getExternalFilesDir(null), "clip.mp4");
        Files.write(video.toPath(), "local video clip.mp4".getBytes(StandardCharsets.UTF_8));
        File audio = new File(context.getExternalFilesDir(null), "song.mp3");
        Files.write(audio.toPath(), "local audio song.mp3".getBytes(StandardCharsets.UTF_8));
        File picture = new File(context.getExternalFilesDir(null), "cat.png");
        // Unlike the other files, this is a real 400x300 PNG that an image decoder can read.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);

        // Media URLs point at the server's media/ path, so images and videos the screens load are
        // served locally.
        String media = server.baseUrl() + "media/";
        // Models are parsed with the app's own Gson, so the JSON keys map to fields the same way
        // they do in the app.
        Snap snap = ApiClient.getGson().fromJson("{\"snap_id\":\"1\",\"member_id\":\"10002\",\"snap_title\":\"机械舞教学第一课\","
                + "\"snap_url\":\"" + media + "snap-1.mp4\",\"snap_avatar\":\"" + media + "snap-1.png\"}", Snap.class);
        Tag tag = ApiClient.getGson().fromJson("{\"id\":\"1\",\"name\":\"一起跳舞\"}", Tag.class);
        Channel topic = ApiClient.getGson().fromJson("{\"id\":\"1\",\"name\":\"萌宠\",\"group\":\"生活\"}", Channel.class);
        PublishConfig publishConfig = new PublishConfig();
        // 15000, the same value passed as duration and MAX_DURATION below.
        publishConfig.maxDuration = 15000L;

        // Lookups go by class; any declared activity not in this map gets a bare intent in the
        // loop.
        Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        screens.put(AvatarReviewActivity.class, intent(AvatarReviewActivity.class).putExtra("avatar_url", media + "avatar-10001.png"));
        screens.put(CoverActivity.class, intent(CoverActivity.class).putExtra("IS_RECORD", true).putExtra("TYPE", 0)
                .putExtra("TITLE", "第一次跳").putExtra("TAG_TAG", tag).putExtra("MP4_PATH", video.getPath()).putExtra("IS_NEW_TAG", false));
        screens.put(CoverEditActivity.class, intent(CoverEditActivity.class).putExtra("snap", snap));
        screens.put(EditActivity.class, intent(EditActivity.class).putExtra("IS_RECORD", true).putExtra("type", 0)
                .putExtra("MP4_PATH", video.getPath()).putExtra("MUSIC_PATH", audio.getPath()).putExtra("tag_tag", tag)
                .putExtra("challenging", false).putExtra("is_kp", false));
        screens.put(EditProfileActivity.class, intent(EditProfileActivity.class).putExtra("AVATAR", media + "avatar-10001.png")
                .putExtra("REALNAME", "小鹿Lulu").putExtra("GENDER", 2).putExtra("SIGNATURE", "记录每一天的小确幸"));
        screens.put(FreshActivity.class, intent(FreshActivity.class).putExtra("TAB", "topic"));
        screens.put(HighlightActivity.class, intent(HighlightActivity.class).putExtra("snap_id", "1"));
        screens.put(HotStatementActivity.class, intent(HotStatementActivity.class).putExtra("snap_id", "1"));
        screens.put(ImageCropActivity.class, intent(ImageCropActivity.class).putExtra("path", picture.getPath()));
        screens.put(KpPlayActivity.class, intent(KpPlayActivity.class).putExtra("memberId", "10002")
                .putExtra("snapList", new ArrayList<>(Arrays.asList(snap))).putExtra("position", 0));
        screens.put(MakeSnapActivity.class, intent(MakeSnapActivity.class).putExtra("duration", 15000L)
                .putExtra("PUBLISH_CONFIG_PARAMS", publishConfig));
        // Built by PlayActivity itself, for this snap at position 0.
        screens.put(PlayActivity.class, PlayActivity.buildSingleIntent(context, snap, 0));
        screens.put(PwdResetActivity.class, intent(PwdResetActivity.class).putExtra("mobile", "13800000001").putExtra("captcha", "2468"));
        screens.put(RegisterCaptchaActivity.class, intent(RegisterCaptchaActivity.class).putExtra("mobile", "13900000099")
                .putExtra("password", "123456"));
        screens.put(ReportActivity.class, intent(ReportActivity.class).putExtra("type", 2).putExtra("typeId", "1"));
        screens.put(SnapReviewActivity.class, intent(SnapReviewActivity.class).putExtra("snap_avatar", media + "snap-1.png")
                .putExtra("snap_url", media + "snap-1.mp4"));
        screens.put(TagAddActivity.class, intent(TagAddActivity.class).putExtra("can_create", true));
        screens.put(TagCreateActivity.class, intent(TagCreateActivity.class).putExtra("tag_name", "新挑战"));
        screens.put(TagDetailsActivity.class, intent(TagDetailsActivity.class).putExtra("tag", tag).putExtra("is_challenging", false));
        screens.put(TagInviteActivity.class, intent(TagInviteActivity.class).putExtra("tag_id", "1"));
        screens.put(TopListActivity.class, intent(TopListActivity.class).putExtra("id", "1").putExtra("title", "#一起跳舞-人气榜")
                .putExtra("is_tag", true));
        screens.put(TopicAddActivity.class, intent(TopicAddActivity.class).putExtra("snap_id", "1").putExtra("bind", true));
        screens.put(TopicAddStatementActivity.class, intent(TopicAddStatementActivity.class).putExtra("snap_id", "1").putExtra("bind", true));
        screens.put(TopicDetailsActivity.class, intent(TopicDetailsActivity.class).putExtra("topic", topic));
        screens.put(TrackCategoryActivity.class, intent(TrackCategoryActivity.class).putExtra("category", new TrackCategory("11", "流行"))
                .putExtra("parent", false));
        screens.put(TrackDetailsActivity.class, intent(TrackDetailsActivity.class).putExtra("id", "1"));
        screens.put(TrackSearchActivity.class, intent(TrackSearchActivity.class).putExtra("title", "选择背景音乐"));
        screens.put(TrackSelect1Activity.class, intent(TrackSelect1Activity.class).putExtra("PUBLISH_CONFIG_PARAMS", publishConfig));
        screens.put(TrimActivity.class, intent(TrimActivity.class).putExtra("MP4_PATH", video.getPath()).putExtra("MAX_DURATION", 15000L)
                .putExtra("type", 0).putExtra("tag_tag", tag).putExtra("challenging", false));
        screens.put(TrimAudioActivity.class, intent(TrimAudioActivity.class).putExtra("track_path", audio.getPath()));
        screens.put(UserDetailsActivity.class, intent(UserDetailsActivity.class).putExtra("id", "10002"));
        screens.put(UserListActivity.class, intent(UserListActivity.class).putExtra("isFans", true).putExtra("id", "10001"));

        // the other activities of the manifest read no extras
        TreeSet<String> declared = new TreeSet<>();
        // Reads the activities from the manifest, so a newly declared activity is covered without
        // changing this list; the TreeSet sorts them by name, which fixes the run order.
        for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            declared.add(info.name);
        }
        StringBuilder failures = new StringBuilder();
        for (String name : declared) {
            // Class.forName and asSubclass sit outside the try, so a listed class that cannot be
            // loaded or is not an Activity stops the whole test at once.
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            // A bare intent for screens that are not in the map.
            Intent intent = screens.containsKey(type) ? screens.get(type) : intent(type);
            logIn("13800000001", "小鹿Lulu"); // again each time: LogoutActivity ends the session
            try {
                // setup drives the activity through create, start, post-create, resume and
                // visible, in that order.
                Robolectric.buildActivity(type, intent).setup();
                // Lets network answers from OkHttp threads reach their main-thread callbacks.
                settle();
                // Then runs work posted with delays of up to one second.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            } catch (Throwable e) {
                e.printStackTrace();
                // Each failure adds one line: the class name, a colon, then the exception.
                failures.append(name).append(": ").append(e).append('\n');
            }
        }
        // Comparing with an empty string makes the assertion message list every failing activity
        // at once.
        assertEquals("", failures.toString());
        // Checked after the failures: if the manifest gains or loses an activity, this count must
        // change, and the new screen's extras belong in the map above.
        assertEquals(72, declared.size());
    }

    /** A screen recreated by Android (a turn, or the process brought back) shows the restored fragments, none twice. */
    @Test
    public void recreatedScreensHoldOneFragmentInTheirContainer() throws Exception {
        // Same grants as the first test, since each test starts from a fresh application.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serveBinding(PublishService.class);
        logIn("13800000001", "小鹿Lulu");
        // Committed before any screen is built, so the flag is already in the normal prefs when
        // MainActivity starts.
        PrefsHelper.getNormalEditor(context).putBoolean("kp_home", true).commit();
        mountSdCard();
        Snap snap = ApiClient.getGson().fromJson("{\"snap_id\":\"1\",\"member_id\":\"10002\",\"snap_url\":\""
                + server.baseUrl() + "media/snap-1.mp4\"}", Snap.class);
        // The class under test is taken from each intent's component, so this array is the only
        // list to edit.
        Intent[] screens = {intent(MainActivity.class), PlayActivity.buildSingleIntent(context, snap, 0),
                intent(UserDetailsActivity.class).putExtra("id", "10002"), intent(MsgListActivity.class), intent(NearbyActivity.class),
                intent(RecordActivity.class), intent(KpRecordActivity.class), intent(ImportActivity.class),
                intent(LatestTagActivity.class), intent(CreativeHahaPointActivity.class), intent(FreshActivity.class)};
        for (Intent screen : screens) {
            // Every screen here must be a FragmentActivity, or asSubclass throws and the test
            // ends.
            Class<? extends FragmentActivity> type = Class.forName(screen.getComponent().getClassName()).asSubclass(FragmentActivity.class);
            ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(type, screen).setup();
            settle();
            // recreate saves state, destroys the activity and builds a new one from the saved
            // bundle, as after a rotation. Fragments restored from the bundle and any that
            // onCreate adds again would both land in the container.
            controller.recreate();
            settle();
            // The simple name is the failure message, so a failure names the screen; exactly 1
            // rules out both an empty container and a duplicate.
            assertEquals(type.getSimpleName(), 1, mostInOneContainer(controller.get().getSupportFragmentManager()));
        }
    }

    /** The most fragments that one fragment manager of the screen, or of its fragments, holds in R.id.container. */
    private static int mostInOneContainer(FragmentManager fragments) {
        // here counts this manager's fragments in R.id.container, and most is the highest count in
        // any child manager. Example: two container fragments, one of which holds one more in its
        // child manager, give here 2 and most 1, so the result is 2.
        int here = 0;
        int most = 0;
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment.getId() == R.id.container) {
                here++;
            }
            // Recurses into each fragment's own child manager, so nested fragments that use the
            // same container id are counted too.
            most = Math.max(most, mostInOneContainer(fragment.getChildFragmentManager()));
        }
        // Counts are compared, not summed: the result is the fullest single container, not the
        // total.
        return Math.max(here, most);
    }

    /**
     * An explicit intent for the class, bound to the test's application context.
     */
    private Intent intent(Class<? extends Activity> type) {
        return new Intent(context, type);
    }
}
