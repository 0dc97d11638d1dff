/*
 * Plays a list of short videos ("snaps") one after another in a full-screen portrait player, with
 * a details overlay, likes, comments and an owner or report menu for the snap on screen. The list
 * comes in through the launch intent and is kept in snapList, with currentIndex and currentSnap
 * pointing at the entry being shown. playNext, playPrevious and removeCurrent move the index and
 * then call loadCover and startPlayback, which load the server details and set the player source.
 * Every change to the list or to a snap is published back to the caller with setResult. The shared
 * paused flag decides whether a prepared video starts and what a single tap does.
 */
package com.zallevex.snap.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.dialog.CommentDialogFragment;
import com.zallevex.snap.dialog.KpTipsDialog;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.Comment;
import com.zallevex.snap.model.CommentCreateResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.SnapResponse;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.service.HttpCallService;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.NetworkUtil;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.widget.record.PlayProgressView;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Also receives menu choices from BottomMenuDialog and comment count changes from
 * CommentDialogFragment, since it registers as their listener type.
 */
public class KpPlayActivity extends BaseActivity implements BottomMenuDialog.OnMenuItemClickListener, CommentDialogFragment.CommentListener {

    private ConstraintLayout rootLayout;
    private FrameLayout videoContainer;
    private PLVideoTextureView videoView;
    private ImageView coverView;
    private ProgressBar loadingBar;
    private PlayProgressView progressView;

    private GestureDetectorCompat gestureDetector;

    private TextView timeView;
    private TextView nameView;
    private TextView titleView;
    private ImageButton moreButton;
    private ImageButton closeButton;
    private ImageView avatarView;
    private ImageView followStatusView;
    private LinearLayout likeArea;
    private ImageView likeIcon;
    private TextView likeText;
    private LinearLayout commentArea;
    private TextView commentText;
    private LinearLayout inputArea;
    private EditText commentEdit;
    private TextView sendButton;

    /**
     * Always non-empty once onCreate gets past its check; entries are replaced in place when
     * server details arrive and removed when a snap is deleted or transferred.
     */
    private ArrayList<Snap> snapList;
    /**
     * Always snapList.get(currentIndex) after the navigation methods run, but loadSnapDetails
     * swaps it for the server copy, so old references to the previous object go stale.
     */
    private Snap currentSnap;
    /**
     * Stays -1 only until onCreate reads the start position; all navigation keeps it within
     * 0..snapList.size()-1.
     */
    private int currentIndex = -1;
    /**
     * Starts true so the first prepared video waits for an explicit resumePlayback; only
     * resumePlayback sets it to false.
     */
    private boolean paused = true;

