package app.registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Encoder;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry for {@link Encoder}s to allow for lookups by the class/type for which the
 * encoder can encode.
 *
 * <p>Encoders are added in a specific order and lookups return the first matching
 * {@link Encoder} whose registered class is assignable from the given class/type.
 */
public class DataEncoderRegistry {
  /**
   * Lookups scan from the front, so an encoder appended earlier for a supertype hides any later
   * one registered for a subtype.
   */
  private final List<Entry<?>> entries = new ArrayList<>();

  /**
   * Adds the given encoder for the given data class/type at the end of the list of encoders.
   *
   * @param dataClass The class/type of the data.
   * @param encoder The encoder that can encode the given data.
   */
  public synchronized <T> void append(@NonNull Class<T> dataClass, @NonNull Encoder<T> encoder) {
    entries.add(new Entry<>(dataClass, encoder));
  }

  /**
   * Returns the first {@link Encoder} whose registered class is assignable from the given
   * class/type, or {@code null} if no such {@link Encoder} exists.
   *
   * @param dataClass The class/type of the data.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public synchronized <T> Encoder<T> getEncoder(@NonNull Class<T> dataClass) {
    for (Entry<?> entry : entries) {
      if (entry.handles(dataClass)) {
        // The cast is unchecked. A match only means the encoder was registered for dataClass or
        // one of its supertypes.
        return (Encoder<T>) entry.encoder;
      }
    }
    // Returns null when no entry matches, including when nothing has been appended yet.
    return null;
  }

  private static final class Entry<T> {
    private final Class<T> dataClass;
    final Encoder<T> encoder;

    Entry(@NonNull Class<T> dataClass, @NonNull Encoder<T> encoder) {
      this.dataClass = dataClass;
      this.encoder = encoder;
    }

    boolean handles(@NonNull Class<?> dataClass) {
      return this.dataClass.isAssignableFrom(dataClass);
    }
  }
}
