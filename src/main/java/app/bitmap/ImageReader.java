/*
 * Gives image decoding a single interface over three kinds of source: a ByteBuffer, an InputStream
 * and a ParcelFileDescriptor. Each reader can decode a bitmap with BitmapFactory and read the
 * image's orientation and type through the Glide header parsers it was given. The ArrayPool is
 * shared with those parsers. Orientation, type and decode may each be called on the same reader,
 * so each implementation re-reads its source from the beginning for every call.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.data.InputStreamRewinder;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import app.pool.ArrayPool;
import app.util.ByteBuffers;
import app.util.Preconditions;

/**
 * Reads the orientation and type of an image and decodes it from a ByteBuffer, an InputStream
 * or a ParcelFileDescriptor.
 */
interface ImageReader {
    /**
     * Returns whatever BitmapFactory returns for these options, which may be null.
     */
    @Nullable
    Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException;

    int getImageOrientation() throws IOException;

    ImageHeaderParser.ImageType getImageType() throws IOException;

    /**
     * Only the stream-backed reader does anything here; the other two implementations leave it
     * empty.
     */
    void stopGrowingBuffers();

    /**
     * Every read starts by rewinding the one shared buffer, because an earlier parse or decode
     * leaves its position moved.
     */
    final class ByteBufferImageReader implements ImageReader {
        private final ByteBuffer buffer;
        private final List<ImageHeaderParser> parsers;
        private final ArrayPool arrayPool;

        ByteBufferImageReader(ByteBuffer buffer, List<ImageHeaderParser> parsers,
                              ArrayPool arrayPool) {
            this.buffer = buffer;
            this.parsers = parsers;
            this.arrayPool = arrayPool;
        }

        /**
         * Rewinding first makes the stream start at position 0, whatever the last read consumed.
         */
        private InputStream openStream() {
            return ByteBuffers.toStream(ByteBuffers.rewind(buffer));
        }

        @Nullable
        @Override
        public Bitmap decodeBitmap(BitmapFactory.Options options) {
            // The second argument is the outPadding rectangle, which is passed as null.
            return BitmapFactory.decodeStream(openStream(), null, options);
        }

        @Override
        public int getImageOrientation() throws IOException {
            // The buffer is rewound here too, so orientation reads correctly even after a decode.
            return ImageHeaderParserUtils.c(
                    parsers, ByteBuffers.rewind(buffer), arrayPool);
        }

        @Override
        public ImageHeaderParser.ImageType getImageType() throws IOException {
            return ImageHeaderParserUtils.g(parsers, ByteBuffers.rewind(buffer));
        }

        @Override
        public void stopGrowingBuffers() {
            // Do nothing.
        }
    }

    /**
     * Wraps the caller's stream in an InputStreamRewinder that takes its buffers from the same
     * pool the parsers use.
     */
    final class StreamImageReader implements ImageReader {
        private final InputStreamRewinder bufferedStream;
        private final ArrayPool arrayPool;
        private final List<ImageHeaderParser> parsers;

        StreamImageReader(InputStream is, List<ImageHeaderParser> parsers,
                          ArrayPool byteArrayPool) {
            // Null pool or parser list fails here at construction rather than at the first read.
            this.arrayPool = Preconditions.checkNotNull(byteArrayPool);
            this.parsers = Preconditions.checkNotNull(parsers);
            this.bufferedStream = new InputStreamRewinder(is, byteArrayPool);
        }

        @Nullable
        @Override
        public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
            return BitmapFactory.decodeStream(bufferedStream.a(), null, options);
        }

        @Override
        public int getImageOrientation() throws IOException {
            return ImageHeaderParserUtils.b(parsers, bufferedStream.a(), arrayPool);
        }

        @Override
        public ImageHeaderParser.ImageType getImageType() throws IOException {
            return ImageHeaderParserUtils.f(parsers, bufferedStream.a(), arrayPool);
        }

        @Override
        public void stopGrowingBuffers() {
            bufferedStream.c();
        }
    }

    /**
     * Holds the descriptor inside a ParcelFileDescriptorRewinder, which is also what the header
     * parsers receive.
     */
    final class FileDescriptorImageReader implements ImageReader {
        private final ParcelFileDescriptorRewinder rewinder;
        private final ArrayPool arrayPool;
        private final List<ImageHeaderParser> parsers;

        FileDescriptorImageReader(ParcelFileDescriptor parcelFileDescriptor,
                                  List<ImageHeaderParser> parsers, ArrayPool byteArrayPool) {
            this.arrayPool = Preconditions.checkNotNull(byteArrayPool);
            this.parsers = Preconditions.checkNotNull(parsers);
            this.rewinder = new ParcelFileDescriptorRewinder(parcelFileDescriptor);
        }

        @Nullable
        @Override
        public Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
            // The descriptor comes from the rewinder rather than from the constructor argument
            // directly. No padding rectangle is requested.
            return BitmapFactory.decodeFileDescriptor(rewinder.a().getFileDescriptor(), null /*outPadding*/,
                    options);
        }

        @Override
        public int getImageOrientation() throws IOException {
            return ImageHeaderParserUtils.a(parsers, rewinder, arrayPool);
        }

        @Override
        public ImageHeaderParser.ImageType getImageType() throws IOException {
            return ImageHeaderParserUtils.e(parsers, rewinder, arrayPool);
        }

        @Override
        public void stopGrowingBuffers() {
            // Do nothing.
        }
    }
}
