package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import j4.k_2;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry for {@link j4.k_2}s that allows {@link j4.k_2}s to be registered for
 * resource classes and retrieved by resource class.
 */
public class ResourceEncoderRegistry {
  /**
   * Scanned front to back, so an encoder appended earlier for a parent class wins over a later one
   * for a subclass.
   */
  private final List<ResourceEntry<?>> encoders = new ArrayList<>();

  /**
   * Adds the given encoder to the list of encoders at the end of the list for the given resource
   * class.
   *
   * @param resourceClass The class of the resource.
   * @param encoder The encoder to append.
   */
  public synchronized <Z> void append(
      @NonNull Class<Z> resourceClass, @NonNull k_2<Z> encoder) {
    encoders.add(new ResourceEntry<>(resourceClass, encoder));
  }
  
  /**
   * Returns the first {@link k_2} that is registered for a class that
   * is the same or a parent of the given class if one is found, or {@code null} otherwise.
   *
   * @param resourceClass The class of the resource.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public synchronized <Z> k_2<Z> get(@NonNull Class<Z> resourceClass) {
    // Returns null when the list is empty or no entry handles resourceClass.
    final int size = encoders.size();
    for (int i = 0; i < size; i++) {
      ResourceEntry<?> current = encoders.get(i);
      if (current.handles(resourceClass)) {
        return (k_2<Z>) current.encoder;
      }
    }
    return null;
  }

  private static final class ResourceEntry<T> {
    final k_2<T> encoder;
    private final Class<T> resourceClass;

    ResourceEntry(@NonNull Class<T> resourceClass, @NonNull k_2<T> encoder) {
      this.resourceClass = resourceClass;
      this.encoder = encoder;
    }

    boolean handles(@NonNull Class<?> other) {
      // True when other is resourceClass itself or extends or implements it.
      return this.resourceClass.isAssignableFrom(other);
    }
  }
}
