/*
 * Lets the user pick a cover frame for an MP4 clip, optionally attach the device location, and
 * publish the clip through VideoPublisher. A horizontal strip shows seven thumbnails spaced evenly
 * through the clip. Tapping a thumbnail, or dragging a square mark along the cover bar, snaps to
 * one of those slots and decodes that moment in the background as the full cover in coverBitmap.
 * While no location is known, each resume checks permission and listens to GPS and network until
 * the first fix or a five-second timer ends. Confirm builds one publisher whose callbacks switch
 * an overlay between progress and failure with retry, and the shared trimmer is released in
 * onDestroy.
 */
package com.zallevex.snap.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.zallevex.snap.R;
import com.zallevex.snap.model.Tag;
import com.zallevex.snap.util.BitmapUtils;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.VideoPublisher;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTrimmer;
import com.qiniu.pili.droid.shortvideo.PLVideoFrame;

/**
 * 选取封面页面
 */

public class CoverActivity extends BaseActivity {

    /**
     * Request code for the location permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_LOCATION_PERMISSION = 1;

    private TextView composeStatusView;
    private TextView retryView;
    private TextView quitView;
    private ImageView composeFailView;
    private ProgressBar composingBar;
    /**
     * Overlay shown while uploading or after a failure; updateComposeState decides which of its
     * children are visible.
     */
    private RelativeLayout composeLayout;

    /**
     * Opened on the clip in onCreate; used by the thumbnails, the cover loader and the publisher,
     * and destroyed in onDestroy.
     */
    private PLShortVideoTrimmer trimmer;
    private CustomRecyclerView frameRecyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Source length in milliseconds; every slot time is its index over seven times this value.
     */
    private long durationMs;
    private long frameCount;
    private ImageView coverView;
    private View squareMark;
    private ImageView coverBar;
    private Button confirmButton;

    private int type;
    private String title;
    private Tag tag;
    private String mp4Path;
    private boolean isNewTag;
    /**
     * Latest decoded cover, written from the loader's background thread and replaced by each
     * rotate press; null until the first frame arrives.
     */
    private Bitmap coverBitmap;
    private boolean isRecord;
    /**
     * Rotation in degrees added by the rotate button since the current frame was shown; reset to 0
     * when a new frame is shown.
     */
    private int rotation = 0;
    /**
     * Stays null until a fix arrives, and onResume keeps asking for one while it is null.
     */
    private Location location = null;

