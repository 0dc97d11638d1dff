/*
 * Shows a paged list of notification messages from the message/index endpoint, with
 * pull-to-refresh and load-more. refresh() resets page to 1, and loadMessages() requests whatever
 * page currently holds. The success callback either replaces or extends the shared messages list,
 * updates the adapter's load-more state and advances page. MessageAdapter and its two holders read
 * that same list by position: types 4 and 5 get a tag-invite layout and every other type gets a
 * generic layout. Row clicks mark a message read in memory and open user, tag or playback screens.
 */
package com.zallevex.snap.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ui.statusbar.StatusBarUtils;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.KpPlayActivity;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.model.Message2;
import com.zallevex.snap.model.MessageListResponse;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.LinkTouchListener;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MessageListFragment extends Fragment {
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private MessageAdapter adapter;
    /**
     * Backing list for the adapter. It is null until the first successful load, replaced wholesale
     * by page 1 and appended to by later pages.
     */
    private List<Message2> messages;
    /**
     * Next page to request, 1-based. It is reset by refresh() and incremented only after a page is
     * accepted, so it also serves as the expected page for the stale-response checks.
     */
    private int page = 1;
    /**
     * Sent as the per parameter and passed to the adapter together with the server's amount when
     * its paging state is updated.
     */
    private int pageSize = 20;

    /**
     * Defaults to true, so a fragment from the no-argument newInstance() hides the back button.
     */
    private boolean fromHome = true;

    /**
     * Set in onAttach only when the host context implements the interface and cleared in onDetach,
     * so it may be null and is checked before each use.
     */
    private OnMessagesRefreshedListener listener;

    /**
     * Stores the flag under arg_from_home, the key onCreate reads. Keeping it in the arguments
     * bundle lets it survive re-creation of the fragment.
     */
    public static MessageListFragment newInstance(boolean isFromHome) {
        MessageListFragment beautyFragment = new MessageListFragment();
        Bundle arg = new Bundle();
        arg.putBoolean("arg_from_home", isFromHome);
        beautyFragment.setArguments(arg);
        return beautyFragment;
    }

    // 默认是从主页进入
    public static MessageListFragment newInstance() {
        return new MessageListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments built by the no-argument newInstance() have no arguments, so fromHome keeps
        // its default.
        if (getArguments() != null) {
            fromHome = getArguments().getBoolean("arg_from_home");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msg_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must be set before scrollToTopAndRefresh() below starts the first load,
        // because the success callback calls into it.
        recyclerView.setAdapter(adapter = new MessageAdapter());
        // Load-more trigger. It loads whatever page currently holds, which after a successful page
        // 1 is page 2.
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadMessages();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Back finishes the hosting activity. The button is hidden when the fragment is embedded
        // in the home screen.
        view.findViewById(R.id.back_btn).setVisibility(fromHome ? View.GONE : View.VISIBLE);
        // Starts the first load with the spinner showing. This must follow the assignment of
        // refreshLayout and recyclerView above.
        scrollToTopAndRefresh();
        StatusBarUtils.setColor(getActivity(), Color.parseColor("#161820"));
    }

    /**
     * The isRefreshing check stops a call made during a refresh from sending a duplicate page-1
     * request. The list is scrolled to the top either way.
     */
    public void scrollToTopAndRefresh() {
        recyclerView.scrollToPosition(0);
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
            refresh();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reapplies the status bar color set in onViewCreated whenever the fragment becomes
        // visible again.
        if(!hidden) {
            StatusBarUtils.setColor(getActivity(), Color.parseColor("#161820"));
        }
    }

    /**
     * Resetting page also turns any in-flight response for a later page stale.
     */
    private void refresh() {
        page = 1;
        loadMessages();
    }

    private void loadMessages() {
        // Captured so the callbacks can compare it with page when the response arrives. Example:
        // page 2 is loading when the user pulls to refresh, so page becomes 1 and a p=1 request
        // goes out. When the p=2 response lands, requestedPage 2 != page 1 and the response is
        // ignored.
        final int requestedPage = page;
        ApiClient.get(getContext().getApplicationContext(), UrlBuilder.build(getContext(), String.format(Locale.US, "message/index?p=%d&per=%d", requestedPage, pageSize)), new ApiClient.ApiCallback<MessageListResponse>(MessageListResponse.class) {
            @Override
            public void onSuccess(Context context, MessageListResponse response) {
                // A response for a page other than the one now expected is outdated and dropped.
                if (requestedPage != page) {
                    return;
                }
                List<Message2> messages = response.data.messages;
                // Ensures addAll on later pages has a list to extend, even though page 1 replaces
                // it below.
                if (MessageListFragment.this.messages == null) {
                    MessageListFragment.this.messages = new ArrayList<>();
                }
                // A missing list is treated as empty. A page-1 response without messages therefore
                // clears the list, and a later page adds nothing.
                if (messages == null) {
                    messages = new ArrayList<>();
                }

                // Page 1 replaces the list outright, so a refresh drops everything loaded before
                // it, and the adapter's paging state is reset. Later pages append and only update
                // the load-more state.
                if (page == 1) {
                    MessageListFragment.this.messages = messages;
                    adapter.refreshState(response.data.amount, pageSize);
                } else {
                    MessageListFragment.this.messages.addAll(messages);
                    adapter.updateLoadMoreState(response.data.amount, pageSize);
                }
                adapter.notifyDataSetChanged();

                // Only a first-page load ends the pull spinner and notifies the host.
                if (page == 1) {
                    refreshLayout.setRefreshing(false);
                    if (listener != null) {
                        listener.onMessagesRefreshed();
                    }
                }

                // Advanced last so the page checks above all see the requested page. After page 1
                // succeeds, the next load-more requests p=2.
                page++;
            }

            @Override
            public void onError(Context context, ApiClient.ApiError apiError) {
                // The superclass handler runs before the stale check, so it also runs for outdated
                // responses.
                super.onError(context, apiError);
                if (requestedPage != page) {
                    return;
                }

                // page was not advanced, so a failed load-more resets the footer to HAS_MORE and
                // the next load asks for the same page again. A failed first page only stops the
                // spinner and keeps the old list.
                if (page > 1) {
                    adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnMessagesRefreshedListener) {
            listener = (OnMessagesRefreshedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * The data-row methods read the fragment's messages field directly, so they see every
     * replacement made by loadMessages once notifyDataSetChanged runs.
     */
    private class MessageAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                return new TagInviteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_msg_list_item_tag_invite, parent, false));
            }
            return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_msg_list_item, parent, false));
        }

        /**
         * Types 4 and 5 map to view type 2 (tag invite). Every other type, including ones the
         * binder has no branch for, maps to view type 1.
         */
        @Override
        public int getDataItemViewType(int position) {
            Message2 m = messages.get(position);
            if (m.type == 4 || m.type == 5) {
                return 2;
            }
            return 1;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 2) {
                TagInviteViewHolder vh = (TagInviteViewHolder) holder;
                Message2 m = messages.get(position);

                // Type 4 loads the sender's avatar, while type 5 uses the launcher icon and does
                // not read m.user here.
                if(m.type == 4) {
                    ImageLoader.loadImageForFragment(MessageListFragment.this, m.user.avatar, vh.avatar);
                }else {
                    vh.avatar.setImageResource(R.mipmap.ic_launcher);
                }

                vh.name.setText("#" + m.tag.name);
                // A read value of 0 shows the unread dot. INVISIBLE rather than GONE keeps the row
                // layout from shifting.
                vh.newMsgDot.setVisibility(m.read > 0 ? View.INVISIBLE : View.VISIBLE);

                // createTime is scaled by 1000 before relative formatting; for example, 1,600
                // becomes 1,600,000.
                vh.distance.setText(TextHelper.formatRelativeTime(m.createTime * 1000));

                // Type 4 shows the tag description with mentions parsed into spans, and type 5
                // shows the plain message content. In both cases an empty text hides the view so a
                // recycled row keeps no old text.
                if (m.type == 4) {
                    if (TextUtils.isEmpty(m.tag.description)) {
                        vh.operationContent.setVisibility(View.GONE);
                    } else {
                        vh.operationContent.setText(MentionUtils.parseMentions(getContext(), m.tag.description));
                        vh.operationContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (TextUtils.isEmpty(m.content)) {
                        vh.operationContent.setVisibility(View.GONE);
                    } else {
                        vh.operationContent.setText(m.content);
                        vh.operationContent.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                MessageViewHolder vh = (MessageViewHolder) holder;
                Message2 m = messages.get(position);

                ImageLoader.loadImageForFragment(MessageListFragment.this, m.user.avatar, vh.avatar);
                vh.newMsgDot.setVisibility(m.read > 0 ? View.INVISIBLE : View.VISIBLE);
                vh.name.setText(m.user.name);

                vh.distance.setText(TextHelper.formatRelativeTime(m.createTime * 1000));

                // Each branch sets the label, content visibility and cover visibility itself,
                // because recycled holders would otherwise keep the previous row's state.
                if (m.type == 1) {
                    vh.operation.setText("关注了你");
                    vh.operationContent.setVisibility(View.GONE);
                    vh.cover.setVisibility(View.GONE);
                } else if (m.type == 2) {
                    vh.operation.setText("赞了你");
                    vh.operationContent.setVisibility(View.GONE);

                    ImageLoader.loadThumbnailForFragment(MessageListFragment.this, m.snap.avatarUrl, vh.cover);
                    vh.cover.setVisibility(View.VISIBLE);
                } else if (m.type == 3) {
                    // For type 3, a non-zero replyId selects the reply label instead of the
                    // comment label.
                    if(m.replyId != 0) {
                        vh.operation.setText("回复了你");
                    }else {
                        vh.operation.setText("评论了你");
                    }
                    vh.operationContent.setText(m.content);
                    vh.operationContent.setVisibility(View.VISIBLE);

                    ImageLoader.loadThumbnailForFragment(MessageListFragment.this, m.snap.avatarUrl, vh.cover);
                    vh.cover.setVisibility(View.VISIBLE);
                } else if (m.type == 6) {
                    vh.operation.setText("太棒了！");
                    vh.operationContent.setText(m.content);
                    vh.operationContent.setVisibility(View.VISIBLE);

                    ImageLoader.loadThumbnailForFragment(MessageListFragment.this, m.snap.avatarUrl, vh.cover);
                    vh.cover.setVisibility(View.VISIBLE);
                } else if (m.type == 8) {
                    vh.operation.setText("@了你");
                    vh.operationContent.setVisibility(View.GONE);

                    ImageLoader.loadThumbnailForFragment(MessageListFragment.this, m.snap.avatarUrl, vh.cover);
                    vh.cover.setVisibility(View.VISIBLE);
                } else {
                    vh.cover.setVisibility(View.GONE);
                    vh.operation.setText("//TODO type=" + m.type);
                    vh.operationContent.setVisibility(View.GONE);
                }

                // Type 6 gets its own label color. The else branch restores the default color for
                // holders recycled from a type-6 row.
                if (m.type == 6) {
                    vh.operation.setTextColor(Color.parseColor("#d6274b"));
                } else {
                    vh.operation.setTextColor(Color.parseColor("#5d5d5d"));
                }
            }

        }

        @Override
        public int getDataCount() {
            // Returns zero before the first load, while messages is still null.
            return messages == null ? 0 : messages.size();
        }

        /**
         * Holder for view-type-1 rows. Its listeners are set once and look up the message at click
         * time via getAdapterPosition, so they follow the row as it is rebound.
         */
        private class MessageViewHolder extends RecyclerView.ViewHolder {
            public View newMsgDot;
            public ImageView avatar;
            public TextView name;
            public TextView operation;
            public TextView operationContent;
            public TextView distance;
            public ImageView cover;

            public MessageViewHolder(View itemView) {
                super(itemView);

                newMsgDot = itemView.findViewById(R.id.nav_topic_new_msg);
                avatar = itemView.findViewById(R.id.avatar);
                name = itemView.findViewById(R.id.name);
                operation = itemView.findViewById(R.id.operation);
                operationContent = itemView.findViewById(R.id.operation_content);
                distance = itemView.findViewById(R.id.distance);
                cover = itemView.findViewById(R.id.cover);

                // Avatar and name share this listener, which opens the sender's profile by user id
                // when a user is present.
                View.OnClickListener onAvatarClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION means the row is no longer tied to an adapter position, so
                        // the click is dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            Message2 m = messages.get(position);
                            if (m.user != null) {
                                startActivity(new Intent(getContext(), UserDetailsActivity.class).putExtra("id", m.user.id));
                            }
                        }
                    }
                };

                avatar.setOnClickListener(onAvatarClickListener);
                name.setOnClickListener(onAvatarClickListener);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            Message2 m = messages.get(position);
                            // Marks the message read in memory only and hides the dot at once.
                            // This click sends nothing to the server.
                            m.read = 1;
                            newMsgDot.setVisibility(View.INVISIBLE);

                            // Type-1 messages and messages without a snap open the sender's
                            // profile. All others play the snap: a snap type of "2" goes to
                            // KpPlayActivity, anything else to PlayActivity.
                            if (m.type == 1 || m.snap == null) {
                                if (m.user != null) {
                                    startActivity(new Intent(getContext(), UserDetailsActivity.class).putExtra("id", m.user.id));
                                }
                            } else {
                                if("2".equals(m.snap.type)) {
                                    KpPlayActivity.startSingle(getContext(), null, m.snap);
                                }else {
                                    PlayActivity.startSingle(getContext(), m.snap, 0);
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Holder for view-type-2 rows, which are message types 4 and 5.
         */
        private class TagInviteViewHolder extends RecyclerView.ViewHolder {
            public View newMsgDot;
            public ImageView avatar;
            public TextView name;
            public TextView operationContent;
            public TextView distance;
            public TextView joinButton;

            public TagInviteViewHolder(View itemView) {
                super(itemView);

                newMsgDot = itemView.findViewById(R.id.nav_topic_new_msg);
                avatar = itemView.findViewById(R.id.avatar);
                name = itemView.findViewById(R.id.name);
                operationContent = itemView.findViewById(R.id.operation_content);
                // Lets taps on the mention spans that the binder places in the tag description be
                // handled.
                operationContent.setOnTouchListener(new LinkTouchListener());
                distance = itemView.findViewById(R.id.distance);
                joinButton = itemView.findViewById(R.id.join_btn);

                // Both avatar and name mark the message read. Type 4 then opens the sender's
                // profile, and type 5 opens the tag's details when a tag is present.
                View.OnClickListener onAvatarClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            Message2 m = messages.get(position);
                            m.read = 1;
                            newMsgDot.setVisibility(View.INVISIBLE);

                            if(m.type == 4) {
                                startActivity(new Intent(getContext(), UserDetailsActivity.class).putExtra("id", m.user.id));
                            }else if(m.type == 5 && m.tag != null) {
                                startActivity(new Intent(getContext(), TagDetailsActivity.class).putExtra("tag", m.tag));
                            }
                        }
                    }
                };

                avatar.setOnClickListener(onAvatarClickListener);
                name.setOnClickListener(onAvatarClickListener);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            Message2 m = messages.get(position);
                            m.read = 1;
                            newMsgDot.setVisibility(View.INVISIBLE);

                            // A click elsewhere on the row opens the tag's details for either
                            // type, provided the message carries a tag.
                            if(m.tag != null) {
                                startActivity(new Intent(getContext(), TagDetailsActivity.class).putExtra("tag", m.tag));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Called after each accepted page-1 response, whether it came from the initial load, a pull or
     * scrollToTopAndRefresh, and only while a host is attached.
     */
    public interface OnMessagesRefreshedListener {
        void onMessagesRefreshed();
    }
}
