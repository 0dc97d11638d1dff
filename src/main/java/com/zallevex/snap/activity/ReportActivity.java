/*
 * Lets the user report an item, identified by type and typeId from the launching intent, by
 * picking one reason from a list loaded from report/illegal/type. The reasons are stored in
 * reasonList, and ReportAdapter shows them as a single-choice list by toggling each item's
 * selected flag. Publishing sends the first selected reason's category id with type and typeId to
 * report/illegal and closes the screen on success. If no reason is selected, a toast asks the user
 * to choose one.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.CategoryOptionsResponse;
import com.zallevex.snap.model.CategoryOptionsResponse.CategoryItem;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.zallevex.snap.widget.recyclerview.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ReportActivity extends BaseActivity {

    /**
     * Defaults to 0 when the extra is absent; it is sent as the tid string.
     */
    private int type;
    private String typeId;
    private TextView cancelTv;
    private TextView publishTv;
    private CustomRecyclerView recyclerView;
    /**
     * Stays null until the load succeeds; until then the adapter reports zero rows.
     */
    private List<CategoryItem> reasonList;
    private ReportAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        typeId = intent.getStringExtra("typeId");

        setContentView(R.layout.activity_report);

        cancelTv = (TextView)findViewById(R.id.cancel_tv);
        publishTv = (TextView)findViewById(R.id.publish_tv);
        recyclerView = (CustomRecyclerView)findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SpaceItemDecoration(context, 1));
        // The adapter is stored in a field so the load callback can refresh it.
        recyclerView.setAdapter(adapter = new ReportAdapter());

        loadReportTypes();

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        publishTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the first selected reason. The row click handler keeps at most one
                // selected, and a null or empty list falls through to the toast.
                if (reasonList != null && !reasonList.isEmpty()) {
                    for (int i = 0; i < reasonList.size(); i++) {
                        CategoryItem item = reasonList.get(i);
                        if (item.selected) {
                            submitReport(item);
                            return;
                        }
                    }
                }
                ToastHelper.showShortToast(context, "请选择举报原因");
            }
        });
    }

    /**
     * Sends cid, tid and id, with type converted to a decimal string (3 becomes "3"). The screen
     * finishes only in the success callback.
     */
    private void submitReport(CategoryItem item) {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair("cid", item.categoryId));
        params.add(new Pair("tid", type+""));
        params.add(new Pair("id", typeId));

        ApiClient.request(context,
                UrlBuilder.build(context, "report/illegal"), params,
                new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse response) {
                        ToastHelper.showShortToast(context, "举报成功!");
                        ReportActivity.this.finish();
                    }
                });

    }

    private void loadReportTypes() {
        // The reason-type request is sent with no parameters.
        List<Pair<String, String>> params = new ArrayList();

        ApiClient.request(context,
                UrlBuilder.build(context, "report/illegal/type"), params,
                new ApiClient.ApiCallback<CategoryOptionsResponse>(CategoryOptionsResponse.class) {
                    @Override
                    public void onSuccess(Context context, CategoryOptionsResponse response) {
                        // Replaces the list wholesale, so the selected flags start out as the
                        // response set them.
                        reasonList = response.categories;
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Supplies LoadMoreAdapter with the data rows, their count and their view holders, reading
     * reasonList directly rather than keeping its own copy.
     */
    private class ReportAdapter extends LoadMoreAdapter {

        private class ReasonViewHolder extends RecyclerView.ViewHolder {
            public TextView reasonText;
            public ImageView selectedIcon;
            public ReasonViewHolder(View view) {
                super(view);
                reasonText = (TextView)view.findViewById(R.id.report_reason_tv);
                selectedIcon = (ImageView)view.findViewById(R.id.report_selected_iv);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a row that is already selected does nothing. Otherwise the loop
                        // marks only pos as selected; for example, pos 2 in four rows gives false,
                        // false, true, false.
                        int pos = getAdapterPosition();
                        if (!reasonList.get(pos).selected) {
                            for (int i = 0; i < reasonList.size(); i++) {
                                reasonList.get(i).selected = i == pos;
                            }
                            ReportAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new ReasonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_report_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            CategoryItem item = reasonList.get(position);
            ReasonViewHolder vh = (ReasonViewHolder)holder;
            vh.reasonText.setText(item.categoryName);
            // GONE removes the icon from the layout, not just from view, for unselected rows.
            vh.selectedIcon.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getDataCount() {
            // Returns zero while reasonList is still null, so nothing is bound before the load
            // completes.
            return reasonList == null ? 0 : reasonList.size();
        }
    }
}
