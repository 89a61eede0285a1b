/*
 * Loads, scales, crops, rotates and saves Android bitmaps for thumbnails and full-screen display.
 * Decoding goes through decodeFile, which retries with larger power-of-two sample sizes after a
 * failure. resizeSampleBitmap then fits the result to the screen size from getDisplaySize and
 * turns it by the EXIF angle from rotationForImage. Thumbnails come from centerCropImage, which
 * scales through matrixResize and then cuts out the middle. Several methods recycle the bitmap
 * they were given once a new one is made, so callers must stop using an input bitmap after passing
 * it in, unless the same object comes back.
 */
package com.selravik.box.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import app.browser2.StorageHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {

    /**
     * Writes the bitmap as a JPEG at quality 100 to destPath plus "_temp", then moves it onto
     * destPath through StorageHelper. Null, recycled or empty input returns without writing
     * anything. Errors, including running out of memory, are only printed, so the caller can't
     * tell whether the file was replaced. With needRecycle the bitmap is recycled once the stream
     * is closed, whether or not compression reported success.
     */
    public static void saveResizedThumbnail( Bitmap originalBmp, boolean needResizeImage, boolean needCenterCrop, boolean needRecycle, String destPath, Context context )
    {
        if( originalBmp == null || originalBmp.isRecycled() || TextUtils.isEmpty(destPath) || context == null) return;

        // 임시 파일에 먼저 저장한 뒤 destPath로 이름을 바꾼다.
        String _newFilePath = destPath + "_temp";
        File savingFile = new File(_newFilePath);
        OutputStream os = null;
        try {
            os = new FileOutputStream(savingFile);
            boolean compressed = originalBmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            // Closing here, before the move, makes sure all bytes are written out under the temp
            // name. The second close in finally does nothing on an already closed stream.
            os.close();
            if (needRecycle ) {
                originalBmp.recycle();
            }
            // Reached only if writing and closing threw nothing, so a write that threw never
            // replaces destPath. A compression that reports failure does not replace it either.
            if (compressed) StorageHelper.getInstance(context).moveFile(new File(_newFilePath), new File(destPath));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** @Comments
     * @Method 설명 : 비트맵을 지정한 크기로 늘리거나 줄인다. 새 비트맵이 만들어지면 원본은 recycle 된다.
     * */
    static private Bitmap matrixResize( Bitmap originalBmp, int mResWidth, int mResHeight )
    {
        if( originalBmp == null || originalBmp.isRecycled() ) return null;

        Bitmap mResBmp = null;
        // Resize
        try {
            Matrix resize = new Matrix();
            // Each scale factor is target over source for its own axis, so the aspect ratio is not
            // kept: a 200x100 bitmap resized to 50x50 is scaled by 0.25 and 0.5.
            resize.postScale((float) mResWidth / originalBmp.getWidth(), (float) mResHeight / originalBmp.getHeight());
            mResBmp = Bitmap.createBitmap(originalBmp, 0, 0, originalBmp.getWidth(), originalBmp.getHeight(), resize, true);
            // createBitmap can hand back the same object when nothing changes, and recycling it
            // then would destroy the result, hence the identity check.
            if( mResBmp != originalBmp )originalBmp.recycle();
        }catch (Exception e){
            mResBmp = null;
        }
        catch (OutOfMemoryError e){
            mResBmp = null;
        }
        return mResBmp;
    }

    /** @Comments
     * @Method 설명 : 비율을 유지하면서 짧은 변을 원하는 크기에 맞춘 뒤, 가운데를 원하는 크기로 잘라낸다.
     * */
    public static Bitmap centerCropImage( Bitmap originalBmp, int mResWidth, int mResHeight )
    {
        if( originalBmp == null || originalBmp.isRecycled() ) return null;
        Bitmap mResBmp = null;
        // Resize
        int _width = originalBmp.getWidth();
        int _height = originalBmp.getHeight();
        if( _width > 0 && _height > 0 ){
            // Refuses bitmaps with a zero side, and bitmaps whose one side is at least 101 times
            // the other under integer division.
            if( _width / _height > 100 || _height / _width > 100 ) {
                return null;
            }
        }else{
            return null;
        }
        boolean isCrop = true;
        int resize_width = 0;
        int resize_height = 0;

        // Scales the short side to the target and keeps the ratio. For example, 400x200 into
        // 100x100 gives resize_width 400*100/200 = 200 and resize_height 100, and the crop below
        // then takes x = 50.
        if (_width > _height) {
            resize_width = _width * mResHeight / _height;
            resize_height = mResHeight;
        } else if (_height > _width) {
            resize_height = _height * mResWidth / _width;
            resize_width = mResWidth;
        } else {
            // A square source is stretched straight to the target with no crop, so 300x300 into
            // 200x100 comes out squashed.
            isCrop = false;
            resize_width = mResWidth;
            resize_height = mResHeight;
        }
        // 원하는크기로 scale 시키고
        mResBmp = matrixResize( originalBmp, resize_width, resize_height );
        // 가운데를 기준으로 잘라낸다.
        if( isCrop && (mResBmp != null && mResBmp.isRecycled() == false)){
            try {
                Matrix matrix = new Matrix();
                matrix.postScale(1, 1);

                // width, height
                int x = 0, y = 0;
                if (resize_width > resize_height) {
                    x = (resize_width - mResWidth) / 2;
                    y = 0;
                } else if (resize_height > resize_width) {
                    x = 0;
                    y = (resize_height - mResHeight) / 2;
                }

                // These guards catch a scaled bitmap that is smaller than the target on one axis.
                // For example, 400x200 into 300x100 scales to 200x100 and gives x = -50, so the
                // scaled bitmap is returned uncropped.
                if( x < 0 || y < 0 ) {
                    return mResBmp;
                }
                if( x+mResWidth > mResBmp.getWidth() ) {
                    return mResBmp;
                }
                if( y+mResHeight > mResBmp.getHeight() ) {
                    return mResBmp;
                }

                Bitmap afterCrop = Bitmap.createBitmap(mResBmp, x, y, (mResWidth), (mResHeight), matrix, true );
                if( afterCrop != mResBmp ) mResBmp.recycle();
                return afterCrop;
            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
            catch (OutOfMemoryError e){
                e.printStackTrace();
                return null;
            }
        }
        // If scaling failed, the untouched original comes back at its source size instead of null.
        return mResBmp != null ? mResBmp : originalBmp;
    }

    /**
     * Returns the EXIF orientation as degrees. Only the 90, 180 and 270 tags map to a rotation;
     * every other tag, a missing tag or an unreadable file gives 0. A URI is read through the
     * resolver, as decodeFile reads it; before Android 7 its EXIF can't be read and gives 0.
     */
    static private float rotationForImage(Context context, String filePath, boolean is_uri){

        if(! TextUtils.isEmpty(filePath) ) {
            ExifInterface exif;
            try {
                if (is_uri && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(filePath))) {
                        exif = new ExifInterface(in);
                    }
                } else {
                    exif = new ExifInterface(filePath);
                }
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotationInDegrees = (int) exifOrientationToDegrees(rotation); //exifOrientationToDegrees parse And Round Image To 0,90,180,270 Degrees
                return rotationInDegrees;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }


    static private float exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Decodes the whole file at full resolution and center-crops it to resWidth by resHeight, with
     * no EXIF rotation. An unreadable file decodes to null, which centerCropImage also returns as
     * null. The result is not always the requested size, since centerCropImage returns the
     * uncropped scaled bitmap when a crop doesn't fit. Out-of-memory and other errors are printed
     * and give null.
     */
    static public Bitmap getBitmapThumbnail(String imagePath, int resWidth, int resHeight) {

        if(TextUtils.isEmpty(imagePath))
        {
            return null;
        }
        Bitmap orgBitmap;
        Bitmap centerCroppedBitmap;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize  = 1;
            options.inJustDecodeBounds  = false;
            orgBitmap = BitmapFactory.decodeFile( imagePath, options );

            centerCroppedBitmap = centerCropImage( orgBitmap, resWidth, resHeight );
            if(centerCroppedBitmap!=null)
            {
                return centerCroppedBitmap;
            }

        }catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return null;
    }


    /**
     * Returns {width, height} of the default display in pixels, or null without a context.
     * resizeSampleBitmap reads index 0 as width and index 1 as height.
     */
    public static int[] getDisplaySize(Context context) {
        if (context == null) return null;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int mResultWidth = size.x;
        int mResultHeight = size.y;
        int[] result = new int[2];
        result[0] = mResultWidth;
        result[1] = mResultHeight;
        return result;
    }

    /**
     * Decodes a file path, or with is_uri a content URI string opened through the resolver,
     * downsampled by 2 to the power sampleSize. After an exception or out-of-memory it calls
     * itself with sampleSize+1. A call that starts at 0 therefore tries inSampleSize 1, 2, 4, 8,
     * 16 and 32, and gives null after the sixth failure. A decoder that returns null without
     * throwing is not retried.
     */
    private static Bitmap decodeFile(Context context, String imageFilePath, int sampleSize, boolean is_uri)
    {
        if(TextUtils.isEmpty(imageFilePath) ||  sampleSize<0 )
        {
            return null;
        }
        Bitmap result = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int) Math.pow(2, sampleSize); // 2의 제곱승 배
            options.inJustDecodeBounds = false;
            if( is_uri == true )
            {
                ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(imageFilePath), "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                try {
                    result = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                } finally {
                    // Closes the descriptor even when decoding throws, before the retry opens a
                    // new one.
                    parcelFileDescriptor.close();
                }
            }
            else
            {
                result = BitmapFactory.decodeFile(imageFilePath, options);
            }
        }
        catch (OutOfMemoryError e)
        {
            result = null;
            e.printStackTrace();
            if(sampleSize>4)
            {
                return null;
            }
            else
            {
                result = decodeFile(context, imageFilePath, sampleSize+1, is_uri);
            }
        }
        catch (Exception e)
        {
            result = null;
            e.printStackTrace();
            if(sampleSize>4)
            {
                return null;
            }
            else
            {
                result = decodeFile(context, imageFilePath, sampleSize+1, is_uri);
            }
        }
        return result;
    }
    /**
     * Decodes the image, scales it by one factor so it fits inside the display, and turns it by
     * the EXIF angle. Example: a 1080x1920 display and a 4000x3000 image give ratios 0.27 and
     * 0.64. The smaller ratio, 0.27, yields 1080x810, and a 90 degree tag then makes it 810x1080.
     * Images smaller than the screen are scaled up. If the transform fails, the decoded bitmap is
     * returned unscaled.
     */
    public static Bitmap resizeSampleBitmap(Context context, String imageFilePath, boolean is_uri) {

        if ( context == null || TextUtils.isEmpty(imageFilePath)) {
            return null;
        }
        Bitmap finalBitmap;
        // 0. 디스플레이 크기 구하기
        int mResultWidth = 0;
        int mResultHeight = 0;
        int sampleSize = 0;
        int[] result = getDisplaySize( context );
        if (result == null) {
            return null;
        } else {
            mResultHeight = result[1];
            mResultWidth = result[0];
        }

        Bitmap bitmap = decodeFile(context, imageFilePath, sampleSize, is_uri);
        if(bitmap==null)
        {
            return null;
        }
        int originalBmpWidth = bitmap.getWidth();
        int originalBmpHeight = bitmap.getHeight();

        double finalRatio = 0;
        double ratioWidth = 0;
        double ratioHeight = 0;

        // 1. 가로 기준
        ratioWidth = (double) mResultWidth / originalBmpWidth;

        // 2. 세로 기준
        ratioHeight = (double) mResultHeight / originalBmpHeight;

        // Taking the smaller ratio keeps both sides within the display.
        if (ratioWidth > ratioHeight) {
            finalRatio = ratioHeight;
        } else {
            finalRatio = ratioWidth;
        }
        finalRatio *= 1.0f;
        float degree = rotationForImage(context, imageFilePath, is_uri);

        if (finalRatio != 1) {
            try {
                // Resize
                Matrix resize = new Matrix();
                resize.postScale((float) finalRatio, (float) finalRatio);
                // The rotation applies after the scale, and createBitmap sizes its result to the
                // transformed bounds, so width and height swap for 90 and 270 degrees.
                resize.postRotate(degree);

                finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalBmpWidth, originalBmpHeight, resize, true);
                if (finalBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                finalBitmap = bitmap;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                finalBitmap = bitmap;
            }
        } else {
            finalBitmap = bitmap;
        }
        return finalBitmap;
    }

    /**
     * Decodes a drawable resource and returns a mutable ARGB_8888 copy that callers can draw on.
     * resId -1 or a null context gives null. If decoding yields null, the copy call throws, and
     * the catch returns null as well.
     */
    public static Bitmap readBitmapFromResource(Context context, int resId) {
        Bitmap retValue = null;
        if (context == null || resId == -1) {
            return retValue;
        }
        try {
            retValue = BitmapFactory.decodeResource(context.getResources(), resId)
                    .copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return  retValue;
    }

    /**
     * Loads the resource as above and stretches it to exactly width by height without keeping the
     * aspect ratio. matrixResize recycles the intermediate copy when it makes a new bitmap. Any
     * failure gives null.
     */
    public static Bitmap readBitmapFromResource(Context context, int resId, int width, int height) {
        Bitmap src = null;
        Bitmap retValue = null;
        try {
            src = readBitmapFromResource(context, resId);
            if (src == null || src.isRecycled()) {
                return null;
            }
            retValue = matrixResize(src, width, height);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  retValue;
    }


    /**
     * Scales a BitmapDrawable from its intrinsic size by scaleFactor, rounded, so 48x48 at 1.5
     * becomes 72x72. Other drawable types and null come back unchanged. Filtering is off, so
     * pixels are picked without smoothing, and the source bitmap is neither changed nor recycled.
     * A factor that rounds a side to 0 makes createScaledBitmap throw.
     */
    public static Drawable scaleDrawable(Context context, Drawable image, float scaleFactor) {
        if ( !(image instanceof BitmapDrawable) ) {
            return image;
        }

        Bitmap b = ((BitmapDrawable)image).getBitmap();

        int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
        int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);

        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

        image = new BitmapDrawable(context.getResources(), bitmapResized);

        return image;
    }

    /**
     * Asks the platform for a MINI_KIND frame thumbnail of the video at nextPath. The platform
     * gives null when no frame can be extracted.
     */
    static public Bitmap getThumbnailBitmapFromPath(String nextPath){
        return ThumbnailUtils.createVideoThumbnail( nextPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }


}
