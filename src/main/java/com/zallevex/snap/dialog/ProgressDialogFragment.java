/*
 * Modal progress dialog shown while a snap is published, with an optional message passed through
 * the arguments. If the host activity implements DismissCallback it is told when the dialog is
 * cancelled and when it is dismissed; otherwise these events go unreported.
 */
package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Window;

/**
 * 发布监拍时显示进度条
 */

public class ProgressDialogFragment extends DialogFragment {

    private String message;
    private ProgressDialog progressDialog;
    private DismissCallback listener;

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        // A null message stores no arguments; onCreateDialog then uses the default text, as it
        // also does for an empty string.
        if (message != null) {
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            message = getArguments().getString("message");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message == null || message.isEmpty() ? "发布中.." : message);
        progressDialog.setCanceledOnTouchOutside(false);
        // Requested before the dialog is shown, since a window feature cannot be requested once
        // its content exists.
        progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return progressDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is accepted here rather than causing a cast failure.
        if (context instanceof DismissCallback) {
            this.listener = (DismissCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel such as the back key is followed by a dismiss, so the host receives onCancelled
        // and then onDismissed.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    public interface DismissCallback {

        void onCancelled();
        void onDismissed();

    }
}
