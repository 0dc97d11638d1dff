/*
 * Builds the menu in code. newInstance stores the items and tag as arguments and onCreate reads
 * them back. onCreateView lays out one full-width row per item. onCreateDialog and onResume turn
 * the window into a transparent, full-width sheet at the bottom. Taps go to a listener found in
 * onAttach and cleared in onDetach. An optional dismiss listener, set after construction, hears
 * every close.
 */
package com.zallevex.snap.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallevex.snap.R;
import com.zallevex.snap.util.DensityUtils;

/**
 * A menu of text items at the bottom of the screen. A tap on an item reports its position and the
 * menu tag given to newInstance, then closes the menu; the host tells its menus apart by that tag.
 */
public class BottomMenuDialog extends DialogFragment {

    private String[] items;
    private String menuTag;
    private OnMenuItemClickListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * The items and tag go into the arguments so they are restored when the framework recreates
     * the fragment.
     */
    public static BottomMenuDialog newInstance(String[] items, String tag) {
        BottomMenuDialog fragment = new BottomMenuDialog();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        args.putString("tag", tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be made through newInstance: without arguments, items stays null, and
        // onCreateView reads items.length.
        if (getArguments() != null) {
            items = getArguments().getStringArray("items");
            menuTag = getArguments().getString("tag");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size is set on each resume, once the view is in place, so the sheet spans the
        // screen's width and is only as tall as its rows.
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setBackgroundColor(Color.parseColor("#e5e5e5"));
        // Each row is 50dp, converted for the screen's density; at a density of 3 that is 150px.
        int itemHeight = DensityUtils.dp2px(context, 50.0f);
        for (int i = 0; i < items.length; i++) {
            // This final copy of the loop index gives each row's click listener its own position
            // to report.
            final int position = i;
            TextView itemView = new TextView(context);
            itemView.setText(items[i]);
            itemView.setTextSize(16);
            itemView.setTextColor(Color.parseColor("#333333"));
            itemView.setGravity(Gravity.CENTER);
            itemView.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            // A 1px line between items; the last one, the cancel item, sits 6dp apart.
            if (i > 0) {
                // With four items, rows 1 and 2 get a 1px top margin and row 3 gets 6dp, and the
                // grey layout background shows through these gaps. A single item gets no margin.
                params.topMargin = i == items.length - 1 ? DensityUtils.dp2px(context, 6.0f) : 1;
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position, menuTag);
                    }
                    // The menu closes after every tap, even when no listener is attached.
                    dismiss();
                }
            });
            menuLayout.addView(itemView, params);
        }
        return menuLayout;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so they are set here on the
        // fresh dialog. The transparent background leaves only the rows visible.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AppDialogAnimationBottom);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A menu shown from a fragment's child manager reports to that fragment, any other to the
        // activity.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            // A parent fragment takes priority over the activity. Whichever host shows the menu
            // must implement OnMenuItemClickListener, or this cast throws ClassCastException.
            listener = (OnMenuItemClickListener) parentFragment;
        } else {
            listener = (OnMenuItemClickListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This listener is a plain field, not an argument, so it belongs only to the current fragment
     * instance.
     */
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs after the fragment's own dismiss handling, however the dialog was closed.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    public interface OnMenuItemClickListener {

        void onItemClick(int position, String tag);

    }
}
