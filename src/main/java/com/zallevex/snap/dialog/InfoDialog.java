/*
 * Takes an HTML string from the arguments and shows it in a padded TextView inside an alert. The
 * alert has one confirm button, which only closes it.
 */
package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.zallevex.snap.util.DensityUtils;

/**
 * Shows a message written in HTML: its <br/> breaks become lines and its links can be tapped.
 */
public class InfoDialog extends DialogFragment {

    private String message;

    public static InfoDialog newInstance(String htmlMessage) {
        InfoDialog fragment = new InfoDialog();
        Bundle args = new Bundle();
        args.putString("message", htmlMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, message stays null, and onCreateDialog then shows empty text.
            message = getArguments().getString("message");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView messageView = new TextView(getActivity());
        int padding = DensityUtils.dp2px(getActivity(), 20.0f);
        // The padding is 20dp on the left, top and right, and zero at the bottom.
        messageView.setPadding(padding, padding, padding, 0);
        messageView.setText(Html.fromHtml(message == null ? "" : message));
        // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps; without it
        // they would show but do nothing.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        // A button with a null listener still closes the dialog when pressed.
        return new AlertDialog.Builder(getActivity())
                .setView(messageView)
                .setPositiveButton("确定", null)
                .create();
    }
}
