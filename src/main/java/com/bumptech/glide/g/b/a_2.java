/*
 * A transition that never animates: transition always returns false, and the factory from a()
 * ignores both arguments and returns one shared instance, so every caller gets the same two
 * objects.
 */
package com.bumptech.glide.g.b;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

// 不做任何过渡的实现, 工厂始终返回共享实例
public class a_2<R> implements Transition<R> {
  private static final c<?> b = new a_3<>();
  static final a_2<?> a = new a_2<>();

  @SuppressWarnings("unchecked")
  public static <R> c<R> a() {
    return (c<R>) b;
  }

  @Override
  public boolean transition(Object resource, Transition.ViewAdapter viewAdapter) {
    return false;
  }

  public static class a_3<R> implements c<R> {
    @SuppressWarnings("unchecked")
    @Override
    public Transition<R> a(DataSource dataSource, boolean isFirstResource) {
      return (Transition<R>) a_2.a;
    }
  }
}
