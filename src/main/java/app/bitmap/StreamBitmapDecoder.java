package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

import app.decoder.DecodeOptions;
import app.decoder.Decoder;
import app.resource.DecodedResource;
import app.util.ByteBuffers;

/**
 * A class for decoding {@link Bitmap Bitmaps} from {@link InputStream}s by reading the stream
 * into a buffer and handing it to {@link ImageDecoder}.
 */
public final class StreamBitmapDecoder implements Decoder<InputStream, Bitmap> {
  private final SourceBitmapDecoder decoder = new SourceBitmapDecoder();

  /**
   * Accepts every stream; whether the data is really an image is left to ImageDecoder during
   * decode.
   */
  @Override
  public boolean handles(@NonNull final InputStream source, @NonNull final DecodeOptions options)
      throws IOException {
    return true;
  }

  @Override
  public DecodedResource<Bitmap> decode(@NonNull final InputStream source, final int width, final int height,
                                     @NonNull final DecodeOptions options) throws IOException {
    // The stream is first converted to a ByteBuffer, because ImageDecoder.createSource takes a
    // ByteBuffer here.
    ImageDecoder.Source gifFrames =
        ImageDecoder.createSource(ByteBuffers.fromStream(source));
    return decoder.decode(gifFrames, width, height, options);
  }
}