    /**
     * Copies the list into a fresh ArrayList, so a null or empty list becomes an empty extra,
     * which onCreate rejects with a toast and finish().
     */
    public static void start(Context context, String memberId, List<Snap> list) {
        ArrayList<Snap> snaps = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            for (Snap snap : list) {
                snaps.add(snap);
            }
        }
        // Does not set "position", so launches through this helper or startSingle always begin at
        // index 0.
        context.startActivity(new Intent(context, KpPlayActivity.class).putExtra("memberId", memberId).putExtra("snapList", snaps));
    }

    public static void startSingle(Context context, String memberId, Snap snap) {
        // Wraps the single snap in a one-element list; a null snap gives a list holding null.
        start(context, memberId, Arrays.asList(snap));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen and keep-screen-on stay set for the whole activity, so the display does not
        // sleep during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Rejected before setContentView, so on an empty list no view fields are ever set;
        // stopPlayback's null check relies on this when onDestroy follows the early finish().
        snapList = getIntent().getParcelableArrayListExtra("snapList");
        if (snapList == null || snapList.isEmpty()) {
            ToastHelper.showShortToast(context, "快拍视频为空");
            finish();
            return;
        }

        setContentView(R.layout.activity_kp_play);
        rootLayout = findViewById(R.id.root);
        videoContainer = rootLayout.findViewById(R.id.video_container);
        videoView = rootLayout.findViewById(R.id.video_view);
        coverView = rootLayout.findViewById(R.id.cover);
        loadingBar = rootLayout.findViewById(R.id.loading);
        loadingBar.setVisibility(View.GONE);
        progressView = findViewById(R.id.play_progress);

        // Player options are set once here, before any source is given; the cache directory is
        // added only when StorageUtils returns one.
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 0);
        options.setInteger("prefer-format", 2);

        File cacheDir = StorageUtils.getCacheDir(context);
        if (cacheDir != null) {
            String dir = cacheDir.getAbsolutePath();
            options.setString("cache-dir", dir);
        }
        videoView.setAVOptions(options);
        videoView.setDisplayAspectRatio(1);
        // The player view shows and hides the cover and the buffering bar itself, which is why
        // loadingBar only needs to start hidden.
        videoView.setCoverView(coverView);
        videoView.setBufferingIndicator(loadingBar);
        // Code -3 returns false with no toast, so the player keeps its own handling; every other
        // code shows a toast and is reported as handled.
        videoView.setOnErrorListener(new PLMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
                Log.e("KpPlayActivity", "Error happened, errorCode = " + errorCode);
                switch (errorCode) {
                    case -4:
                        ToastHelper.showShortToast(context, "failed to seek !");
                        break;
                    case -3:
                        return false;
                    case -2:
                        ToastHelper.showShortToast(context, "播放器打开失败!");
                        break;
                    default:
                        ToastHelper.showShortToast(context, "unknown error !");
                        break;
                }
                return true;
            }
        });
        // startPlayback sets paused to true before giving the path, so a newly prepared video only
        // starts here when resumePlayback has already cleared the flag.
        videoView.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer plMediaPlayer, int preparedTime) {
                if (!paused) {
                    plMediaPlayer.start();
                }
            }
        });
        // With snaps [A,B,C] and currentIndex 2, C's completion closes the activity; at index 0 or
        // 1 it moves on to the next snap.
        videoView.setOnCompletionListener(new PLMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(PLMediaPlayer plMediaPlayer) {
                if (currentIndex < snapList.size() - 1) {
                    playNext();
                } else {
                    finish();
                }
            }
        });

        // Every touch on the root first hides the keyboard and clears the comment field's focus.
        // Holding a finger down pauses playback and lifting it resumes, and the gesture detector
        // then sorts out taps and double taps.
        gestureDetector = new GestureDetectorCompat(context, new KpPlayActivity.GestureListener());
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                commentEdit.clearFocus();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pausePlayback();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    resumePlayback();
                }
                // This return value decides whether the root keeps getting the rest of the
                // gesture; GestureListener.onDown returns true so it does.
                return gestureDetector.onTouchEvent(event);
            }
        });

        timeView = rootLayout.findViewById(R.id.time);
        nameView = rootLayout.findViewById(R.id.name);
        titleView = rootLayout.findViewById(R.id.title);
        // LinkTouchListener handles touches on the styled mentions that loadSnapDetails puts into
        // the title.
        titleView.setOnTouchListener(new LinkTouchListener());
        moreButton = rootLayout.findViewById(R.id.more);
        closeButton = rootLayout.findViewById(R.id.close);
        avatarView = rootLayout.findViewById(R.id.avatar);
        followStatusView = rootLayout.findViewById(R.id.follow_status);
        likeArea = rootLayout.findViewById(R.id.like);
        likeIcon = rootLayout.findViewById(R.id.like_iv);
        likeText = rootLayout.findViewById(R.id.like_tv);
        commentArea = rootLayout.findViewById(R.id.comment);
        commentText = rootLayout.findViewById(R.id.comment_tv);
        inputArea = rootLayout.findViewById(R.id.input_area);
        commentEdit = rootLayout.findViewById(R.id.comment_et);
        // Typing a comment holds the video; the root touch listener and the send button clear
        // focus, and that resumes it.
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pausePlayback();
                } else {
                    resumePlayback();
                }
            }
        });
        sendButton = rootLayout.findViewById(R.id.send_btn);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment tag blocks a second menu while one is attached, and pausePlayback
                // runs only when a new one is shown.
                if (getSupportFragmentManager().findFragmentByTag("more_menu") == null) {
                    pausePlayback();
                    BottomMenuDialog dialog;
                    // Owners get delete, transfer and cancel under tag "self_menu", others get
                    // report and cancel under "others_menu"; onItemClick picks the action by tag
                    // and position.
                    if (UserStorage.getMemberId(context).equals(currentSnap.user.id)) {
                        dialog = BottomMenuDialog.newInstance(new String[]{"删除快拍", "转为我的视频(长久保存)", "取消"}, "self_menu");
                    } else {
                        dialog = BottomMenuDialog.newInstance(new String[]{"举报快拍", "取消"}, "others_menu");
                    }
                    dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            resumePlayback();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "more_menu");
                }
            }
        });
        // Name and avatar both open the profile with request code 1; onActivityResult takes the
        // user returned from it.
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSnap != null && currentSnap.user != null) {
                    startActivityForResult(new Intent(context, UserDetailsActivity.class).putExtra("id", currentSnap.user.id), 1);
                }
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentSnap != null && currentSnap.user != null) {
                    startActivityForResult(new Intent(context, UserDetailsActivity.class).putExtra("id", currentSnap.user.id), 1);
                }
            }
        });
        likeArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeSnap();
            }
        });
        commentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the comment list at most once; the dialog reports count changes back
                // through onCommentAdded and onCommentDeleted.
                if (getSupportFragmentManager().findFragmentByTag("comment_dialog") == null) {
                    pausePlayback();
                    CommentDialogFragment fragment = CommentDialogFragment.newInstance(currentSnap.snapId, currentSnap.user.id, currentSnap.commentCount);
                    fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            resumePlayback();
                        }
                    });
                    fragment.show(getSupportFragmentManager(), "comment_dialog");
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentEdit.clearFocus();
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                // A comment that is empty after trimming is dropped without a request, but the
                // keyboard is still hidden.
                String content = commentEdit.getEditableText().toString().trim();
                if (!content.isEmpty()) {
                    KpPlayActivity.this.postComment(currentSnap, content);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The requested index is not range-checked; get() throws if it lies outside the list.
        currentIndex = getIntent().getIntExtra("position", 0);
        currentSnap = snapList.get(currentIndex);
        // Marks the snap as read in the list that is returned to the caller.
        currentSnap.readed = "1";

        loadCover();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A player that is idle, destroyed or in error needs its source set again, so
        // startPlayback runs. Otherwise the existing source is just resumed, for example when
        // returning from the profile screen.
        if (Arrays.asList(PlayerState.IDLE, PlayerState.DESTROYED, PlayerState.ERROR).contains(videoView.getPlayerState())) {
            startPlayback();
        } else {
            resumePlayback();
        }
        // The timer restarts itself from onFinish, so one start() here keeps the progress bar
        // updating until onPause cancels it.
        progressTimer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        pausePlayback();

        progressTimer.cancel();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Nulling the timer stops a pending onFinish from scheduling itself again.
        stopPlayback();

        progressTimer = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes only from the name and avatar clicks. The returned user replaces
        // currentSnap.user, so the follow badge reflects a follow made on the profile screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                currentSnap.user = data.getParcelableExtra("user");
                boolean isSelf = UserStorage.getMemberId(context).equals(currentSnap.user.id);
                followStatusView.setVisibility(!isSelf && currentSnap.user.followed <= 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Toggles the like on the spot, updating the icon, count and caller result before the request
     * is sent. No callback is passed, so a failed request leaves the local state changed.
     */
    private void likeSnap() {
        String action;
        // liked counts as set for any value above zero, so liked 1 and likeCount 5 become liked 0
        // and likeCount 4, and the "snap/dislike" action is sent.
        if (currentSnap.liked > 0) {
            currentSnap.liked = 0;
            currentSnap.likeCount--;
            likeIcon.setImageResource(R.drawable.play_like_off);
            action = "snap/dislike";
        } else {
            currentSnap.liked = 1;
            currentSnap.likeCount++;
            likeIcon.setImageResource(R.drawable.play_like_on);
            action = "snap/like";
        }
        likeText.setText("" + currentSnap.likeCount);
        // The caller receives the whole list back with the memberId it launched with; the same
        // pair is republished after each later change.
        setResult(RESULT_OK, new Intent().putExtra("memberId", getIntent().getStringExtra("memberId")).putExtra("snapList", snapList));
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("snap_id", currentSnap.snapId));
        ApiClient.post(context, UrlBuilder.build(context, action), params, null);
    }

    /**
     * Posts a top-level comment (reply_id "0"); the snap and text are captured so the callback
     * builds its local Comment from the values that were sent.
     */
    private void postComment(final Snap snap, final String content) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("snap_id", snap.snapId));
        params.add(new Pair<String, String>("content", content));
        params.add(new Pair<String, String>("reply_id", "0"));
        ApiClient.post(context, UrlBuilder.build(context, "snap/comment"), params, new ApiClient.ApiCallback<CommentCreateResponse>(CommentCreateResponse.class) {
            @Override
            public void onSuccess(Context context, CommentCreateResponse response) {
                // The new comment is assembled on the device from the returned commentId and the
                // stored user, so no reload of the comment list is needed.
                Comment comment = new Comment();
                comment.snapId = snap.snapId;
                comment.commentId = response.data.commentId;
                comment.createTime = "刚刚";
                comment.content = content;
                comment.user = UserStorage.getUser(KpPlayActivity.this.context);
                commentEdit.setText("");
                // Reuses the dialog callback so a comment typed in the overlay bumps the same
                // counter as one added in the comment dialog.
                onCommentAdded(comment);
                ToastHelper.showShortToast(context, "评论成功");
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
            }
        });
    }

    /**
     * Counts are kept on currentSnap, so the change goes back to the caller through the
     * republished list as well as onto the overlay.
     */
    @Override
    public void onCommentAdded(Comment comment) {
        currentSnap.commentCount++;
        setResult(RESULT_OK, new Intent().putExtra("memberId", getIntent().getStringExtra("memberId")).putExtra("snapList", snapList));
        commentText.setText("" + currentSnap.commentCount);
    }

    @Override
    public void onCommentDeleted(Comment comment) {
        currentSnap.commentCount--;
        setResult(RESULT_OK, new Intent().putExtra("memberId", getIntent().getStringExtra("memberId")).putExtra("snapList", snapList));
        commentText.setText("" + currentSnap.commentCount);
    }

    /**
     * Menu choices are routed by the tag given to the dialog. The last entry of each menu (cancel)
     * has no branch and only dismisses.
     */
    @Override
    public void onItemClick(int position, String tag) {
        // Delete and transfer both take the snap out of this player only after the server reports
        // success, through removeCurrent.
        if ("self_menu".equals(tag)) {
            if (position == 0) {
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<String, String>("snap_id", currentSnap.snapId));
                ApiClient.post(context, UrlBuilder.build(context, "snap/delete"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        ToastHelper.showShortToast(context, "删除成功");
                        removeCurrent();
                    }
                });
            } else if (position == 1) {
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<String, String>("snap_id", currentSnap.snapId));
                params.add(new Pair<String, String>("type", "1"));
                ApiClient.post(context, UrlBuilder.build(context, "snap/transfer"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        ToastHelper.showShortToast(context, "已转为我的视频");
                        removeCurrent();
                    }
                });
            }
        } else if ("others_menu".equals(tag)) {
            // Reporting opens ReportActivity with type 2 and the snap id; playback stays paused
            // until the menu's dismiss listener resumes it.
            if (position == 0) {
                Intent intent = new Intent(context, ReportActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("typeId", currentSnap.snapId);
                startActivity(intent);
            }
        }
    }

    /**
     * Removes currentSnap from the list and shows a neighbour, or closes the activity when it was
     * the only snap.
     */
    private void removeCurrent() {
        if (snapList.size() == 1) {
            snapList.remove(currentIndex);
            setResult(RESULT_OK, new Intent().putExtra("memberId", getIntent().getStringExtra("memberId")).putExtra("snapList", snapList));
            finish();
        } else {
            // Last entry: with [A,B,C] at index 2, playPrevious moves to B at index 1, and then
            // index 2 (C) is removed.
            if (currentIndex == snapList.size() - 1) {
                playPrevious();
                snapList.remove(currentIndex  + 1);
                setResult(RESULT_OK, new Intent().putExtra("memberId", getIntent().getStringExtra("memberId")).putExtra("snapList", snapList));
            } else {
                // Otherwise: with [A,B,C] at index 1, playNext moves to C at index 2.
                // remove(--currentIndex) then drops B at index 1, leaving [A,C] with index 1 still
                // on C.
                playNext();
                snapList.remove(--currentIndex);
                setResult(RESULT_OK, new Intent().putExtra("memberId", getIntent().getStringExtra("memberId")).putExtra("snapList", snapList));
            }
        }
    }

    /**
     * Stored in session prefs; once the mobile data warning is accepted it is not shown again
     * while this flag stays true.
     */
    public boolean isWifiAlertClosed() {
        return PrefsHelper.getSessionPrefs(context).getBoolean("close_wifi_alert", false);
    }

    public void setWifiAlertClosed(boolean closed) {
        PrefsHelper.getSessionEditor(context).putBoolean("close_wifi_alert", closed).apply();
    }

    /**
     * Sets a new source for currentSnap while paused, marks it read locally and on the server, and
     * then either shows the one-time tips dialog or goes on to the network check.
     */
    private synchronized void startPlayback() {
        // Must come before setVideoPath so onPrepared does not start the video while the tips or
        // data dialogs are still open.
        paused = true;
        videoView.setVideoPath(currentSnap.url);
        snapList.get(currentIndex).readed = "1";

        setResult(RESULT_OK, new Intent().putExtra("memberId", getIntent().getStringExtra("memberId")).putExtra("snapList", snapList));

        Bundle params = new Bundle();
        params.putString("snap_id", currentSnap.snapId);
        HttpCallService.startPost(context, UrlBuilder.build(context, "flow/kpai/news/readed"), params);
        // The tips dialog appears only for lists of two or more snaps and only until its dismissal
        // stores "kp_click" in the normal prefs.
        if (snapList.size() >= 2 && !PrefsHelper.getNormalPrefs(context).getBoolean("kp_click", false)) {
            Fragment existedTipsDialog = getSupportFragmentManager().findFragmentByTag("tips");
            // If a tips dialog is already attached, no new one is shown and this call does not
            // start playback itself.
            if (existedTipsDialog == null || !existedTipsDialog.isAdded()) {
                KpTipsDialog dialog = KpTipsDialog.newInstance();
                dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        PrefsHelper.getNormalEditor(context).putBoolean("kp_click", true).apply();
                        checkNetworkAndPlay();
                    }
                });
                dialog.show(getSupportFragmentManager(), "tips");
            }
        } else {
            checkNetworkAndPlay();
        }
    }

    /**
     * Plays right away on non-mobile networks or once the warning has been accepted; otherwise
     * asks first.
     */
    private void checkNetworkAndPlay() {
        if (NetworkUtil.isMobileNetwork(context) && !isWifiAlertClosed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // 设置Content来显示一个信息
            builder.setMessage("当前为非wifi环境，是否使用流量观看视频呢？");
            // 设置一个PositiveButton
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                // This button closes the player instead of playing.
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            // 设置一个NegativeButton
            builder.setNegativeButton("继续观看", new DialogInterface.OnClickListener() {
                // This button stores the accepted flag, so later snaps and later visits skip the
                // dialog.
                public void onClick(DialogInterface dialog, int which) {
                    setWifiAlertClosed(true);
                    dialog.dismiss();
                    resumePlayback();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            resumePlayback();
        }
    }

    /**
     * Starting and clearing paused together keeps onPrepared and the tap handler in step with what
     * the player is doing.
     */
    private synchronized void resumePlayback() {
        videoView.start();
        paused = false;
    }

    public synchronized void pausePlayback() {
        videoView.pause();
        paused = true;
    }

    /**
     * videoView is null when onCreate finished early on an empty list, and onDestroy still runs in
     * that case.
     */
    private synchronized void stopPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Advances one snap if there is one; at the end of the list the activity closes.
     */
    private void playNext() {
        if (currentIndex + 1 <= snapList.size() - 1) {
            currentIndex++;
            currentSnap = snapList.get(currentIndex);
            loadCover();
            startPlayback();
        } else {
            finish();
        }
    }

    /**
     * Steps back one snap, clamping at index 0, so at the first snap it restarts that same snap.
     */
    private void playPrevious() {
        if (currentIndex - 1 >= 0) {
            currentIndex--;
        } else {
            currentIndex = 0;
        }
        currentSnap = snapList.get(currentIndex);
        loadCover();
        startPlayback();
    }

    /**
     * Shows the placeholder at once and swaps in the thumbnail, which is read from the snap's
     * avatarUrl, then fetches the snap details.
     */
    private void loadCover() {
        ImageLoader.loadThumbnailWithPlaceholder(this, currentSnap.avatarUrl, coverView, R.drawable.default_cover);
        loadSnapDetails();
    }

    public void loadSnapDetails() {
        // The overlay stays hidden until the details response fills it, so the like button and
        // double tap are unavailable while loading.
        timeView.setVisibility(View.INVISIBLE);
        nameView.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        likeArea.setVisibility(View.INVISIBLE);
        avatarView.setVisibility(View.INVISIBLE);
        followStatusView.setVisibility(View.INVISIBLE);
        likeArea.setVisibility(View.INVISIBLE);
        inputArea.setVisibility(View.INVISIBLE);

        // Captured so that an error for this request removes this snap even if currentSnap changes
        // before the reply.
        final Snap snap = currentSnap;
        ApiClient.post(context, UrlBuilder.build(context, String.format("snap/%s", snap.snapId)), new ApiClient.ApiCallback<SnapResponse>(SnapResponse.class) {
            @Override
            public void onSuccess(Context context, SnapResponse response) {
                // A response for a snap the user has already left is ignored. Otherwise
                // currentSnap is replaced by the server object, in snapList as well.
                if (!currentSnap.snapId.equals(response.data.snap.snapId)) {
                    return;
                }
                currentSnap.liked = response.data.snap.liked;
                currentSnap = response.data.snap;
                snapList.set(currentIndex, currentSnap);
                currentSnap.readed = "1";
                boolean isSelf = UserStorage.getMemberId(KpPlayActivity.this.context).equals(currentSnap.user.id);

                timeView.setText(currentSnap.createTime);
                nameView.setText("@" + currentSnap.user.name);
                titleView.setText(MentionUtils.parseMentionsStyled(KpPlayActivity.this.context, currentSnap.title, true));
                ImageLoader.loadAvatar(KpPlayActivity.this.context, currentSnap.user.avatar, avatarView);
                if (currentSnap.liked > 0) {
                    likeIcon.setImageResource(R.drawable.play_like_on);
                } else {
                    likeIcon.setImageResource(R.drawable.play_like_off);
                }
                likeText.setText("" + currentSnap.likeCount);
                commentText.setText("" + currentSnap.commentCount);

                timeView.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                likeArea.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.VISIBLE);
                // The follow badge is shown only for another user's snap that is not yet followed
                // (followed zero or below).
                followStatusView.setVisibility(!isSelf && currentSnap.user.followed <= 0 ? View.VISIBLE : View.INVISIBLE);
                likeArea.setVisibility(View.VISIBLE);
                inputArea.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                // Error code "2000" drops the snap from the list, publishes the list and closes
                // the player; other errors go to the default handling.
                if ("2000".equals(error.code)) {
                    ToastHelper.showShortToast(context, "视频已被删除");
                    snapList.remove(snap);
                    setResult(RESULT_OK, new Intent().putExtra("memberId", getIntent().getStringExtra("memberId")).putExtra("snapList", snapList));
                    finish();
                } else {
                    super.onError(context, error);
                }
            }
        });
    }

    /**
     * onDown returns true so the detector keeps receiving the gesture. Without it, single and
     * double taps would never be reported.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The root listener has usually already resumed on ACTION_UP before a tap is
            // confirmed, so paused is normally false here and a tap moves to the next snap.
            if (paused) {
                resumePlayback();
            } else {
                playNext();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            // Needs the details to be loaded, because likeArea becomes visible only then. A double
            // tap never unlikes: it likes when not yet liked and always plays the heart animation.
            if (likeArea.getVisibility() == View.VISIBLE) {
                if (currentSnap.liked <= 0) {
                    likeSnap();
                }
                final ImageView imageLike = new ImageView(context);
                imageLike.setAdjustViewBounds(true);
                int likeSize = DensityUtils.dp2px(context, 100.0F);
                imageLike.setLayoutParams(new ConstraintLayout.LayoutParams(likeSize, -2));
                imageLike.setImageResource(R.drawable.play_double_like);
                imageLike.setVisibility(View.INVISIBLE);
                // Centres the heart horizontally on the touch and puts its top one heart width
                // above it. With likeSize 300 px and a tap at (500, 900), the view sits at (350,
                // 600).
                imageLike.setX(e.getX() - likeSize / 2);
                imageLike.setY(e.getY() - likeSize);
                // Math.random() is in [0, 1), so the tilt falls in (-30, 30] degrees.
                imageLike.setRotation((float) (30 - Math.random() * 60));
                rootLayout.addView(imageLike);

                AccelerateInterpolator inInterpolator = new AccelerateInterpolator();
                // 50 ms pop from 1.2 to 1 in scale, then 500 ms of rising by three heart widths
                // while doubling in size and fading out. In the example above the heart rises from
                // y 600 to y -300.
                ObjectAnimator inAnimatorScaleY = ObjectAnimator.ofFloat(imageLike, "scaleY", 1.2F, 1);
                inAnimatorScaleY.setInterpolator(inInterpolator);
                inAnimatorScaleY.setDuration(50);
                ObjectAnimator inAnimatorScaleX = ObjectAnimator.ofFloat(imageLike, "scaleX", 1.2F, 1);
                inAnimatorScaleX.setInterpolator(inInterpolator);
                inAnimatorScaleX.setDuration(50);
                AnimatorSet inAnimator = new AnimatorSet();
                inAnimator.playTogether(inAnimatorScaleX, inAnimatorScaleY);

                AccelerateInterpolator outInterpolator = new AccelerateInterpolator();
                ObjectAnimator animatorPosition = ObjectAnimator.ofFloat(imageLike, "Y", imageLike.getY(), imageLike.getY() - likeSize * 3F);
                animatorPosition.setInterpolator(outInterpolator);
                animatorPosition.setDuration(500);
                ObjectAnimator outAnimatorScaleY = ObjectAnimator.ofFloat(imageLike, "scaleY", 1F, 2F);
                outAnimatorScaleY.setInterpolator(outInterpolator);
                outAnimatorScaleY.setDuration(500);
                ObjectAnimator outAnimatorScaleX = ObjectAnimator.ofFloat(imageLike, "scaleX", 1F, 2F);
                outAnimatorScaleX.setInterpolator(outInterpolator);
                outAnimatorScaleX.setDuration(500);
                ObjectAnimator outAnimatorAlpha = ObjectAnimator.ofFloat(imageLike, "alpha", 1F, 0F);
                outAnimatorAlpha.setInterpolator(outInterpolator);
                outAnimatorAlpha.setDuration(500);
                AnimatorSet outAnimator = new AnimatorSet();
                outAnimator.playTogether(animatorPosition, outAnimatorScaleX, outAnimatorScaleY, outAnimatorAlpha);

                AnimatorSet animatorSet = new AnimatorSet();
                // The heart is added invisible and shown only when the animation starts. It is
                // removed from rootLayout at the end so repeated double taps do not leave views
                // behind.
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        imageLike.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        rootLayout.removeView(imageLike);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        super.onAnimationRepeat(animation);
                    }
                });
                // The pop runs first and the rise and fade follow it.
                animatorSet.play(inAnimator).before(outAnimator);
                animatorSet.start();
            }
            return true;
        }
    }

    /**
     * A one-second countdown whose onFinish starts it again, so the progress bar is updated about
     * once a second and onTick does no work.
     */
    private CountDownTimer progressTimer = new CountDownTimer(1000, 100) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // Restarting first keeps the loop going even if the update below throws.
            if (progressTimer != null) {
                progressTimer.start();
            }
            long duration = videoView.getDuration();
            if (duration > 0) {
                // Progress is a whole percentage of the current video: position 2500 ms of a 10000
                // ms duration gives 25. A duration of zero or less (nothing loaded yet) shows 0.
                progressView.setProgress(snapList.size(), currentIndex, (int) (videoView.getCurrentPosition() * 100 / duration));
            } else {
                progressView.setProgress(snapList.size(), currentIndex, 0);
            }
        }
    };
}
