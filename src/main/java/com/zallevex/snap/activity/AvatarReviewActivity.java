/*
 * Shows the avatar at the URL passed as "avatar_url" in a zoomable full-screen view. A background
 * task downloads the image to a file through the image loader, then decodes it and displays it. A
 * tap closes the screen, and a long press opens `AvatarReviewDialog`, whose save callback `onSave`
 * copies the downloaded file into a new image file and asks the media scanner to index it.
 * `avatarFile` links the download and the save: it stays null until a download succeeds, and
 * `onSave` checks it.
 */
package com.zallevex.snap.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.zallevex.snap.ImageLoader;
import com.zallevex.snap.R;
import com.zallevex.snap.dialog.AvatarReviewDialog;
import com.zallevex.snap.util.StorageUtils;
import com.zallevex.snap.util.ToastHelper;

import java.io.File;
import java.util.concurrent.ExecutionException;

import ui.statusbar.StatusBarUtils;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class AvatarReviewActivity extends BaseActivity implements AvatarReviewDialog.SaveListener {
    private PhotoView photoView;
    private String avatarUrl = "";
    private File avatarFile = null;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_review);

        progressBar = (ProgressBar) findViewById(R.id.loading);
        progressBar.setVisibility(View.GONE);
        photoView = (PhotoView) findViewById(R.id.photo_view);
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });

        avatarUrl = getIntent().getStringExtra("avatar_url");
        // With no URL nothing is loaded, so the view stays empty and saving reports that there is
        // no avatar.
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            loadAvatar();
        }

        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AvatarReviewDialog.newInstance().show(getSupportFragmentManager(), "menu");
                return true;
            }
        });

        StatusBarUtils.setTransparent(context);
    }

    private void loadAvatar() {
        // `onPreExecute` shows the spinner on the main thread, `doInBackground` blocks on the
        // download, and `onPostExecute` passes the result to `showAvatar` on the main thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return downloadAvatar((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                showAvatar((File) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            protected File downloadAvatar(String... strings) {
                // Both an interrupt and a failed load end in null, which `showAvatar` reports with
                // a toast.
                try {
                    return ImageLoader.with(context)
                            .asFile()
                            .load(avatarUrl)
                            .submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void showAvatar(File file) {
                super.onPostExecute(file);
                progressBar.setVisibility(View.GONE);
                // Stored even when null, so a failed download leaves nothing to save.
                avatarFile = file;
                if (file != null) {
                    // Decodes the whole downloaded file into one bitmap.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    photoView.setImageBitmap(bitmap);
                } else {
                    ToastHelper.showShortToast(context, "加载头像失败");
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                progressBar.setVisibility(View.GONE);
            }
        }.execute(new String[0]);
    }

    @Override
    public void onSave() {
        if (avatarFile != null) {
            // A null result means no save location could be obtained, and the user is told so.
            File newImageFile = StorageUtils.getNewImageFile();
            if (newImageFile == null) {
                ToastHelper.showShortToast(context, "获取下载保存路径失败");
            } else {
                StorageUtils.copyFile(avatarFile, newImageFile);
                // The scan broadcast lets other apps, such as galleries, see the copied file.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(StorageUtils.getUriForFile(context, newImageFile));
                context.sendBroadcast(intent);
                ToastHelper.showShortToast(context, "图片已保存");
            }
        } else {
            ToastHelper.showShortToast(context, "没有可以保存的头像");
        }
    }
}
