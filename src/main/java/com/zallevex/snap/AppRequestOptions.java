package com.zallevex.snap;

import android.graphics.Bitmap;

import com.bumptech.glide.c.b.h;
import com.bumptech.glide.c.d.a.k;
import com.bumptech.glide.c.i;
import com.bumptech.glide.c.m;
import com.bumptech.glide.g.f;
import com.bumptech.glide.i_2;

/**
 * Two layers: overrides of the short inherited names forward to the named methods, and each named
 * method calls super with the short name and casts the result. Named methods must call super, not
 * this: sizeMultiplier -> a(float) -> sizeMultiplier would recurse without end.
 */
public final class AppRequestOptions extends f {

    @Override
    public f a() {
        return cloneOptions();
    }

    @Override
    public f a(float multiplier) {
        return sizeMultiplier(multiplier);
    }

    @Override
    public f a(int resourceId) {
        return placeholder(resourceId);
    }

    @Override
    public f a(int width, int height) {
        return override(width, height);
    }

    @Override
    public f a(k strategy) {
        return downsample(strategy);
    }

    @Override
    public f a(i option, Object value) {
        return setOption(option, value);
    }

    @Override
    public f a(m transformation) {
        return transform(transformation);
    }

    @Override
    public f a(f other) {
        return applyOptions(other);
    }

    @Override
    public f a(i_2 theme) {
        return setTheme(theme);
    }

    @Override
    public f a(Class resourceClass, m transformation) {
        return transformFor(resourceClass, transformation);
    }

    @Override
    public f a(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    public f b(int resourceId) {
        return error(resourceId);
    }

    @Override
    public f b(h strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public f b(com.bumptech.glide.c.h priority) {
        return priority(priority);
    }

    @Override
    public f b(m transformation) {
        return optionalTransform(transformation);
    }

    @Override
    public f b(Class resourceClass) {
        return decodeAs(resourceClass);
    }

    /**
     * clone() goes through cloneOptions(), so the copy is cast to this class as well.
     */
    @Override
    public Object clone() {
        return cloneOptions();
    }

    @Override
    public f e() {
        return dontAnimate();
    }

    @Override
    public f f() {
        return dontTransform();
    }

    @Override
    public f g() {
        return optionalCenterCrop();
    }

    @Override
    public f h() {
        return optionalFitCenter();
    }

    @Override
    public f i() {
        return onlyRetrieveFromCache();
    }

    @Override
    public f j() {
        return disallowHardwareConfig();
    }

    /**
     * Each cast holds only if the base call returns an AppRequestOptions.
     */
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions)super.a(sizeMultiplier);
    }

    public AppRequestOptions diskCacheStrategy(h strategy) {
        return (AppRequestOptions)super.b(strategy);
    }

    public AppRequestOptions setTheme(i_2 theme) {
        return (AppRequestOptions)super.a(theme);
    }

    public AppRequestOptions placeholder(int resourceId) {
        return (AppRequestOptions)super.a(resourceId);
    }

    public AppRequestOptions error(int resourceId) {
        return (AppRequestOptions)super.b(resourceId);
    }



    public AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions)super.a(skip);
    }



    public AppRequestOptions override(int width, int height) {
        return (AppRequestOptions)super.a(width, height);
    }


    public AppRequestOptions priority(com.bumptech.glide.c.h priority) {
        return (AppRequestOptions)super.b(priority);
    }

    public AppRequestOptions cloneOptions() {
        return (AppRequestOptions)super.a();
    }

    /**
     * The generic signature ties the value to the option's type, which the raw override a(i,
     * Object) does not check.
     */
    public <T> AppRequestOptions setOption(i<T> option, T value) {
        return (AppRequestOptions)super.a(option, value);
    }

    public AppRequestOptions decodeAs(Class<?> resourceClass) {
        return (AppRequestOptions)super.b(resourceClass);
    }


    public AppRequestOptions downsample(
            k strategy) {
        return (AppRequestOptions)super.a(strategy);
    }
 
    public AppRequestOptions dontAnimate() {
        return (AppRequestOptions)super.e();
    }

    public AppRequestOptions dontTransform() {
        return (AppRequestOptions)super.f();
    }

    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions)super.g();
    }

    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions)super.h();
    }

    /**
     * Typed for Bitmap, but the raw override a(m) passes any m through unchecked.
     */
    public AppRequestOptions transform(m<Bitmap> transformation) {
        return (AppRequestOptions)super.a(transformation);
    }

    public AppRequestOptions optionalTransform(
            m<Bitmap> transformation) {
        return (AppRequestOptions)super.b(transformation);
    }

    /**
     * The class and the transformation must share the type T.
     */
    public <T> AppRequestOptions transformFor(Class<T> resourceClass,
            m<T> transformation) {
        return (AppRequestOptions)super.a(resourceClass, transformation);
    }

    /**
     * The builder and the manager also use this to turn a plain f into this class by copying it
     * into a new instance.
     */
    public AppRequestOptions applyOptions(f other) {
        return (AppRequestOptions)super.a(other);
    }

    public AppRequestOptions onlyRetrieveFromCache() {
        return (AppRequestOptions)super.i();
    }

    public AppRequestOptions disallowHardwareConfig() {
        return (AppRequestOptions)super.j();
    }
}
