/*
 * Decodes a bitmap from a ParcelFileDescriptor by delegating to a Glide Downsampler, but first
 * refuses very large files on devices from two manufacturers. handles() runs that size gate before
 * asking the Downsampler. decode() is a plain pass-through, so once handles() says yes, all sizing
 * and option handling is the Downsampler's.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

public final class FileDescriptorBitmapDecoder implements ResourceDecoder<ParcelFileDescriptor, Bitmap> {
  private final Downsampler bitmapDecoder;

  public FileDescriptorBitmapDecoder(Downsampler bitmapDecoder) {
    this.bitmapDecoder = bitmapDecoder;
  }

  @Override
  public boolean handles(@NonNull ParcelFileDescriptor source, @NonNull Options options) {
    // The size gate runs first; the && short-circuit means the Downsampler is only consulted for
    // files that pass it.
    return isSupportedSize(source) && bitmapDecoder.handles(source);
  }

  @Override
  @Nullable
  public Resource<Bitmap> decode(
      @NonNull ParcelFileDescriptor source, int width, int height, @NonNull Options options)
      throws IOException {
    // No size check here, so a caller that skips handles() can still decode a file above the
    // limit.
    return bitmapDecoder.decode(source, width, height, options);
  }

  // On HUAWEI and HONOR devices only files up to 512 MB are decoded from a file descriptor.
  private boolean isSupportedSize(@NonNull ParcelFileDescriptor pfd) {
    // The manufacturer string is compared case-insensitively; every other device skips the limit.
    if ("HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER)) {
      // The limit is 512 × 1024 × 1024 = 536,870,912 bytes. getStatSize() returns -1 when the
      // descriptor is not a file, and that passes this check.
      return pfd.getStatSize() <= 512L * 1024 * 1024;
    }
    return true;
  }
}
