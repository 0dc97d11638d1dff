/*
 * Gives Glide the app's module under the class name it looks up: the option, component and
 * manifest-parsing calls are all passed on to one SnapGlideModule made in the constructor. Glide
 * is also handed a request manager factory, so every RequestManager it creates is an
 * AppRequestManager.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.zallevex.snap.AppRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by name for the app's module (what Glide's annotation processor would
 * generate). It delegates to com.zallevex.snap.SnapGlideModule and makes Glide build AppRequestManagers, so the
 * casts in com.zallevex.snap.ImageLoader hold.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    /**
     * The single module that the three delegating methods forward to; it is created once, when
     * Glide instantiates this class.
     */
    private final com.zallevex.snap.SnapGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new com.zallevex.snap.SnapGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * An empty set means no module class is filtered out of those found by manifest parsing, when
     * that is enabled.
     */
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each call returns a new factory, and every manager it builds receives the same glide,
        // lifecycle and tree node that Glide passes in.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                    RequestManagerTreeNode treeNode) {
                return new AppRequestManager(glide, lifecycle, treeNode);
            }
        };
    }
}
