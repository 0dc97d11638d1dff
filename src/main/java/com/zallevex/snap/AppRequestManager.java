/*
 * RequestManager subclass whose as(...) always creates an AppRequestBuilder, so builders made
 * through it carry the app type. asBitmap, asDrawable, asFile and load call super and cast,
 * relying on super building through as; setRequestOptions keeps the stored options an
 * AppRequestOptions.
 */
package com.zallevex.snap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestManager;

import java.io.File;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(
            Glide glide,
            Lifecycle lifecycle,
            RequestManagerTreeNode treeNode) {
        super(glide, lifecycle, treeNode);
    }


    public <ResourceType> AppRequestBuilder<ResourceType> as(
            Class<ResourceType> resourceClass) {
        // glide is the field inherited from RequestManager; the resource class becomes the
        // builder's transcode class.
        return new AppRequestBuilder<>(this.glide, this, resourceClass);
    }


    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>)super.asBitmap();
    }


    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>)super.asDrawable();
    }


    public AppRequestBuilder<File> asFile() {
        return (AppRequestBuilder<File>)super.asFile();
    }

   
    /**
     * Options stored through this path are always AppRequestOptions. Any other RequestOptions is
     * copied into a new instance first, which keeps the builder casts valid.
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().applyOptions(requestOptions));
        }
    }

    public AppRequestBuilder<Drawable> load(Object model) {
        // Loads as a Drawable, so the cast names Drawable; it relies on super.load going through
        // asDrawable.
        return (AppRequestBuilder<Drawable>)super.load(model);
    }
}
