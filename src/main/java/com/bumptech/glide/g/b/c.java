/*
 * Builds the Transition to use from where the resource came from and a boolean flag.
 */
package com.bumptech.glide.g.b;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

public interface c<R> {
  Transition<R> a(DataSource dataSource, boolean isFromAlternateCacheKey);
}
