/*
 * Bottom-anchored dialog that lists a snap's comments page by page and lets the user post, reply
 * to or delete them. The snap id, author id and starting count come in through newInstance
 * arguments and are read back in onCreate; onViewCreated wires the list and buttons and starts the
 * first page load. The comments field is shared by the loader, send, delete and the inner adapter,
 * which reads it directly for counts and binding, so each change to it is followed by an adapter
 * notify. The amount field drives the title count and is changed locally on send and delete, and
 * the host hears about each change through CommentListener.
 */
package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.Comment;
import com.zallevex.snap.model.CommentCreateResponse;
import com.zallevex.snap.model.CommentListResponse;
import com.zallevex.snap.mention.MentionSpan;
import com.zallevex.snap.prefs.UserStorage;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.EmptyItemProvider;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 监拍详情评论
 */

public class CommentDialogFragment extends DialogFragment {

    /**
     * Created in onViewCreated; it reads the outer comments field, so list positions are indexes
     * into comments.
     */
    private CommentAdapter adapter;
    private TextView titleView;
    private EditText commentInput;
    private TextView sendButton;
    private CustomRecyclerView recyclerView;
    private CommentListener listener;
    private DialogInterface.OnDismissListener dismissListener;
    private String snapId;
    private String snapAuthorId;
    /**
     * Total shown in the title; it starts from the argument and is moved by one on each send or
     * delete instead of being reloaded from the server.
     */
    private int amount;
    /**
     * Next page to request, 1-based; resetAndLoad sets it to 1 and only a successful load advances
     * it, so a failed request is retried with the same page.
     */
    private int page = 1;
    private int perPage = 20;
    /**
     * Comment the next send replies to; set by tapping someone else's comment and cleared after a
     * successful send.
     */
    private Comment replyTo;
    /**
     * Compared with each comment's user id to choose between delete and reply when a comment is
     * tapped.
     */
    private String currentUserId;
    /**
     * Replaced wholesale by the first page's response list and appended to for later pages.
     */
    private List<Comment> comments = new ArrayList<>();

