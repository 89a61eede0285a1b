package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.ResourceEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry for {@link ResourceEncoder}s that allows {@link ResourceEncoder}s to be registered for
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
      @NonNull Class<Z> resourceClass, @NonNull ResourceEncoder<Z> encoder) {
    encoders.add(new ResourceEntry<>(resourceClass, encoder));
  }
  
  /**
   * Returns the first {@link ResourceEncoder} that is registered for a class that
   * is the same or a parent of the given class if one is found, or {@code null} otherwise.
   *
   * @param resourceClass The class of the resource.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public synchronized <Z> ResourceEncoder<Z> get(@NonNull Class<Z> resourceClass) {
    // Returns null when the list is empty or no entry handles resourceClass.
    final int size = encoders.size();
    for (int i = 0; i < size; i++) {
      ResourceEntry<?> current = encoders.get(i);
      if (current.handles(resourceClass)) {
        return (ResourceEncoder<Z>) current.encoder;
      }
    }
    return null;
  }

  private static final class ResourceEntry<T> {
    final ResourceEncoder<T> encoder;
    private final Class<T> resourceClass;

    ResourceEntry(@NonNull Class<T> resourceClass, @NonNull ResourceEncoder<T> encoder) {
      this.resourceClass = resourceClass;
      this.encoder = encoder;
    }

    boolean handles(@NonNull Class<?> other) {
      // True when other is resourceClass itself or extends or implements it.
      return this.resourceClass.isAssignableFrom(other);
    }
  }
}
