/*
 * Shows one full-bleed image page and, for pages created with canJump, a jump button that slides
 * up from the bottom edge once the page is both visible to the user and its activity has been
 * created. The flags activityCreated and visibleToUser record those two conditions because
 * setUserVisibleHint can arrive before or after onActivityCreated, and whichever comes second
 * starts the animation. Leaving the page or destroying its view hides the button again, and
 * destroying the view also clears both flags. Button clicks go to the host activity, which
 * onAttach requires to implement LeadJumpListener.
 */
package com.zallevex.snap.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zallevex.snap.ImageLoader;
import com.zallevex.snap.R;
import com.zallevex.snap.util.DensityUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link com.zallevex.snap.fragment.LeadFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LeadFragment extends Fragment {
    /**
     * Bundle keys read back in onCreate; they must match the keys newInstance writes.
     */
    private static final String ARG_IMG_RES_ID = "img_res_id";
    private static final String ARG_CAN_JUMP = "can_jump";

    private int imageResId;
    private boolean canJump;
    /**
     * Set in onActivityCreated and cleared in onDestroyView; a visible hint only animates while
     * this is true.
     */
    private boolean activityCreated;
    /**
     * Remembers the last visibility hint, so only a change from visible to hidden hides the
     * button.
     */
    private boolean visibleToUser;

    private ImageView leadImage;
    private ImageButton jumpButton;
    /**
     * Host activity, set in onAttach and cleared in onDetach; clicks are dropped while it is null.
     */
    private LeadJumpListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param imgResId image resource shown on this page.
     * @param canJump whether the jump button is shown.
     * @return A new instance of fragment LeadFragment.
     */
    public static LeadFragment newInstance(int imgResId, boolean canJump) {
        LeadFragment fragment = new LeadFragment();
        Bundle args = new Bundle();
        // Values travel in the arguments bundle so the framework can restore them when it
        // recreates the fragment.
        args.putInt(ARG_IMG_RES_ID, imgResId);
        args.putBoolean(ARG_CAN_JUMP, canJump);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: image id 0 and no jump button.
        if (getArguments() != null) {
            imageResId = getArguments().getInt(ARG_IMG_RES_ID);
            canJump = getArguments().getBoolean(ARG_CAN_JUMP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lead, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        leadImage = (ImageView) view.findViewById(R.id.lead_iv);
        ImageLoader.with(this).load(Integer.valueOf(imageResId)).centerCrop().into(leadImage);
        jumpButton = (ImageButton) view.findViewById(R.id.jump_btn);
        // Starts hidden; only startJumpAnimation makes it visible.
        jumpButton.setVisibility(View.INVISIBLE);
        jumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onJump();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
        // The visible hint may have come before the activity existed, so the deferred animation
        // starts here.
        if (visibleToUser) {
            startJumpAnimation();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visibleToUser = true;
            if (activityCreated) {
                startJumpAnimation();
            }
        } else if (visibleToUser) {
            visibleToUser = false;
            hideJumpButton();
        }
    }

    @Override
    public void onDestroyView() {
        hideJumpButton();
        // Clearing both flags makes a recreated view wait again for both conditions before
        // animating.
        activityCreated = false;
        visibleToUser = false;
        super.onDestroyView();
    }

    /**
     * Does nothing unless canJump is set; otherwise it takes one of three paths, depending on
     * whether the root view exists and whether it has been measured.
     */
    private void startJumpAnimation() {
        if (canJump) {
            View view = getView();
            // Without a root view there is nothing to slide in, so the button is just shown in
            // place.
            if (view == null) {
                jumpButton.setVisibility(View.VISIBLE);
            } else if (view.getHeight() == 0) {
                // The root has not been laid out yet, so the slide waits for its first layout.
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removed first so it runs only once; the recheck skips the slide if the
                        // page was hidden or its view replaced in the meantime.
                        v.removeOnLayoutChangeListener(this);
                        if (visibleToUser && getView() == v) {
                            startJumpAnimation();
                        }
                    }
                });
            } else {
                // Slide the button up from the bottom edge by 80dp
                float startY = view.getHeight();
                // Example: with a 1280 px tall root and dp2px returning 160 px, the button starts
                // at Y 1280, just below the visible area, and ends at 1120.
                float endY = startY - DensityUtils.dp2px(getContext(), 80.0F);
                jumpButton.setY(startY);
                jumpButton.setVisibility(View.VISIBLE);
                AccelerateDecelerateInterpolator fastSlowInterpolator = new AccelerateDecelerateInterpolator();
                ObjectAnimator yAnimator = ObjectAnimator.ofFloat(jumpButton, "Y", startY, endY);
                yAnimator.setInterpolator(fastSlowInterpolator);
                // A one-second move that speeds up and then slows down.
                yAnimator.setDuration(1000);
                yAnimator.start();
            }
        }
    }

    /**
     * Puts the button back at the bottom edge while hiding it, so the next slide starts from the
     * same place.
     */
    private void hideJumpButton() {
        if (canJump) {
            View view = getView();
            if (view == null) {
                jumpButton.setVisibility(View.INVISIBLE);
            } else {
                float startY = view.getHeight();
                float endY = startY - DensityUtils.dp2px(getContext(), 80.0F);
                jumpButton.setY(startY);
                jumpButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LeadJumpListener) {
            listener = (LeadJumpListener) context;
        } else {
            // Fails at attach time, so a host without the callback is caught at once rather than
            // on the first click.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Implemented by the host activity to react when the jump button is pressed.
     */
    public interface LeadJumpListener {
        void onJump();
    }

}
