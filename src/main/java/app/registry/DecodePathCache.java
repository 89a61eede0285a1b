package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.util.MultiClassKey;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Caches decode paths keyed by data, resource and transcode class. */
public class DecodePathCache {
  private final AtomicReference<MultiClassKey> reusableKey =
      new AtomicReference<>();
  private final androidx.collection.ArrayMap<
          MultiClassKey,
          List<Class<?>>>
      cache = new androidx.collection.ArrayMap<>();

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
    MultiClassKey key = reusableKey.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey(dataClass, resourceClass, transcodeClass);
    } else {
      key.set(dataClass, resourceClass, transcodeClass);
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
      cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass), decodePaths);
    }
  }
}
