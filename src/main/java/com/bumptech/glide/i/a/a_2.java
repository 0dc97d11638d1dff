/*
 * Wraps an android Pools.Pool so that acquire never returns null and release resets objects.
 * acquire takes from the inner pool and falls back to the factory when the pool is empty; release
 * runs the resetter, then hands the object back to the inner pool. For objects implementing c, the
 * object from b_() is told a(false) on acquire and a(true) on release. The list pools create
 * ArrayLists and clear them on release.
 */
package com.bumptech.glide.i.a;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {
  /**
   * Resetter that does nothing, shared across all element types through the cast in b().
   */
  private static final d<Object> a = new d<Object>(){

    @Override
    public void a(Object object) {         
    }
  };
  public static <T extends c> Pools.Pool<T> a(int size,
      a_3<T> factory) {
    // SimplePool has no locking, so this variant is for pools touched from one thread; b(...) uses
    // SynchronizedPool.
    return a(new Pools.SimplePool(size), factory);
  }

  public static <T extends c> Pools.Pool<T> b(int size,
      a_3<T> factory) {
    return a(new Pools.SynchronizedPool<T>(size), factory);
  }

  public static <T> Pools.Pool<List<T>> a() {
    return a(20);
  }

  public static <T> Pools.Pool<List<T>> a(int size) {
    return a(new Pools.SynchronizedPool<List<T>>(size),
        new a_3<List<T>>() {
          @Override
          public List<T> b() {
            return new ArrayList<T>();
          }
        },
        new d<List<T>>() {
          @Override
          public void a(List<T> object) {
            // Cleared on release so that a list taken from the pool starts empty.
            object.clear();
          }
        });
  }

  private static <T extends c> Pools.Pool<T> a(Pools.Pool<T> pool,
      a_3<T> factory) {
    return a(pool, factory, a_2.<T>b());
  }

  private static <T> Pools.Pool<T> a(Pools.Pool<T> pool, a_3<T> factory,
      d<T> resetter) {
    return new b_2<T>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  private static <T> d<T> b() {
    return (d<T>) a;
  }

  private static final class b_2<T> implements Pools.Pool<T> {
    private final a_3<T> a;
    private final Pools.Pool<T> c;
    private final d<T> b;

    b_2(Pools.Pool<T> pool, a_3<T> factory,
        d<T> resetter) {
      this.c = pool;
      this.a = factory;
      this.b = resetter;
    }

    @Override
    public T acquire() {
      // The inner pool yields null when empty, which is what sends the call to the factory below.
      T result = c.acquire();
      if (result == null) {
        result = a.b();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      if (result instanceof c) {
        ((c) result).b_().a(false /*isReleased*/);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      if (instance instanceof c) {
        ((c) instance).b_().a(true /*isReleased*/);
      }
      // The resetter runs before the object re-enters the pool; the returned flag is the inner
      // pool's, so it is false when that pool is full.
      b.a(instance);
      return c.release(instance);
    }
  }

  public interface a_3<T> {
    T b();
  }

  public interface d<T> {
    void a(T object);
  }

  public interface c {
   //判断Pool中是否重复释放
    com.bumptech.glide.i.a.b_2 b_();
  }
}
