package com.zallevex.snap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.d.h;
import com.bumptech.glide.d.m;
import com.bumptech.glide.e_2;
import com.bumptech.glide.g.f;
import com.bumptech.glide.k;
import com.bumptech.glide.l;

import java.io.File;

public class AppRequestManager extends l {

    @Override
    public k a(Class resourceClass) {
        return as(resourceClass);
    }

    @Override
    public k a(Object model) {
        return load(model);
    }

    @Override
    public k g() {
        return asBitmap();
    }

    @Override
    public k h() {
        return asDrawable();
    }

    @Override
    public k i() {
        return asFile();
    }

    public AppRequestManager(
            e_2 glide,
            h lifecycle,
            m treeNode) {
        super(glide, lifecycle, treeNode);
    }


    public <ResourceType> AppRequestBuilder<ResourceType> as(
            Class<ResourceType> resourceClass) {
        // This class is built directly, so as() always yields an AppRequestBuilder.
        return new AppRequestBuilder<>(this.a, this, resourceClass);
    }


    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>)super.g();
    }


    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>)super.h();
    }


    public AppRequestBuilder<File> asFile() {
        return (AppRequestBuilder<File>)super.i();
    }

   
    /**
     * Options stored through this path are always AppRequestOptions. Any other f is copied into a
     * new instance first, which keeps the builder casts valid.
     */
    @Override
    protected void a(@NonNull f requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new AppRequestOptions().applyOptions(requestOptions));
        }
    }

    /**
     * The cast needs the base load to produce an AppRequestBuilder, or it throws
     * ClassCastException.
     */
    public AppRequestBuilder<Drawable> load(Object model) {
        return (AppRequestBuilder<Drawable>)super.a(model);
    }
}
