/*
 * Wraps the shared ImageLoader singleton so that thumbnails are shown in ImageViews with one set
 * of display options built in the constructor. Each image is decoded at half size in RGB_565,
 * cached in memory and on disk, and passed through a pre-processor that center-crops it to the
 * video thumbnail dimensions. If cropping yields null, the pre-processor decodes the default
 * resource instead. Callers pass either a URI string or a MediaStore id. On a successful load, the
 * registered listener receives the URI, the view, the bitmap and a flag.
 */
package com.selravik.box.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.selravik.box.R;
import com.selravik.box.listener.OnThumbLoaderListener;

public class ThumbnailLoader {

	private DisplayImageOptions options;
	private OnThumbLoaderListener listenerOnThumbLoader;

	public ThumbnailLoader(final Context context, final int default_resid, OnThumbLoaderListener listener) {
		if(options == null) {
			BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
			// inSampleSize 2 makes the decoder return half the width and height, so a 1920x1080
			// source decodes to 960x540 before the pre-processor crops it.
			bitmap_options.inSampleSize = 2;
			bitmap_options.inScaled = true;
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(default_resid)			// resource or drawable
					.showImageForEmptyUri(default_resid)		// resource or drawable
					.showImageOnFail(default_resid)				// resource or drawable
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.decodingOptions(bitmap_options)
					.preProcessor(new BitmapProcessor() {
						@Override
						public Bitmap process(Bitmap bitmap) {
							// A bitmap that is already exactly the thumbnail size is returned
							// untouched. Anything else, including a null or recycled bitmap, goes
							// to centerCropImage.
							if(bitmap != null && !bitmap.isRecycled() &&
									bitmap.getWidth() == context.getResources().getDimensionPixelSize(R.dimen.video_thumb_width) &&
									bitmap.getHeight() == context.getResources().getDimensionPixelSize(R.dimen.video_thumb_height)) {
								return bitmap;
							} else {
								bitmap = BitmapUtils.centerCropImage(bitmap, context.getResources().getDimensionPixelSize(R.dimen.video_thumb_width),
										context.getResources().getDimensionPixelSize(R.dimen.video_thumb_height));
								// When cropping yields null, the default resource is decoded in
								// its place rather than handing null back to the loader.
								if(bitmap == null) {
									bitmap = BitmapUtils.readBitmapFromResource(context, default_resid);
								}
								return bitmap;
							}
						}
					})
					.build();
		}
		listenerOnThumbLoader = listener;
		// ImageLoader is a process-wide singleton, so resume() here and stop() above affect every
		// user of it, not only this instance.
		resume();
	}

	public void stop() {
		ImageLoader.getInstance().stop();
	}

	private void resume() {
		ImageLoader.getInstance().resume();
	}

	/**
	 * isNew is passed through unchanged to the listener. The start, failure and progress callbacks
	 * do nothing, so a failure only shows the default resource set in the options.
	 */
	public void displayThumbnail(String url, final ImageView thumb, final boolean isNew) {
		ImageLoader.getInstance().displayImage(url, thumb, options, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (listenerOnThumbLoader != null) {
						listenerOnThumbLoader.loadThumb(imageUri, view, loadedImage, isNew);
					}
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
		}, (imageUri, view, current, total) -> {
		});
	}

	public void displayThumbnail(long id, final ImageView thumb, final boolean isVideo) {
		final String uri = isVideo ? getContentVideoPath(id) : getContentImagePath(id);
		ImageLoader.getInstance().displayImage(uri, thumb, options, new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (listenerOnThumbLoader != null) {
							listenerOnThumbLoader.loadThumb(imageUri, view, loadedImage, false);
						}
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
		}, (imageUri, view, current, total) -> {
		});
	}

	private String getContentImagePath(long id) {
		return "content://media/external/images/media/" + id;
	}

	private String getContentVideoPath(long id) {
		return "content://media/external/video/media/" + id;
	}
}
