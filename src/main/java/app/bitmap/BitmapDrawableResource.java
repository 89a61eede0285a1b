package app.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * Wraps a {@link Bitmap} resource so that it can be used where a {@link BitmapDrawable} resource
 * is expected.
 */
public final class BitmapDrawableResource implements Resource<BitmapDrawable>, Initializable {
  private final Resources resources;
  private final Resource<Bitmap> bitmapResource;

  /**
   * Returns a resource wrapping the given {@link Bitmap} resource, or null if the given resource
   * is null.
   *
   * @param resources      Resources to create a new {@link BitmapDrawable} from the {@link Bitmap}.
   * @param bitmapResource The resource to wrap.
   */
  @Nullable
  public static Resource<BitmapDrawable> obtain(@NonNull Resources resources,
                                                    @Nullable Resource<Bitmap> bitmapResource) {
    // A null bitmap resource yields null, so callers can pass a failed decode straight through.
    if (bitmapResource == null) {
      return null;
    }
    return new BitmapDrawableResource(resources, bitmapResource);
  }

  private BitmapDrawableResource(@NonNull Resources resources,
      @NonNull Resource<Bitmap> bitmapResource) {
    this.resources = Preconditions.checkNotNull(resources);
    this.bitmapResource = Preconditions.checkNotNull(bitmapResource);
  }

  @Override
  @NonNull
  public Class<BitmapDrawable> getResourceClass() {
    return BitmapDrawable.class;
  }

  @Override
  @NonNull
  public BitmapDrawable get() {
    // Builds a new BitmapDrawable on every call; all of them share the one Bitmap from the wrapped
    // resource.
    return new BitmapDrawable(resources, bitmapResource.get());
  }

  @Override
  public int getSize() {
    // Size comes from the wrapped resource; this wrapper adds nothing of its own to account for.
    return bitmapResource.getSize();
  }

  @Override
  public void recycle() {
    // Passes straight to the wrapped resource, and every drawable returned by get() draws from
    // that resource's bitmap.
    bitmapResource.recycle();
  }

  @Override
  public void initialize() {
    // Forwards only when the wrapped resource is also Initializable; otherwise this does nothing.
    if (bitmapResource instanceof Initializable) {
      ((Initializable) bitmapResource).initialize();
    }
  }
}
