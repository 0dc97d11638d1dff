/*
 * Plays one video snap full screen and lays its details and actions over the video. The player
 * view is built only once the fragment is both visible to the user (setUserVisibleHint) and past
 * onActivityCreated. It is torn down again when the fragment is hidden or its view is destroyed.
 * loadSnapDetail replaces the passed-in snap with the server copy and then reveals the overlay
 * controls, which start out hidden. Owner and judge actions go through a popup menu, bottom-menu
 * dialogs and child activities whose results return via onActivityResult under request codes 1 to
 * 6. Most actions update the shared snap object and the views on the spot, then post to the
 * server.
 */
package com.zallevex.snap.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.zallevex.snap.activity.CoverEditActivity;
import com.zallevex.snap.activity.HotStatementActivity;
import com.zallevex.snap.activity.ReportActivity;
import com.zallevex.snap.activity.TagAddActivity;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.activity.TopicAddActivity;
import com.zallevex.snap.activity.TopicAddStatementActivity;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.dialog.BottomMenuDialog;
import com.zallevex.snap.dialog.CommentDialogFragment;
import com.zallevex.snap.dialog.InfoDialog;
import com.zallevex.snap.dialog.TitleEditDialogFragment;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.Channel;
import com.zallevex.snap.model.Comment;
import com.zallevex.snap.model.CommentCreateResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.SnapDetailResponse;
import com.zallevex.snap.model.SnapResponse;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.service.DownloadService;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.NetworkUtil;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.wxapi.WeChatHelper;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides hosting the player, this fragment is the callback target for its own child dialogs:
 * share and un-recommend menu choices come back through onItemClick, comment count changes through
 * onCommentAdded and onCommentDeleted, and edited titles through onTitleSaved.
 */
