/*
 * Stores downloaded streams as MediaStore Downloads entries and builds ContentItemData records
 * (duration in seconds, size, type and thumbnail path) for local media files. saveToDownloads
 * writes a pending entry, copies the stream into it, then clears the pending flag. createMediaItem
 * reads metadata and a frame through the shared LibVLC instance, while queryMediaItem reads
 * metadata from MediaStore and falls back to applyVlcThumbnail when the system thumbnail fails.
 * Both thumbnail paths crop black or transparent bars with trimBorders and save a JPEG under
 * StorageHelper's thumbnail path. Media kind is decided only by file extension.
 */
package app.browser2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;

import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.MediaWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.VLCUtil;

import com.selravik.box.application.PremiumBoxPlayerInstance;
import com.selravik.box.utils.BitmapUtils;

public class MediaImporter {
    public static Uri saveToDownloads(Context context, InputStream is, String fileName) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Everything after the first dot, used only for the fallback MIME type: "report.pdf" gives
        // "application/pdf", "a.tar.gz" gives "application/tar.gz", and a name without a dot gives
        // the whole name, since indexOf returns -1 and adding 1 makes 0.
        String mimeType = fileName.substring(fileName.indexOf(".") + 1);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp4")) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");
        } else if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp3")) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        } else if (StorageHelper.getInstance(context).hasExtension(fileName, ".jpg") ||
                StorageHelper.getInstance(context).hasExtension(fileName, ".png")) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/" + mimeType);
        }
        // Files land in Download/PremiumBox on the chosen volume.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "PremiumBox");
        // Keeps the entry pending while bytes are still being written; the flag is cleared by the
        // update after the copy finishes.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = null;
        OutputStream out = null;
        // Mode 1 selects the first external volume that is not the primary one; with any other
        // value, or when no secondary volume is mounted, the primary volume is kept.
        int downloadPathMode = PrefsUtils.getInt2(context, "PremiumBox", "DownloadPath", 0);
        String volumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY;
        if (downloadPathMode == 1) {
            // Lấy tên volume SD (exclude primary)
            for (String volume : MediaStore.getExternalVolumeNames(context)) {
                if (!MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volume)) {
                    volumeName = volume;
                    break;
                }
            }
        }
        try {
            // A null insert ends the call before any copy, so nothing needs deleting.
            uri = resolver.insert(MediaStore.Downloads.getContentUri(volumeName), values);
            if (uri == null) return null;
            InputStream inputStream = new BufferedInputStream(is);
            byte[] buffer = new byte[4096];
            int read;
            out = resolver.openOutputStream(uri, "w");
            if (out != null) {
                // read returns -1 at end of stream, which ends the loop; a zero-length read would
                // also end it.
                while ((read = inputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            if (out != null) {
                out.flush();
                out.close();
            }
            inputStream.close();
            is.close();
            values.clear();
            // Clearing IS_PENDING in a separate update publishes the completed file; values is
            // cleared first so the other columns are not written again.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure both streams are closed quietly and the pending row is deleted, so no
            // partial entry stays in Downloads.
            AsyncHttpClient.silentCloseOutputStream(out);
            AsyncHttpClient.silentCloseInputStream(is);
            if (uri != null)
                resolver.delete(uri, null, null);
            return null;
        }
    }

    // Crops transparent/black letterbox borders symmetrically from all sides
    private static Bitmap trimBorders(Bitmap original, int width, int height) {
        Bitmap trimmed = original;
        int leftCount = 0, topCount = 0;
        // Walks inward from the top and bottom edges together along the middle column; a row
        // counts as border only when both mirrored pixels are fully transparent (0) or opaque
        // black.
        for (int h = 0; h < height / 2; h++) {
            int pixelLeft = original.getPixel(width / 2, h);
            int pixelRight = original.getPixel(width / 2, height - h - 1);
            if ((pixelLeft == 0 || pixelLeft == Color.BLACK) && (pixelRight == 0 || pixelRight == Color.BLACK)) {
                // Holds the number of border rows, so black rows 0 to 9 give an offset of
                // 10.
                topCount = h + 1;
            } else {
                break;
            }
        }
        // Same test along the middle row from the left and right edges, so the crop is always
        // symmetric.
        for (int w = 0; w < width / 2; w++) {
            int pixelLeft = original.getPixel(w, height / 2);
            int pixelRight = original.getPixel(width - w - 1, height / 2);
            if ((pixelLeft == 0 || pixelLeft == Color.BLACK) && (pixelRight == 0 || pixelRight == Color.BLACK)) {
                leftCount = w + 1;
            } else {
                break;
            }
        }
        // Crops only when at least 10 pixels of content remain on each half. For a 320x240 frame
        // with 20 bar rows top and bottom and none at the sides, topCount 20 < 110 and leftCount 0
        // < 150, giving a 320x200 bitmap; an almost all-black frame is returned uncropped.
        if (leftCount < width / 2 - 10 && topCount < height / 2 - 10)
            trimmed = Bitmap.createBitmap(original, leftCount, topCount, width - 2 * leftCount, height - 2 * topCount);
        return trimmed;
    }

    public static ContentItemData createMediaItem(Context ctx, String filePath, String name) {
        ContentItemData item = new ContentItemData();
        // Turns the path into a file URI so LibVLC can open it.
        String uriMrl = ImageDownloader.Scheme.FILE.wrap(filePath);
        final LibVLC libVLC = PremiumBoxPlayerInstance.getVLC();
        Media media = new Media(libVLC, Uri.parse(uriMrl));
        // parse fills in length and track sizes; MediaWrapper reads them afterwards, so this must
        // come first.
        media.parse();
        MediaWrapper mw = new MediaWrapper(media);
        // LibVLC length is in milliseconds; 90500 ms becomes 90.5 seconds.
        float duration = mw.getLength() / 1000f;
        item.setDuration(duration);

        int width = mw.getWidth();
        int height = mw.getHeight();
        // Unknown dimensions, as with audio-only files, fall back to 320x240 for both the stored
        // size and the frame request.
        if (width == 0 || height == 0) {
            width = 320;
            height = 240;
        }
        ArrayList<Integer> size = new ArrayList<>();
        size.add(width);
        size.add(height);
        item.setSize(size);
        // The "audio" or "video" thumbnail is a placeholder that stays if no frame can be
        // produced; other extensions leave type and thumbnail unset.
        if (StorageHelper.getInstance(ctx).hasExtension(filePath, ".mp3")) {
            item.setThumbnail("audio");
            item.setType("audio");
        }
        if (StorageHelper.getInstance(ctx).hasExtension(filePath, ".mp4")) {
            item.setThumbnail("video");
            item.setType("video");
        }
        Bitmap bitmap = null;
        byte[] bytes = VLCUtil.getThumbnail(libVLC, media.getUri(), width, height);
        // The Media is released only after getThumbnail has used its URI.
        media.release();
        if (bytes == null) {
            try {
                bitmap = BitmapUtils.getThumbnailBitmapFromPath(filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without VLC bytes or a decodable file bitmap, the item is returned with only its
            // placeholder thumbnail.
            if (bitmap == null)
                return item;
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The VLC bytes are treated as raw ARGB_8888 pixels, so the buffer must hold
            // width*height*4 bytes.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
            bitmap = trimBorders(bitmap, width, height);
        }
        String thumbPath = StorageHelper.getInstance(ctx).getThumbPath(name + ".jpg");
        BitmapUtils.saveResizedThumbnail(bitmap, false, false, false, thumbPath, ctx);
        item.setThumbnail(thumbPath);
        // The bitmap is recycled only after saveResizedThumbnail has written the JPEG.
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        return item;
    }

    public static ContentItemData queryMediaItem(Context ctx, Uri uri, String name, String filePath) {
        ContentItemData item = new ContentItemData();
        String[] projection;
        // The projection asks only for the columns that make sense for the extension; files that
        // are not mp4, mp3, jpg or png get an empty item and no query.
        if (StorageHelper.getInstance(ctx).hasExtension(filePath, ".mp4")) {
            projection = new String[]{MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT};
            item.setThumbnail("video");
            item.setType("video");
        } else if (StorageHelper.getInstance(ctx).hasExtension(filePath, ".mp3")) {
            projection = new String[]{MediaStore.MediaColumns.DURATION};
            item.setThumbnail("audio");
            item.setType("audio");
        } else if (StorageHelper.getInstance(ctx).hasExtension(filePath, ".jpg") ||
                StorageHelper.getInstance(ctx).hasExtension(filePath, ".png")) {
            projection = new String[]{MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT};
            item.setThumbnail("image");
            item.setType("image");
        } else {
            return item;
        }
        try (Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null) {
                return item;
            }
            // getColumnIndex returns -1 for columns outside the projection; those indices are only
            // read in the branches whose extension requested them.
            int colDuration = cursor.getColumnIndex(MediaStore.MediaColumns.DURATION);
            int colWidth = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH);
            int colHeight = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT);
            // Each row overwrites the item's fields, so with several rows the last one wins.
            while (cursor.moveToNext()) {
                int width = 0, height = 0;
                if (StorageHelper.getInstance(ctx).hasExtension(filePath, ".mp4") ||
                        StorageHelper.getInstance(ctx).hasExtension(filePath, ".mp3")) {
                    int duration = cursor.getInt(colDuration);
                    item.setDuration(duration / 1000f);
                }
                if (StorageHelper.getInstance(ctx).hasExtension(filePath, ".mp4") ||
                        StorageHelper.getInstance(ctx).hasExtension(filePath, ".jpg") ||
                        StorageHelper.getInstance(ctx).hasExtension(filePath, ".png")) {
                    // Size is stored as MediaStore reports it, possibly 0x0; the 320x240 default
                    // below applies only to the thumbnail request.
                    width = cursor.getInt(colWidth);
                    height = cursor.getInt(colHeight);
                    ArrayList<Integer> size = new ArrayList<>();
                    size.add(width);
                    size.add(height);
                    item.setSize(size);

                    try {
                        if (width == 0 || height == 0) {
                            width = 320;
                            height = 240;
                        }
                        ContentResolver resolver = ctx.getContentResolver();
                        Size thumbSize = new Size(width, height);
                        // loadThumbnail serves images as well as videos here, so the name does not
                        // limit it to video.
                        Bitmap videoThumb = resolver.loadThumbnail(uri, thumbSize, null);

                        String thumbName = StorageHelper.getInstance(ctx).getThumbPath(name + ".jpg");
                        BitmapUtils.saveResizedThumbnail(videoThumb, false, false, false, thumbName, ctx);
                        item.setThumbnail(thumbName);

                        if (!videoThumb.isRecycled())
                            videoThumb.recycle();

                    } catch (IOException e) {
                        // When the system thumbnail fails, the file is read again through LibVLC
                        // using the path StorageHelper derives for the download.
                        item = applyVlcThumbnail(item, ctx, StorageHelper.getInstance(ctx).getDownloadFilePath(filePath), name);
                        e.printStackTrace();
                    }
                }
            }
        }

        return item;
    }

    public static ContentItemData applyVlcThumbnail(ContentItemData item, Context ctx, String filePath, String name) {
        String uriMrl = ImageDownloader.Scheme.FILE.wrap(filePath);
        final LibVLC libVLC = PremiumBoxPlayerInstance.getVLC();
        Media media = new Media(libVLC, Uri.parse(uriMrl));
        media.parse();
        MediaWrapper mw = new MediaWrapper(media);

        float duration = mw.getLength() / 1000f;
        // A positive duration already on the item wins, so the MediaStore value is not replaced by
        // the LibVLC value.
        if (item.getDuration() <= 0 && duration > 0) {
            item.setDuration(duration);
        }

        int width = mw.getWidth();
        int height = mw.getHeight();
        if (width == 0 || height == 0) {
            width = 320;
            height = 240;
        }

        ArrayList<Integer> size = new ArrayList<>();
        size.add(width);
        size.add(height);

        byte[] bytes = VLCUtil.getThumbnail(libVLC, media.getUri(), width, height);
        media.release();
        // Without frame bytes the item is returned as it came in, aside from any duration filled
        // in above.
        if (bytes == null) {
            return item;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(bytes));
        bitmap = trimBorders(bitmap, width, height);

        String thumbPath = StorageHelper.getInstance(ctx).getThumbPath(name + ".jpg");
        BitmapUtils.saveResizedThumbnail(bitmap, false, false, false, thumbPath, ctx);
        item.setThumbnail(thumbPath);
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        return item;
    }

    /**
     * Sets only the display name of the MediaStore row parsed from the uri string; the result
     * depends only on whether an exception is thrown, not on how many rows update reports changed.
     */
    public static boolean renameMedia(Context c, String uri, String name) {
        try {
            ContentResolver contentResolver = c.getApplicationContext().getContentResolver();
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            Uri mediaUri = Uri.parse(uri);
            contentResolver.update(mediaUri, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
