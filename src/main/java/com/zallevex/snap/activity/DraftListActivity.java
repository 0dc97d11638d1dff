/*
 * Shows the user's server-side drafts in a paged list with pull-to-refresh and load-more, and lets
 * the user clear all drafts, delete one, preview one or publish one. onCreate wires the views and
 * starts the first load. refresh resets page to 1, and loadDrafts fetches whatever page the page
 * field holds; it replaces the list on page 1, appends otherwise, and then advances page. The
 * inner adapter reads the shared drafts field, which is null before the first successful load and
 * after clear-all. Delete and publish remove an item from that list only once the server reports
 * success, and a successful publish moves to MainActivity.
 */
package com.zallevex.snap.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ui.statusbar.StatusBarUtils;
import com.zallevex.snap.R;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.Draft;
import com.zallevex.snap.model.DraftListResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.util.ImageLoader;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.TextHelper;
import com.zallevex.snap.prefs.PrefsHelper;
import com.zallevex.snap.dialog.LoadingDialog;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.CustomSwipeRefreshLayout;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DraftListActivity extends BaseActivity {
    private CustomSwipeRefreshLayout refreshLayout;
    private CustomRecyclerView recyclerView;
    private DraftListAdapter adapter;
    /**
     * Next page number to request. It starts at 1, is reset by refresh and is incremented only
     * after a successful load.
     */
    private int page = 1;
    /**
     * Number of drafts asked for per request, also handed to the adapter next to each returned
     * count.
     */
    private int pageSize = 20;
    /**
     * Backing list shared by the loader, the adapter and the delete and publish callbacks; null
     * means no items.
     */
    private List<Draft> drafts;
    /**
     * Draft chosen by the publish button; publishDraft reads it instead of taking a parameter.
     */
    private Draft selectedDraft;
    /**
     * Kept in a field so the publish callbacks can dismiss the dialog that publishDraft opened.
     */
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft_list);
        refreshLayout = findViewById(R.id.refresh);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter = new DraftListAdapter());
        recyclerView.setOnLoadingListener(new CustomRecyclerView.OnLoadingListener() {
            @Override
            public void onLoad() {
                loadDrafts();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        findViewById(R.id.clear_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("确定要清空全部草稿吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request carries no parameters. On success drafts becomes null, so
                        // getDataCount reports zero and the empty view is shown; page is left as
                        // it was.
                        ApiClient.post(context, UrlBuilder.build(context, "draft/clear"), null, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                            @Override
                            public void onSuccess(Context context, BaseResponse data) {
                                drafts = null;
                                adapter.setEmptyVisible(true);
                                adapter.notifyDataSetChanged();
                            }
                        });
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The spinner is turned on by hand because the refresh listener fires only on a user
        // swipe, not for this first load.
        refreshLayout.setRefreshing(true);
        refresh();
        StatusBarUtils.setColor(context, Color.parseColor("#161820"));
    }

    private void refresh() {
        page = 1;
        loadDrafts();
    }

    private void loadDrafts() {
        // Captures the page this request is for so that stale responses can be dropped. For
        // example, if a page-3 load is in flight when the user swipes, page drops to 1, and the
        // page-3 reply sees 3 != 1 and is ignored in both callbacks.
        final int requestPage = page;
        ApiClient.get(context, UrlBuilder.build(context, String.format(Locale.US, "draft/box?p=%d&per=%d", page, pageSize)), new ApiClient.ApiCallback<DraftListResponse>(DraftListResponse.class) {
            @Override
            public void onSuccess(Context context, DraftListResponse data) {
                if (requestPage != page) {
                    return;
                }
                // A null drafts array in the response is treated below as an empty page rather
                // than failing.
                List<Draft> newDrafts = data.data.drafts;
                if (drafts == null) {
                    drafts = new ArrayList<>();
                }
                if (newDrafts == null) {
                    newDrafts = new ArrayList<>();
                }
                // The first page replaces the whole list, while later pages append. For example, a
                // second page returning 7 items calls updateLoadMoreState(7, 20).
                if (page == 1) {
                    drafts = newDrafts;
                    adapter.refreshState(newDrafts.size(), pageSize);
                } else {
                    drafts.addAll(newDrafts);
                    adapter.updateLoadMoreState(newDrafts.size(), pageSize);
                }
                adapter.notifyDataSetChanged();
                // Incremented only here, so a failed request leaves page unchanged and the next
                // load asks for the same page again.
                page++;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Context context, ApiClient.ApiError e) {
                super.onError(context, e);
                if (requestPage != page) {
                    return;
                }
                // After a failed load-more, the footer is put back to HAS_MORE so scrolling can
                // trigger the same page again. A failed first page only stops the spinner.
                if (page > 1) {
                    adapter.setLoadState(LoadMoreAdapter.LoadState.HAS_MORE);
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Supplies the draft rows to LoadMoreAdapter, which handles the empty view and the load-more
     * state. Its data count comes straight from drafts.
     */
    class DraftListAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new DraftViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_draft_list_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            DraftListActivity.DraftListAdapter.DraftViewHolder draftViewHolder = (DraftListActivity.DraftListAdapter.DraftViewHolder) holder;
            // The adapter position is used directly as an index into drafts.
            Draft draft = drafts.get(position);
            ImageLoader.loadThumbnail(context, draft.avatarUrl, draftViewHolder.coverImage);
            // Both branches set the text colour as well as the text, because holders are recycled.
            // Otherwise a row would keep the grey or white colour of the draft it showed before.
            if (TextHelper.isEmpty(draft.title)) {
                draftViewHolder.titleView.setText("标题为空");
                draftViewHolder.titleView.setTextColor(Color.parseColor("#5d5d5d"));
            } else {
                draftViewHolder.titleView.setText(MentionUtils.parseMentions(context, draft.title));
                draftViewHolder.titleView.setTextColor(Color.parseColor("#ffffff"));
            }
            // A draft with no tags object gets a placeholder in a lighter grey; otherwise the tag
            // name is shown after a '#'.
            if (draft.tags == null) {
                draftViewHolder.tagView.setText("#还没有添加挑战");
                draftViewHolder.tagView.setTextColor(Color.parseColor("#a2a2a2"));
            } else {
                draftViewHolder.tagView.setText("#" + draft.tags.name);
                draftViewHolder.tagView.setTextColor(Color.parseColor("#5d5d5d"));
            }
        }

        @Override
        public int getDataCount() {
            // A null list counts as zero rows, which covers the time before the first load and the
            // state after clear-all.
            return drafts == null ? 0 : drafts.size();
        }

        /**
         * Listeners are attached once, when the holder is created, and they look up the current
         * adapter position at click time. This is needed because one holder is rebound to
         * different drafts as the list scrolls.
         */
        private class DraftViewHolder extends RecyclerView.ViewHolder {
            public ImageView coverImage;
            public TextView titleView;
            public TextView tagView;
            public Button publishButton;
            public Button deleteButton;
            public View separatorView;

            public DraftViewHolder(View itemView) {
                super(itemView);
                coverImage = itemView.findViewById(R.id.cover);
                titleView = itemView.findViewById(R.id.title);
                tagView = itemView.findViewById(R.id.tag);
                publishButton = itemView.findViewById(R.id.publish);
                deleteButton = itemView.findViewById(R.id.delete);
                separatorView = itemView.findViewById(R.id.seperator);

                publishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // NO_POSITION means the holder is no longer bound to an adapter position, for
                        // example while it is being removed; the click is ignored then.
                        int position = DraftViewHolder.this.getAdapterPosition();
                        // The tapped draft is stored in selectedDraft and published with type "1",
                        // the only type this screen sends.
                        if (position != RecyclerView.NO_POSITION) {
                            Draft draft = drafts.get(position);
                            selectedDraft = draft;
                            publishDraft("1");
                        }
                    }
                });
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The draft is captured now and used after the dialog is confirmed and
                        // again when the delete request returns, so list changes in between do
                        // not matter.
                        final int position = DraftViewHolder.this.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            final Draft clickedDraft = drafts.get(position);
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("确定要删除这个草稿吗？");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Draft draft = clickedDraft;
                                    List<Pair<String, String>> param = new ArrayList<>();
                                    // The request identifies the draft only by its draftId.
                                    param.add(new Pair<>("draft_id", draft.draftId));
                                    ApiClient.post(context, UrlBuilder.build(context, "draft/delete"), param, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                                        @Override
                                        public void onSuccess(Context context, BaseResponse data) {
                                            if (drafts != null) {
                                                // Removes by the draft reference captured at click
                                                // time, so it still works if positions changed
                                                // while the request was running.
                                                drafts.remove(clickedDraft);
                                            }
                                            // The empty view is switched on once the last draft is
                                            // removed, or if clear-all set the list to null while
                                            // the delete was running.
                                            if (drafts == null || drafts.isEmpty()) {
                                                adapter.setEmptyVisible(true);
                                            }
                                            // This is the adapter's own notifyDataSetChanged,
                                            // since the callback runs inside DraftListAdapter.
                                            notifyDataSetChanged();
                                        }
                                    });
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = DraftViewHolder.this.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            Draft draft = drafts.get(position);
                            // Tapping a row opens SnapReviewActivity with the draft's avatar and
                            // media URL as extras; the draft list is not changed.
                            startActivity(new Intent(context, SnapReviewActivity.class).putExtra("snap_avatar", draft.avatarUrl).putExtra("snap_url", draft.url));
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends selectedDraft's id and the given type to the server, shows a spinner while the request
     * runs, and does nothing if no draft is selected.
     */
    private void publishDraft(final String type) {
        if (selectedDraft != null) {
            // A new dialog is created on each call and replaces the reference held in the field.
            progressDialog = new LoadingDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("草稿发布中...");
            progressDialog.show();

            List<Pair<String, String>> param = new ArrayList<>();
            param.add(new Pair<>("draft_id", selectedDraft.draftId));
            // The type string is sent unchanged as the "type" parameter.
            param.add(new Pair<>("type", type + ""));
            ApiClient.post(context, UrlBuilder.build(context, "draft/shift"), param, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                @Override
                public void onSuccess(Context context, BaseResponse data) {
                    if (drafts != null) {
                        // List.remove(Object) removes the first element equal to selectedDraft, as
                        // it stands when the response arrives.
                        drafts.remove(selectedDraft);
                    }
                    if (drafts == null || drafts.isEmpty()) {
                        adapter.setEmptyVisible(true);
                    }
                    adapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                    // Only the types "0" and "1" set a session flag, each with the type in its
                    // key. commit writes the flag synchronously before MainActivity is started.
                    if ("0".equals(type)) {
                        PrefsHelper.getSessionEditor(DraftListActivity.this.context).putBoolean("show_add_topic_in_main_self_0", true).commit();
                    } else if ("1".equals(type)) {
                        PrefsHelper.getSessionEditor(DraftListActivity.this.context).putBoolean("show_add_topic_in_main_self_1", true).commit();
                    }
                    // Together, CLEAR_TOP and SINGLE_TOP finish every activity above an existing
                    // MainActivity in the task, this one included, and deliver the intent to that
                    // instance instead of creating a new one.
                    DraftListActivity.this.context.startActivity(new Intent(DraftListActivity.this.context, MainActivity.class).putExtra(MainActivity.refreshSelfExtra, true).putExtra(MainActivity.publishTypeExtra, type).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }

                @Override
                public void onError(Context context, ApiClient.ApiError e) {
                    super.onError(context, e);
                    // On failure only the dialog is closed; the draft stays in the list and
                    // selectedDraft keeps pointing at it.
                    progressDialog.dismiss();
                }
            });
        }
    }
}
