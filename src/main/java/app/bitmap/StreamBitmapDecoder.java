/*
 * Decodes a bitmap from an InputStream by reading the whole stream into a ByteBuffer. It then
 * wraps that buffer as an ImageDecoder.Source and passes it to Glide's
 * BitmapImageDecoderResourceDecoder along with the target size and options. Because ImageDecoder
 * is used, this path needs a platform level that provides that class.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapImageDecoderResourceDecoder;
import com.bumptech.glide.util.ByteBufferUtil;

/**
 * A class for decoding {@link Bitmap Bitmaps} from {@link InputStream}s by reading the stream
 * into a buffer and handing it to {@link ImageDecoder}.
 */
public final class StreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {
  private final BitmapImageDecoderResourceDecoder decoder = new BitmapImageDecoderResourceDecoder();

  @Override
  public boolean handles(@NonNull final InputStream source, @NonNull final Options options)
      throws IOException {
    // Every stream is claimed; an unsupported image only shows up as a failure during decode().
    return true;
  }

  @Override
  public Resource<Bitmap> decode(@NonNull final InputStream source, final int width, final int height,
                                     @NonNull final Options options) throws IOException {
    // The stream is read fully into memory before decoding, so memory use grows with the whole
    // encoded image size.
    ImageDecoder.Source gifFrames =
        ImageDecoder.createSource(ByteBufferUtil.fromStream(source));
    // The width, height and options are passed through unchanged; sizing is left to the Glide
    // decoder.
    return decoder.decode(gifFrames, width, height, options);
  }
}
