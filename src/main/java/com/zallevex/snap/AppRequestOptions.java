/*
 * RequestOptions subclass whose setters return AppRequestOptions, letting option chains and
 * AppRequestBuilder keep this type. The casts rely on each super method returning this same
 * object, or a copy of this class for clone. Several methods call a differently named super
 * method: setOption calls set, decodeAs calls decode, transformFor calls the two-argument
 * transform, applyOptions calls apply, and cloneOptions calls clone.
 */
package com.zallevex.snap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;

/**
 * Each named method calls super and casts the result. Named methods must call super, not
 * this: most of them override the inherited method of the same name and would recurse without end.
 */
public final class AppRequestOptions extends RequestOptions {

    @Override
    public AppRequestOptions clone() {
        // Routed through cloneOptions, which calls super.clone; calling clone there would recurse.
        return cloneOptions();
    }

    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions)super.diskCacheStrategy(strategy);
    }

    public AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions)super.priority(priority);
    }

    public AppRequestOptions placeholder(int resourceId) {
        return (AppRequestOptions)super.placeholder(resourceId);
    }

    public AppRequestOptions error(int resourceId) {
        return (AppRequestOptions)super.error(resourceId);
    }



    public AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions)super.skipMemoryCache(skip);
    }



    public AppRequestOptions override(int width, int height) {
        return (AppRequestOptions)super.override(width, height);
    }


    public AppRequestOptions signature(com.bumptech.glide.load.Key signature) {
        return (AppRequestOptions)super.signature(signature);
    }

    public AppRequestOptions cloneOptions() {
        return (AppRequestOptions)super.clone();
    }

    /**
     * The generic signature ties the value to the option's type.
     */
    public <T> AppRequestOptions setOption(Option<T> option, T value) {
        // Since setOption, decodeAs, transformFor and applyOptions differ in name from their super
        // methods, they do not override them, and the inherited versions stay callable with their
        // RequestOptions return type.
        return (AppRequestOptions)super.set(option, value);
    }

    public AppRequestOptions decodeAs(Class<?> resourceClass) {
        return (AppRequestOptions)super.decode(resourceClass);
    }


    public AppRequestOptions downsample(
            DownsampleStrategy strategy) {
        return (AppRequestOptions)super.downsample(strategy);
    }
 
    public AppRequestOptions dontAnimate() {
        return (AppRequestOptions)super.dontAnimate();
    }

    public AppRequestOptions dontTransform() {
        return (AppRequestOptions)super.dontTransform();
    }

    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions)super.optionalCenterCrop();
    }

    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions)super.optionalFitCenter();
    }

    /**
     * Typed for Bitmap.
     */
    public AppRequestOptions transform(Transformation<Bitmap> transformation) {
        // Only the Bitmap overload is covered here; transformFor handles other resource classes.
        return (AppRequestOptions)super.transform(transformation);
    }

    public AppRequestOptions optionalTransform(
            Transformation<Bitmap> transformation) {
        return (AppRequestOptions)super.optionalTransform(transformation);
    }

    public <T> AppRequestOptions transformFor(Class<T> resourceClass,
            Transformation<T> transformation) {
        // The resource class and the transformation share T, so a Transformation<Bitmap> can only
        // be registered for Bitmap.class.
        return (AppRequestOptions)super.transform(resourceClass, transformation);
    }

    /**
     * The builder and the manager also use this to turn a plain RequestOptions into this class by copying it
     * into a new instance.
     */
    public AppRequestOptions applyOptions(RequestOptions other) {
        return (AppRequestOptions)super.apply(other);
    }

    public AppRequestOptions onlyRetrieveFromCache() {
        // Always passes true; this class offers no counterpart that passes false.
        return (AppRequestOptions)super.onlyRetrieveFromCache(true);
    }

    public AppRequestOptions disallowHardwareConfig() {
        return (AppRequestOptions)super.disallowHardwareConfig();
    }
}
