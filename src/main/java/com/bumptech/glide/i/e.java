/*
 * Size-bounded LRU cache. The map runs in access order, so its first entry is the least recently
 * used. b(key, item) adds the item's a(item) to the running total d, subtracts a replaced value,
 * then evicts from the front until d is at most the cap c, calling a(key, item) for each evicted
 * entry. An item whose size is at least c is never stored and goes straight to that callback.
 */
package com.bumptech.glide.i;

import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

 //内存缓存进行管理
public class e<T, Y> {
  private final LinkedHashMap<T, Y> a = new LinkedHashMap<>(100, 0.75f, true);
  private int d = 0;
  private int c;
  private final int b;

  public e(int size) {
    this.b = size;
    this.c = size;
  }

  //默认每项大小为1
  protected int a(Y item) {
    return 1;
  }

  //空实现 子类可拓展
  protected void a(T key, Y item) { }

  public synchronized int b() {
    return d;
  }

  @Nullable
  public synchronized Y b(T key) {
    return a.get(key);
  }
  
  public synchronized Y b(T key, Y item) {
    final int itemSize = a(item);

    if (itemSize >= c) {
      a(key, item);
      return null;
    }

    final Y result = a.put(key, item);
    if (item != null) {
      d += a(item);
    }
    if (result != null) {
      // 替换了旧值时减去旧值的大小
      d -= a(result);
    }
    c();

    return result;
  }

  @Nullable
  public synchronized Y c(T key) {
    final Y value = a.remove(key);
    if (value != null) {
      d -= a(value);
    }
    return value;
  }

  public void a() {
    b(0);
  }

  protected synchronized void b(int targetSize) {
    while (d > targetSize) {
      Map.Entry<T, Y> last = a.entrySet().iterator().next();
      Y toRemove = last.getValue();
      d -= a(toRemove);
      T key = last.getKey();
      a.remove(key);
      a(key, toRemove);
    }
  }

  //裁剪到最大容量
  private void c() {
    b(c);
  }
}
