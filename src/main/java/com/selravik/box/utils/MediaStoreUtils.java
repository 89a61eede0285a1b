/*
 * Saves incoming streams as entries in the MediaStore Downloads collection, and fills
 * ContentItemData with duration, resolution, content type and a saved JPEG thumbnail for a media
 * file. It can read that media data either by parsing a local path with the shared LibVLC instance
 * or by querying MediaStore for a content URI. createContentAfterR inserts a pending row, copies
 * bytes into it through a file descriptor, then clears the pending flag. On failure it deletes the
 * row and returns null. The two metadata methods decide the type from the file extension and store
 * the thumbnail at the path FileUtils gives for uniqueID plus ".jpg".
 */
package com.selravik.box.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.selravik.box.application.PremiumBoxPlayerInstance;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.data.MediaWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.VLCUtil;

public class MediaStoreUtils {

    /**
     * Returns the new content Uri, or null when the insert yields no row or any step throws. The
     * stream passed in is wrapped and closed here on every path, so callers must not reuse it.
     */
    public static Uri createContentAfterR(final Context context, InputStream inputStream, String fileName) {
        FileOutputStream out = null;
        try {
            inputStream = new BufferedInputStream(inputStream);
            byte[] buf = new byte[4096];
            Uri uri = null;
            ContentResolver cr;
            ContentValues values = new ContentValues();
            try {
                // The extension is everything after the first dot, so "clip.v2.mkv" gives "v2.mkv"
                // and the fallback MIME type becomes "application/v2.mkv". A name with no dot
                // keeps the whole name, because indexOf returns -1 and the substring starts at 0.
                String fileExtension = fileName.substring(fileName.indexOf(".") + 1);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                if (FileUtils.getInstance(context).isFileWithExt(fileName, ".mp4")) {
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "video/*");
                }else if(FileUtils.getInstance(context).isFileWithExt(fileName, ".mp3")){
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                }else if(FileUtils.getInstance(context).isFileWithExt(fileName, ".jpg") || FileUtils.getInstance(context).isFileWithExt(fileName, ".png")){
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
                } else{
                     values.put(MediaStore.MediaColumns.MIME_TYPE, "application/" + fileExtension);
                }
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "PremiumBox");

                // A pending row stays hidden from other apps until the copy finishes; it is reset
                // to 0 after the write.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                String volumeName = MediaStore.VOLUME_EXTERNAL_PRIMARY;
                //1 selects a secondary external volume
                if(PreferenceUtils.getIntPref(context, "PremiumBox", "DownloadPath", 0) == 1){
                    for (String name : MediaStore.getExternalVolumeNames(context)) {
                        //skip primary
                        if (MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(name)) {
                            continue;
                        }
                         //secondary volume
                        volumeName = name;
                        break;
                    }
                }

                Uri collection = MediaStore.Downloads.getContentUri(volumeName);
                cr = context.getContentResolver();
                uri = cr.insert(collection, values);

                if (uri != null) {
                    ParcelFileDescriptor descriptor = cr.openFileDescriptor(uri, "w", null);
                    if (descriptor != null) {
                        out =  new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
                        // Copies in 4096-byte chunks until read reports end of stream with -1.
                        while (true) {
                            int len = inputStream.read(buf);
                            if (len == -1) {
                                break;
                            }
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }

                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    cr.update(uri, values, null, null);
                    return uri;
                }
            } catch (Exception e) {
                // Removes the row inserted above so a failed copy leaves no half-written download
                // behind; control then falls through to return null.
                e.printStackTrace();
                if (uri != null) {
                    context.getContentResolver().delete(uri, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the AutoCloseOutputStream also closes the descriptor it wraps.
                if (out != null) {
                    out.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * prevPathUri must be a content URI string for an existing row; returns true only when the
     * resolver reports at least one updated row. Resolver exceptions are not caught here.
     */
    public static boolean renameMediaContent(Context context, String prevPathUri, String newFileName) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newFileName);
        Uri uri = Uri.parse(prevPathUri);
        return resolver.update(uri, values, null, null) > 0;
    }

    /**
     * videoPath is a local file path, wrapped as a file scheme MRL for LibVLC. Duration is stored
     * in seconds, for example a length of 90500 ms gives 90.5.
     */
    public static ContentItemData getMediaDataFromLibVlc(Context context, String videoPath, String uniqueID){
        ContentItemData contentItemData = new ContentItemData();
        String mrl = ImageDownloader.Scheme.FILE.wrap(videoPath);
        final LibVLC libVLC = PremiumBoxPlayerInstance.getVLC();
        final Media media = new Media(libVLC, Uri.parse(mrl));
        media.parse();
        //Media wrapper
        MediaWrapper mw = new MediaWrapper(media);
        float duration = mw.getLength() / 1000.0F;
        contentItemData.setDuration(duration);
        //get width and height
        int width = (int) mw.getWidth();
        int height = (int) mw.getHeight();
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add((int) width);
        list.add((int) height);
        contentItemData.setResolution(list);

        // "audio" and "video" act as placeholder thumbnail paths and are replaced only when a
        // bitmap is produced and saved below.
        if(FileUtils.getInstance(context).isFileWithExt(videoPath, ".mp3")){
            contentItemData.setThumbnailPath("audio");
            contentItemData.setContentType("audio");
        }
        if(FileUtils.getInstance(context).isFileWithExt(videoPath, ".mp4")){
            contentItemData.setThumbnailPath("video");
            contentItemData.setContentType("video");
        }

        // getThumbnail from BMP
        byte[] thumbBMP = VLCUtil.getThumbnail(libVLC, media.getUri(), width, height);
        media.release();
        Bitmap bitmap = null;
        // Falls back to decoding a thumbnail from the file itself; if that also fails, the data
        // returns with only the placeholder path.
        if (thumbBMP == null) {
            try {
                //get thumbnail from file
                bitmap = BitmapUtils.getThumbnailBitmapFromPath(videoPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap == null)
                return contentItemData;
        } else {
            // copyPixelsFromBuffer needs width*height*4 bytes, which is the ARGB_8888 size the
            // bitmap is created with.
            Bitmap bmpRaw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmpRaw.copyPixelsFromBuffer(ByteBuffer.wrap(thumbBMP));
            bitmap = cropBorders(bmpRaw, width, height);
        }
        // BMP ends here
        //Raw thumbnail
        String thumabnailLocalPath = FileUtils.getInstance(context).getThumbDataPath(uniqueID+".jpg");
        BitmapUtils.saveResizedThumbnail(bitmap, false, false, false, thumabnailLocalPath, context);
        contentItemData.setThumbnailPath(thumabnailLocalPath);
        // Frees the pixel memory once the thumbnail has been written.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return contentItemData;
    }

    // Crops black or transparent borders, probing along the center row and column
    private static Bitmap cropBorders(Bitmap bmp, int width, int height) {
        // firstX and firstY end as the index of the last border column and row found, not a count.
        // For example, with rows 0 to 19 black on a height of 480, firstY is 19 and the cropped
        // height is 480 - 38 = 442.
        int firstX = 0, firstY = 0;

        for (int i = 0 ; i < height / 2 ; i++) {
            int top = bmp.getPixel(width / 2, i);
            int bottom = bmp.getPixel(width / 2, height - i - 1);
            // A pixel counts as border only if it is exactly opaque black or fully transparent; a
            // near-black pixel stops the scan at once.
            if ((0xFF000000 == top || 0x00000000 == top) &&
                    (0xFF000000 == bottom || 0x00000000 == bottom))
                firstY = i;
            else
                break;
        }

        for (int i = 0 ; i < width / 2 ; i++) {
            int left = bmp.getPixel(i, height / 2);
            int right = bmp.getPixel(width - i - 1, height / 2);
            if ((0xFF000000 == left || 0x00000000 == left) &&
                    (0xFF000000 == right || 0x00000000 == right))
                firstX = i;
            else
                break;
        }

        // If the border reaches within 10 pixels of the center, the original bitmap is returned
        // uncropped. For a width of 100, that happens when firstX is 40 or more.
        if (firstX >= width / 2 - 10 || firstY >= height / 2 - 10)
            return bmp;
        else
            return Bitmap.createBitmap(bmp, firstX, firstY, width - (firstX * 2), height - (firstY * 2));
    }

    /**
     * fileName only decides the projection and the content type, while the data is read from
     * fileMediaUri. An extension other than .mp4, .mp3, .jpg or .png returns empty data without
     * any query.
     */
    public static ContentItemData getMediaDataFromMediaStore(Context context, Uri fileMediaUri, String uniqueID, String fileName){
        float duration = 0;
        ContentItemData contentItemData = new ContentItemData();
        String [] projection = null;
        if(FileUtils.getInstance(context).isFileWithExt(fileName, ".mp4")){
            projection = new String[]{
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT
            };
            contentItemData.setThumbnailPath("video");
            contentItemData.setContentType("video");
        }else if(FileUtils.getInstance(context).isFileWithExt(fileName, ".mp3")) {
            projection = new String[]{
                    MediaStore.Audio.Media.DURATION
            };
            contentItemData.setThumbnailPath("audio");
            contentItemData.setContentType("audio");
        }else if(FileUtils.getInstance(context).isFileWithExt(fileName, ".jpg") || FileUtils.getInstance(context).isFileWithExt(fileName, ".png")){
            projection = new String[]{
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT
            };
            contentItemData.setThumbnailPath("image");
            contentItemData.setContentType("image");
        }else{
            return contentItemData;
        }
        // Try-with-resources closes the cursor on every exit, including the early returns inside
        // the block.
        try(Cursor cursor = context.getContentResolver().query(fileMediaUri, projection,null, null, null) ){
            if (cursor == null) {
                return contentItemData;
            }
            // Every row overwrites the same fields, so with several rows the last one wins.
            while (cursor.moveToNext()) {
                if(FileUtils.getInstance(context).isFileWithExt(fileName, ".mp4") || FileUtils.getInstance(context).isFileWithExt(fileName, ".mp3")){
                    //Media duration
                    int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    duration = cursor.getInt(durationColumn);
                    // Converts milliseconds to seconds, for example 125000 becomes 125.0.
                    duration = (float)duration /1000;
                    contentItemData.setDuration(duration);
                }
                if(FileUtils.getInstance(context).isFileWithExt(fileName, ".mp4") || FileUtils.getInstance(context).isFileWithExt(fileName, ".jpg") || FileUtils.getInstance(context).isFileWithExt(fileName, ".png")){
                    // ... get all the column indexes
                    int widthColumn = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
                    int heightColumn = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);

                    //get the values
                    int width = cursor.getInt(widthColumn);
                    int height = cursor.getInt(heightColumn);
                    ArrayList<Integer> list = new ArrayList<Integer>();
                    list.add(width);
                    list.add(height);
                    contentItemData.setResolution(list);

                    try{
                        if(width==0 || height==0){
                            width = 320;
                            height = 240;
                        }
                        Size mSize = new Size(width,height);
                        // loadThumbnail throws IOException when no thumbnail can be produced. That
                        // exception is caught below, so the placeholder thumbnail path stays in
                        // place.
                        Bitmap thumbnail = context.getContentResolver().loadThumbnail(
                                fileMediaUri, mSize, null);
                        //save thumbnail
                        String thumabnailLocalPath = FileUtils.getInstance(context).getThumbDataPath(uniqueID+".jpg");
                        BitmapUtils.saveResizedThumbnail(thumbnail, false, false, false, thumabnailLocalPath, context);
                        contentItemData.setThumbnailPath(thumabnailLocalPath);
                        if (!thumbnail.isRecycled()) {
                            thumbnail.recycle();
                        }
                    } catch(IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return contentItemData;
    }
}
