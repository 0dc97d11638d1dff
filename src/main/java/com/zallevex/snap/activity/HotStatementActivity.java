/*
 * Lets the user submit the snap passed in as the snap_id extra to the flow/stream/save endpoint,
 * and finishes with RESULT_OK once the success callback runs.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.Button;

import com.zallevex.snap.R;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

public class HotStatementActivity extends BaseActivity {
    private String snapId;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        snapId = getIntent().getStringExtra("snap_id");
        setContentView(R.layout.activity_hot_statement);

        submitButton = (Button) findViewById(R.id.submit_btn);
        // Without a snap id there is nothing to submit, so the button is hidden when the extra is
        // missing or empty.
        submitButton.setVisibility(snapId == null || snapId.isEmpty() ? View.GONE : View.VISIBLE);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStatement();
            }
        });

        ui.statusbar.StatusBarUtils.setColor(activity, Color.parseColor("#161820"));
    }

    private void submitStatement() {
        List<Pair<String, Object>> params = new ArrayList<>();
        // This is reached only through the button, which is shown only when snapId is non-empty.
        params.add(new Pair<String, Object>("snap_id", snapId));

        ApiClient.post(activity, UrlBuilder.build(activity, "flow/stream/save"), params,
                new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {
                    @Override
                    public void onSuccess(Context context, BaseResponse r) {
                        // RESULT_OK tells the launching activity that the submission succeeded
                        // before this screen closes.
                        setResult(RESULT_OK);
                        finish();
                    }
                });

    }
}
