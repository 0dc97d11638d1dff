package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Tells a VIP user that videos saved from other apps, watermark included, can be imported here.
 */
public class ThirdImportDialog extends DialogFragment {

    public static ThirdImportDialog newInstance() {
        return new ThirdImportDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No arguments are read. The positive button has a null listener, so tapping it only
        // closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle("导入第三方视频")
                .setMessage("你已开通导入权限，可以导入从抖音、快手等平台保存的视频，水印不影响发布。")
                .setPositiveButton("知道了", null)
                .create();
    }
}
