/*
 * Shows thumbnails through the shared Universal Image Loader singleton, using options that crop
 * each image to the video-thumbnail size and round its corners before it is cached. The
 * constructor builds those options and resumes the singleton. displayThumbnail then loads a URL
 * into an ImageView and passes only successful loads to the ImageLoadListener. The resume and stop
 * calls act on the singleton, so they affect every user of ImageLoader in the app.
 */
package app.browser2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.selravik.box.R;

import com.selravik.box.utils.BitmapUtils;

import app.listener.ImageLoadListener;

public class ThumbnailLoader {
	private ImageLoadListener callback;

	public ThumbnailLoader(final Context context, final int fallback_id, ImageLoadListener callback) {
        // displayOptions is an instance field with no initializer, so it is null here for every
        // new loader, and each instance builds its own options.
        if (displayOptions == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();

			options.inSampleSize = 2;
			options.inScaled = true;

			// fallback_id is shown while loading, for an empty URI and after a failure. RGB_565
			// uses 2 bytes per pixel and has no alpha channel.
			displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(fallback_id)
					.showImageForEmptyUri(fallback_id).showImageOnFail(fallback_id)
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).decodingOptions(options)
					.preProcessor(new BitmapProcessor() {
						@Override
						public Bitmap process(Bitmap bitmap) {
							Bitmap current;
							// A bitmap that already has exactly the thumb width and height from
							// R.dimen is kept as is. Any other size, or a null or recycled input,
							// goes through BitmapUtils.centerCropImage with those dimensions.
							if (bitmap != null && !bitmap.isRecycled() &&
									bitmap.getWidth() == context.getResources().getDimensionPixelSize(R.dimen.video_thumb_width) &&
									bitmap.getHeight() == context.getResources().getDimensionPixelSize(R.dimen.video_thumb_height)) current = bitmap;
							else current = BitmapUtils.centerCropImage(bitmap,
									context.getResources().getDimensionPixelSize(R.dimen.video_thumb_width),
									context.getResources().getDimensionPixelSize(R.dimen.video_thumb_height));

							// If cropping yields no bitmap, the fallback drawable is decoded
							// instead, so the rounding step below has a source to draw.
							if (current == null) {
								current = BitmapUtils.readBitmapFromResource(context, fallback_id);
							}

							Bitmap output = Bitmap.createBitmap(current.getWidth(), current.getHeight(), current.getConfig());

							Canvas canvas = new Canvas(output);

							final Paint paint = new Paint();
							final RectF rectF = new RectF(0, 0, current.getWidth(), current.getHeight());
							final float roundPx = 10;

							paint.setAntiAlias(true);
							// A CLAMP shader the same size as the canvas puts each source pixel at
							// the same spot. drawRoundRect paints only inside the rectangle with
							// 10-pixel corner radii, so the four corners of output are left
							// unpainted.
							paint.setShader(new BitmapShader(current, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
							canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

							return output;
						}
					}).build();
        }

		this.callback = callback;

		resumeLoading();
	}

	private void resumeLoading() {
		ImageLoader.getInstance().resume();
	}

	/**
	 * Only completion reaches callback, which may be null. The cached flag is passed through
	 * unchanged and is not derived from the load. Start and failure events are ignored, and
	 * progress goes to reportProgress, which is empty.
	 */
	public void displayThumbnail(final String thumb_url, ImageView image_view, final boolean cached) {
		ImageLoader.getInstance().displayImage(thumb_url, image_view, displayOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (callback != null) {
					callback.onImageLoaded(imageUri, view, loadedImage, cached);
				}
			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String s, View view, int i, int i1) {
				reportProgress(s, view, i, i1);
			}
		});
	}

	/** DownloadingFragment's name for displayThumbnail. */
	public void displayImage(final String thumb_url, ImageView image_view, final boolean cached) {
		displayThumbnail(thumb_url, image_view, cached);
	}

	private static void reportProgress(String uri, View view, int current, int total) {}

	private DisplayImageOptions displayOptions;

	/**
	 * stop() on the singleton halts display tasks for every view that uses ImageLoader, not only
	 * those started here.
	 */
	public void stopLoading() {
		ImageLoader.getInstance().stop();
	}
}
