/*
 * Memoizes LoadPath lookups keyed by data, resource and transcode class, including lookups that
 * found no path. get reuses one shared MultiClassKey through an AtomicReference instead of
 * allocating a key per read. put stores a fresh key, so a stored key is never changed afterwards.
 * Every read and write of the map locks on the map itself.
 */
package app.registry;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DecodePath;
import com.bumptech.glide.load.engine.LoadPath;
import com.bumptech.glide.load.resource.transcode.UnitTranscoder;
import com.bumptech.glide.util.MultiClassKey;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Allows caching and retrieving {@link LoadPath}s keyed by their data, resource and transcode classes.
 */
public class LoadPathCache {
  /**
   * Marker for a cached miss. isEmptyPath compares against it, which lets callers tell a cached
   * miss apart from a null return, meaning nothing was cached yet.
   */
  private static final LoadPath<?, ?, ?> EMPTY_PATH = new LoadPath<>(Object.class,
      Object.class, Object.class,
      Collections.singletonList(new DecodePath<>(Object.class, Object.class, Object.class,
          Collections.emptyList(), new UnitTranscoder<Object>(), null)),
      null);
  private final androidx.collection.ArrayMap<MultiClassKey, LoadPath<?, ?, ?>> cache = new androidx.collection.ArrayMap<>();
  private final AtomicReference<MultiClassKey> reusableKey = new AtomicReference<>();

  @SuppressWarnings("unchecked")
  @Nullable
  public <Data, TResource, Transcode> LoadPath<Data, TResource, Transcode> get(
      Class<Data> dataClass,
      Class<TResource> resourceClass,
      Class<Transcode> transcodeClass) {
    final MultiClassKey key = obtainKey(dataClass, resourceClass, transcodeClass);
    final LoadPath<?, ?, ?> result;
    synchronized (cache) {
      result = cache.get(key);
    }
    // Hand the key back for reuse, whether a value was found or not.
    reusableKey.set(key);
    return (LoadPath<Data, TResource, Transcode>) result;
  }

  public boolean isEmptyPath(@Nullable LoadPath<?, ?, ?> path) {
    return EMPTY_PATH.equals(path);
  }

  // A null path is stored as the empty path so that misses are cached too.
  public void put(
      Class<?> dataClass,
      Class<?> resourceClass,
      Class<?> transcodeClass,
      @Nullable LoadPath<?, ?, ?> path) {
    synchronized (cache) {
      cache.put(new MultiClassKey(dataClass, resourceClass, transcodeClass),
          path == null ? EMPTY_PATH : path);
    }
  }

  private MultiClassKey obtainKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
    // getAndSet(null) hands the shared key to one caller at a time. A concurrent caller gets null
    // and builds its own key, so two threads never mutate the same key.
    MultiClassKey key = reusableKey.getAndSet(null);
    if (key == null) {
      key = new MultiClassKey();
    }
    key.set(dataClass, resourceClass, transcodeClass);
    return key;
  }
}
