package app.loader;

import android.net.Uri;

import androidx.annotation.NonNull;

import app.load.Options;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link ModelLoader} that wraps a {@link ModelLoader} for {@link GlideUrl GlideUrls} to allow
 * loading from http and https {@link android.net.Uri Uris}.
 *
 * @param <Data> The type of data obtained from the loader for the {@link GlideUrl GlideUrl}.
 */
public class HttpUriLoader<Data> implements ModelLoader<Uri, Data> {
  private static final Set<String> SCHEMES =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

  private final ModelLoader<GlideUrl, Data> urlLoader;

  public HttpUriLoader(ModelLoader<GlideUrl, Data> urlLoader) {
    this.urlLoader = urlLoader;
  }

  @Override
  public LoadData<Data> buildLoadData(@NonNull Uri uri, int width, int height, @NonNull Options options) {
    // The full Uri string, including query and fragment, becomes the GlideUrl. The cache key then
    // comes from urlLoader.
    GlideUrl glideUrl = new GlideUrl(uri.toString());
    return urlLoader.buildLoadData(glideUrl, width, height, options);
  }

  @Override
  public boolean handles(@NonNull Uri uri) {
    // The match is exact lowercase. A null scheme returns false.
    return SCHEMES.contains(uri.getScheme());
  }

  /**
   * Factory for loading {@link InputStream InputStreams} from http/https {@link android.net.Uri Uris}.
   */
  public static class HttpUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {

    @NonNull
    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      // The GlideUrl-to-InputStream loader must already be registered with multiFactory when this
      // is built.
      return new HttpUriLoader<>(multiFactory.build(GlideUrl.class, InputStream.class));
    }
  }
}
