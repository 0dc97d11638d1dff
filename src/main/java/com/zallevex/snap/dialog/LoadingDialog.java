package com.zallevex.snap.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog for downloads, trimming, transcoding and publishing. It starts as a 0-100 bar;
 * callers that only wait switch it to the spinner style.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        // A 0-100 bar, so callers can pass a percentage straight to setProgress.
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setMax(100);
        setCanceledOnTouchOutside(false);
    }
}
