/*
 * Glide RequestBuilder subclass whose methods return AppRequestBuilder so that chains keep the app
 * type. Setters for cache, placeholder, error and transform options make sure requestOptions ends
 * up as an AppRequestOptions: they update the mutable options in place when they already are one,
 * and otherwise copy them into a new one first. The other methods delegate to super and cast the
 * result, relying on super returning this same builder.
 */
package com.zallevex.snap;

import android.net.Uri;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

/**
 * Same scheme as the options: the named methods call super.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // Routed through cloneRequest, which calls super.clone; calling clone there instead would
        // recurse back here.
        return cloneRequest();
    }

    /**
     * Package-private: AppRequestManager.as is where instances are made.
     */
    AppRequestBuilder(Glide glide, RequestManager requestManager,
                        Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    /**
     * When getMutableOptions() gives AppRequestOptions, that instance is updated. Otherwise a new
     * instance first copies requestOptions, so earlier settings survive the conversion.
     */
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        if (getMutableOptions() instanceof AppRequestOptions) {
            // The result replaces requestOptions, so later calls build on it.
            requestOptions = ((AppRequestOptions) getMutableOptions()).diskCacheStrategy(strategy);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).diskCacheStrategy(strategy);
        }
        return this;
    }

 
    public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
        // Same conversion as diskCacheStrategy; only the option being set differs, and the setters
        // below follow it too.
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).placeholder(resourceId);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).placeholder(resourceId);
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> error(int resourceId) {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).error(resourceId);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).error(resourceId);
        }
        return this;
    }


    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).skipMemoryCache(skip);
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).skipMemoryCache(skip);
        }
        return this;
    }


    public AppRequestBuilder<TranscodeType> dontTransform() {
        if (getMutableOptions() instanceof AppRequestOptions) {
            requestOptions = ((AppRequestOptions) getMutableOptions()).dontTransform();
        } else {
            requestOptions = new AppRequestOptions().applyOptions(requestOptions).dontTransform();
        }
        return this;
    }

    public AppRequestBuilder<TranscodeType> centerCrop() {
        // Goes through applyOptions with a preset centre-crop options object instead of the
        // in-place pattern above.
        return applyOptions(RequestOptions.centerCropTransform());
    }

    /**
     * circle(true) crops the image to a circle; circle(false) leaves the options unchanged.
     */
    public AppRequestBuilder<TranscodeType> circle(boolean circle) {
        return circle ? applyOptions(RequestOptions.circleCropTransform()) : this;
    }

    public AppRequestBuilder<TranscodeType> diskCache(DiskCacheStrategy strategy) {
        // Alias for diskCacheStrategy, with the same conversion.
        return diskCacheStrategy(strategy);
    }


    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> applyOptions(RequestOptions options) {
        // The cast relies on super.apply returning this builder; centerCrop and circle also take
        // this route.
        return (AppRequestBuilder<TranscodeType>) super.apply(options);
    }


    @SuppressWarnings({"unchecked"})
    public AppRequestBuilder<TranscodeType> transition(
            TransitionOptions<?,? super TranscodeType> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transition(transformation);
    }


    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> load(
            String string) {
        // Each load overload delegates to the matching super overload; a String or Uri argument
        // picks its own overload over the Object one at compile time.
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }


    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> load(
            Object model) {
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> load(Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.load(uri);
    }


    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> cloneRequest() {
        // The cast relies on the clone keeping this runtime class.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }
}
