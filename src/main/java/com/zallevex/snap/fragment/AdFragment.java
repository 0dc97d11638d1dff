/*
 * Shows one advert as a tappable cover image. newInstance stores the Advert as a parcelable
 * argument and onCreate reads it back. onViewCreated loads the cover and wires a click on the
 * whole view that routes by ad.kind. Kind 0 opens tag details, 1 topic details, 2 single playback,
 * 3 user details, and 4 or 5 an external ACTION_VIEW of redirectUrl. Each branch does nothing when
 * its field is null, and any other kind does nothing at all.
 */
package com.zallevex.snap.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallevex.snap.R;
import com.zallevex.snap.activity.PlayActivity;
import com.zallevex.snap.activity.TagDetailsActivity;
import com.zallevex.snap.activity.TopicDetailsActivity;
import com.zallevex.snap.activity.UserDetailsActivity;
import com.zallevex.snap.model.Advert;
import com.zallevex.snap.util.ImageLoader;

public class AdFragment extends Fragment {
    /**
     * Set only in onCreate from the "ad" argument; it stays null if the fragment was created
     * without arguments.
     */
    private Advert ad;

    private ImageView coverView;

    private OnAdInteractionListener listener;

    /**
     * Passing the ad as an argument lets the system restore it whenever it recreates the fragment.
     */
    public static AdFragment newInstance(Advert ad) {
        AdFragment fragment = new AdFragment();
        Bundle args = new Bundle();
        args.putParcelable("ad", ad);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ad = getArguments().getParcelable("ad");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ad, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coverView = (ImageView) view.findViewById(R.id.ad_cover);

        // The cover starts loading as soon as the view exists, before any tap.
        ImageLoader.loadImage(getActivity(), ad.coverUrl, coverView);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps when the fragment was given no "ad" argument.
                if (ad == null) {
                    return;
                }

                switch (ad.kind) {
                    case 0:
                        if (ad.tag != null) {
                            startActivity(new Intent(getActivity(), TagDetailsActivity.class).putExtra("tag", ad.tag));
                        }
                        break;
                    case 1:
                        if (ad.theme != null) {
                            startActivity(new Intent(getActivity(), TopicDetailsActivity.class).putExtra("topic", ad.theme));
                        }
                        break;
                    case 2:
                        if (ad.snap != null) {
                            PlayActivity.startSingle(getActivity(), ad.snap, 0);
                        }
                        break;
                    case 3:
                        if (ad.user != null) {
                            startActivity(new Intent(getActivity(), UserDetailsActivity.class).putExtra("id", ad.user.id));
                        }
                        break;
                    case 4:
                    case 5:
                        // A null or empty URL skips the launch entirely.
                        if (ad.redirectUrl != null && !ad.redirectUrl.isEmpty()) {
                            Uri uri = Uri.parse(ad.redirectUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // queryIntentActivities lists the activities that can handle the
                            // intent. Starting an intent that nothing handles throws
                            // ActivityNotFoundException, so the tap is simply ignored in that
                            // case, for example for a URL scheme no installed app accepts.
                            boolean available = getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
                            if (available) {
                                startActivity(intent);
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only if the host activity implements the interface; otherwise it
        // stays null.
        if (context instanceof OnAdInteractionListener) {
            listener = (OnAdInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to a host it has left.
        listener = null;
    }

    public interface OnAdInteractionListener {
    }
}
