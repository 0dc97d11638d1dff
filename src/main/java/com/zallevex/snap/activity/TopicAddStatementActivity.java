/*
 * Explains theme submission on a static screen. When a non-empty snap_id extra is present, it also
 * shows a submit button that returns that snap_id and the bind flag (default true) to the caller
 * with RESULT_OK.
 */
package com.zallevex.snap.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zallevex.snap.R;
import ui.statusbar.StatusBarUtils;

public class TopicAddStatementActivity extends BaseActivity {

    private Button submitButton;
    private String snapId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        snapId = intent.getStringExtra("snap_id");
        setContentView(R.layout.activity_topic_add_statement);

        submitButton = findViewById(R.id.submit_btn);
        // With no snap there is nothing to submit, so a null or empty snap_id hides the button and
        // the screen is read-only.
        submitButton.setVisibility(snapId != null && !snapId.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("snap_id", getIntent().getStringExtra("snap_id"))
                        .putExtra("bind", getIntent().getBooleanExtra("bind", true)));
                finish();
            }
        });

        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#161820"));

    }
}
