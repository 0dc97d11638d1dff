/*
 * Shows a 3-column grid for choosing a new avatar image: the first cell opens the camera and the
 * other cells list device images, newest first, from a MediaStore cursor. Choosing a gallery image
 * or taking a photo sends its file path to `ImageCropActivity`. The cropped path comes back and is
 * returned to the caller under the extra "path". Permission requests use code 1 for storage and 2
 * for the camera; activity results use 3 for the camera and 4 for cropping. `cameraImagePath` is
 * kept in the saved instance state so the camera result can still find its file if this activity
 * is recreated meanwhile.
 */
package com.zallevex.snap.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallevex.snap.ImageLoader;
import com.zallevex.snap.R;
import com.zallevex.snap.util.ColorUtils;
import com.zallevex.snap.util.DensityUtils;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;
import com.zallevex.snap.widget.recyclerview.CustomRecyclerView;
import com.zallevex.snap.widget.recyclerview.LoadMoreAdapter;

import java.io.File;
import java.io.FileNotFoundException;

import ui.statusbar.StatusBarUtils;

public class AvatarChooseActivity extends BaseActivity {
    private CustomRecyclerView recyclerView;
    private ImageAdapter imageAdapter;
    /**
     * The file the camera writes to. `openCamera` sets it before launching the camera, and
     * `onActivityResult` reads it for request 3.
     */
    private String cameraImagePath;
    private int spacing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_choose);
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }

        recyclerView = (CustomRecyclerView) findViewById(R.id.recycler_view);
        // The column count of 3 must match the `% 3` used in the item decoration below.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        spacing = DensityUtils.dp2px(context, 6);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // The horizontal spacing is split so that every cell loses the same width and
                // every inner gap equals `spacing`. For example, with `spacing` = 18px: column 0
                // gets 0 left and 12 right, column 1 gets 6 and 6, column 2 gets 12 and 0, so each
                // gap is 12+6 = 18.
                int column = position % 3;
                int row = position / 3;

                int left = 0;
                int right = 0;

                if (column == 0) {
                    right = spacing * 2 / 3;
                } else if (column == 1) {
                    left = spacing / 3;
                    right = spacing / 3;
                } else {
                    left = spacing * 2 / 3;
                }
                // Every row also gets `spacing` above it, and nothing below.
                outRect.set(left, spacing, right, 0);
            }
        });
        // Starts without a cursor, so only the camera cell shows until images are queried.
        recyclerView.setAdapter(imageAdapter = new ImageAdapter(null));

        findViewById(R.id.back_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Request code 1 is for storage and 2 is for the camera; both are handled in
        // onRequestPermissionsResult. When a rationale is due, a toast is shown before the request.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ToastHelper.showShortToast(context, "需要开启读取外部存储的权限");
            }
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            // With storage already granted the images load now; otherwise they load from
            // `onRequestPermissionsResult` once permission is granted.
            imageAdapter.swapCursor(queryImages());
        }

        StatusBarUtils.setStatusBarColor(context, ColorUtils.getColor(context, R.color.colorBackground));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The captured photo is first added to the device's media store and then sent to cropping.
        // `insertImage` throws `FileNotFoundException` if the file is not there.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            try {
                MediaStore.Images.Media.insertImage(getContentResolver(), cameraImagePath, "", "");
                Intent intent = new Intent(context, ImageCropActivity.class);
                intent.putExtra("path", cameraImagePath);
                startActivityForResult(intent, 4);
            } catch (FileNotFoundException e) {
                ToastHelper.showShortToast(context, "图片没找到");
                e.printStackTrace();
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                intent.putExtra("path", data.getStringExtra("path"));
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If storage is denied, the grid keeps just the camera cell and no message is
                // shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    imageAdapter.swapCursor(queryImages());
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    ToastHelper.showShortToast(context, "需要开启相机权限");
                }
                break;
        }
    }

    /**
     * Queries the file path and modification time of all external images, with no filter, sorted
     * newest first. The adapter takes ownership of the returned cursor and closes it when it is
     * swapped out.
     */
    private Cursor queryImages() {
        return MediaStore.Images.Media.query(getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DATE_MODIFIED
                },
                null,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC"
        );
    }

    private void openCamera() {
        // The photo file is named from the current time in milliseconds, in a subfolder of the
        // public Pictures directory. Its URI is passed as `EXTRA_OUTPUT` so the camera writes
        // straight to that file.
        if (StorageUtils.isSdCardMounted()) {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File beeDir = new File(picturesDir, "bee");
            // `mkdir` runs only if the folder is missing, and it creates just this last folder
            // level.
            if (beeDir.exists() || beeDir.mkdir()) {
                File imageFile = new File(beeDir, System.currentTimeMillis() + ".jpg");
                cameraImagePath = imageFile.getAbsolutePath();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, StorageUtils.getUriForFile(context, imageFile));
                startActivityForResult(intent, 3);
            } else {
                ToastHelper.showShortToast(context, "创建存储目录失败");
            }
        } else {
            ToastHelper.showShortToast(context, "外部存储不能读写");
        }
    }

    /**
     * Position 0 is the camera cell, and position p > 0 shows cursor row p-1.
     */
    private class ImageAdapter extends LoadMoreAdapter {
        private Cursor cursor;

        public ImageAdapter(Cursor cursor) {
            this.cursor = cursor;
        }

        /**
         * The new cursor is installed before the old one is closed, so later binding never reads a
         * closed cursor.
         */
        public void swapCursor(Cursor cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            notifyDataSetChanged();
            if (oldCursor != null) {
                oldCursor.close();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    viewHolder = new CameraViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_take, parent, false));
                    break;
                default:
                    viewHolder = new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false));
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The camera cell has nothing to bind.
            switch (getItemViewType(position)) {
                case 1:
                    break;
                default: {
                    ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                    // Skips the camera cell: position 1 reads the first (newest) row.
                    cursor.moveToPosition(position - 1);
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                    // Loads the file as a circular bitmap with disk caching turned off.
                    ImageLoader.with(context)
                            .asBitmap()
                            .load(path)
                            .placeholder(R.drawable.photo_default)
                            .circle(true)
                            .diskCache(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .into(imageViewHolder.image);
                    break;
                }
            }
        }

        // 1: camera entry, 2: gallery image
        @Override
        public int getDataItemViewType(int position) {
            return position == 0 ? 1 : 2;
        }

        @Override
        public int getDataCount() {
            // Ten images give 11 cells; with no cursor there is only the camera cell.
            return (cursor == null ? 0 : cursor.getCount()) + 1;
        }

        private class ImageViewHolder extends RecyclerView.ViewHolder {
            private ImageView image;

            public ImageViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image_iv);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same offset of one as binding, to find the clicked row's file
                        // path.
                        cursor.moveToPosition(getAdapterPosition() - 1);
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                        Intent intent = new Intent(context, ImageCropActivity.class);
                        intent.putExtra("path", path);
                        startActivityForResult(intent, 4);
                    }
                });
            }
        }

        private class CameraViewHolder extends RecyclerView.ViewHolder {
            public CameraViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the camera directly if permission is held; otherwise it requests
                        // permission with code 2, whose result opens the camera or shows a toast.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)) {
                                ToastHelper.showShortToast(context, "需要开启相机权限");
                            }
                            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, 2);
                        } else {
                            openCamera();
                        }
                    }
                });
            }
        }
    }
}