public class PlayFragment extends Fragment implements BottomMenuDialog.OnMenuItemClickListener,
        CommentDialogFragment.CommentListener, TitleEditDialogFragment.TitleListener {
    /**
     * Log tag used by the player and visibility logging; the gesture listener logs under its own
     * tag.
     */
    private static String TAG = "PlayFragment";

    /**
     * Set in onAttach from the parent fragment or host activity and cleared in onDetach. Supplies
     * sharing and the app-wide permission to play over mobile data.
     */
    private OnFragmentInteractionListener listener;

    /**
     * True between a setUserVisibleHint(true) and the next hide or onDestroyView. Together with
     * viewCreated it decides when preparePlayer may run.
     */
    private boolean userVisible;
    /**
     * True from onActivityCreated until onDestroyView. preparePlayer needs the container and cover
     * views to exist.
     */
    private boolean viewCreated;

    private ConstraintLayout rootLayout;
    private FrameLayout videoContainer;
    private PLVideoTextureView videoView;
    private ImageView coverView;
    private ImageView pauseIcon;
    private ProgressBar loadingView;

    private GestureDetectorCompat gestureDetector;

    private TextView subtitleView;

    private LinearLayout tagLayout;
    private TextView tagView;
    private TextView nameView;
    private TextView titleView;
    private ImageButton moreButton;

    private LinearLayout recommendTopicLayout;
    private ImageView recommendTopicIcon;
    private TextView recommendTopicText;
    private LinearLayout recommendDiscoveryLayout;
    private ImageView recommendDiscoveryIcon;
    private TextView recommendDiscoveryText;
    private LinearLayout recommendHomeLayout;
    private ImageView recommendHomeIcon;
    private TextView recommendHomeText;
    private ImageView vestIcon;

    private ImageView avatarView;
    private ImageView followStatusView;
    private LinearLayout likeLayout;
    private ImageView likeIcon;
    private TextView likeCountView;
    private LinearLayout commentLayout;
    private TextView commentCountView;
    private ImageButton shareButton;

    private LinearLayout inputArea;
    private EditText commentEdit;
    private TextView sendButton;

    /**
     * Starts as the parcel from the arguments and is replaced by the server copy in
     * loadSnapDetail. Most handlers below read or mutate it in place, so its fields hold the local
     * view of likes, comments, tag and judge state.
     */
    private Snap snap;
    private int snapPosition;
    /**
     * When true the fragment sits in the home feed: the more button and comment input stay hidden,
     * and cancelling the mobile-data prompt does not finish the activity.
     */
    private boolean fromHome;

    /**
     * Tracks whether playback was paused by the user or by the mobile-data prompt. onPrepared
     * reads it so a video that finishes preparing while paused does not start by itself.
     */
    private boolean paused = false;

    /**
     * Packs the snap, its list position and the home-feed flag under the keys that onCreate and
     * refreshArguments read back.
     */
    public static PlayFragment newInstance(Snap snap, int position, boolean fromHome) {
        PlayFragment fragment = new PlayFragment();
        Bundle args = new Bundle();
        args.putParcelable("snap", snap);
        args.putInt("position", position);
        args.putBoolean("from_home", fromHome);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments once at creation. Without arguments, snap stays null and later handlers
     * that dereference it would not have data.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            snap = getArguments().getParcelable("snap");
            snapPosition = getArguments().getInt("position");
            fromHome = getArguments().getBoolean("from_home");
        }
    }

    /**
     * Lets a caller reuse an existing instance for a different snap by swapping its arguments and
     * re-reading the three fields. The view is not rebuilt here, so loadSnapDetail must be called
     * again for the overlay to reflect the new snap.
     */
    public void refreshArguments(Bundle args) {
        setArguments(args);
        if (args != null) {
            snap = getArguments().getParcelable("snap");
            snapPosition = getArguments().getInt("position");
            fromHome = getArguments().getBoolean("from_home");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept across view re-creation, so a second onCreateView reuses the
        // same tree. Every lookup and listener below is still redone so the fields point at the
        // current views.
        if (rootLayout == null) {
            // Inflate the layout for this fragment
            rootLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_play, container, false);
        }
        videoContainer = rootLayout.findViewById(R.id.video_container);
        coverView = rootLayout.findViewById(R.id.cover);
        pauseIcon = rootLayout.findViewById(R.id.pause);
        // A fresh view always starts unpaused with no pause icon and no loading spinner;
        // preparePlayer and the mobile prompt set these again as needed.
        pauseIcon.setVisibility(View.GONE);
        paused = false;
        loadingView = rootLayout.findViewById(R.id.loading);
        loadingView.setVisibility(View.GONE);

        // Touches on the root layout are routed to GestureListener, which tells a single tap
        // (pause or resume) apart from a double tap (like with a heart animation).
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        subtitleView = rootLayout.findViewById(R.id.subtitle);
        // All detail overlays start hidden (INVISIBLE keeps their space, GONE does not) and are
        // revealed by loadSnapDetail once the server copy of the snap arrives.
        subtitleView.setVisibility(View.INVISIBLE);
        tagLayout = rootLayout.findViewById(R.id.tag);
        tagView = rootLayout.findViewById(R.id.tag_tv);
        tagLayout.setVisibility(View.INVISIBLE);
        nameView = rootLayout.findViewById(R.id.name);
        nameView.setVisibility(View.INVISIBLE);
        titleView = rootLayout.findViewById(R.id.title);
        titleView.setOnTouchListener(new LinkTouchListener());
        titleView.setVisibility(View.INVISIBLE);
        moreButton = rootLayout.findViewById(R.id.more);
        moreButton.setVisibility(View.INVISIBLE);

        recommendTopicLayout = rootLayout.findViewById(R.id.recommend_topic);
        recommendTopicIcon = rootLayout.findViewById(R.id.recommend_topic_iv);
        recommendTopicText = rootLayout.findViewById(R.id.recommend_topic_tv);
        recommendTopicLayout.setVisibility(View.GONE);
        recommendDiscoveryLayout = rootLayout.findViewById(R.id.recommend_discovery);
        recommendDiscoveryIcon = rootLayout.findViewById(R.id.recommend_discovery_iv);
        recommendDiscoveryText = rootLayout.findViewById(R.id.recommend_discovery_tv);
        recommendDiscoveryLayout.setVisibility(View.INVISIBLE);
        recommendHomeLayout = rootLayout.findViewById(R.id.recommend_home);
        recommendHomeIcon = rootLayout.findViewById(R.id.recommend_home_iv);
        recommendHomeText = rootLayout.findViewById(R.id.recommend_home_tv);
        recommendHomeLayout.setVisibility(View.GONE);
        vestIcon = rootLayout.findViewById(R.id.vest);
        vestIcon.setVisibility(View.INVISIBLE);

        avatarView = rootLayout.findViewById(R.id.avatar);
        avatarView.setVisibility(View.INVISIBLE);
        followStatusView = rootLayout.findViewById(R.id.follow_status);
        followStatusView.setVisibility(View.INVISIBLE);
        likeLayout = rootLayout.findViewById(R.id.like);
        likeIcon = rootLayout.findViewById(R.id.like_iv);
        likeCountView = rootLayout.findViewById(R.id.like_tv);
        likeLayout.setVisibility(View.INVISIBLE);
        commentLayout = rootLayout.findViewById(R.id.comment);
        commentCountView = rootLayout.findViewById(R.id.comment_tv);
        commentLayout.setVisibility(View.INVISIBLE);
        shareButton = rootLayout.findViewById(R.id.share);
        shareButton.setVisibility(View.INVISIBLE);

        inputArea = rootLayout.findViewById(R.id.input_area);
        inputArea.setVisibility(View.INVISIBLE);
        commentEdit = rootLayout.findViewById(R.id.comment_et);
        sendButton = rootLayout.findViewById(R.id.send_btn);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is rebuilt on every click so item visibility reflects the current
                // owner, judge, tag and type state of the snap.
                PopupMenu popup = new PopupMenu(getActivity(), moreButton);
                popup.inflate(R.menu.snap_detail);

                // isMine compares the stored member id with the author id; judged is true when the
                // snap carries judge data, meaning this viewer may moderate it.
                boolean isMine = UserStorage.getMemberId(getActivity()).equals(snap.user.id);
                boolean judged = snap.judge != null;
                boolean hasTag = snap.tag != null;
                boolean hasTheme = snap.theme != null;

                // Items are addressed by position, so this code depends on the order of items in
                // the snap_detail menu resource. Reordering the XML would change which action each
                // visibility rule applies to.
                if ("1".equals(snap.type)) {
                    popup.getMenu().getItem(0).setTitle("转为作品");
                }
                else {
                    popup.getMenu().getItem(0).setTitle("转为我的视频");
                }
                popup.getMenu().getItem(0).setVisible(isMine);
                popup.getMenu().getItem(0).setEnabled(isMine);

                // Item 1 serves both adding and removing a challenge tag. With no tag it shows for
                // the owner or a judge, using a different title for each. With a tag it shows only
                // to a judge, for removal. Example: owner, not a judge, with a tag set, gets no
                // item 1.
                if (!hasTag && (isMine || judged)) {
                    popup.getMenu().getItem(1).setVisible(true);
                    popup.getMenu().getItem(1).setEnabled(true);
                    popup.getMenu().getItem(1).setTitle(isMine ? "添加挑战" : "推到挑战");
                }
                else if (hasTag && judged) {
                    popup.getMenu().getItem(1).setVisible(true);
                    popup.getMenu().getItem(1).setEnabled(true);
                    popup.getMenu().getItem(1).setTitle("删除挑战");
                }
                else {
                    popup.getMenu().getItem(1).setVisible(false);
                    popup.getMenu().getItem(1).setEnabled(false);
                }

                // Item 2 is never shown from this menu, whatever the viewer's role.
                popup.getMenu().getItem(2).setVisible(false);
                popup.getMenu().getItem(2).setEnabled(false);

                // Items 3 and 4 are shown to the owner or a judge. Item 5 is for the owner only,
                // item 6 only for others, item 7 only for judges and item 8 only for the owner.
                popup.getMenu().getItem(3).setVisible(isMine || judged);
                popup.getMenu().getItem(3).setEnabled(isMine || judged);

                popup.getMenu().getItem(4).setVisible(isMine || judged);
                popup.getMenu().getItem(4).setEnabled(isMine || judged);

                popup.getMenu().getItem(5).setVisible(isMine);
                popup.getMenu().getItem(5).setEnabled(isMine);

                popup.getMenu().getItem(6).setVisible(!isMine);
                popup.getMenu().getItem(6).setEnabled(!isMine);

                popup.getMenu().getItem(7).setVisible(judged);
                popup.getMenu().getItem(7).setEnabled(judged);

                popup.getMenu().getItem(8).setVisible(isMine);
                popup.getMenu().getItem(8).setEnabled(isMine);

                // The tag state is captured when the menu opens, so the click handler acts on what
                // the menu displayed even if snap.tag changes while it is open.
                final boolean tag = hasTag;
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.change_type) {
                            // Flips the snap type between "1" and "0"; transferSnap only updates
                            // snap.type after the server accepts.
                            if ("1".equals(snap.type)) {
                                transferSnap("0");
                            }
                            else {
                                transferSnap("1");
                            }
                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.add_challenge) {
                            if (tag) {
                                confirmRemoveTag();
                            }
                            else {
                                // Request code 1: the picked tag comes back to onActivityResult,
                                // which links it on the server. can_create=false is passed to the
                                // picker.
                                startActivityForResult(new Intent(getActivity(), TagAddActivity.class)
                                        .putExtra("can_create", false), 1);
                            }

                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.add_topic) {
                            // Request code 5: a successful result marks the snap as streamed and
                            // shows a confirmation dialog.
                            startActivityForResult(new Intent(getActivity(), HotStatementActivity.class)
                                    .putExtra("snap_id", snap.snapId), 5);

                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.edit_title) {
                            editTitle();
                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.edit_cover) {
                            editCover();
                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.delete_snap) {
                            confirmDeleteSnap();
                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.report_snap) {
                            reportSnap();
                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.snap_info) {
                            showSnapInfo();
                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.save_snap) {
                            saveSnap();
                            return true;
                        }
                        else if (menuItem.getItemId() == R.id.cancel) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                });
                popup.show();
            }
        });

        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the name and the avatar open the author's profile with request code 4, so a
                // follow change made there comes back and updates the follow badge.
                if (snap != null && snap.user != null) {
                    startActivityForResult(new Intent(getActivity(), UserDetailsActivity.class)
                            .putExtra("id", snap.user.id), 4);
                }
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snap != null && snap.user != null) {
                    startActivityForResult(new Intent(getActivity(), UserDetailsActivity.class)
                            .putExtra("id", snap.user.id), 4);
                }
            }
        });

        tagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snap != null && snap.tag != null) {
                    startActivity(new Intent(getActivity(), TagDetailsActivity.class)
                            .putExtra("tag", snap.tag));
                }
            }
        });

        recommendTopicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recommendToTopic();
            }
        });

        recommendDiscoveryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recommendToDiscovery();
            }
        });

        recommendHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recommendToHome();
            }
        });

        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });

        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the current comment count. Adds and deletes made inside it are
                // reported back through the CommentListener methods, which adjust
                // snap.commentCount here.
                CommentDialogFragment.newInstance(snap.snapId, snap.user.id, snap.commentCount)
                        .show(getChildFragmentManager(), "comment_dialog");
            }
        });

        rootLayout.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag "share_menu" given here is how onItemClick knows which dialog a choice
                // came from. Position 2 is the third entry and has no handler, so it only closes
                // the dialog.
                BottomMenuDialog.newInstance(new String[]{"分享给微信好友", "分享给QQ好友", "取消"}, "share_menu")
                        .show(getChildFragmentManager(), "share_menu");
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String commentText = commentEdit.getEditableText().toString().trim();
                // Trimmed text that is empty, such as only spaces, is ignored. Otherwise the
                // keyboard is hidden before the post is sent.
                if (!commentText.isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);

                    postComment(commentText);
                }
            }
        });

        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cover is drawn from the passed-in snap right away, before the detail request
        // returns, with a fixed query suffix appended to the URL and a default placeholder.
        com.zallevex.snap.ImageLoader.with(this).load(snap.avatarUrl + "?imageMogr2/format/png/thumbnail/540x")
                    .placeholder(R.drawable.default_cover).into(coverView);

        // Runs on every view creation, so returning to a reused fragment refreshes its details
        // from the server.
        loadSnapDetail();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses rather than releases, so the player and its position survive
        // until the fragment is hidden or its view destroyed.
        pausePlayback();
    }

    /**
     * Every error is logged with its code. All codes except -3 show a toast and return true; -3
     * returns false without a toast.
     */
    private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
            Log.e(TAG, "Error happened, errorCode = " + errorCode);
            switch (errorCode) {
                case -2:
                    ToastHelper.showShortToast(getContext(), "播放器打开失败!");
                    break;
                case -3:
                    return false;
                case -4:
                    ToastHelper.showShortToast(getContext(), "failed to seek !");
                    break;
                default:
                    ToastHelper.showShortToast(getContext(), "unknown error !");
                    break;
            }
            // 做错误处理
            return true;
        }
    };

    // Create the video view and add it to the video container
    private synchronized void preparePlayer() {
        // At most one player view exists per fragment. A second call while one is present does
        // nothing, and releasePlayer nulls the field so the next call builds a new one.
        if (videoView == null) {
            videoView = new PLVideoTextureView(getContext());

            AVOptions options = new AVOptions();
            options.setInteger("mediacodec", 2);
            options.setInteger("prefer-format", 2);

            // The cache directory option is set only when StorageUtils returns one; otherwise the
            // player runs without it.
            File cacheDir = StorageUtils.getCacheDir(getContext());
            if (cacheDir != null) {
                options.setString("cache-dir", cacheDir.getAbsolutePath());
            }
            videoView.setAVOptions(options);
            // The cover and loading views are handed to the player view, and looping makes the
            // video restart at its end rather than stop.
            videoView.setDisplayAspectRatio(1);
            videoView.setCoverView(coverView);
            videoView.setBufferingIndicator(loadingView);
            videoView.setLooping(true);

            videoView.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height) {
                    Log.d(TAG, "kestrel width: " + width + " height:" + height);
                    // rotate landscape videos
                    if (width > height) {
                        Log.d(TAG, "kestrel test: setDisplayOrientation() called");
                        videoView.setDisplayOrientation(270);
                    }
                }
            });
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(PLMediaPlayer plMediaPlayer, int i) {
                    // Preparation finishes asynchronously. If the user paused, or the mobile-data
                    // prompt is still open (paused was set true), the video stays stopped until
                    // resumePlayback starts it.
                    if (!paused) {
                        plMediaPlayer.start();
                    }
                }
            });
            // The path comes from snap.url, so the player must not be prepared before snap is set
            // in onCreate.
            videoView.setVideoPath(snap.url);

            FrameLayout.LayoutParams applayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            videoContainer.addView(videoView, applayoutParam);

            // On a mobile connection without prior permission the video is held paused behind a
            // prompt. On Wi-Fi, or once allowed, playback resumes at once.
            if (NetworkUtil.isMobileNetwork(getContext()) && !listener.isMobilePlayAllowed()) {
                paused = true;
                pauseIcon.setVisibility(View.VISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("当前为非wifi环境，是否使用流量观看视频呢？");
                // The positive button dismisses and, outside the home feed, closes the whole
                // activity since there is nothing else to show.
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!fromHome) {
                            getActivity().finish();
                        }
                    }
                });
                builder.setNegativeButton("继续观看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is handed to the listener, which preparePlayer consults
                        // through isMobilePlayAllowed before prompting again.
                        listener.setMobilePlayAllowed(true);
                        dialog.dismiss();
                        resumePlayback();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else {
                resumePlayback();
            }
        }
    }

    /**
     * Does nothing when no player exists. Otherwise it hides the pause icon, starts playback and
     * clears the paused flag that onPrepared and the tap handler read.
     */
    private synchronized void resumePlayback() {
        if (videoView != null) {
            pauseIcon.setVisibility(View.GONE);
            videoView.start();
            paused = false;
        }
    }

    /**
     * Public so an owner of the fragment can pause it. It is also called by onPause and
     * releasePlayer. It shows the pause icon so a tap can resume.
     */
    public synchronized void pausePlayback() {
        if (videoView != null) {
            pauseIcon.setVisibility(View.VISIBLE);
            videoView.pause();
            paused = true;
        }
    }

    // Destroy PLMediaPlayer
    private synchronized void releasePlayer() {
        // Pausing before stopping sets paused true. The pause icon is then hidden again and the
        // cover shown, so the next preparePlayer starts from the cover image.
        if (videoView != null) {
            pausePlayback();
            videoView.stopPlayback();
        }
        videoContainer.removeAllViews();
        pauseIcon.setVisibility(View.GONE);
        coverView.setVisibility(View.VISIBLE);
        videoView = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Marks the view as ready and, if a visible hint came in earlier, builds the player now
        // that the container exists. Either order of the two calls therefore starts playback once.
        viewCreated = true;
        if (userVisible) {
            preparePlayer();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.v(TAG, "setUserVisibleHint " + isVisibleToUser);
        // A true hint before onActivityCreated only records visibility; onActivityCreated then
        // does the preparing. Example: a pager calls setUserVisibleHint(true) on a page whose view
        // is not built yet, so nothing plays until onActivityCreated.
        if (isVisibleToUser) {
            userVisible = true;
            if (viewCreated) {
                preparePlayer();
            }
        }
        else if (userVisible) {
            userVisible = false;
            releasePlayer();
        }
    }

    @Override
    public void onDestroyView() {
        // The player is released before the flags are cleared. After this a visible hint alone
        // cannot prepare until the next onActivityCreated.
        releasePlayer();
        viewCreated = false;
        userVisible = false;

        // The cover drawable is dropped because rootLayout, and so coverView, is kept across view
        // re-creation.
        coverView.setImageDrawable(null);

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the tag picker: the chosen tag is posted to the server, and snap.tag and the
        // tag overlay change only after it succeeds.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            final Tag tag = data.getParcelableExtra("tag");

            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("snap_id", snap.snapId));
            params.add(new Pair<>("tag_id", tag.id));
            ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "snap/associate/tag"),
                    params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                        @Override
                        public void onSuccess(Context context, BaseResponse resp) {
                            snap.tag = tag;
                            updateTagView();
                        }
                    });
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Channel topic = data.getParcelableExtra("topic");
            boolean bind = data.getBooleanExtra("bind", true);
            if (bind) {
                snap.theme = topic;

                ToastHelper.showLongToast(getActivity(), "推荐成功");
            }
            else {
                snap.judge.topicRecommender = UserStorage.getUser(getActivity());
                recommendTopicIcon.setImageResource(R.drawable.judge_recommend_topic_on);
                recommendTopicText.setText(snap.judge.topicRecommender.name);

                ToastHelper.showLongToast(getActivity(), "已推到主题");
            }
        }
        else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            startActivityForResult(new Intent(getActivity(), TopicAddActivity.class)
                    .putExtra("snap_id", snap.snapId)
                    .putExtra("bind", data.getBooleanExtra("bind", true)), 2);
        }
        else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            UserInfo user = data.getParcelableExtra("user");
            snap.user = user;

            boolean isMine = UserStorage.getMemberId(getActivity()).equals(snap.user.id);
            followStatusView.setVisibility(!isMine && snap.user.followed <= 0 ? View.VISIBLE : View.INVISIBLE);
        }
        else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            snap.stream = 1;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("已进入热门推荐通道！");
            builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            if (!getActivity().isFinishing()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            String url = data.getStringExtra("snap_avatar");
            snap.avatarUrl = url;

            startActivityForResult(new Intent(getActivity(), UserDetailsActivity.class)
                    .putExtra("id", snap.user.id), 4);
        }
    }

    /**
     * type is the target type, "0" or "1". snap.type and the toast change only on a successful
     * response, so a failed call leaves the menu title as it was.
     */
    private void transferSnap(final String type) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("snap_id", snap.snapId));
        params.add(new Pair<String, String>("type", type));
        ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "snap/transfer"), params,
                new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse resp) {
                        snap.type = type;

                        ToastHelper.showShortToast(context,
                                "1".equals(type) ? "已转为我的视频" : "已转为作品");
                    }
                });
    }

    /**
     * Asks for confirmation first; only the positive button calls removeTag.
     */
    private void confirmRemoveTag() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("是否删除挑战？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeTag();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Clears the tag on the server and, on success, nulls snap.tag so updateTagView hides the tag
     * and subtitle.
     */
    private void removeTag() {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("snap_id", snap.snapId));
        ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "snap/associate/tag/cancel"), params,
                new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse resp) {
                        ToastHelper.showShortToast(context, "删除挑战成功");

                        snap.tag = null;
                        updateTagView();
                    }
                });
    }

    /**
     * The dialog gets the snap and reports a saved title back through onTitleSaved.
     */
    private void editTitle() {
        TitleEditDialogFragment.newInstance(snap).show(getChildFragmentManager(), "edit_snap");
    }

    /**
     * Request code 6: the edited cover URL comes back to onActivityResult.
     */
    private void editCover() {
        startActivityForResult(new Intent(getActivity(), CoverEditActivity.class)
                .putExtra("snap", snap), 6);
    }

    /**
     * Confirmation step before deleteSnap; the negative button only closes the dialog.
     */
    private void confirmDeleteSnap() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("是否删除视频吗？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSnap();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Fetches the full snap and, on success, fills and reveals every overlay. The request is made
     * with the Application object; the callback checks isAdded before touching views.
     */
    public void loadSnapDetail() {
        Application app = getActivity().getApplication();

        ApiClient.get(app, UrlBuilder.build(app, String.format("snap/%s", snap.snapId)),
                new ApiClient.ApiCallback<SnapResponse>(SnapResponse.class) {
                    @Override
                    public void onSuccess(Context context, SnapResponse resp) {
                        // The fragment may have been left while the request was out.
                        if (!isAdded()) {
                            return;
                        }
                        // The server copy replaces the local snap entirely, so local changes made
                        // before this point, such as an early like, are overwritten by server
                        // state.
                        snap = resp.data.snap;

                        boolean isMine = UserStorage.getMemberId(context).equals(snap.user.id);

                        // The more menu is only offered outside the home feed.
                        if (!fromHome) {
                            moreButton.setVisibility(View.VISIBLE);
                        }
                        updateTagView();
                        nameView.setText("@" + snap.user.name);
                        nameView.setVisibility(View.VISIBLE);
                        titleView.setText(MentionUtils.parseMentions(getContext(), snap.title));
                        titleView.setVisibility(View.VISIBLE);

                        // Judge controls show only when the viewer may judge and is not the
                        // author. Each control shows the recommender's name when set, or a default
                        // label with the "off" icon. The topic and home layouts are set GONE in
                        // both branches, so only the discovery control becomes visible.
                        if (snap.judge != null && !isMine) {
                            recommendTopicLayout.setVisibility(View.GONE);
                            if (snap.judge.topicRecommender != null) {
                                recommendTopicIcon.setImageResource(R.drawable.judge_recommend_topic_on);
                                recommendTopicText.setText(snap.judge.topicRecommender.name);
                            } else {
                                recommendTopicIcon.setImageResource(R.drawable.judge_recommend_topic_off);
                                recommendTopicText.setText("主题");
                            }

                            recommendDiscoveryLayout.setVisibility(View.VISIBLE);
                            if (snap.judge.discoveryRecommender != null) {
                                recommendDiscoveryIcon.setImageResource(R.drawable.judge_recommend_discovery_on);
                                recommendDiscoveryText.setText(snap.judge.discoveryRecommender.name);
                            } else {
                                recommendDiscoveryIcon.setImageResource(R.drawable.judge_recommend_discovery_off);
                                recommendDiscoveryText.setText("首页热门");
                            }

                            recommendHomeLayout.setVisibility(View.GONE);
                            if (snap.judge.homeRecommender != null) {
                                recommendHomeIcon.setImageResource(R.drawable.judge_recommend_home_on);
                                recommendHomeText.setText(snap.judge.homeRecommender.name);
                            } else {
                                recommendHomeIcon.setImageResource(R.drawable.judge_recommend_home_off);
                                recommendHomeText.setText("音乐秀");
                            }

                            // The vest icon shows only for the exact string "1"; null or any other
                            // value hides it.
                            if (snap.judge.vest != null && "1".equals(snap.judge.vest)) {
                                vestIcon.setVisibility(View.VISIBLE);
                            }
                            else {
                                vestIcon.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            recommendTopicLayout.setVisibility(View.GONE);
                            recommendDiscoveryLayout.setVisibility(View.INVISIBLE);
                            recommendHomeLayout.setVisibility(View.GONE);
                            vestIcon.setVisibility(View.INVISIBLE);
                        }

                        ImageLoader.loadImageForFragment(PlayFragment.this, snap.user.avatar, avatarView);
                        avatarView.setVisibility(View.VISIBLE);
                        // Same rule as for request code 4: the badge is shown only when the author
                        // is someone else and the viewer does not follow them.
                        followStatusView.setVisibility(!isMine && snap.user.followed <= 0 ? View.VISIBLE : View.INVISIBLE);
                        if (snap.liked > 0) {
                            likeIcon.setImageResource(R.drawable.play_like_on);
                        } else {
                            likeIcon.setImageResource(R.drawable.play_like_off);
                        }
                        likeCountView.setText("" + snap.likeCount);
                        likeLayout.setVisibility(View.VISIBLE);
                        commentCountView.setText("" + snap.commentCount);
                        commentLayout.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);

                        // The comment input row, like the more button, is only shown outside the
                        // home feed.
                        if (!fromHome) {
                            inputArea.setVisibility(View.VISIBLE);
                        }
                    }

                @Override
                public void onError(Context context, ApiClient.ApiError error) {
                    if (!isAdded()) {
                        return;
                    }
                    super.onError(context, error);

                    // A "2000" error code closes the activity after the default error handling has
                    // run.
                    if ("2000".equals(error.code)) {
                        getActivity().finish();
                    }
                }
            }
        );
    }

    /**
     * With a tag, the tag name shows, and the subtitle shows only if the tag has a non-empty
     * description. Without a tag, both are hidden and the text cleared.
     */
    private void updateTagView() {
        if (snap.tag != null) {
            tagView.setText(snap.tag.name);

            tagLayout.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(snap.tag.description)) {
                subtitleView.setVisibility(View.GONE);
            }
            else {
                subtitleView.setText(snap.tag.description);
                subtitleView.setVisibility(View.VISIBLE);
            }
        }
        else {
            tagView.setText("");

            tagLayout.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * On success the host activity gets RESULT_OK with the deleted snap id and is finished, so the
     * caller can drop the item from its list.
     */
    private void deleteSnap() {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("snap_id", snap.snapId));
        ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "snap/delete"), params,
                new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse resp) {
                        ToastHelper.showShortToast(context, "删除成功");

                        getActivity().setResult(Activity.RESULT_OK, new Intent()
                                .putExtra("snap_id", snap.snapId));
                        getActivity().finish();
                    }
                });
    }

    /**
     * Opens the report screen with type 2 and the snap id as the target.
     */
    private void reportSnap() {
        Intent intent = new Intent(getActivity(), ReportActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("typeId", snap.snapId);

        startActivity(intent);
    }

    /**
     * Loads the snap's stored metadata and shows it as an HTML-style list in an InfoDialog.
     */
    private void showSnapInfo() {
        ApiClient.get(getActivity(), UrlBuilder.build(getActivity(), String.format("snap/info/%s", snap.snapId)),
                new ApiClient.ApiCallback<SnapDetailResponse>(SnapDetailResponse.class) {
                    @Override
                    public void onSuccess(Context context, SnapDetailResponse resp) {
                        String deviceModel = "", deviceOS = "", coverRatio = "", coverSize = "",
                                videoRatio = "", videoSize = "", duration = "", fileName = "",
                                uploadType = "", appVersion = "", createTime = "";
                        StringBuilder info = new StringBuilder();
                        // If extra is empty, every field stays an empty string, including the file
                        // name and create time, and the dialog shows labels with no values.
                        if (!TextHelper.isEmpty(resp.data.snap.extra)) {
                            try {
                                // Fields missing from the JSON come back as empty strings from
                                // optString. If the JSON does not parse, the fields read so far
                                // are kept and the rest stay empty.
                                JSONObject metaObj = new JSONObject(resp.data.snap.extra);
                                deviceModel = metaObj.optString("deviceModel");
                                deviceOS = metaObj.optString("deviceOS");
                                coverRatio = metaObj.optString("coverRatio");
                                coverSize = metaObj.optString("coverSize");
                                videoRatio = metaObj.optString("videoRatio");
                                videoSize = metaObj.optString("videoSize");
                                duration = metaObj.optString("videoDuration");
                                uploadType = metaObj.optString("isUpload");
                                appVersion = metaObj.optString("appVersion");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The server file name is the part after the last slash:
                            // ".../v/clip.mp4" gives "clip.mp4". A URL with no slash gives
                            // lastIndexOf -1, so the whole string is used.
                            fileName = resp.data.snap.url.substring(resp.data.snap.url.lastIndexOf("/") + 1);
                            createTime = resp.data.snap.createTime;
                        }
                        // Lines are joined with "<br/>" tags, and a double break starts a new
                        // group of fields.
                        info.append("手机机型：").append(deviceModel).append("<br/>");
                        info.append("操作系统版本：").append(deviceOS).append("<br/><br/>");
                        info.append("封面尺寸：").append(coverRatio).append("<br/>");
                        info.append("封面大小：").append(coverSize).append("<br/>");
                        info.append("视频尺寸：").append(videoRatio).append("<br/>");
                        info.append("视频大小：").append(videoSize).append("<br/>");
                        info.append("时长：").append(duration).append("<br/>");
                        info.append("服务器文件名：").append(fileName).append("<br/><br/>");
                        info.append("上传方式：").append(uploadType).append("<br/>");
                        info.append("发布时间：").append(createTime).append("<br/>");
                        info.append("版本：").append(appVersion).append("<br/>");

                        InfoDialog.newInstance(info.toString()).show(getChildFragmentManager(), "info");
                    }
                });
    }

    /**
     * The target file in the public DCIM folder is named by hashing the download URL, so saving
     * the same video twice reuses the same file name. The toast only reports that the download
     * began.
     */
    private void saveSnap() {
        DownloadService.downloadWithMediaScan(getActivity(), snap.downloadUrl,
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        HashUtils.hash(snap.downloadUrl) + ".mp4").getPath(), true);
        ToastHelper.showShortToast(getActivity(), "开始下载保存..");
    }

    /**
     * Only judges can recommend. With no discovery recommender the current user is set and the
     * control switched on at once. If one is already set, a bottom menu offers to cancel, handled
     * in onItemClick under "recommend_discovery".
     */
    private void recommendToDiscovery() {
        if (snap.judge != null) {
            if (snap.judge.discoveryRecommender == null) {
                snap.judge.discoveryRecommender = UserStorage.getUser(getActivity());
                recommendDiscoveryIcon.setImageResource(R.drawable.judge_recommend_discovery_on);
                recommendDiscoveryText.setText(snap.judge.discoveryRecommender.name);

                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "flow/snap/recommend"),
                        params, null);
            } else {
                BottomMenuDialog.newInstance(new String[]{"取消推荐到首页热门", "取消"}, "recommend_discovery")
                        .show(getChildFragmentManager(), "recommend_discovery");
            }
        }
    }

    /**
     * Same pattern as recommendToDiscovery for the home slot: set and post to "flow/snap/rate"
     * with no callback, or offer cancellation through the "recommend_home" menu.
     */
    private void recommendToHome() {
        if (snap.judge != null) {
            if (snap.judge.homeRecommender == null) {
                snap.judge.homeRecommender = UserStorage.getUser(getActivity());
                recommendHomeIcon.setImageResource(R.drawable.judge_recommend_home_on);
                recommendHomeText.setText(snap.judge.homeRecommender.name);

                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "flow/snap/rate"), params,
                        null);
            } else {
                BottomMenuDialog.newInstance(new String[]{"取消推荐到音乐秀", "取消"}, "recommend_home")
                        .show(getChildFragmentManager(), "recommend_home");
            }
        }
    }

    /**
     * Topic recommendation goes through child activities instead of a direct post. The first use
     * ever shows a statement screen (request 3), and later uses go straight to the topic picker
     * (request 2).
     */
    private void recommendToTopic() {
        if (snap.judge != null) {
            if (snap.judge.topicRecommender == null) {
                SharedPreferences prefs = PrefsHelper.getNormalPrefs(getActivity());
                // The flag defaults to true, so the statement screen shows once per install until
                // the flag is written false below.
                boolean showAddTopic = prefs.getBoolean("first_click_show_add_topic", true);
                if (showAddTopic) {
                    // commit writes synchronously, so the flag is stored before the next screen
                    // opens and a quick second click takes the direct path.
                    PrefsHelper.getNormalEditor(getActivity()).putBoolean("first_click_show_add_topic", false).commit();

                    startActivityForResult(new Intent(getActivity(), TopicAddStatementActivity.class)
                            .putExtra("snap_id", snap.snapId)
                            .putExtra("bind", false), 3);
                } else {
                    startActivityForResult(new Intent(getActivity(), TopicAddActivity.class)
                            .putExtra("snap_id", snap.snapId)
                            .putExtra("bind", false), 2);
                }
            } else {
                BottomMenuDialog.newInstance(new String[]{"取消推荐到主题", "取消"}, "recommend_topic")
                        .show(getChildFragmentManager(), "recommend_topic");
            }
        }
    }

    /**
     * The like state flips and the count and icon update before the request is sent. No callback
     * is passed, so the view is never adjusted from the server reply. Example: liked=1 and
     * likeCount=10 becomes liked=0 and likeCount=9, and "snap/dislike" is posted.
     */
    private void toggleLike() {
        String url;
        if (snap.liked > 0) {
            snap.liked = 0;
            snap.likeCount--;
            likeIcon.setImageResource(R.drawable.play_like_off);
            url = "snap/dislike";
        }
        else {
            snap.liked = 1;
            snap.likeCount++;
            likeIcon.setImageResource(R.drawable.play_like_on);
            url = "snap/like";
        }
        likeCountView.setText("" + snap.likeCount);

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<String, String>("snap_id", snap.snapId));
        ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), url), params, null);
    }

    /**
     * Posts a comment on the snap with reply_id fixed at "0". Only on success is a local Comment
     * built from the sent text, the returned id and the current user. The input is then cleared
     * and the counter bumped through onCommentAdded.
     */
    private void postComment(final String content) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("snap_id", snap.snapId));
        params.add(new Pair<>("content", content));
        params.add(new Pair<>("reply_id", "0"));
        ApiClient.post(getContext(), UrlBuilder.build(getContext(), "snap/comment"), params,
                new ApiClient.ApiCallback<CommentCreateResponse>(CommentCreateResponse.class) {
                    @Override
                    public void onSuccess(Context context, CommentCreateResponse resp) {
                        Comment newComment = new Comment();
                        newComment.snapId = snap.snapId;
                        newComment.commentId = resp.data.commentId;
                        newComment.createTime = "刚刚";
                        newComment.content = content;
                        newComment.user = UserStorage.getUser(getActivity());
                        commentEdit.setText("");

                        onCommentAdded(newComment);

                        ToastHelper.showShortToast(context, "评论成功");
                    }

                    @Override
                    public void onError(Context context, ApiClient.ApiError error) {
                        super.onError(context, error);
                    }
                });
    }

    /**
     * A nested fragment takes its parent as listener; a top-level one takes the host activity.
     * Either must implement OnFragmentInteractionListener, or attaching fails with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            if (fragment instanceof OnFragmentInteractionListener) {
                listener = (OnFragmentInteractionListener) fragment;
            }
            else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
        else {
            if (context instanceof OnFragmentInteractionListener) {
                listener = (OnFragmentInteractionListener) context;
            }
            else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null. The share handler checks for that, but preparePlayer
        // reads it without a check.
        listener = null;
    }

    /**
     * Called both by the comment dialog through CommentListener and by postComment, and keeps
     * snap.commentCount and its label in step.
     */
    @Override
    public void onCommentAdded(Comment comment) {
        snap.commentCount++;
        commentCountView.setText("" + snap.commentCount);
    }

    @Override
    public void onCommentDeleted(Comment comment) {
        // Mirror of onCommentAdded: each reported deletion lowers the count by one.
        snap.commentCount--;
        commentCountView.setText("" + snap.commentCount);
    }

    /**
     * Dispatches choices from every BottomMenuDialog this fragment opens, keyed by the tag string
     * given at creation: "share_menu", "recommend_discovery", "recommend_home" or
     * "recommend_topic". For each tag, position 0 is the action and other positions close the
     * menu.
     */
    @Override
    public void onItemClick(int position, String tag) {
        if (tag.equals("share_menu")) {
            if (position == 0) {
                // Position 0 shares through WeChatHelper and position 1 through the listener. Both
                // build the same link from the WAP base URL and the snap id, a title holding the
                // sender's stored realname, and the snap title with mentions parsed, or an empty
                // string when the title is null.
                WeChatHelper.shareWebpage(getActivity(),
                        AppConfig.getWapUrl(getActivity()) + "index/snapview?snap_id=" + snap.snapId,
                        String.format("@%s 发了个北海小视频给你，快来看看喂~",
                                PrefsHelper.getSessionPrefs(getActivity()).getString("realname", null)),
                        snap.title == null ? "" : MentionUtils.parseMentions(getActivity(), snap.title).toString(),
                        R.mipmap.ic_launcher);
            }
            else if (position == 1) {
                if (listener != null) {
                    listener.share(AppConfig.getWapUrl(getActivity()) + "index/snapview?snap_id=" + snap.snapId,
                            String.format("@%s 发了个北海小视频给你，快来看看喂~",
                                    PrefsHelper.getSessionPrefs(getActivity()).getString("realname", null)),
                            snap.title == null ? "" : MentionUtils.parseMentions(getActivity(), snap.title).toString());
                }
            }
        }
        else if (tag.equals("recommend_discovery")) {
            // Cancelling clears the recommender and resets the control at once; the toast shows
            // only after the server confirms.
            if (position == 0) {
                snap.judge.discoveryRecommender = null;
                recommendDiscoveryIcon.setImageResource(R.drawable.judge_recommend_discovery_off);
                recommendDiscoveryText.setText("首页热门");

                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "flow/snap/recommend/cancel"),
                        params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                            @Override
                            public void onSuccess(Context context, BaseResponse resp) {
                                ToastHelper.showLongToast(getActivity(), "已取消推到首页热门");
                            }
                        });
            }
        }
        else if (tag.equals("recommend_home")) {
            // Same as the discovery branch, for the home slot and its cancel endpoint.
            if (position == 0) {
                snap.judge.homeRecommender = null;
                recommendHomeIcon.setImageResource(R.drawable.judge_recommend_home_off);
                recommendHomeText.setText("音乐秀");

                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "flow/snap/rate/cancel"),
                        params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                            @Override
                            public void onSuccess(Context context, BaseResponse resp) {
                                ToastHelper.showLongToast(getActivity(), "已取消推到音乐秀");
                            }
                        });
            }
        }
        else if (tag.equals("recommend_topic")) {
            // Same as the other cancel branches, for the topic recommender and the themes cancel
            // endpoint.
            if (position == 0) {
                snap.judge.topicRecommender = null;
                recommendTopicIcon.setImageResource(R.drawable.judge_recommend_topic_off);
                recommendTopicText.setText("主题");

                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "themes/snap/promote/cancel"),
                        params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                            @Override
                            public void onSuccess(Context context, BaseResponse resp) {
                                ToastHelper.showLongToast(getActivity(), "已取消推到主题");
                            }
                        });
            }
        }
    }

    /**
     * Called by TitleEditDialogFragment after a title is saved. The stored title and the
     * mention-parsed text are refreshed together.
     */
    @Override
    public void onTitleSaved(String title) {
        snap.title = title;
        titleView.setText(MentionUtils.parseMentions(getContext(), snap.title));
    }

    /**
     * Handles touches on the root layout: one tap toggles pause, two taps like the video and float
     * a heart.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("kestrel->Gestures", "onDown: " + e.toString());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!paused) {
                pausePlayback();
            }
            else {
                resumePlayback();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            if (snap.liked <= 0) {
                toggleLike();
            }

            final ImageView heart = new ImageView(getActivity());
            heart.setAdjustViewBounds(true);
            // The heart is 100dp wide, set just above the touch point and turned by a random
            // angle. Example: at density 3, size is 300px, and a tap at (500, 800) places it at
            // x=350, y=500.
            int size = DensityUtils.dp2px(getActivity(), 100);
            heart.setLayoutParams(new ConstraintLayout.LayoutParams(size, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            heart.setImageResource(R.drawable.play_double_like);
            heart.setVisibility(View.INVISIBLE);
            heart.setX(e.getX() - size / 2);
            heart.setY(e.getY() - size);
            // Math.random lies in [0, 1), so the angle lies in (-30, 30] degrees.
            heart.setRotation((float) (30  - Math.random() * 60));

            rootLayout.addView(heart);

            ObjectAnimator inAnimY = ObjectAnimator.ofFloat(heart, "scaleY", 1.2f, 1f);
            AccelerateInterpolator interpolatorIn = new AccelerateInterpolator();
            inAnimY.setInterpolator(interpolatorIn);
            inAnimY.setDuration(50);
            ObjectAnimator inAnimX = ObjectAnimator.ofFloat(heart, "scaleX", 1.2f, 1f);
            inAnimX.setInterpolator(interpolatorIn);
            inAnimX.setDuration(50);
            AnimatorSet inAnim = new AnimatorSet();
            inAnim.playTogether(inAnimX, inAnimY);

            // The heart rises by three times its width while doubling in size and fading out. With
            // size 300px that is a 900px rise over 500ms.
            ObjectAnimator outAnimT = ObjectAnimator.ofFloat(heart, "Y", heart.getY(), heart.getY() - size * 3);
            AccelerateInterpolator interpolatorOut = new AccelerateInterpolator();
            outAnimT.setInterpolator(interpolatorOut);
            outAnimT.setDuration(500);
            ObjectAnimator outAnimY = ObjectAnimator.ofFloat(heart, "scaleY", 1f, 2f);
            outAnimY.setInterpolator(interpolatorOut);
            outAnimY.setDuration(500);
            ObjectAnimator outAnimX = ObjectAnimator.ofFloat(heart, "scaleX", 1f, 2f);
            outAnimX.setInterpolator(interpolatorOut);
            outAnimX.setDuration(500);
            ObjectAnimator outAnimA = ObjectAnimator.ofFloat(heart, "alpha", 1f, 0f);
            outAnimA.setInterpolator(interpolatorOut);
            outAnimA.setDuration(500);
            AnimatorSet outAnim = new AnimatorSet();
            outAnim.playTogether(outAnimT, outAnimX, outAnimY, outAnimA);

            // The heart stays invisible until the set starts, and is removed from the layout when
            // it ends so repeated double taps do not pile up views.
            AnimatorSet set = new AnimatorSet();
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    heart.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    rootLayout.removeView(heart);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }
            });
            // The 50ms pop from 1.2x to 1x runs first; the rise and fade starts only after it
            // ends.
            set.play(inAnim).before(outAnim);
            set.start();
            return true;
        }
    }

    /**
     * Implemented by the parent fragment or host activity. The mobile-play pair holds the data-use
     * permission that preparePlayer reads and the prompt sets, and share hands the second
     * share-menu option to the host.
     */
    public interface OnFragmentInteractionListener {
        public void share(String link, String title, String desc);
        public void setMobilePlayAllowed(boolean isAllowed);
        public boolean isMobilePlayAllowed();
    }
}
