package com.zallevex.snap;

import android.net.Uri;

import com.bumptech.glide.c.b.h;
import com.bumptech.glide.e_2;
import com.bumptech.glide.g.f;
import com.bumptech.glide.k;
import com.bumptech.glide.l;
import com.bumptech.glide.m;

/**
 * Same forwarding scheme as the options: short-name overrides call the named methods, and those
 * call super.
 */
public class AppRequestBuilder<TranscodeType> extends k<TranscodeType> {

    @Override
    public k a(Uri uri) {
        return load(uri);
    }

    @Override
    public k a(f options) {
        return applyOptions(options);
    }

    @Override
    public k a(m transformation) {
        return transform(transformation);
    }

    @Override
    public k a(Object model) {
        return load(model);
    }

    @Override
    public k a(String string) {
        return load(string);
    }

    @Override
    public k b() {
        return cloneRequest();
    }

    /**
     * clone() goes through cloneRequest(), so the copy is cast to this class.
     */
    @Override
    public Object clone() {
        return cloneRequest();
    }

    /**
     * Package-private, so only this package can create builders, as AppRequestManager.as() does.
     */
    AppRequestBuilder(e_2 glide, l requestManager,
                        Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    /**
     * When a() already gives AppRequestOptions, that instance is updated. Otherwise a new instance
     * first copies b, so earlier settings survive the conversion.
     */
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(h strategy) {
        if (a() instanceof AppRequestOptions) {
            // The result replaces b, so later calls build on it.
            b = ((AppRequestOptions) a()).diskCacheStrategy(strategy);
        } else {
            b = new AppRequestOptions().applyOptions(b).diskCacheStrategy(strategy);
        }
        return this;
    }

 
    /**
     * The same conversion as in diskCacheStrategy applies to each setter below.
     */
    public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).placeholder(resourceId);
        } else {
            b = new AppRequestOptions().applyOptions(b).placeholder(resourceId);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> error(int resourceId) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).error(resourceId);
        } else {
            b = new AppRequestOptions().applyOptions(b).error(resourceId);
        }
        return this;
    }


    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).skipMemoryCache(skip);
        } else {
            b = new AppRequestOptions().applyOptions(b).skipMemoryCache(skip);
        }
        return this;
    }


    public AppRequestBuilder<TranscodeType> dontTransform() {
        if (a() instanceof AppRequestOptions) {
            b = ((AppRequestOptions) a()).dontTransform();
        } else {
            b = new AppRequestOptions().applyOptions(b).dontTransform();
        }
        return this;
    }


    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> applyOptions(f options) {
        return (AppRequestBuilder<TranscodeType>) super.a(options);
    }


    @SuppressWarnings({"unchecked"})
    public AppRequestBuilder<TranscodeType> transform(
            m<?,? super TranscodeType> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.a(transformation);
    }


    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> load(
            String string) {
        return (AppRequestBuilder<TranscodeType>) super.a(string);
    }


    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> load(
            Object model) {
        return (AppRequestBuilder<TranscodeType>) super.a(model);
    }

    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> load(Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.a(uri);
    }


    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> cloneRequest() {
        return (AppRequestBuilder<TranscodeType>) super.b();
    }
}
