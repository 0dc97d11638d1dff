package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.VideoClip;
import com.zallevex.snap.service.PublishService;
import com.zallevex.snap.util.StorageUtils;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.io.File;
import java.io.IOException;

import ui.statusbar.StatusBarUtils;

/**
 * Previews a recorded or trimmed video, with the chosen music playing beside it, and takes the
 * title. A normal snap goes on to CoverActivity as edit.mp4 in the record dir; a quick snap (kp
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
        type = getIntent().getIntExtra("type", -1);
        mp4Path = getIntent().getStringExtra("MP4_PATH");
        musicPath = getIntent().getStringExtra("MUSIC_PATH");
        tag = getIntent().getParcelableExtra("tag_tag");
        challenging = getIntent().getBooleanExtra("challenging", false);
        kpMode = getIntent().getBooleanExtra("is_kp", false);

        setContentView(R.layout.activity_edit);
        StatusBarUtils.setTransparent(activity);

        titleInput = (EditText) findViewById(R.id.title_input);
        videoView = (PLVideoTextureView) findViewById(R.id.video_view);
        videoView.setAVOptions(new AVOptions());
        videoView.setLooping(true);
        videoView.setVideoPath(mp4Path);
        challengeButton = (TextView) findViewById(R.id.challenge_btn);
        // A quick snap is published without a tag.
        challengeButton.setVisibility(kpMode ? View.GONE : View.VISIBLE);
        showTag();
        challengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        }
    }

    private void showTag() {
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
        videoView.stopPlayback();
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    private void next() {
        String title = titleInput.getText().toString();
        if (kpMode) {
            PublishService.start(context, new VideoClip(mp4Path, title));
            startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        } else {
            // The edited video stays as edit.mp4 in the record dir until it is published, so
            // MainActivity.checkDraftVideo can offer it again when the publish is left unfinished.
            File editFile = new File(StorageUtils.getRecordDir(context), "edit.mp4");
            StorageUtils.copyFile(new File(mp4Path), editFile);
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
