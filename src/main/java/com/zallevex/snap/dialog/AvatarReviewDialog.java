/*
 * Shows a one-item list dialog; tapping the item calls onSave on the activity the fragment is
 * attached to. The listener is held only between onAttach and onDetach.
 */
package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * The long-press menu of the avatar screen; its one item asks the host activity to save the image.
 */
public class AvatarReviewDialog extends DialogFragment {

    private SaveListener listener;

    public static AvatarReviewDialog newInstance() {
        return new AvatarReviewDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(new String[]{"保存图片"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is null once the fragment is detached, and this check keeps
                        // a tap that arrives then from failing.
                        if (listener != null) {
                            listener.onSave();
                        }
                    }
                })
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException at attach time if the activity does not implement
        // SaveListener, so every host activity must implement it.
        listener = (SaveListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface SaveListener {

        void onSave();

    }
}
