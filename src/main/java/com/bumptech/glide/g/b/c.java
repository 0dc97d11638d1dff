package com.bumptech.glide.g.b;

/**
 * Called once per result, so an implementation may vary by data source and by the boolean flag.
 */
public interface c<R> {
  b_2<R> a(com.bumptech.glide.c.a_2 dataSource, boolean isFromAlternateCacheKey);
}