    private LocationManager locationManager;
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Only the first fix is kept, because updates are removed right after it from both
            // providers.
            CoverActivity.this.location = location;
            stopLocationUpdates();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Runs five seconds in total and does nothing on its one-second ticks; started together with
     * the location updates.
     */
    private CountDownTimer locationTimer = new CountDownTimer(5 * 1000, 1000) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // Timeout: give up waiting, but keep a location that has already arrived
            if (location == null) {
                // Sending null through the listener leaves location null and removes the updates,
                // ending the search.
                locationListener.onLocationChanged((Location) null);
            }
        }
    };

    /**
     * Null until the first confirm; after that the same publisher is reused by later confirms and
     * by retry.
     */
    private VideoPublisher publishTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults when an extra is absent: IS_RECORD true, TYPE -1, IS_NEW_TAG false.
        isRecord = getIntent().getBooleanExtra("IS_RECORD", true);
        type = getIntent().getIntExtra("TYPE", -1);
        title = getIntent().getStringExtra("TITLE");
        tag = getIntent().getParcelableExtra("TAG_TAG");
        mp4Path = getIntent().getStringExtra("MP4_PATH");
        isNewTag = getIntent().getBooleanExtra("IS_NEW_TAG", false);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cover);

        composeLayout = (RelativeLayout) findViewById(R.id.compose_rl);
        composingBar = (ProgressBar) findViewById(R.id.composing_pb);
        composeFailView = (ImageView) findViewById(R.id.compose_fail_iv);
        composeStatusView = (TextView) findViewById(R.id.compose_status_tv);
        retryView = (TextView) findViewById(R.id.compose_retry_tv);
        quitView = (TextView) findViewById(R.id.compose_quit_tv);

        //防避遮盖层误点击
        composeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (publishTask != null) {
                    // Retry does nothing if no publisher has been created yet.
                    publishTask.uploadMedia();
                }
            }
        });

        quitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoverActivity.this.finish();
            }
        });

        // INIT hides the overlay so the picker is usable at start.
        updateComposeState(ComposeState.INIT);

        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another publish; the failure and published
                // callbacks enable it again.
                confirmButton.setEnabled(false);
                publish();
            }
        });

        findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coverBitmap != null) {
                    // Each press turns the current cover by 270 degrees, so rotation steps 0, 270,
                    // 180, 90 and back to 0; nothing happens before a frame has loaded.
                    coverView.setImageBitmap(coverBitmap = TransformationUtils.rotateImage(coverBitmap, 270));
                    rotation = (rotation + 270) % 360;
                }
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoverActivity.this.finish();
            }
        });

        // The trimmer is created on the source clip with an output path in the record directory.
        trimmer = new PLShortVideoTrimmer(this, mp4Path, StorageUtils.getRecordDir(this).getPath() + "/edit.mp4");
        durationMs = trimmer.getSrcDurationMs();
        frameCount = trimmer.getVideoFrameCount(false);
        coverView = (ImageView) findViewById(R.id.cover);
        frameRecyclerView = (CustomRecyclerView) findViewById(R.id.frame_recycler_view);
        frameRecyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        frameRecyclerView.setAdapter(new FrameAdapter());
        squareMark = findViewById(R.id.square_mark);
        coverBar = (ImageView) findViewById(R.id.cover_bar);
        coverBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Adding the view's own x turns the touch into parent coordinates, the same space
                // as the strip's getX used by moveSquareMark.
                float x = v.getX() + event.getX();
                moveSquareMark(x);
                if (action == MotionEvent.ACTION_UP) {
                    // The mark follows the finger freely and only settles on a slot when the
                    // finger lifts.
                    snapToFrame();
                }
                return true;
            }
        });
        // Loads the first slot as the initial cover and puts the mark at the left edge.
        seekToFrame(0);
    }

    private void publish() {
        if (publishTask == null) {
            // The publisher takes the cover bitmap and location held at this moment.
            publishTask = new VideoPublisher(activity, trimmer, mp4Path, coverBitmap, isRecord, "" + type, title, tag, location, isNewTag, false) {
                @Override
                public void onUploadStart() {
                    // Each callback maps to an overlay state: upload start shows progress, failure
                    // shows retry and quit.
                    updateComposeState(ComposeState.HANDLING);
                }

                @Override
                public void onPublishFailed() {
                    updateComposeState(ComposeState.FAILURE);
                    confirmButton.setEnabled(true);
                }

                @Override
                public void onPublished() {
                    super.onPublished();
                    confirmButton.setEnabled(true);
                }
            };
        }
        // Called on every confirm, including when the publisher already exists.
        publishTask.generateCover();
    }

    private void moveSquareMark(float x) {
        // The strip is taken as seven squares as wide as it is tall. With the strip at x 20,
        // height 100 and a 100 px mark, left is 70 and right is 670, so a touch at 400 gives a
        // margin of 330.
        float left = frameRecyclerView.getX() + squareMark.getWidth() / 2.0f;
        float right = frameRecyclerView.getX() + frameRecyclerView.getHeight() * 7 - squareMark.getWidth() / 2.0f;
        // x is the touch point in the parent, where the mark's centre goes.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) squareMark.getLayoutParams();
        if (x < left) {
            // The margin counts from the strip's left edge; at the left bound it works out to 0,
            // and at the right bound in the example to 600, which is slot 6.
            params.leftMargin = (int) (left - frameRecyclerView.getX() - squareMark.getWidth() / 2);
        } else if (x > right) {
            params.leftMargin = (int) (right - frameRecyclerView.getX() - squareMark.getWidth() / 2);
        } else {
            params.leftMargin = (int) (x - frameRecyclerView.getX() - squareMark.getWidth() / 2);
        }
        squareMark.setLayoutParams(params);
    }

    private void snapToFrame() {
        float left = frameRecyclerView.getX() + squareMark.getWidth() / 2.0f;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) squareMark.getLayoutParams();
        // right is the mark's current centre, so width below comes out equal to leftMargin.
        float right = frameRecyclerView.getX() + params.leftMargin + squareMark.getWidth() / 2.0f;
        float width = right - left;
        // The slot is the distance from the first slot's centre to the mark's centre, which follows
        // the finger, in mark widths, rounded. With a 100 px mark and a 260 px distance, it rounds 2.6 to slot 3.
        int frameIndex = Math.round(width / squareMark.getWidth());
        // Clamping keeps the index in the seven slots even if the margin lies outside the strip.
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        if (frameIndex > 6) {
            frameIndex = 6;
        }
        seekToFrame(frameIndex);
    }

    private void seekToFrame(int frameIndex) {
        // Out-of-range indexes are ignored, which also covers the -1 that getAdapterPosition
        // returns when a holder has no position.
        if (frameIndex < 0 || frameIndex > 6) {
            return;
        }
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) squareMark.getLayoutParams();
        // Slots are one mark width apart, so with a 100 px mark slot 3 sits at margin 300.
        params.leftMargin = squareMark.getWidth() * frameIndex;
        squareMark.setLayoutParams(params);
        // With a 14000 ms clip, slot 3 seeks to about 6000 ms and slot 6 to about 12000 ms; the
        // last slot is at six sevenths of the clip, never its end.
        long seekPositionMs = (long) (1.0f * frameIndex / 7 * durationMs);
        new AsyncTask<Long, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Long... params) {
                PLVideoFrame frame = trimmer.getVideoFrameByTime(params[0], false);
                // When no frame is found, coverBitmap keeps its previous value and that earlier
                // cover is returned and shown.
                if (frame != null) {
                    Bitmap bitmap = frame.toBitmap();
                    coverBitmap = BitmapUtils.scaleBitmap(bitmap, 540, 0);
                }
                return coverBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showFrame(bitmap);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The placeholder covers the previous frame while the new one decodes.
                coverView.setImageResource(R.drawable.image_default);
            }

            protected void showFrame(Bitmap bitmap) {
                coverView.setImageBitmap(bitmap);
                // A freshly decoded frame is upright, so any earlier rotation no longer applies.
                rotation = 0;
            }
        }.execute(seekPositionMs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location is sought again on every resume until a fix has been stored.
        if (location == null) {
            checkLocationPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trimmer != null) {
            trimmer.destroy();
        }
        // Cancelling the timer and removing the listener stops location callbacks after the screen
        // is gone.
        locationTimer.cancel();
        stopLocationUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION:
                // Only one permission is requested, so only the first result is checked; an empty
                // result counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    stopLocationUpdates();
                }
                break;
        }
    }

    public enum ComposeState {
        INIT, HANDLING, SUCCESS, FAILURE
    }

    private void updateComposeState(ComposeState state) {
        // FAILURE shows the fail icon with retry and quit, HANDLING shows the progress bar, and
        // any other state, which covers INIT and SUCCESS, hides the whole overlay.
        if (state == ComposeState.FAILURE) {
            composeLayout.setVisibility(View.VISIBLE);
            composingBar.setVisibility(View.GONE);
            composeFailView.setVisibility(View.VISIBLE);
            composeStatusView.setText("\u4e0a\u4f20\u5931\u8d25");
            retryView.setVisibility(View.VISIBLE);
            quitView.setVisibility(View.VISIBLE);
        } else if (state == ComposeState.HANDLING) {
            composeLayout.setVisibility(View.VISIBLE);
            composingBar.setVisibility(View.VISIBLE);
            composeFailView.setVisibility(View.GONE);
            composeStatusView.setText("\u6b63\u5728\u4e0a\u4f20...");
            retryView.setVisibility(View.GONE);
            quitView.setVisibility(View.GONE);
        } else {
            composeLayout.setVisibility(View.GONE);
        }
    }

    private void checkLocationPermission() {
        // With both providers off, no permission is asked for and the screen goes on without a
        // location.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            stopLocationUpdates();
            return;
        }

        int permissionCheck = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            // When the system says a rationale should be shown, the screen does not prompt and
            // goes on without location; otherwise the prompt's answer arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                stopLocationUpdates();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
        }
    }

    private void startLocationUpdates() {
        // Permission is checked again here because the calls below require it and this method is
        // also reached from the permission result.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Zero minimum time and distance on both providers so whichever gives a fix first
            // wins; the timer caps the wait at five seconds.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            locationTimer.start();
        }
    }

    private void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    private class FrameAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            return new FrameHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_trim_frame_item, parent, false));
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            final FrameHolder frameHolder = (FrameHolder) holder;
            // Thumbnails use the same index over seven times duration rule as seekToFrame, so slot
            // n in the strip matches cover slot n.
            long positionMs = (long) (1.0f * position / 7 * durationMs);
            // A recycled holder may still show an older thumbnail, so the placeholder is set
            // before loading.
            frameHolder.frameView.setImageResource(R.drawable.image_default);
            new AsyncTask<Long, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Long... params) {
                    PLVideoFrame frame = trimmer.getVideoFrameByTime(params[0], false);
                    if (frame != null) {
                        Bitmap bitmap = frame.toBitmap();
                        // Thumbnails are scaled to 160 here, while the full cover in seekToFrame
                        // is scaled to 540.
                        return BitmapUtils.scaleBitmap(bitmap, 160, 0);
                    } else {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    showThumb(bitmap);
                }

                protected void showThumb(Bitmap bitmap) {
                    if (bitmap == null) {
                        frameHolder.frameView.setImageResource(R.drawable.image_default);
                    } else {
                        frameHolder.frameView.setImageBitmap(bitmap);
                    }
                }
            }.execute(positionMs);
        }

        @Override
        public int getDataCount() {
            // Always seven slots, matching the seven-square width assumed in moveSquareMark and
            // the 0 to 6 clamp in snapToFrame.
            return 7;
        }

        private class FrameHolder extends RecyclerView.ViewHolder {

            public ImageView frameView;

            public FrameHolder(View itemView) {
                super(itemView);
                frameView = (ImageView) itemView.findViewById(R.id.frame);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a thumbnail moves the mark and loads the cover for that slot.
                        seekToFrame(getAdapterPosition());
                    }
                });
            }
        }
    }

}
