/*
 * Bottom-anchored dialog that edits a track's title. The track comes in through the arguments and
 * the text box is preloaded with its title and capped in length. Confirm posts the track id and
 * the new text to "track/modify"; cancel closes the dialog without a request. On success the host,
 * found in onAttach as the parent fragment or else the activity, gets the new title through
 * TitleEditListener and the dialog closes. The listener is cleared in onDetach, so an answer that
 * arrives later only toasts and dismisses.
 */
package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.model.BaseResponse;
import com.zallevex.snap.model.Track;
import com.zallevex.snap.text.filter.NoNewlineInputFilter;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.util.net.ApiClient;
import com.zallevex.snap.util.net.UrlBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑音乐标题
 *
 * The track form of TitleEditDialogFragment, on the same layout, without mentions.
 */
public class TitleEditDialog extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach; it is null-checked before use because the network
     * answer can arrive after detach.
     */
    private TitleEditListener listener;
    private EditText titleInput;
    private TextView wordCountView;
    /**
     * Read from the "track" argument in onCreate; onViewCreated and submit dereference it, so the
     * dialog must be made through newInstance.
     */
    private Track track;

    public static TitleEditDialog newInstance(Track track) {
        TitleEditDialog fragment = new TitleEditDialog();
        Bundle args = new Bundle();
        args.putParcelable("track", track);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            track = getArguments().getParcelable("track");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stretches the dialog to the full screen width, with its height wrapping the content.
        Window window = getDialog().getWindow();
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
        // Allows at most 100 characters and no line breaks; this 100 must match the limit printed
        // by the counter below.
        titleInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100), new NoNewlineInputFilter() });
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                wordCountView.setText(String.format("%d/%d", s.toString().length(), 100));
            }
        });
        // Runs after the watcher is added, so afterTextChanged fills the counter for the preloaded
        // title: a 12-character title shows "12/100".
        titleInput.setText(track.title);
        // A track title has no mentions, so the "@" button is not offered.
        view.findViewById(R.id.at).setVisibility(View.GONE);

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

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AppDialogAnimationBottom);
        // requestFeature must come before the dialog gets its content view, which DialogFragment
        // sets only after this method returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.BOTTOM);
        // With a transparent window background, only the inflated layout's own background is
        // drawn.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TitleEditListener, or the cast throws ClassCastException while
        // attaching; a parent fragment is used in preference to the activity.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            listener = (TitleEditListener) parentFragment;
        } else {
            listener = (TitleEditListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void submit() {
        // Captured before the request, so the listener gets exactly the text that was sent even if
        // the box changes while waiting.
        final String title = titleInput.getText().toString();
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(new Pair<>("track_id", track.trackId));
        params.add(new Pair<>("track_title", title));
        // Only success is handled here; a failed request falls to ApiCallback's default, which
        // toasts the error and leaves the dialog open for another try.
        ApiClient.post(getActivity(), UrlBuilder.build(getActivity(), "track/modify"), params, new ApiClient.ApiCallback<BaseResponse>(BaseResponse.class) {

            @Override
            public void onSuccess(Context context, BaseResponse response) {
                ToastHelper.showShortToast(context, "保存成功");
                if (listener != null) {
                    listener.onTitleEdited(title);
                }
                dismiss();
            }
        });
    }

    public interface TitleEditListener {

        void onTitleEdited(String title);

    }
}
