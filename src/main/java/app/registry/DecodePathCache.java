package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import f5.j_2;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Caches decode paths keyed by data, resource and transcode class. */
public class DecodePathCache {
  private final AtomicReference<j_2> reusableKey =
      new AtomicReference<>();
  private final androidx.collection.a_2<
          j_2,
          List<Class<?>>>
      cache = new androidx.collection.a_2<>();

  /**
   * Returns the cached decode paths, or {@code null} if no paths have been cached for this set of
   * classes.
   */
  @Nullable
  public List<Class<?>> getDecodePaths(
      @NonNull final Class<?> dataClass,
      @NonNull final Class<?> resourceClass,
      @NonNull final Class<?> transcodeClass) {
    List<Class<?>> resourceClasses;

    // Take the spare key if one is free. When another thread holds it, a new key is built instead.
    j_2 key = reusableKey.getAndSet(null);
    if (key == null) {
      key = new j_2(dataClass, resourceClass, transcodeClass);
    } else {
      key.a(dataClass, resourceClass, transcodeClass);
    }

    synchronized (cache) {
      resourceClasses = cache.get(key);
    }
    // Give the key back whether the lookup hit or not.
    reusableKey.set(key);

    // Null means nothing was put for these classes. A list put earlier is returned as it was, even
    // when it is empty.
    return resourceClasses;
  }

  /** Adds the list of decode paths to the cache. */
  public void putDecodePaths(
      @NonNull Class<?> dataClass,
      @NonNull Class<?> resourceClass,
      @NonNull Class<?> transcodeClass,
      @NonNull List<Class<?>> decodePaths) {
    synchronized (cache) {
      // Always stores a new key, never the reusable one, because later lookups overwrite that one.
      cache.put(new j_2(dataClass, resourceClass, transcodeClass), decodePaths);
    }
  }
}
