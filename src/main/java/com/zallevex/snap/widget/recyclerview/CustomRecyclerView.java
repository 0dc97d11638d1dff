/*
 * Extends RecyclerView so that reaching the bottom of the list, either by scrolling down or by an
 * upward swipe, requests more data, and so that a leftward swipe at the right edge notifies a
 * right-swipe listener. Both bottom paths go through loadMore, which posts message 0 to a handler.
 * The handler casts the attached adapter to LoadMoreAdapter and acts only when the footer is shown
 * in the HAS_MORE state: it switches the footer to LOADING and then calls the loading listener.
 * While the state stays LOADING, repeated bottom events cannot fire onLoad again.
 */
package com.zallevex.snap.widget.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class CustomRecyclerView extends RecyclerView {

    private OnLoadingListener loadingListener;
    private OnRightListener rightListener;

    /**
     * Coordinates of the latest ACTION_DOWN and ACTION_UP, and the down-minus-up deltas; a
     * positive deltaY means the finger moved up, and a positive deltaX means it moved left.
     */
    private float downX = 0;
    private float downY = 0;
    private float upX = 0;
    private float upY = 0;
    private float deltaX = 0;
    private float deltaY = 0;

    /**
     * The handler keeps only a weak reference to this view, and load requests pass through its
     * message queue rather than running inside the touch or scroll callback.
     */
    private Handler handler = new LoadMoreHandler(this);

    public CustomRecyclerView(Context context) {
        super(context);
        initScrollListener();
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
        }

        if (e.getAction() == MotionEvent.ACTION_UP) {
            upX = e.getX();
            upY = e.getY();

            // An upward swipe must travel more than 10 pixels and more than twice its horizontal
            // movement; for example, down (100,500) and up (120,300) give deltaY 200, which is
            // above 10 and above 40.
            deltaY = downY -upY;
            deltaX = downX - upX;

            //从下往上滑
            if (deltaY > 10 && deltaY > Math.abs(upX - downX) * 2 ) {
                // Direction 1 asks whether the content can still scroll down, so false means the
                // list already sits at its bottom edge; this also covers lists too short to scroll
                // at all.
                if  (!ViewCompat.canScrollVertically(this, 1))
                    onReachBottom();
            }

            //从右往左滑
            if (deltaX > 10 && deltaX > Math.abs(upY - downY) * 2 ) {
                // The same test for leftward swipes: more than 10 pixels, more than twice the
                // vertical movement, and the list cannot scroll any further right.
                if  (!ViewCompat.canScrollHorizontally(this, 1))
                    onSwipeRight();
            }
        }

        // Detection only observes the gesture; every event still reaches RecyclerView's normal
        // touch handling.
        return super.onTouchEvent(e);
    }

    private void initScrollListener() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scroll deltas are checked, so scrolling back up near the bottom
                // never requests a load.
                if (dy > 0) {
                    if (!ViewCompat.canScrollVertically(recyclerView, 1)) {
                        onReachBottom();
                    }
                }

            }
        });

    }

    private void onReachBottom() {
        loadMore();
    }

    private void onSwipeRight() {
        if (rightListener != null)
            rightListener.onRightSwipe();
    }

    /**
     * Public, so callers can request a load directly; such requests pass the same adapter-state
     * check as gestures.
     */
    public void loadMore() {
        handler.sendEmptyMessage(0);
    }

    public void setOnLoadingListener(OnLoadingListener listener) {
        this.loadingListener = listener;
    }

    public void setOnRightListener(OnRightListener listener) {
        this.rightListener = listener;
    }


    private static class LoadMoreHandler extends Handler {

        private WeakReference<CustomRecyclerView> viewRef;

        public LoadMoreHandler(CustomRecyclerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 0) {
                CustomRecyclerView recyclerView = viewRef.get();
                // The adapter must be a LoadMoreAdapter, because the cast is unconditional.
                LoadMoreAdapter adapter = (LoadMoreAdapter) recyclerView.getAdapter();
                // Setting LOADING before calling onLoad makes later scroll or swipe events fail
                // this HAS_MORE check until the adapter state is changed again.
                if (adapter.isLoadMoreShown() && adapter.loadState == LoadMoreAdapter.LoadState.HAS_MORE) {
                    adapter.setLoadState(LoadMoreAdapter.LoadState.LOADING);

                    if (recyclerView.loadingListener != null)
                        recyclerView.loadingListener.onLoad();
                }
            }
        }
    }

    public interface OnLoadingListener {
        void onLoad();
    }


    public interface OnRightListener {
        void onRightSwipe();
    }

}
