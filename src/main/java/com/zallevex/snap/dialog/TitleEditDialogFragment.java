/*
 * Bottom dialog for editing a snap's title, including @-mentions of other users. The snap arrives
 * as a parcelable argument; its title is parsed into mention spans for editing, and on confirm the
 * spans are turned back into markup and posted with the mentioned user ids. Picking a user happens
 * in a separate activity whose result is inserted by onActivityResult: request 3 comes from typing
 * "@", request 4 from the @ button. The host fragment or activity receives the saved markup
 * through TitleListener.
 */
package com.zallevex.snap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.AtSelectActivity;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.Snap;
import com.zallevex.snap.model.UserInfo;
import com.zallevex.snap.mention.AtMentionWatcher;
import com.zallevex.snap.mention.MentionSpan;
import com.zallevex.snap.text.filter.NoNewlineInputFilter;
import com.zallevex.snap.util.MentionUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑监拍标题
 */

public class TitleEditDialogFragment extends DialogFragment {

    private TitleListener listener;
    private EditText titleInput;
    private TextView wordCountView;
    private Snap snap;

    public static TitleEditDialogFragment newInstance(Snap snap) {
        TitleEditDialogFragment fragment = new TitleEditDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("snap", snap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            snap = getArguments().getParcelable("snap");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // Full width with the height of its content, reapplied on every resume.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_snap_title_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleInput = (EditText) view.findViewById(R.id.title);
        wordCountView = (TextView) view.findViewById(R.id.title_word_count);
        // Caps the title at 100 characters and applies NoNewlineInputFilter; the same 100 is used
        // by the counter and the mention checks below.
        titleInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100), new NoNewlineInputFilter() });

        AtMentionWatcher watcher = new AtMentionWatcher(titleInput) {

            @Override
            protected void onAtTyped() {
                startActivityForResult(new Intent(getActivity(), AtSelectActivity.class), 3);
            }

            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // E.g. a 12-character title shows 12/100; the "@name" text of mentions counts
                // toward the length.
                wordCountView.setText(String.format("%d/%d", s.toString().length(), 100));
            }
        };
        // Added before setText so the counter is filled in for the existing title.
        titleInput.addTextChangedListener(watcher);
        titleInput.setText(MentionUtils.parseMentions(getActivity(), snap.title));

        view.findViewById(R.id.at).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), AtSelectActivity.class), 4);
            }
        });

        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 treats the character before the cursor as the typed "@" and replaces it with
        // "@name", growing the text by name.length(), which is why this limit check adds no extra
        // 1.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            UserInfo userInfo = data.getParcelableExtra("user");
            final String name = userInfo.name;
            final String userId = userInfo.id;

            int inputLen = titleInput.getText().length();
            if (name.length() + inputLen > 100) {
                ToastHelper.showLongToast(getActivity(), "最多100个字哦～");
                return;
            }
            // 删除@
            int cursor = titleInput.getSelectionStart();
            // E.g. "hi @" with the cursor at 4 becomes "hi @Tom" by replacing indexes 3 to 4.
            titleInput.getText().replace(cursor - 1, cursor, "@" + name);

            // 加上链接
            int start = cursor - 1;
            int end = start + name.length() + 1;
            // The span runs from the "@" through the name, 3 to 7 in the example; the bound check
            // keeps it inside the text.
            if (end <= titleInput.getText().length()) {
                titleInput.getText().setSpan(new MentionSpan(getActivity(), userId, name), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            UserInfo userInfo = data.getParcelableExtra("user");
            final String name = userInfo.name;
            final String userId = userInfo.id;

            int inputLen = titleInput.getText().length();
            if (name.length() + inputLen + 1 > 100) {
                ToastHelper.showLongToast(getActivity(), "最多100个字哦～");
                return;
            }
            int cursor = titleInput.getSelectionStart();
            titleInput.getText().insert(cursor, "@" + name);

            // 加上链接
            int start = cursor;
            int end = start + name.length() + 1;
            // E.g. cursor 0 and name "Tom" gives a span from 0 to 4.
            titleInput.getText().setSpan(new MentionSpan(getActivity(), userId, name), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AppDialogAnimationBottom);
        // Done in onCreateDialog because window features must be requested before DialogFragment
        // sets the content view.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // Parent fragment first, otherwise the activity; the cast throws ClassCastException if
            // that host lacks TitleListener.
            listener = (TitleListener) parentFragment;
        } else {
            listener = (TitleListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void submit() {
        // Mentions are turned into markup first, and the mentioned ids are extracted from that
        // same markup and sent as JSON in the remind field.
        final String title = MentionUtils.spansToMarkup(titleInput.getEditableText());
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("snap_id", snap.snapId));
        params.add(new Pair<>("snap_avatar", snap.avatarUrl));
        params.add(new Pair<>("snap_title", title));
        params.add(new Pair<>("remind", ApiClient.gson().toJson(MentionUtils.extractMentionIds(title))));
        ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "snap/modify"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {

            @Override
            public void onSuccess(Context context, BaseResponse response) {
                ToastHelper.showShortToast(context, "保存成功");
                // The listener gets the markup string that was sent, not the plain text, and the
                // dialog closes only after the server accepts it.
                if (listener != null) {
                    listener.onTitleSaved(title);
                }
                dismiss();
            }
        });
    }

    public interface TitleListener {

        void onTitleSaved(String title);

    }
}
