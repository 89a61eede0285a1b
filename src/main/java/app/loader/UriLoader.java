/*
 * Turns file, android.resource and content Uris into load data by handing fetcher creation to a
 * DataFetcherFactory. Each of the three nested factories builds the loader and also serves as its
 * fetcher factory by passing itself to the UriLoader. Each pairs its stored ContentResolver with a
 * Glide local-Uri fetcher for one data type: AssetFileDescriptor, ParcelFileDescriptor or
 * InputStream. handles filters Uris by scheme before buildLoadData is used.
 */
package app.loader;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import app.cache.key.ObjectKey;
import app.load.Options;

import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link ModelLoader} that handles {@link ContentResolver#SCHEME_FILE},
 * {@link ContentResolver#SCHEME_CONTENT} and {@link ContentResolver#SCHEME_ANDROID_RESOURCE}
 * Uris by passing them to the given {@link DataFetcherFactory}.
 *
 * @param <Data> The type of data that will be obtained for the given Uri (InputStream,
 *               ParcelFileDescriptor, etc).
 */
public class UriLoader<Data> implements ModelLoader<Uri, Data> {
  private final DataFetcherFactory<Data> fetcherFactory;
  /**
   * Schemes are compared as exact strings: "content" matches, but "http" or a Uri with a null
   * scheme does not.
   */
  private static final Set<String> SCHEMES = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList(
          ContentResolver.SCHEME_FILE,
          ContentResolver.SCHEME_ANDROID_RESOURCE,
          ContentResolver.SCHEME_CONTENT
      )));

  public UriLoader(DataFetcherFactory<Data> fetcherFactory) {
    this.fetcherFactory = fetcherFactory;
  }

  @Override
  public LoadData<Data> buildLoadData(@NonNull Uri uri, int width, int height, @NonNull Options options) {
    // Width, height and options are ignored. The key is built from the Uri, and a new fetcher is
    // created on every call.
    return new LoadData<>(new ObjectKey(uri), fetcherFactory.createFetcher(uri));
  }

  @Override
  public boolean handles(@NonNull Uri uri) {
    return SCHEMES.contains(uri.getScheme());
  }

  /**
   * Creates a {@link DataFetcher} for a given Uri.
   *
   * @param <Data> The type of data returned for the Uri (InputStream,
   *               ParcelFileDescriptor, etc).
   */
  public interface DataFetcherFactory<Data> {
    /**
     * Called once per buildLoadData, so each load gets its own fetcher.
     */
    DataFetcher<Data> createFetcher(Uri uri);
  }

  public static final class AssetFileDescriptorFactory
      implements ModelLoaderFactory<Uri, AssetFileDescriptor>,
      DataFetcherFactory<AssetFileDescriptor> {
    /**
     * The same resolver is passed to every fetcher this factory creates.
     */
    private final ContentResolver contentResolver;

    public AssetFileDescriptorFactory(ContentResolver contentResolver) {
      this.contentResolver = contentResolver;
    }

    @Override
    public ModelLoader<Uri, AssetFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
      // Passes itself as the fetcher factory, so the loader's fetchers share this resolver;
      // multiFactory is not used.
      return new UriLoader<AssetFileDescriptor>(this);
    }

    @Override
    public DataFetcher<AssetFileDescriptor> createFetcher(Uri uri) {
      // Opens the Uri as an AssetFileDescriptor through the resolver.
      return new AssetFileDescriptorLocalUriFetcher(contentResolver, uri);
    }
  }

  /**
   * Opens a ParcelFileDescriptor for a given {@link android.net.Uri}.
   */
  public static class ParcelFileDescriptorFactory
      implements ModelLoaderFactory<Uri, ParcelFileDescriptor>,
      DataFetcherFactory<ParcelFileDescriptor> {
    private final ContentResolver contentResolver;

    public ParcelFileDescriptorFactory(ContentResolver contentResolver) {
      this.contentResolver = contentResolver;
    }

    @NonNull
    @Override
    public ModelLoader<Uri, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
      return new UriLoader<ParcelFileDescriptor>(this);
    }

    @Override
    public DataFetcher<ParcelFileDescriptor> createFetcher(Uri uri) {
      // Opens the Uri as a ParcelFileDescriptor through the resolver.
      return new FileDescriptorLocalUriFetcher(contentResolver, uri);
    }
  }

  /**
   * Opens an InputStream for a given {@link android.net.Uri}.
   */
  public static class StreamFactory implements ModelLoaderFactory<Uri, InputStream>,
      DataFetcherFactory<InputStream> {
    private final ContentResolver contentResolver;

    public StreamFactory(ContentResolver contentResolver) {
      this.contentResolver = contentResolver;
    }

    @NonNull
    @Override
    public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
      return new UriLoader<InputStream>(this);
    }

    @Override
    public DataFetcher<InputStream> createFetcher(Uri uri) {
      // Opens the Uri as an InputStream through the resolver.
      return new StreamLocalUriFetcher(contentResolver, uri);
    }
  }
}
