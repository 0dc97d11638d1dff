/*
 * Empty AppGlideModule subclass; every setting comes from the library's defaults.
 */
package com.zallevex.snap;

public final class SnapGlideModule extends com.bumptech.glide.module.AppGlideModule {

}
