package app.registry;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ResourceDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A registry that holds {@link ResourceDecoder}s in named buckets, registered with model and data
 * classes, and returns them for a given model and data class in the order of the buckets.
 */
public class ModelLoaderRegistry {
  private final Map<String, List<LoaderEntry<?, ?>>> buckets = new HashMap<>();
  /**
   * Sets the order in which buckets are scanned. Each key appears once, placed by its first use
   * and later by setKeyOrder.
   */
  private final List<String> keys = new ArrayList<>();

  @NonNull
  private synchronized List<LoaderEntry<?, ?>> getOrCreateBucket(@NonNull String key) {
    // The contains check keeps keys free of duplicates, so no bucket is scanned twice in one
    // lookup.
    if (!keys.contains(key)) {
      keys.add(key);
    }
    List<LoaderEntry<?, ?>> bucket = buckets.get(key);
    if (bucket == null) {
      bucket = new ArrayList<>();
      buckets.put(key, bucket);
    }
    return bucket;
  }

  /**
   * Appends the given factory to the bucket with the given key.
   *
   * @param key The bucket key.
   * @param factory The factory to register.
   * @param modelClass The class of the model.
   * @param dataClass The class of the data.
   */
  public synchronized <T, R> void add(@NonNull String key,
      @NonNull ResourceDecoder<T, R> factory, @NonNull Class<T> modelClass,
      @NonNull Class<R> dataClass) {
    getOrCreateBucket(key).add(new LoaderEntry<>(modelClass, dataClass, factory));
  }
  
  /**
   * Returns a list of all registered factories for the given model and data class. If none are
   * registered, returns an empty list.
   */
  @NonNull
  public synchronized <T, R> List<ResourceDecoder<T, R>> getModelLoaders(
      @NonNull Class<T> modelClass, @NonNull Class<R> dataClass) {
    List<ResourceDecoder<T, R>> result = new ArrayList<>();
    for (String key : keys) {
      List<LoaderEntry<?, ?>> bucket = buckets.get(key);
      // setKeyOrder can list keys that never got a bucket. Those are skipped here until add is
      // called with them.
      if (bucket == null) {
        continue;
      }
      for (LoaderEntry<?, ?> entry : bucket) {
        if (entry.handles(modelClass, dataClass)) {
          @SuppressWarnings("unchecked")
          ResourceDecoder<T, R> factory = (ResourceDecoder<T, R>) entry.factory;
          result.add(factory);
        }
      }
    }
    return result;
  }

  @NonNull
  public synchronized <T, R> List<Class<R>> getDataClasses(
      @NonNull Class<T> modelClass, @NonNull Class<R> dataClass) {
    List<Class<R>> result = new ArrayList<>();
    for (String key : keys) {
      List<LoaderEntry<?, ?>> bucket = buckets.get(key);
      if (bucket == null) {
        continue;
      }
      for (LoaderEntry<?, ?> entry : bucket) {
        // Each data class appears once, in the order it is first found across the ordered buckets.
        if (entry.handles(modelClass, dataClass) && !result.contains(entry.dataClass)) {
          @SuppressWarnings("unchecked")
          Class<R> currentDataClass = (Class<R>) entry.dataClass;
          result.add(currentDataClass);
        }
      }
    }
    return result;
  }

  /**
   * Sets the order bucket keys are used in; keys not in the given list follow in their
   * previous order.
   */
  public synchronized void setKeyOrder(@NonNull List<String> toAppend) {
    // For example, keys [a, b, c] with toAppend [c, x] become [c, x, a, b]. x has no bucket yet.
    List<String> removed = new ArrayList<>(keys);
    keys.clear();
    for (String key : toAppend) {
      keys.add(key);
    }
    for (String key : removed) {
      if (!toAppend.contains(key)) {
        keys.add(key);
      }
    }
  }

  private static class LoaderEntry<T, R> {
    private final Class<T> modelClass;
    @NonNull final Class<R> dataClass;
    final ResourceDecoder<T, R> factory;

    public LoaderEntry(@NonNull Class<T> modelClass, 
                       @NonNull Class<R> dataClass, 
                       ResourceDecoder<T, R> factory) {
      this.modelClass = modelClass;
      this.dataClass = dataClass;
      this.factory = factory;
    }

    public boolean handles(@NonNull Class<?> model, @NonNull Class<?> data) {
      // Matches when the given model is the registered model class or a subtype, and the
      // registered data class is the given data class or a subtype. An entry for (Object, String)
      // answers (Integer, CharSequence).
      return this.modelClass.isAssignableFrom(model) && data.isAssignableFrom(this.dataClass);
    }
  }
}