    /**
     * Arguments go through a Bundle so they survive the system recreating the fragment; onCreate
     * reads them back under the same keys.
     */
    public static CommentDialogFragment newInstance(String snapId, String snapAuthorId, int amount) {
        Bundle bundle = new Bundle();
        bundle.putString("arg_snap_id", snapId);
        bundle.putString("arg_snap_author_id", snapAuthorId);
        bundle.putInt("arg_amount", amount);
        CommentDialogFragment fragment = new CommentDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserId = UserStorage.getMemberId(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            snapId = args.getString("arg_snap_id");
            snapAuthorId = args.getString("arg_snap_author_id");
            amount = args.getInt("arg_amount");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the size is applied to the shown window; the height is 1.2 times
        // the screen width, e.g. a 1080 px wide display gives a 1080 x 1296 window.
        final Window window = getDialog().getWindow();
        Display display = window.getWindowManager().getDefaultDisplay();
        // Display.getSize exists only from API 13; older devices fall back to the deprecated
        // getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            window.setLayout(size.x, (int) (size.x * 1.2));
        } else {
            window.setLayout(display.getWidth(), (int) (display.getWidth() * 1.2));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_snap_comment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView) view.findViewById(R.id.title_tv);
        commentInput = (EditText) view.findViewById(R.id.comment_et);
        sendButton = (TextView) view.findViewById(R.id.send_btn);
        recyclerView = (CustomRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must exist before the empty view and loading listener are set on it.
        recyclerView.setAdapter(adapter = new CommentAdapter());
        adapter.setEmptyView(new EmptyItemProvider(R.layout.dialog_fragment_snap_comment_item_empty));
        // Called when the list wants more; loadComments requests whatever page the counter
        // currently holds.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadComments();
            }
        });

        view.findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so whitespace-only input sends nothing; the keyboard is hidden only when
                // a request will actually go out.
                final String content = commentInput.getEditableText().toString().trim();
                if (!content.isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                    sendComment(content);
                }
            }
        });

        // Shows the count passed in before any page arrives.
        titleView.setText(String.format("评论（%d）", amount));
        resetAndLoad();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // DialogFragment sets itself as the dialog's dismiss listener, so outside code registers
        // through setOnDismissListener and gets the call forwarded here.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    private void sendComment(final String content) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("snap_id", snapId));
        params.add(new Pair<>("content", content));
        // Top-level comments send reply_id "0"; replies send the target comment's id.
        if (replyTo != null) {
            params.add(new Pair<>("reply_id", replyTo.commentId));
        } else {
            params.add(new Pair<>("reply_id", "0"));
        }
        ApiClient.post(getContext(), UrlBuilder.build(getContext(), "snap/comment"), params,
                new ApiClient.ApiCallback<CommentCreateResponse>(CommentCreateResponse.class) {

            @Override
            public void onSuccess(Context context, CommentCreateResponse response) {
                // Builds the new comment locally from the sent text, the returned id and the
                // stored current user instead of reloading the list; the create time is a fixed
                // display string.
                Comment comment = new Comment();
                comment.snapId = snapId;
                comment.commentId = response.data.commentId;
                comment.createTime = "刚刚";
                comment.content = content;
                comment.user = UserStorage.getUser(getActivity());
                if (replyTo != null) {
                    comment.replyUser = replyTo.user;
                }
                if (comments == null) {
                    comments = new ArrayList<>();
                }
                // Newest first: inserting at index 0 and scrolling there keeps the new comment
                // visible at adapter position 0.
                comments.add(0, comment);
                adapter.notifyItemInserted(0);
                // The list now has at least one item, so the empty placeholder is hidden.
                adapter.setEmptyVisible(false);
                recyclerView.scrollToPosition(0);

                // Pre-increment so the title shows the new total, e.g. 5 becomes 6.
                titleView.setText(String.format("评论（%d）", ++amount));
                commentInput.setText("");
                commentInput.setHint("我来说两句...");
                // Clearing the reply target together with resetting the hint makes the next send a
                // top-level comment.
                replyTo = null;

                if (listener != null) {
                    listener.onCommentAdded(comment);
                }

                ToastHelper.showShortToast(context, "评论成功");
            }

            @Override
            public void onFailure(Context context, ApiClient.ApiError err) {
                super.onFailure(context, err);
            }
        });
    }

    private void deleteComment(final int index) {
        // The caller passes a valid index into comments; the id is kept because the item is
        // removed before the request is built.
        final Comment comment = comments.get(index);
        final String commentId = comment.commentId;
        // index is looked up from the tapped comment when the delete is confirmed, so it matches
        // comments even if the list changed while the confirm dialog was open.
        comments.remove(index);
        // Removal, the title count and the listener call all happen immediately; only the toast
        // waits for the server's success response.
        adapter.notifyItemRemoved(index);

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("comment_id", commentId));
        params.add(new Pair<>("snap_id", snapId));
        ApiClient.post(getContext(), UrlBuilder.build(getContext(), "snap/comment/delete"),
                params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {

            @Override
            public void onSuccess(Context context, BaseResponse response) {
                ToastHelper.showShortToast(context, "已删除评论");
            }
        });

        // Pre-decrement so the title shows the remaining total, e.g. 6 becomes 5.
        titleView.setText(String.format("评论（%d）", --amount));

        if (listener != null) {
            listener.onCommentDeleted(comment);
        }
    }

    /**
     * Starts again from the first page; the success handler then replaces the list rather than
     * appending to it.
     */
    private void resetAndLoad() {
        page = 1;
        loadComments();
    }

    private void loadComments() {
        // The path carries the snap id plus page and page size, e.g. page 2 with 20 per page asks
        // for p=2&per=20; Locale.US keeps the numbers in ASCII digits.
        ApiClient.get(getContext(),
                UrlBuilder.build(getContext(),
                String.format(Locale.US, "snap/comment/list/%s?p=%d&per=%d", snapId, page, perPage)),
                new ApiClient.ApiCallback<CommentListResponse>(CommentListResponse.class) {

                    @Override
                    public void onSuccess(Context context, CommentListResponse response) {
                        // A null list from the server is treated as an empty page, so the size
                        // passed below is 0.
                        List<Comment> data = response.data.comments;
                        if (comments == null) {
                            comments = new ArrayList<>();
                        }
                        if (data == null) {
                            data = new ArrayList<>();
                        }
                        // Page 1 replaces the list and calls refreshState; later pages append and
                        // call updateLoadMoreState; both receive the page's item count and
                        // perPage, e.g. 7 and 20.
                        if (page == 1) {
                            comments = data;
                            adapter.refreshState(data.size(), perPage);
                        } else {
                            comments.addAll(data);
                            adapter.updateLoadMoreState(data.size(), perPage);
                        }
                        adapter.notifyDataSetChanged();
                        // Advanced only after a successful response, so the next load asks for the
                        // following page.
                        page++;
                    }

                    @Override
                    public void onFailure(Context context, ApiClient.ApiError err) {
                        super.onFailure(context, err);
                        // For a failed later page the load state is set back to HAS_MORE; a failed
                        // first page leaves it unchanged.
                        if (page > 1) {
                            adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                        }
                    }
                });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features are set here, before DialogFragment gives the dialog its content view,
        // because requestFeature fails once content exists.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the window do not dismiss it; the close button calls dismiss.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AppDialogAnimationBottom);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.BOTTOM);
        // Keeps the screen behind at full brightness while the panel slides up from the bottom.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); //去除背景变暗效果
        // Transparent window background so only the layout's own background shows.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A nested dialog reports to its parent fragment, otherwise to the activity; the cast
        // throws ClassCastException if that host does not implement CommentListener.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            listener = (CommentListener) parentFragment;
        } else {
            listener = (CommentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so a response arriving afterwards finds null and skips the
        // notification.
        listener = null;
    }

    public interface CommentListener {

        void onCommentAdded(Comment comment);
        void onCommentDeleted(Comment comment);

    }

    /**
     * Uses LoadMoreAdapter's data hooks; the position given to onBindDataViewHolder is used
     * directly as an index into comments.
     */
    private class CommentAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_fragment_snap_comment_item, parent, false);
            return new CommentViewHolder(view);
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            Comment comment = comments.get(position);
            ImageLoader.loadAvatar(getContext(), comment.user.avatar, commentViewHolder.avatar);

            // The name line is built from spans: the commenter's name is a MentionSpan, "(作者)" in
            // red at 13 dp marks the snap's author, and a reply adds a grey " 回复 " followed by the
            // replied user's @name.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(comment.user.name);
            builder.setSpan(new MentionSpan(getActivity(), comment.user.id, comment.user.name), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (comment.user.id.equals(snapAuthorId)) {
                builder.append("(作者)");
                // "(作者)" is four characters, so length minus 4 selects exactly the appended
                // suffix.
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#d6274b")), builder.length() - 4, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new AbsoluteSizeSpan(13, true), builder.length() - 4, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (comment.replyUser != null) {
                builder.append(" 回复 ");
                // " 回复 " with its two spaces is also four characters long.
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#9b9b9b")), builder.length() - 4, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append("@" + comment.replyUser.name);
                // The span covers the "@" plus the name, e.g. a five-letter name gives a
                // six-character span ending at the builder's end.
                builder.setSpan(new MentionSpan(getActivity(), comment.replyUser.id, comment.replyUser.name), builder.length() - comment.replyUser.name.length() - 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (comment.replyUser.id.equals(snapAuthorId)) {
                    builder.append("(作者)");
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#d6274b")), builder.length() - 4, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new AbsoluteSizeSpan(13, true), builder.length() - 4, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            commentViewHolder.nameView.setText(builder);
            // LinkMovementMethod lets clickable spans in this TextView receive taps.
            commentViewHolder.nameView.setMovementMethod(LinkMovementMethod.getInstance());
            // A null content shows as an empty line.
            commentViewHolder.contentView.setText(comment.content == null ? "" : comment.content.trim());
        }

        @Override
        public int getDataCount() {
            // Treats a null list as zero items.
            return comments == null ? 0 : comments.size();
        }

        private class CommentViewHolder extends RecyclerView.ViewHolder {

            public ImageView avatar;
            public TextView nameView;
            public TextView contentView;

            public CommentViewHolder(View itemView) {
                super(itemView);
                avatar = (ImageView) itemView.findViewById(R.id.avatar);
                nameView = (TextView) itemView.findViewById(R.id.name);
                contentView = (TextView) itemView.findViewById(R.id.comment);

                View.OnClickListener avatarClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION while the item is being removed
                        // or before a layout pass, so taps then are ignored.
                        final int index = getAdapterPosition();
                        if (index != RecyclerView.NO_POSITION) {
                            final Comment comment = comments.get(index);
                            startActivity(new Intent(getContext(), UserDetailsActivity.class).putExtra("id", comment.user.id));
                        }
                    }
                };
                avatar.setOnClickListener(avatarClick);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int index = getAdapterPosition();
                        if (index != RecyclerView.NO_POSITION) {
                            final Comment comment = comments.get(index);
                            // Tapping your own comment asks whether to delete it; tapping anyone
                            // else's makes it the reply target and shows its author in the hint.
                            final boolean isMyComment = currentUserId.equals(comment.user.id);
                            if (isMyComment) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage("是否删除该条评论？");
                                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // If the comment is already gone from the list, nothing is
                                        // deleted but the dialog still closes.
                                        final int current = comments.indexOf(comment);
                                        if (current != -1) {
                                            deleteComment(current);
                                        }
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
                            } else {
                                replyTo = comment;
                                commentInput.setHint("回复 " + replyTo.user.name);
                            }
                        }
                    }
                });
            }
        }
    }
}
