/*
 * Gives a ViewPager its PlayFragment pages and reuses fragments. A page that leaves is detached
 * and queued, and a page that enters takes the oldest queued fragment with fresh arguments before
 * a new one is created. Every add, attach and detach between startUpdate and finishUpdate goes
 * into one lazily opened transaction, which finishUpdate commits at once. setPrimaryItem tracks
 * the shown fragment and moves menu visibility and the user-visible hint to it; no page state is
 * saved.
 */
package com.zallevex.snap.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zallevex.snap.model.Snap;

import java.util.LinkedList;
import java.util.List;

/**
 * ViewPager的PlayFragment适配器，复用已分离的PlayFragment。
 */
public class PlayPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction = null;
    private PlayFragment currentFragment = null;
    /**
     * Queue of reusable fragments: destroyItem appends to the tail and instantiateItem takes from
     * the head.
     */
    private LinkedList<PlayFragment> detachedFragments = new LinkedList<>();
    private List<Snap> snaps = null;
    /**
     * Set from the constructor's enableLoadMore and passed to every page as "from_home".
     */
    private boolean fromHome = false;

    public PlayPagerAdapter(FragmentManager fragmentManager, List<Snap> snaps, boolean enableLoadMore) {
        this.fragmentManager = fragmentManager;
        this.snaps = snaps;
        this.fromHome = enableLoadMore;
    }

    public PlayFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getCount() {
        return snaps == null ? 0 : snaps.size();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added to the container by its id, so a pager without an id cannot host
        // them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Opened by the first change in an update batch and shared by the rest of the batch until
        // finishUpdate.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // Reuse a detached fragment if there is one.
        PlayFragment fragment = null;

        if (detachedFragments.size() > 0) {
            fragment = detachedFragments.removeFirst();
        }

        if (fragment != null) {
            Log.v(PlayPagerAdapter.TAG, "Attaching item #" + position + ": f=" + fragment);
            // A reused fragment gets a new bundle with the same values newInstance receives,
            // through refreshArguments, and is then attached again rather than added.
            Bundle arguments = new Bundle();
            arguments.putParcelable("snap", snaps.get(position));
            arguments.putInt("position", position);
            arguments.putBoolean("from_home", fromHome);
            fragment.refreshArguments(arguments);
            transaction.attach(fragment);
        } else {
            fragment = PlayFragment.newInstance(snaps.get(position), position, fromHome);
            Log.v(PlayPagerAdapter.TAG, "Adding item #" + position + ": f=" + fragment);
            transaction.add(container.getId(), fragment);
        }

        // Pages built off-screen start hidden; only setPrimaryItem makes a page visible.
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Log.v(PlayPagerAdapter.TAG, "Detaching item #" + position + ": f=" + object
                + " v=" + ((Fragment) object).getView());

        // Detaching keeps the fragment in the manager, so it can be attached again later for
        // another position.
        detachedFragments.addLast((PlayFragment) object);
        transaction.detach((PlayFragment) object);
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, so restoreState receives no data and pages are rebuilt from the list.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        PlayFragment fragment = (PlayFragment) object;
        // Acts only when the primary page changes; the previous page loses its menu and hint
        // before the new one gains them.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Runs the batch synchronously; allowing state loss lets it run even after the host's
            // state has been saved.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its fragment, matched through the fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    private static final String TAG = "PlayFragmentPagerAdapte";
}
