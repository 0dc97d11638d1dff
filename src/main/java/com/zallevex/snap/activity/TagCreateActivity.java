/*
 * A form that creates a tag from a name of up to 14 characters and a description of up to 80. It
 * posts both to tag/create and returns the new tag to the caller with isNew true. For error code
 * "3001" it parses the error body as a TagResponse and offers a dialog that returns the tag from
 * that body with isNew false; other errors go to the base callback. The name is prefilled from the
 * "tag_name" extra, and the clear button is visible only while the name is non-empty.
 */
package com.zallevex.snap.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import ui.statusbar.StatusBarUtils;

import com.zallevex.snap.R;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;
import com.zallevex.snap.model.TagResponse;
import com.zallevex.snap.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class TagCreateActivity extends BaseActivity {
    private EditText nameEdit;
    private ImageButton clearButton;
    private EditText descEdit;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_create);

        nameEdit = (EditText) findViewById(R.id.tag_name);
        clearButton = (ImageButton) findViewById(R.id.clear_tag_name);
        descEdit = (EditText) findViewById(R.id.tag_desc_tv);
        confirmButton = (Button) findViewById(R.id.confirm);

        // Hidden at first; the name watcher shows it once text exists, including the prefill
        // below.
        clearButton.setVisibility(View.GONE);
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        descEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                clearButton.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        descEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // The length filter caps the text at 80, so this fires when the cap is reached.
                if (text.length() == 80) {
                    ToastHelper.showShortToast(context, "\u6700\u591a80\u4e2a\u5b57\u54e6\uff5e");
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameEdit.setText("");
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTag();
            }
        });

        // Set after the watchers are attached so a prefilled name shows the clear button; a
        // missing extra gives setText(null), which leaves the field empty.
        nameEdit.setText(getIntent().getStringExtra("tag_name"));

        StatusBarUtils.setStatusBarColor(context, Color.parseColor("#161820"));
    }

    private void submitTag() {
        final String tagName = nameEdit.getText().toString().trim();
        String description = descEdit.getText().toString().trim();
        // An empty trimmed name shows a toast and sends nothing; the description may be empty and
        // is still sent.
        if (tagName.isEmpty()) {
            ToastHelper.showShortToast(context, "\u8bf7\u8f93\u5165\u6311\u6218");
        } else {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("tag_name", tagName));
            params.add(new Pair<>("description", description));
            ApiClient.post(context, UrlBuilder.build(context, "tag/create"), params, new ApiClient.ApiCallback<TagResponse>(TagResponse.class) {
                @Override
                public void onSuccess(Context context, TagResponse tagResponse) {
                    setResult(RESULT_OK, new Intent().putExtra("tag", tagResponse.data).putExtra("isNew", true));
                    finish();
                }

                @Override
                public void onError(Context context, ApiClient.ApiError apiError) {
                    if ("3001".equals(apiError.code)) {
                        // The error JSON is read as the same response type as a success, so
                        // response.data holds the tag the dialog returns.
                        final TagResponse response = ApiClient.getGson().fromJson(apiError.json, TagResponse.class);
                        AlertDialog.Builder builder = new AlertDialog.Builder(TagCreateActivity.this.context);
                        builder.setTitle("\u8be5\u6311\u6218\u5df2\u5b58\u5728");
                        builder.setMessage("\u4f60\u521b\u5efa\u7684\u6311\u6218\u5df2\u6709\u4eba\u521b\u5efa\u4e86\uff0c\u662f\u5426\u7acb\u5373\u53c2\u4e0e\uff1f");
                        builder.setPositiveButton("\u7acb\u5373\u53c2\u4e0e", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                setResult(RESULT_OK, new Intent().putExtra("tag", response.data).putExtra("isNew", false));
                                dialogInterface.dismiss();
                                finish();
                            }
                        });
                        builder.setNegativeButton("\u8fd4\u56de", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        // Not cancelable, so only the two buttons close it; the negative one just
                        // dismisses and leaves the form open.
                        builder.setCancelable(false);
                        // The response can arrive after the activity is finishing, when showing a
                        // dialog is skipped.
                        if (!isFinishing()) {
                            builder.create().show();
                        }
                    } else {
                        super.onError(context, apiError);
                    }
                }
            });
        }
    }
}
