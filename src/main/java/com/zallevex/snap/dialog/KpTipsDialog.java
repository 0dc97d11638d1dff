/*
 * Shows a full-screen translucent dialog with one centred line of white text on a dark backdrop.
 * Tapping it dismisses the fragment, and the dismiss listener, if one was set, is told afterwards.
 */
package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The first-time tip of the quick-snap player: a tap on the screen plays the next snap. A tap
 * anywhere closes it.
 */
public class KpTipsDialog extends DialogFragment {

    private DialogInterface.OnDismissListener dismissListener;

    public static KpTipsDialog newInstance() {
        return new KpTipsDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent, title-less theme lets the text view fill the window while the screen
        // behind shows through the 0xb3000000 backdrop, whose alpha is 0xb3 out of 0xff.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        TextView tipsView = new TextView(getActivity());
        tipsView.setText("轻触屏幕，播放下一个快拍");
        tipsView.setTextSize(18);
        tipsView.setTextColor(Color.WHITE);
        tipsView.setGravity(Gravity.CENTER);
        tipsView.setBackgroundColor(0xb3000000);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(tipsView);
        return dialog;
    }

    /**
     * The host sets this after newInstance; it is a plain field and is not part of the arguments.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This is called for every dismissal, whether by the tap or the back key.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
