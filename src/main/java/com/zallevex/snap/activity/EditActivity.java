package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.mention.AtMentionWatcher;
import com.zallevex.snap.mention.MentionSpan;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.model.VideoClip;
import com.zallevex.snap.service.PublishService;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.qiniu.pili.droid.shortvideo.PLShortVideoEditor;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;

import java.io.File;
import java.io.IOException;

import ui.statusbar.StatusBarUtils;

/**
 * Previews a recorded or trimmed video, with the chosen music playing beside it, and takes the
 * title, where a typed "@" picks a user to mention. With music, the video that goes on is the
 * recording with the music mixed in through the short video SDK. A normal snap goes on to
 * CoverActivity as edit.mp4 in the record dir; a quick snap (kp
 * mode) is handed to PublishService and the user returns to MainActivity. A normal snap's challenge
 * (tag) is the caller's or one picked or created through TagAddActivity.
 */
public class EditActivity extends BaseActivity {
    private PLVideoTextureView videoView;
    private PLMediaPlayer musicPlayer;
    private EditText titleInput;
    private TextView challengeButton;

    private boolean isRecord;
    private int type;
    private String mp4Path;
    private String musicPath;
    private Tag tag;
    /**
     * Whether the tag was created for this snap: ChallengeActivity's "challenging", or the isNew of
     * a tag picked here. CoverActivity then opens the tag's page once the snap is published.
     */
    private boolean challenging;
    private boolean kpMode;

    /**
     * A null musicPath means no music player and no mixing step. A null tag shows the placeholder
     * label until one is picked.
     */
    public static void start(Context context, boolean isRecord, int type, String mp4Path, String musicPath, Tag tag, boolean challenging, boolean kpMode) {
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra("IS_RECORD", isRecord);
        intent.putExtra("type", type);
        intent.putExtra("MP4_PATH", mp4Path);
        intent.putExtra("MUSIC_PATH", musicPath);
        intent.putExtra("tag_tag", tag);
        intent.putExtra("challenging", challenging);
        intent.putExtra("is_kp", kpMode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRecord = getIntent().getBooleanExtra("IS_RECORD", false);
        // -1 when the caller gave no type; it is passed on to CoverActivity unchanged.
        type = getIntent().getIntExtra("type", -1);
        mp4Path = getIntent().getStringExtra("MP4_PATH");
        musicPath = getIntent().getStringExtra("MUSIC_PATH");
        tag = getIntent().getParcelableExtra("tag_tag");
        challenging = getIntent().getBooleanExtra("challenging", false);
        kpMode = getIntent().getBooleanExtra("is_kp", false);

        setContentView(R.layout.activity_edit);
        StatusBarUtils.setTransparent(activity);

        titleInput = (EditText) findViewById(R.id.title_input);
        // Request code 3 is the user picker; onActivityResult turns the typed "@" into the
        // mention.
        titleInput.addTextChangedListener(new AtMentionWatcher(titleInput) {
            @Override
            protected void onAtTyped() {
                startActivityForResult(new Intent(context, AtSelectActivity.class), 3);
            }
        });
        videoView = (PLVideoTextureView) findViewById(R.id.video_view);
        videoView.setAVOptions(new AVOptions());
        // Video and music loop on separate players; only the mixed file made in next() joins them.
        videoView.setLooping(true);
        videoView.setVideoPath(mp4Path);
        challengeButton = (TextView) findViewById(R.id.challenge_btn);
        // A quick snap is published without a tag.
        challengeButton.setVisibility(kpMode ? View.GONE : View.VISIBLE);
        showTag();
        challengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // can_create lets TagAddActivity offer a new challenge; its answer comes back
                // under request code 1.
                startActivityForResult(new Intent(context, TagAddActivity.class).putExtra("can_create", true), 1);
            }
        });

        if (musicPath != null) {
            musicPlayer = new PLMediaPlayer(activity, new AVOptions());
            musicPlayer.setLooping(true);
            try {
                musicPlayer.setDataSource(musicPath);
                musicPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // The preview then plays without music, but musicPath is kept, so next() still
                // tries to mix it in.
                musicPlayer = null;
            }
        }

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is TagAddActivity: an existing challenge, or one it has just created.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            tag = data.getParcelableExtra("tag");
            challenging = data.getBooleanExtra("isNew", false);
            showTag();
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // The typed "@" is replaced by the picked "@name", marked as a mention.
            UserInfo user = data.getParcelableExtra("user");
            // This relies on the cursor sitting just after the typed "@". For example, with "@" at
            // index 5 and name "ann", 5..6 becomes "@ann" and the span covers 5..9.
            int start = titleInput.getSelectionStart() - 1;
            titleInput.getText().replace(start, start + 1, "@" + user.name);
            // The span is name length + 1 long, to take in the "@".
            titleInput.getText().setSpan(new MentionSpan(context, user.id, user.name), start, start + user.name.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void showTag() {
        // Rebuilt after every pick, so the button always shows the current tag.
        challengeButton.setText(tag == null ? "添加挑战" : "#" + tag.name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.start();
        if (musicPlayer != null) {
            musicPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // musicPlayer is nulled after release, so the null checks in onPause and onResume still
        // hold if they run later.
        videoView.stopPlayback();
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    private void next() {
        // The title is read once, here, so the async save below carries the text as it was when
        // Next was tapped.
        final String title = MentionUtils.spansToMarkup(titleInput.getText());
        if (musicPath == null) {
            next(mp4Path, title);
            return;
        }
        final LoadingDialog dialog = new LoadingDialog(context);
        dialog.show();
        // Every mix goes to the same mix.mp4 in the record dir.
        PLShortVideoEditor editor = new PLShortVideoEditor(context, mp4Path, new File(StorageUtils.getRecordDir(context), "mix.mp4").getPath());
        editor.setAudioMixFile(musicPath);
        editor.save(new PLVideoSaveListener() {
            @Override
            public void onSaveVideoSuccess(String filePath) {
                dialog.dismiss();
                next(filePath, title);
            }

            @Override
            public void onSaveVideoFailed(int errorCode) {
                // On failure or cancel the user stays here and can tap Next again.
                dialog.dismiss();
                ToastHelper.showShortToast(context, "合成视频失败: " + errorCode);
            }

            @Override
            public void onSaveVideoCanceled() {
                dialog.dismiss();
            }

            @Override
            public void onProgressUpdate(float percentage) {
            }
        });
    }

    private void next(String videoPath, String title) {
        if (kpMode) {
            // The path is the recording or mix.mp4 as it stands; a quick snap has no cover step
            // and no tag.
            PublishService.start(context, new VideoClip(videoPath, title));
            // CLEAR_TOP with SINGLE_TOP returns to the existing MainActivity and closes the
            // screens above it, rather than starting another one.
            startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        } else {
            // The edited video stays as edit.mp4 in the record dir until it is published, so
            // MainActivity.checkDraftVideo can offer it again when the publish is left unfinished.
            File editFile = new File(StorageUtils.getRecordDir(context), "edit.mp4");
            StorageUtils.copyFile(new File(videoPath), editFile);
            // These keys are not the ones this screen reads ("TYPE", "TAG_TAG"); extras are
            // case-sensitive, so they must match CoverActivity's.
            startActivity(new Intent(context, CoverActivity.class)
                    .putExtra("IS_RECORD", isRecord)
                    .putExtra("TYPE", type)
                    .putExtra("TITLE", title)
                    .putExtra("TAG_TAG", tag)
                    .putExtra("MP4_PATH", editFile.getPath())
                    .putExtra("IS_NEW_TAG", challenging));
        }
    }
}
