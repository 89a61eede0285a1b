package app.registry;

import androidx.annotation.Nullable;

import f5.j_2;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import l4.i_2;
import l4.t_2;

import x4.g_2;

/**
 * Allows caching and retrieving {@link t_2}s keyed by their data, resource and transcode classes.
 */
public class LoadPathCache {
  /**
   * Stored in place of a null path so that a lookup which already failed is cached and not
   * repeated. isEmptyPath compares against it with equals.
   */
  private static final t_2<?, ?, ?> EMPTY_PATH = new t_2<>(Object.class,
      Object.class, Object.class,
      Collections.singletonList(new i_2<>(Object.class, Object.class, Object.class,
          Collections.emptyList(), new g_2<Object>(), null)),
      null);
  /**
   * Guarded by synchronizing on the map itself, not on this object.
   */
  private final androidx.collection.a_2<j_2, t_2<?, ?, ?>> cache = new androidx.collection.a_2<>();
  /**
   * Holds at most one spare key. getAndSet hands it to a single caller, so two threads never fill
   * the same key at once.
   */
  private final AtomicReference<j_2> reusableKey = new AtomicReference<>();

  @SuppressWarnings("unchecked")
  @Nullable
  public <Data, TResource, Transcode> t_2<Data, TResource, Transcode> get(
      Class<Data> dataClass,
      Class<TResource> resourceClass,
      Class<Transcode> transcodeClass) {
    final j_2 key = obtainKey(dataClass, resourceClass, transcodeClass);
    final t_2<?, ?, ?> result;
    synchronized (cache) {
      result = cache.get(key);
    }
    // Hand the key back for reuse, whether a value was found or not.
    reusableKey.set(key);
    return (t_2<Data, TResource, Transcode>) result;
  }

  /**
   * Lets callers tell a cached miss (this sentinel) from null, which get returns when nothing was
   * put for the classes.
   */
  public boolean isEmptyPath(@Nullable t_2<?, ?, ?> path) {
    return EMPTY_PATH.equals(path);
  }

  // A null path is stored as the empty path so that misses are cached too.
  public void put(
      Class<?> dataClass,
      Class<?> resourceClass,
      Class<?> transcodeClass,
      @Nullable t_2<?, ?, ?> path) {
    synchronized (cache) {
      // A new key is stored because the key used by get goes back into reusableKey and is refilled
      // by the next lookup.
      cache.put(new j_2(dataClass, resourceClass, transcodeClass),
          path == null ? EMPTY_PATH : path);
    }
  }

  private j_2 obtainKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
    j_2 key = reusableKey.getAndSet(null);
    if (key == null) {
      key = new j_2();
    }
    key.a(dataClass, resourceClass, transcodeClass);
    return key;
  }
}
