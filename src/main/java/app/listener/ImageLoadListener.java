package app.listener;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Told when ThumbnailLoader has finished loading an image into a view.
 */
public interface ImageLoadListener {
    void onImageLoaded(String imageUri, View view, Bitmap loadedImage, boolean isCached);
}
