package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Tells a user without import rights that videos carrying another app's watermark are not
 * accepted.
 */
public class ThirdImportInfoDialog extends DialogFragment {

    public static ThirdImportInfoDialog newInstance() {
        return new ThirdImportInfoDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This is the same plain alert as ThirdImportDialog, with different text. A null button
        // listener only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle("水印说明")
                .setMessage("带有其他平台水印的视频无法通过审核，请导入自己拍摄的无水印视频。")
                .setPositiveButton("知道了", null)
                .create();
    }
}
