package com.bumptech.glide.g.b;

// 不做任何过渡的实现, 工厂始终返回共享实例
public class a_2<R> implements b_2<R> {
  /**
   * One shared factory serves every resource type, since a_3 has no fields.
   */
  private static final c<?> b = new a_3<>();
  static final a_2<?> a = new a_2<>();

  @SuppressWarnings("unchecked")
  public static <R> c<R> a() {
    return (c<R>) b;
  }

  /**
   * Always returns false, and the view adapter is never touched.
   */
  @Override
  public boolean a(Object resource, b_2.a_2 viewAdapter) {
    return false;
  }

  public static class a_3<R> implements c<R> {
    @SuppressWarnings("unchecked")
    @Override
    public b_2<R> a(com.bumptech.glide.c.a_2 dataSource, boolean isFirstResource) {
      // Every call returns the same shared instance, whatever the arguments.
      return (b_2<R>) a_2.a;
    }
  }
}
