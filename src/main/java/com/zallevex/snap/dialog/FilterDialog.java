/*
 * Asks the host for its filters when the dialog is built and shows their names as a titled list.
 * Tapping a row passes back the name of the filter at that index. The host can be a parent
 * fragment or, if there is none, the activity, and it must implement FilterCallback.
 */
package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.qiniu.pili.droid.shortvideo.PLBuiltinFilter;

/**
 * Lists the recorder's built-in filters, as the host gives them, and hands the picked name back.
 */
public class FilterDialog extends DialogFragment {

    private FilterCallback callback;

    public static FilterDialog newInstance() {
        return new FilterDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onAttach runs before onCreateDialog, so callback is set here. A null array from the host
        // gives an empty list.
        final PLBuiltinFilter[] filters = callback.getFilters();
        String[] names = new String[filters == null ? 0 : filters.length];
        for (int i = 0; i < names.length; i++) {
            // names is filled in the same order as filters, so the tapped position which maps
            // straight to filters[which].
            names[i] = filters[i].getName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("滤镜")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onFilterSelected(filters[which].getName());
                        }
                    }
                })
                .create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // A dialog shown from a fragment's child manager reports to that fragment. Otherwise
            // the cast to the activity throws ClassCastException if the activity lacks
            // FilterCallback.
            callback = (FilterCallback) parentFragment;
        } else {
            callback = (FilterCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    public interface FilterCallback {

        void onFilterSelected(String name);

        PLBuiltinFilter[] getFilters();

    }
}
