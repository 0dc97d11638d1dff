/*
 * Plays one snap in a looping video view and lays its details and actions over it. newInstance
 * packs the snap, position and fromHome flag into arguments that onCreate unpacks. onCreateView
 * hides the overlay and wires the listeners; onViewCreated shows the cover, then calls loadSnap,
 * which swaps in the server's copy of the snap and reveals the overlay. onResume builds or resumes
 * the player, onPause pauses it silently and onDestroy releases it. Menu, recommendation, like and
 * comment actions send ApiClient requests and change the shared snap fields and their views, while
 * multi-step flows continue in onActivityResult by request code.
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
import com.zallevex.snap.model.SnapDetailResponse;
import com.zallevex.snap.model.SnapResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.Tag;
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
import com.zallevex.snap.util.net.ApiUrl;
import com.zallevex.snap.util.net.HashUtils;
import com.zallevex.snap.prefs.AppConfig;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.wxapi.WeChatHelper;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * The parent fragment or, without one, the activity that contains this fragment
 * must implement the {@link PlaybackFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PlaybackFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlaybackFragment extends Fragment implements BottomMenuDialog.OnMenuItemClickListener, CommentDialogFragment.CommentListener, TitleEditDialogFragment.TitleListener {

    /**
     * Tag for the player error log written in errorListener.
     */
    private static String TAG = "PlaybackFragment";

    /**
     * Taken in onAttach from the parent fragment or, without one, the host activity, and set back
     * to null in onDetach; it decides whether mobile data may be used and carries the second share
     * choice.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Kept across view re-creation, since onCreateView inflates only while this is null; it also
     * receives the touch gestures and is the parent that double-tap hearts are added to and
     * removed from.
     */
    private ConstraintLayout rootLayout;
    private FrameLayout videoContainer;
    /**
     * Set to null by release, which makes play, pausePlayback and the delayed reopen in
     * errorListener skip their work.
     */
    private PLVideoTextureView videoView;
    /**
     * Handed to the player as its cover view in setupPlayer; release shows it again.
     */
    private ImageView coverView;
    private ImageView pauseView;
    /**
     * Handed to the player as its buffering indicator in setupPlayer.
     */
    private ProgressBar loadingBar;
    private GestureDetectorCompat gestureDetector;
    /**
     * Shows the attached tag's description; updateTagView keeps it GONE when there is no tag or
     * the description is empty.
     */
    private TextView subtitleView;
    private LinearLayout tagLayout;
    private TextView tagText;
    private TextView nameView;
    private TextView titleView;
    private ImageButton moreButton;
    /**
     * The three recommendation controls (topic, discovery, home) each pair an icon with a label.
     * loadSnap fills them only when snap.judge is set and the snap is not the viewer's. While the
     * matching recommender in snap.judge is set, the icon shows its on image and the label shows
     * the recommender's name.
     */
    private LinearLayout recommendTopicLayout;
    private ImageView recommendTopicIcon;
    private TextView recommendTopicText;
    private LinearLayout recommendDiscoveryLayout;
    private ImageView recommendDiscoveryIcon;
    private TextView recommendDiscoveryText;
    private LinearLayout recommendHomeLayout;
    private ImageView recommendHomeIcon;
    private TextView recommendHomeText;
    /**
     * Shown by loadSnap only when snap.judge.vest equals "1".
     */
    private ImageView vestView;
    private ImageView avatarView;
    /**
     * Visible only when the snap belongs to someone the viewer does not follow (user.followed not
     * above 0); set in loadSnap and again after returning from user details.
     */
    private ImageView followStatusView;

    private LinearLayout likeLayout;
    private ImageView likeIcon;
    private TextView likeText;
    private LinearLayout commentLayout;
    private TextView commentText;
    private ImageButton shareButton;

    /**
     * Revealed after loading only when the fragment was not opened from home.
     */
    private LinearLayout inputArea;
    private EditText commentEdit;
    private TextView sendButton;

    /**
     * Starts true, so a player that finishes preparing before play is called, or while the
     * mobile-data dialog is open, does not start on its own. play clears it, pausePlayback sets
     * it, and single taps read it to choose between the two.
     */
    private boolean paused = true;
    /**
     * Set by the first open failure in errorListener and not reset anywhere in this class, so each
     * fragment instance reopens the player at most once.
     */
    private boolean retried = false;

    /**
     * Starts as the argument copy and is replaced wholesale by the server copy in loadSnap; every
     * action then reads and edits its fields in place.
     */
    private Snap snap;
    private int position;
    /**
     * When true, the more button and the comment input stay hidden, and declining mobile data does
     * not finish the host activity.
     */
    private boolean fromHome;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PlaybackFragment.
     */
    public static PlaybackFragment newInstance(Snap snap, int position, boolean fromHome) {
        PlaybackFragment fragment = new PlaybackFragment();
        // The keys "snap", "position" and "from_home" must match the ones read back in onCreate.
        Bundle args = new Bundle();
        args.putParcelable("snap", snap);
        args.putInt("position", position);
        args.putBoolean("from_home", fromHome);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields keep their defaults: a null snap, position 0 and
        // fromHome false.
        if (getArguments() != null) {
            snap = getArguments().getParcelable("snap");
            position = getArguments().getInt("position");
            fromHome = getArguments().getBoolean("from_home");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only on the first call; later calls return the same root, but the lookups and
        // listeners below run again each time so the fields point at that root's children.
        if (rootLayout == null) {
            rootLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_playback, container, false);
        }
        videoContainer = (FrameLayout) rootLayout.findViewById(R.id.video_container);
        videoView = (PLVideoTextureView) rootLayout.findViewById(R.id.video_view);
        coverView = (ImageView) rootLayout.findViewById(R.id.cover);
        pauseView = (ImageView) rootLayout.findViewById(R.id.pause);
        pauseView.setVisibility(View.GONE);
        loadingBar = (ProgressBar) rootLayout.findViewById(R.id.loading);
        loadingBar.setVisibility(View.GONE);
        // Every touch on the root goes through the detector; single taps toggle playback and
        // double taps like the snap, as handled in GestureListener.
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener());
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
        subtitleView = (TextView) rootLayout.findViewById(R.id.subtitle);
        // Each overlay view starts hidden and loadSnap reveals it once details arrive; INVISIBLE
        // keeps the view's layout space, while GONE gives it up.
        subtitleView.setVisibility(View.INVISIBLE);
        tagLayout = (LinearLayout) rootLayout.findViewById(R.id.tag);
        tagText = (TextView) rootLayout.findViewById(R.id.tag_tv);
        tagLayout.setVisibility(View.INVISIBLE);
        nameView = (TextView) rootLayout.findViewById(R.id.name);
        nameView.setVisibility(View.INVISIBLE);
        titleView = (TextView) rootLayout.findViewById(R.id.title);
        titleView.setOnTouchListener(new LinkTouchListener());
        titleView.setVisibility(View.INVISIBLE);
        moreButton = (ImageButton) rootLayout.findViewById(R.id.more);
        moreButton.setVisibility(View.INVISIBLE);
        recommendTopicLayout = (LinearLayout) rootLayout.findViewById(R.id.recommend_topic);
        recommendTopicIcon = (ImageView) rootLayout.findViewById(R.id.recommend_topic_iv);
        recommendTopicText = (TextView) rootLayout.findViewById(R.id.recommend_topic_tv);
        recommendTopicLayout.setVisibility(View.GONE);
        recommendDiscoveryLayout = (LinearLayout) rootLayout.findViewById(R.id.recommend_discovery);
        recommendDiscoveryIcon = (ImageView) rootLayout.findViewById(R.id.recommend_discovery_iv);
        recommendDiscoveryText = (TextView) rootLayout.findViewById(R.id.recommend_discovery_tv);
        recommendDiscoveryLayout.setVisibility(View.INVISIBLE);
        recommendHomeLayout = (LinearLayout) rootLayout.findViewById(R.id.recommend_home);
        recommendHomeIcon = (ImageView) rootLayout.findViewById(R.id.recommend_home_iv);
        recommendHomeText = (TextView) rootLayout.findViewById(R.id.recommend_home_tv);
        recommendHomeLayout.setVisibility(View.GONE);
        vestView = (ImageView) rootLayout.findViewById(R.id.vest);
        vestView.setVisibility(View.INVISIBLE);
        avatarView = (ImageView) rootLayout.findViewById(R.id.avatar);
        avatarView.setVisibility(View.INVISIBLE);
        followStatusView = (ImageView) rootLayout.findViewById(R.id.follow_status);
        followStatusView.setVisibility(View.INVISIBLE);

        likeLayout = (LinearLayout) rootLayout.findViewById(R.id.like);
        likeIcon = (ImageView) rootLayout.findViewById(R.id.like_iv);
        likeText = (TextView) rootLayout.findViewById(R.id.like_tv);
        likeLayout.setVisibility(View.INVISIBLE);
        commentLayout = (LinearLayout) rootLayout.findViewById(R.id.comment);
        commentText = (TextView) rootLayout.findViewById(R.id.comment_tv);
        commentLayout.setVisibility(View.INVISIBLE);
        shareButton = (ImageButton) rootLayout.findViewById(R.id.share);
        shareButton.setVisibility(View.INVISIBLE);

        inputArea = (LinearLayout) rootLayout.findViewById(R.id.input_area);
        inputArea.setVisibility(View.INVISIBLE);
        commentEdit = (EditText) rootLayout.findViewById(R.id.comment_et);
        sendButton = (TextView) rootLayout.findViewById(R.id.send_btn);

        // The menu is rebuilt on each tap from the current snap, so it reflects changes made since
        // loading. Visibility and titles reach items by position, but clicks are dispatched by id,
        // so both depend on the item order in the snap_detail menu resource.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu = new PopupMenu(getActivity(), moreButton);
                popupMenu.inflate(R.menu.snap_detail);
                // The snap counts as the viewer's own when the stored member id equals the owner's
                // id.
                boolean mine = UserStorage.getMemberId(getActivity()).equals(snap.user.id);
                final boolean tagAttached = snap.tag != null;
                boolean bindJudge = snap.judge != null;
                boolean bindTopic = snap.theme != null;
                // Item 0 offers the other type: a snap of type "1" is offered the switch away from
                // it, and any other value is offered the switch to "1"; the click handler below
                // sends the matching value to changeType.
                if ("1".equals(snap.type)) {
                    // 我的视频
                    popupMenu.getMenu().getItem(0).setTitle("转为作品");
                } else {
                    // 作品
                    popupMenu.getMenu().getItem(0).setTitle("转为我的视频");
                }
                popupMenu.getMenu().getItem(0).setVisible(mine);
                popupMenu.getMenu().getItem(0).setEnabled(mine);

                // Example: an own snap with no tag shows item 1 titled for adding, and a judge on
                // someone else's tagged snap gets the delete title. An own tagged snap without
                // judge rights hides it, and so does anyone else's snap without judge rights.
                if (!tagAttached && (mine || bindJudge)) {
                    popupMenu.getMenu().getItem(1).setVisible(true);
                    popupMenu.getMenu().getItem(1).setEnabled(true);
                    popupMenu.getMenu().getItem(1).setTitle(mine ? "添加挑战" : "推到挑战");
                } else if (tagAttached && bindJudge) {
                    popupMenu.getMenu().getItem(1).setVisible(true);
                    popupMenu.getMenu().getItem(1).setEnabled(true);
                    popupMenu.getMenu().getItem(1).setTitle("删除挑战");
                } else {
                    popupMenu.getMenu().getItem(1).setVisible(false);
                    popupMenu.getMenu().getItem(1).setEnabled(false);
                }

                // Item 2 is hidden for everyone; items 3, 4 and 8 need ownership or judge rights,
                // item 5 only ownership, item 6 only someone else's snap, and item 7 only judge
                // rights.
                popupMenu.getMenu().getItem(2).setVisible(false);
                popupMenu.getMenu().getItem(2).setEnabled(false);
                popupMenu.getMenu().getItem(3).setVisible(mine || bindJudge);
                popupMenu.getMenu().getItem(3).setEnabled(mine || bindJudge);
                popupMenu.getMenu().getItem(4).setVisible(mine || bindJudge);
                popupMenu.getMenu().getItem(4).setEnabled(mine || bindJudge);

                popupMenu.getMenu().getItem(5).setVisible(mine);
                popupMenu.getMenu().getItem(5).setEnabled(mine);
                popupMenu.getMenu().getItem(6).setVisible(!mine);
                popupMenu.getMenu().getItem(6).setEnabled(!mine);
                popupMenu.getMenu().getItem(7).setVisible(bindJudge);
                popupMenu.getMenu().getItem(7).setEnabled(bindJudge);
                popupMenu.getMenu().getItem(8).setVisible(mine || bindJudge);
                popupMenu.getMenu().getItem(8).setEnabled(mine || bindJudge);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Every known id, cancel included, reports the click as handled; only an
                        // unrecognised id returns false.
                        boolean handled = true;
                        if (item.getItemId() == R.id.change_type) {
                            if ("1".equals(snap.type)) {
                                // 我的视频
                                changeType("0");
                            } else {
                                // 作品
                                changeType("1");
                            }
                        } else if (item.getItemId() == R.id.add_challenge) {
                            // tagAttached was captured when the menu opened, so the same item
                            // removes the tag when one was attached and otherwise starts picking
                            // one.
                            if (tagAttached) {
                                confirmRemoveChallenge();
                            } else {
                                // Request 1: a tag picked there is associated with the snap in
                                // onActivityResult.
                                startActivityForResult(new Intent(getActivity(), TagAddActivity.class).putExtra("can_create", false), 1);
                            }
                        } else if (item.getItemId() == R.id.add_topic) {
                            // Request 5: on success onActivityResult marks the snap's stream and
                            // shows a notice.
                            startActivityForResult(new Intent(getActivity(), HotStatementActivity.class).putExtra("snap_id", snap.snapId), 5);
                        } else if (item.getItemId() == R.id.edit_title) {
                            editTitle();
                        } else if (item.getItemId() == R.id.edit_cover) {
                            editCover();
                        } else if (item.getItemId() == R.id.delete_snap) {
                            confirmDelete();
                        } else if (item.getItemId() == R.id.report_snap) {
                            reportSnap();
                        } else if (item.getItemId() == R.id.snap_info) {
                            showSnapInfo();
                        } else if (item.getItemId() == R.id.save_snap) {
                            saveSnap();
                        } else if (item.getItemId() == R.id.cancel) {
                            // no op
                        } else {
                            handled = false;
                        }
                        return handled;
                    }
                });
                popupMenu.show();
            }
        });

        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request 4 lets onActivityResult take the returned user and refresh the follow
                // badge; avatar clicks below use the same code.
                if (snap != null && snap.user != null) {
                    startActivityForResult(new Intent(getActivity(), UserDetailsActivity.class).putExtra("id", snap.user.id), 4);
                }
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snap != null && snap.user != null) {
                    startActivityForResult(new Intent(getActivity(), UserDetailsActivity.class).putExtra("id", snap.user.id), 4);
                }
            }
        });

        tagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens before a tag is attached.
                if (snap != null && snap.tag != null) {
                    startActivity(new Intent(getActivity(), TagDetailsActivity.class).putExtra("tag", snap.tag));
                }
            }
        });

        recommendTopicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recommendTopic();
            }
        });

        recommendDiscoveryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recommendDiscovery();
            }
        });

        recommendHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recommendHome();
            }
        });

        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike();
            }
        });

        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment implements CommentDialogFragment.CommentListener, and its
                // onCommentAdded and onCommentDeleted keep the counter beside the icon in step.
                CommentDialogFragment.newInstance(snap.snapId, snap.user.id, snap.commentCount).show(getChildFragmentManager(), "comment_dialog");
            }
        });

        rootLayout.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice comes back through onItemClick with the "share_menu" tag; positions 0
                // and 1 share, and position 2 closes with no action.
                BottomMenuDialog.newInstance(new String[]{"分享给微信好友", "分享给QQ好友", "取消"}, "share_menu")
                        .show(getChildFragmentManager(), "share_menu");
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input trims to empty, so nothing is sent and the keyboard stays
                // open.
                String content = commentEdit.getEditableText().toString().trim();
                if (!content.isEmpty()) {
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                    postComment(content);
                }
            }
        });

        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cover shows a thumbnail of snap.avatarUrl, with default_cover passed as placeholder,
        // so something is on screen before the player and the details are ready.
        ImageLoader.loadThumbnailForFragmentWithPlaceholder(this, snap.avatarUrl, coverView, R.drawable.default_cover);
        loadSnap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A player that is idle, destroyed or in error needs a full setup. An existing one resumes
        // only on a non-mobile network or once mobile data was allowed; otherwise it stays paused
        // without asking again.
        if (Arrays.asList(PlayerState.IDLE, PlayerState.DESTROYED, PlayerState.ERROR).contains(videoView.getPlayerState())) {
            setupPlayer(true);
        } else if (!NetworkUtil.isMobileNetwork(getContext()) || listener.isMobileDataAllowed()) {
            play();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Silent, so leaving the screen does not leave the pause icon showing.
        pausePlayback(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Shares the instance lock with play, pausePlayback and release. fromResume is true from
     * onResume and false for the reopen after an error, which then opens without the cache
     * directory option.
     */
    private synchronized void setupPlayer(boolean fromResume) {
        AVOptions options = new AVOptions();
        options.setInteger("mediacodec", 0);
        options.setInteger("prefer-format", 2);
        if (fromResume) {
            File localDir = StorageUtils.getCacheDir(getContext());
            // The cache directory option is set only when StorageUtils returns a directory.
            if (localDir != null) {
                options.setString("cache-dir", localDir.getAbsolutePath());
            }
        }
        videoView.setAVOptions(options);
        videoView.setDisplayAspectRatio(1);
        videoView.setCoverView(coverView);
        videoView.setBufferingIndicator(loadingBar);
        // Looping keeps the snap replaying until it is paused or released.
        videoView.setLooping(true);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer plMediaPlayer, int i) {
                // Prepared playback starts only if play has run since the last pause, which leaves
                // the player still while the mobile-data dialog is pending.
                if (!paused) {
                    plMediaPlayer.start();
                }
            }
        });
        videoView.setVideoPath(snap.url);
        // On mobile data without prior permission the user must choose first; otherwise playback
        // starts right away.
        if (NetworkUtil.isMobileNetwork(getContext()) && !listener.isMobileDataAllowed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("当前为非wifi环境，是否使用流量观看视频呢？");
            // The positive button declines: it closes the dialog and, unless the fragment was
            // opened from home, also finishes the host activity.
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    if (!fromHome) {
                        getActivity().finish();
                    }
                }
            });
            // Continuing records the permission through the listener, so later onResume and
            // setupPlayer calls skip the prompt, and then starts playback.
            builder.setNegativeButton("继续观看", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    listener.allowMobileData(true);
                    dialogInterface.dismiss();
                    play();
                }
            });
            builder.create().show();
        } else {
            play();
        }
    }

    /**
     * Hides the pause icon, starts the player and clears paused; does nothing after release has
     * nulled videoView.
     */
    private synchronized void play() {
        if (videoView != null) {
            pauseView.setVisibility(View.GONE);
            videoView.start();
            paused = false;
        }
    }

    /**
     * Public, unlike play. silent false, used by single taps, shows the pause icon; silent true
     * leaves the icon as it is.
     */
    public synchronized void pausePlayback(boolean silent) {
        if (videoView != null) {
            if (!silent) {
                pauseView.setVisibility(View.VISIBLE);
            }
            videoView.pause();
            paused = true;
        }
    }

    /**
     * Pauses and stops the player and removes every child of the video container. It then nulls
     * videoView, so later calls and a pending reopen do nothing, and shows the cover again.
     */
    private synchronized void release() {
        if (videoView != null) {
            pausePlayback(true);
            videoView.stopPlayback();
        }
        videoContainer.removeAllViews();
        pauseView.setVisibility(View.GONE);
        coverView.setVisibility(View.VISIBLE);
        videoView = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1, tag picked: the tag is stored on the snap and shown only after the server
        // accepts the association.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            final Tag tag = data.getParcelableExtra("tag");
            final List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("snap_id", snap.snapId));
            params.add(new Pair<>("tag_id", tag.id));
            ApiClient.request(getActivity(), ApiUrl.build(getActivity(), "snap/associate/tag"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                @Override
                public void onSuccess(Context context, BaseResponse response) {
                    snap.tag = tag;
                    updateTagView();
                }
            });
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Request 2, from TopicAddActivity: the "bind" extra, true when absent, chooses
            // between setting the topic as the snap's theme and recording the viewer as topic
            // recommender, which also switches the topic control on.
            Channel topic = data.getParcelableExtra("topic");
            boolean bind = data.getBooleanExtra("bind", true);
            if (bind) {
                snap.theme = topic;
                ToastHelper.showSuccess(getActivity(), "推荐成功");
            } else {
                snap.judge.topicRecommender = UserStorage.getUser(getActivity());
                recommendTopicIcon.setImageResource(R.drawable.judge_recommend_topic_on);
                recommendTopicText.setText(snap.judge.topicRecommender.name);
                ToastHelper.showSuccess(getActivity(), "已推到主题");
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // Request 3: after the statement screen, topic picking opens with the same bind flag,
            // and its result arrives as request 2.
            startActivityForResult(new Intent(getActivity(), TopicAddActivity.class).putExtra("snap_id", snap.snapId).putExtra("bind", data.getBooleanExtra("bind", true)), 2);
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            // Request 4: the user returned from details replaces snap.user, so the follow badge
            // reflects any follow made there.
            snap.user = data.getParcelableExtra("user");
            boolean mine = UserStorage.getMemberId(getActivity()).equals(snap.user.id);
            followStatusView.setVisibility(mine || snap.user.followed > 0 ? View.INVISIBLE : View.VISIBLE);
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // Request 5: the snap is marked as stream 1, and the notice is skipped when the
            // activity is already finishing.
            snap.stream = 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("已进入热门推荐通道！");
            builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            if (!getActivity().isFinishing()) {
                builder.create().show();
            }
        } else if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
            // Request 6: the new cover address is stored, then user details open under request 4.
            snap.avatarUrl = data.getStringExtra("snap_avatar");
            startActivityForResult(new Intent(getActivity(), UserDetailsActivity.class).putExtra("id", snap.user.id), 4);
        }
    }

    /**
     * type is the new value; snap.type changes only after the server confirms, so until then the
     * menu keeps offering the same switch.
     */
    private void changeType(final String type) {
        final List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("snap_id", snap.snapId));
        params.add(new Pair<>("type", type));
        ApiClient.request(getActivity(), ApiUrl.build(getActivity(), "snap/transfer"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                snap.type = type;
                // The toast text follows the new type.
                ToastHelper.show(context, "1".equals(type) ? "已转为我的视频" : "已转为作品");
            }
        });
    }

    /**
     * The removal request is sent only on the positive choice; the negative one just closes the
     * dialog.
     */
    private void confirmRemoveChallenge() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("是否删除挑战？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                removeChallenge();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void removeChallenge() {
        final List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("snap_id", snap.snapId));
        // snap.tag is cleared and the tag views are hidden only after the server confirms.
        ApiClient.request(getActivity(), ApiUrl.build(getActivity(), "snap/associate/tag/cancel"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                ToastHelper.show(context, "删除挑战成功");
                snap.tag = null;
                updateTagView();
            }
        });
    }

    private void editTitle() {
        // The saved title comes back through onTitleSaved.
        TitleEditDialogFragment.newInstance(snap).show(getChildFragmentManager(), "edit_snap");
    }

    private void editCover() {
        // Request 6 carries the result into onActivityResult.
        startActivityForResult(new Intent(getActivity(), CoverEditActivity.class).putExtra("snap", snap), 6);
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("是否删除视频吗？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteSnap();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Public. Fetches "snap/{snapId}" with the Application context; on success it replaces snap
     * with the server copy and fills every overlay view from it.
     */
    public void loadSnap() {
        Application app = getActivity().getApplication();
        ApiClient.request(app, ApiUrl.build(app, String.format("snap/%s", snap.snapId)), new ApiClient.ApiCallback<SnapResponse>(SnapResponse.class) {
            @Override
            public void onSuccess(Context context, SnapResponse response) {
                // The fragment may have been left while the request was out.
                if (!isAdded()) {
                    return;
                }
                // From here on, every action uses the server's copy instead of the argument copy.
                snap = response.data.snap;
                boolean mine = UserStorage.getMemberId(context).equals(snap.user.id);
                // The more menu is offered only when the fragment was not opened from home.
                if (!fromHome) {
                    moreButton.setVisibility(View.VISIBLE);
                }
                updateTagView();
                nameView.setText("@" + snap.user.name);
                nameView.setVisibility(View.VISIBLE);
                // Mentions in the title are styled by MentionUtils; onTitleSaved applies the same
                // styling after an edit.
                titleView.setText(MentionUtils.parseMentionsStyled(getContext(), snap.title, true));
                titleView.setVisibility(View.VISIBLE);
                // Judge controls apply only to a judge viewing someone else's snap. Inside this
                // branch only the discovery control is made visible; topic and home stay GONE even
                // though their icons and labels are filled.
                if (snap.judge != null && !mine) {
                    recommendTopicLayout.setVisibility(View.GONE);
                    if (snap.judge.topicRecommender != null) {
                        recommendTopicIcon.setImageResource(R.drawable.judge_recommend_topic_on);
                        recommendTopicText.setText(snap.judge.topicRecommender.name);
                    } else {
                        recommendTopicIcon.setImageResource(R.drawable.judge_recommend_topic_off);
                        recommendTopicText.setText("主题");
                    }
                    recommendDiscoveryLayout.setVisibility(View.VISIBLE);
                    // 发现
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
                    if (snap.judge.vest != null && "1".equals(snap.judge.vest)) {
                        vestView.setVisibility(View.VISIBLE);
                    } else {
                        vestView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    recommendTopicLayout.setVisibility(View.GONE);
                    recommendDiscoveryLayout.setVisibility(View.INVISIBLE);
                    recommendHomeLayout.setVisibility(View.GONE);
                    vestView.setVisibility(View.INVISIBLE);
                }
                // The owner's avatar is loaded through ImageLoader, bound to this fragment.
                ImageLoader.loadImageForFragment(PlaybackFragment.this, snap.user.avatar, avatarView);
                avatarView.setVisibility(View.VISIBLE);
                followStatusView.setVisibility(mine || snap.user.followed > 0 ? View.INVISIBLE : View.VISIBLE);
                if (snap.liked > 0) {
                    likeIcon.setImageResource(R.drawable.play_like_on);
                } else {
                    likeIcon.setImageResource(R.drawable.play_like_off);
                }
                // Counts become decimal text by concatenation with an empty string.
                likeText.setText("" + snap.likeCount);
                likeLayout.setVisibility(View.VISIBLE);
                commentText.setText("" + snap.commentCount);
                commentLayout.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                if (!fromHome) {
                    inputArea.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                if (!isAdded()) {
                    return;
                }
                // Error code "2000" shows a toast and finishes the host activity; other errors
                // fall back to ApiCallback's default handling.
                if ("2000".equals(error.code)) {
                    ToastHelper.show(context, "视频已被删除");
                    getActivity().finish();
                } else {
                    super.onError(context, error);
                }
            }
        });
    }

    /**
     * Shows the tag name and, when non-empty, its description. With no tag it clears the text and
     * hides both views, so it can be called after any change to snap.tag.
     */
    private void updateTagView() {
        if (snap.tag != null) {
            tagText.setText(snap.tag.name);
            tagLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(snap.tag.description)) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setText(snap.tag.description);
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else {
            tagText.setText("");
            tagLayout.setVisibility(View.GONE);
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Reached only from the confirm dialog's positive choice.
     */
    private void deleteSnap() {
        final List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("snap_id", snap.snapId));
        ApiClient.request(getActivity(), ApiUrl.build(getActivity(), "snap/delete"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
            @Override
            public void onSuccess(Context context, BaseResponse response) {
                ToastHelper.show(context, "删除成功");
                // RESULT_OK with the snap id tells the activity that launched this screen which
                // snap was deleted.
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("snap_id", snap.snapId));
                getActivity().finish();
            }
        });
    }

    private void reportSnap() {
        Intent intent = new Intent(getActivity(), ReportActivity.class);
        // Sent as type 2, with the snap id as typeId.
        intent.putExtra("type", 2);
        intent.putExtra("typeId", snap.snapId);
        startActivity(intent);
    }

    private void showSnapInfo() {
        // Fetches "snap/info/{snapId}" and shows device, file and upload details in an InfoDialog.
        ApiClient.request(getActivity(), ApiUrl.build(getActivity(), String.format("snap/info/%s", snap.snapId)), new ApiClient.ApiCallback<SnapDetailResponse>(SnapDetailResponse.class) {
            @Override
            public void onSuccess(Context context, SnapDetailResponse response) {
                String deviceModel = "";
                String deviceOS = "";
                String coverRatio = "";
                String coverSize = "";
                String videoRatio = "";
                String videoSize = "";
                String videoDuration = "";
                String isUpload = "";
                String appVersion = "";
                String frameRate = "";
                String bitRate = "";
                // file name and publish time are only shown when extra info exists
                String fileName = "";
                String publishTime = "";
                // optString gives "" for a missing key, so absent fields print blank. Malformed
                // JSON leaves every parsed field blank but still fills the file name and publish
                // time, which sit outside the try.
                if (!TextHelper.isEmpty(response.data.snap.extra)) {
                    try {
                        JSONObject object = new JSONObject(response.data.snap.extra);
                        deviceModel = object.optString("deviceModel");
                        deviceOS = object.optString("deviceOS");
                        coverRatio = object.optString("coverRatio");
                        coverSize = object.optString("coverSize");
                        videoRatio = object.optString("videoRatio");
                        videoSize = object.optString("videoSize");
                        videoDuration = object.optString("videoDuration");
                        isUpload = object.optString("isUpload");
                        appVersion = object.optString("appVersion");
                        frameRate = object.optString("frameRate");
                        bitRate = object.optString("bitRate");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Keeps everything after the last slash: a url ending in "/v/abc.mp4" gives
                    // "abc.mp4". A url without a slash yields the whole string, since lastIndexOf
                    // gives -1 and the substring starts at 0.
                    fileName = response.data.snap.url.substring(response.data.snap.url.lastIndexOf("/") + 1);
                    publishTime = response.data.snap.createTime;
                }
                // Lines are joined with <br/>, and a doubled break separates the groups.
                StringBuilder info = new StringBuilder();
                info.append("手机机型：").append(deviceModel).append("<br/>");
                info.append("操作系统版本：").append(deviceOS).append("<br/><br/>");

                info.append("封面尺寸：").append(coverRatio).append("<br/>");
                info.append("封面大小：").append(coverSize).append("<br/>");
                info.append("视频尺寸：").append(videoRatio).append("<br/>");
                info.append("视频大小：").append(videoSize).append("<br/>");
                info.append("时长：").append(videoDuration).append("<br/>");
                info.append("服务器文件名：").append(fileName).append("<br/>");
                info.append("码率：").append(bitRate).append("<br/>");
                info.append("帧率：").append(frameRate).append("<br/><br/>");

                info.append("上传方式：").append(isUpload).append("<br/>");
                info.append("发布时间：").append(publishTime).append("<br/>");
                info.append("版本：").append(appVersion).append("<br/>");

                InfoDialog.newInstance(info.toString()).show(getChildFragmentManager(), "info");
            }
        });
    }

    private void saveSnap() {
        // Saves into DCIM/Camera on shared external storage, creating the directory when it is
        // missing.
        String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        String desPath = dcimPath + "/Camera";
        File desPathFile = new File(desPath);
        boolean ok;
        if (!desPathFile.exists()) {
            ok = desPathFile.mkdirs();
        } else {
            ok = true;
        }
        // A failed mkdirs shows an error toast and starts no download.
        if (!ok) {
            ToastHelper.show(getActivity(), "创建保存目录失败");
        } else {
            // The file name is a hash of the download address plus ".mp4", so saving the same snap
            // twice targets the same file.
            String fileName = HashUtils.hash(snap.downloadUrl);
            DownloadService.downloadWithMediaScan(getActivity(), snap.downloadUrl, new File(desPathFile, fileName + ".mp4").getAbsolutePath(), true);
            // The toast only reports that the download has been handed to DownloadService.
            ToastHelper.show(getActivity(), "开始下载保存..");
        }
    }

    /**
     * Acts only for judges. With no discovery recommender, the current user is recorded and the
     * control turned on before the request is sent, and a toast confirms success. When one is set,
     * a cancel menu opens and onItemClick handles it under "recommend_discovery".
     */
    private void recommendDiscovery() {
        if (snap.judge != null) {
            if (snap.judge.discoveryRecommender == null) {
                snap.judge.discoveryRecommender = UserStorage.getUser(getActivity());
                recommendDiscoveryIcon.setImageResource(R.drawable.judge_recommend_discovery_on);
                recommendDiscoveryText.setText(snap.judge.discoveryRecommender.name);
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.request(getActivity(), ApiUrl.build(getActivity(), "flow/snap/recommend"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        ToastHelper.show(context, "已推到首页热门");
                    }
                });
            } else {
                BottomMenuDialog.newInstance(new String[]{"取消推荐到首页热门", "取消"}, "recommend_discovery")
                        .show(getChildFragmentManager(), "recommend_discovery");
            }
        }
    }

    /**
     * Same pattern as recommendDiscovery, except the request carries no callback, so no toast
     * follows.
     */
    private void recommendHome() {
        if (snap.judge != null) {
            if (snap.judge.homeRecommender == null) {
                snap.judge.homeRecommender = UserStorage.getUser(getActivity());
                recommendHomeIcon.setImageResource(R.drawable.judge_recommend_home_on);
                recommendHomeText.setText(snap.judge.homeRecommender.name);
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.request(getActivity(), ApiUrl.build(getActivity(), "flow/snap/rate"), params, null);
            } else {
                BottomMenuDialog.newInstance(new String[]{"取消推荐到音乐秀", "取消"}, "recommend_home")
                        .show(getChildFragmentManager(), "recommend_home");
            }
        }
    }

    /**
     * While the preference is unset or true, the statement screen opens under request 3 and the
     * preference is cleared; afterwards topic picking opens directly under request 2. bind false
     * asks for a recommendation, which the request 2 branch records as the viewer's.
     */
    private void recommendTopic() {
        if (snap.judge != null) {
            if (snap.judge.topicRecommender == null) {
                SharedPreferences prefs = PrefsHelper.getNormalPrefs(getActivity());
                boolean firstShowAddTopic = prefs.getBoolean("first_click_show_add_topic", true);
                if (firstShowAddTopic) {
                    // commit writes the flag synchronously, before the statement screen opens.
                    PrefsHelper.getNormalEditor(getActivity()).putBoolean("first_click_show_add_topic", false).commit();
                    startActivityForResult(new Intent(getActivity(), TopicAddStatementActivity.class).putExtra("snap_id", snap.snapId).putExtra("bind", false), 3);
                } else {
                    startActivityForResult(new Intent(getActivity(), TopicAddActivity.class).putExtra("snap_id", snap.snapId).putExtra("bind", false), 2);
                }
            } else {
                BottomMenuDialog.newInstance(new String[]{"取消推荐到主题", "取消"}, "recommend_topic")
                        .show(getChildFragmentManager(), "recommend_topic");
            }
        }
    }

    /**
     * Flips the like state on the snap and the view at once, then sends "snap/like" or
     * "snap/dislike" with no callback. Example: liked 1 with likeCount 10 becomes liked 0 and
     * count 9 with the off icon, and "snap/dislike" is sent; from liked 0 and count 10 it becomes
     * liked 1 and count 11.
     */
    private void toggleLike() {
        String action;
        if (snap.liked > 0) {
            snap.liked = 0;
            snap.likeCount--;
            likeIcon.setImageResource(R.drawable.play_like_off);
            action = "snap/dislike";
        } else {
            snap.liked = 1;
            snap.likeCount++;
            likeIcon.setImageResource(R.drawable.play_like_on);
            action = "snap/like";
        }
        likeText.setText("" + snap.likeCount);
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("snap_id", snap.snapId));
        ApiClient.request(getActivity(), ApiUrl.build(getActivity(), action), params, null);
    }

    /**
     * Sends the text with reply_id "0". On success a local Comment is built with the returned id,
     * the current user and a fixed time label, the input is cleared, and the counter rises through
     * onCommentAdded.
     */
    private void postComment(final String content) {
        final List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("snap_id", snap.snapId));
        params.add(new Pair<>("content", content));
        params.add(new Pair<>("reply_id", "0"));
        ApiClient.request(getContext(), ApiUrl.build(getContext(), "snap/comment"), params, new ApiClient.ApiCallback<CommentCreateResponse>(CommentCreateResponse.class) {
            @Override
            public void onSuccess(Context context, CommentCreateResponse response) {
                Comment comment = new Comment();
                comment.snapId = snap.snapId;
                comment.commentId = response.data.commentId;
                comment.createTime = "刚刚";
                comment.content = content;
                comment.user = UserStorage.getUser(getActivity());
                commentEdit.setText("");
                PlaybackFragment.this.onCommentAdded(comment);
                ToastHelper.show(context, "评论成功");
            }

            @Override
            public void onError(Context context, ApiClient.ApiError error) {
                super.onError(context, error);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        // The listener comes from the parent fragment when there is one, else from the host
        // context. A parent that lacks the interface throws, even if the activity implements it.
        super.onAttach(context);
        Fragment parent = getParentFragment();
        if (parent != null) {
            if (parent instanceof OnFragmentInteractionListener) {
                listener = (OnFragmentInteractionListener) parent;
            } else {
                throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
            }
        } else {
            if (context instanceof OnFragmentInteractionListener) {
                listener = (OnFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, onItemClick's second share choice does nothing.
        listener = null;
    }

    @Override
    public void onCommentAdded(Comment comment) {
        // Only the count and its label change here.
        snap.commentCount++;
        commentText.setText("" + snap.commentCount);
    }

    @Override
    public void onCommentDeleted(Comment comment) {
        snap.commentCount--;
        commentText.setText("" + snap.commentCount);
    }

    @Override
    public void onItemClick(int position, String tag) {
        // Dispatches on the dialog tag first and the chosen position second; the remaining
        // positions are the cancel entries and do nothing.
        if (tag.equals("share_menu")) {
            if (position == 0) {
                // Position 0 shares a link to the snap's web page through WeChatHelper. The title
                // uses the session's "realname", the content is the snap title run through
                // MentionUtils.parseMentions (or "" when there is no title), and the launcher icon
                // is used.
                String url = AppConfig.getWapUrl(getActivity()) + "index/snapview?snap_id=" + snap.snapId;
                String title = String.format("@%s 发了个北海小视频给你，快来看看喂~", PrefsHelper.getSessionPrefs(getActivity()).getString("realname", null));
                String content = snap.title == null ? "" : MentionUtils.parseMentions(getActivity(), snap.title).toString();
                WeChatHelper.shareWebpage(getActivity(), url, title, content, R.mipmap.ic_launcher);
            } else if (position == 1) {
                // Position 1 builds the same url, title and content but hands them to the
                // listener, and is skipped once the fragment has detached.
                if (listener != null) {
                    String url = AppConfig.getWapUrl(getActivity()) + "index/snapview?snap_id=" + snap.snapId;
                    String title = String.format("@%s 发了个北海小视频给你，快来看看喂~", PrefsHelper.getSessionPrefs(getActivity()).getString("realname", null));
                    String content = snap.title == null ? "" : MentionUtils.parseMentions(getActivity(), snap.title).toString();
                    listener.share(url, title, content);
                }
            }
        } else if (tag.equals("recommend_discovery")) {
            if (position == 0) {
                // Each cancel clears the recommender and resets its control before the request is
                // sent; a toast then confirms success.
                snap.judge.discoveryRecommender = null;
                recommendDiscoveryIcon.setImageResource(R.drawable.judge_recommend_discovery_off);
                recommendDiscoveryText.setText("首页热门");
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.request(getActivity(), ApiUrl.build(getActivity(), "flow/snap/recommend/cancel"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        ToastHelper.showSuccess(getActivity(), "已取消推到首页热门");
                    }
                });
            }
        } else if (tag.equals("recommend_home")) {
            if (position == 0) {
                snap.judge.homeRecommender = null;
                recommendHomeIcon.setImageResource(R.drawable.judge_recommend_home_off);
                recommendHomeText.setText("音乐秀");
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.request(getActivity(), ApiUrl.build(getActivity(), "flow/snap/rate/cancel"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        ToastHelper.showSuccess(getActivity(), "已取消推到音乐秀");
                    }
                });
            }
        } else if (tag.equals("recommend_topic")) {
            if (position == 0) {
                snap.judge.topicRecommender = null;
                recommendTopicIcon.setImageResource(R.drawable.judge_recommend_topic_off);
                recommendTopicText.setText("主题");
                List<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<>("snap_id", snap.snapId));
                ApiClient.request(getActivity(), ApiUrl.build(getActivity(), "themes/snap/promote/cancel"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        ToastHelper.showSuccess(getActivity(), "已取消推到主题");
                    }
                });
            }
        }
    }

    @Override
    public void onTitleSaved(String title) {
        // The styled title is rebuilt the same way loadSnap builds it.
        snap.title = title;
        titleView.setText(MentionUtils.parseMentionsStyled(getContext(), snap.title, true));
    }

    // 播放错误的回调
    private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer plMediaPlayer, int errorCode) {
            // Returning false for -3 leaves that error unhandled for the player; every other code
            // counts as handled.
            boolean handled = true;
            Log.e(TAG, "Error happened, errorCode = " + errorCode);
            switch (errorCode) {
                case -3:
                    handled = false;
                    break;
                case -2:
                    // retry opening once, then report the failure
                    if (retried) {
                        ToastHelper.show(getContext(), "播放器打开失败!");
                    } else {
                        retried = true;
                        videoView.stopPlayback();
                        // 300 ms later the player is set up again without the cache directory
                        // option; a release in between nulls videoView and skips it.
                        videoView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (videoView != null) {
                                    setupPlayer(false);
                                }
                            }
                        }, 300);
                    }
                    break;
                case -4:
                    ToastHelper.show(getContext(), "failed to seek !");
                    break;
                default:
                    ToastHelper.show(getContext(), "unknown error !");
                    break;
            }
            return handled;
        }
    };

    /**
     * This interface must be implemented by the parent fragment or, without one,
     * the activity that contains this fragment, to share a snap and to keep
     * whether mobile data may be used for playback.
     */
    public interface OnFragmentInteractionListener {
        void share(String url, String title, String content);
        void allowMobileData(boolean allow);
        /**
         * Read by onResume and setupPlayer before playing on a mobile network;
         * allowMobileData(true) is called when the user chooses to continue.
         */
        boolean isMobileDataAllowed();
    }

    /**
     * Turns taps on the root into playback and like actions.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("kestrel->Gestures", "onDown: " + e.toString());
            // Returning true for the down event keeps the detector receiving the rest of the
            // gesture, since the touch listener returns its result.
            return true;
        }

        /**
         * Fires only after the double-tap timeout has passed, so a double tap does not also toggle
         * playback.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (!paused) {
                pausePlayback(false);
            } else {
                play();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap only ever likes; an already liked snap stays liked and just gets the
            // heart.
            if (snap.liked <= 0) {
                toggleLike();
            }

            final ImageView heart = new ImageView(getActivity());
            heart.setAdjustViewBounds(true);
            // Example: at a density of 3 the heart is 300 px wide, and a tap at (540, 900) places
            // it at x 390 and y 600, centred over the touch with its top one heart width above it.
            final int heartSize = DensityUtils.dp2px(getActivity(), 100);
            heart.setLayoutParams(new ConstraintLayout.LayoutParams(heartSize,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            heart.setImageResource(R.drawable.play_double_like);
            heart.setVisibility(View.INVISIBLE);

            heart.setX(e.getX() - heartSize / 2);
            heart.setY(e.getY() - heartSize);
            // A random tilt between -30 and 30 degrees, since Math.random lies in [0, 1).
            heart.setRotation((float) (30.0 - Math.random() * 60.0));
            rootLayout.addView(heart);

            // First comes a 50 ms pop from 1.2 times to normal size.
            AccelerateInterpolator interpolator1 = new AccelerateInterpolator();
            ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(heart, "scaleY", 1.2f, 1.0f);
            scaleY1.setInterpolator(interpolator1);
            scaleY1.setDuration(50);

            ObjectAnimator scaleX1 = ObjectAnimator.ofFloat(heart, "scaleX", 1.2f, 1.0f);
            scaleX1.setInterpolator(interpolator1);
            scaleX1.setDuration(50);
            AnimatorSet set1 = new AnimatorSet();
            set1.playTogether(scaleX1, scaleY1);

            AccelerateInterpolator interpolator2 = new AccelerateInterpolator();
            // Over the next 500 ms it rises by three heart widths, doubles in size and fades out;
            // in the example above it moves from y 600 to y -300.
            ObjectAnimator translateY2 = ObjectAnimator.ofFloat(heart, "Y",
                    heart.getY(),
                    heart.getY() - heartSize * 3.0f);
            translateY2.setInterpolator(interpolator2);
            translateY2.setDuration(500);

            ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(heart, "scaleY", 1.0f, 2.0f);
            scaleY2.setInterpolator(interpolator2);
            scaleY2.setDuration(500);

            ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(heart, "scaleX", 1.0f, 2.0f);
            scaleX2.setInterpolator(interpolator2);
            scaleX2.setDuration(500);

            ObjectAnimator alpha2 = ObjectAnimator.ofFloat(heart, "alpha",
                    1.0f, 0.0f);
            alpha2.setInterpolator(interpolator2);
            alpha2.setDuration(500);

            AnimatorSet set2 = new AnimatorSet();
            set2.playTogether(translateY2, scaleX2, scaleY2, alpha2);

            final AnimatorSet set = new AnimatorSet();

            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The heart stays invisible until the sequence starts, so it never shows at
                    // rest before the pop.
                    heart.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Each heart removes itself when done, so repeated double taps do not pile up
                    // views.
                    rootLayout.removeView(heart);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }
            });
            // set1 runs to completion before set2 begins.
            set.play(set1).before(set2);
            set.start();
            return true;
        }
    }
}
