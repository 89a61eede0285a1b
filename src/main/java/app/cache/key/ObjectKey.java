/*
 * Wraps any non-null object as a Glide cache key. Equality and hashing follow the wrapped object's
 * own, while the disk-cache digest is fed the bytes of its toString() encoded with Key.CHARSET.
 */
package app.cache.key;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class ObjectKey implements Key {
    private final Object value;

    public ObjectKey(@NonNull Object object) {
        value = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Two values whose toString output matches give the same disk key, even when equals says
        // they differ.
        messageDigest.update(value.toString().getBytes(Key.CHARSET));
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ObjectKey) {
            ObjectKey objectKey = (ObjectKey) other;
            return value.equals(objectKey.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{object=" + value + '}';
    }
}
