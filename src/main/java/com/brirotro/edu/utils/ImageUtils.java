/*
 * Converts dp and sp to pixels with the display metrics, and writes shrunk, upright JPEG copies of
 * photos. resizeImage first reads only the bounds, decodes at a power-of-two sample size, then
 * applies an exact scale and the EXIF rotation in one Matrix before compressing. It reports
 * failure through numeric strings rather than exceptions, so a result is either a path or one of
 * those codes.
 */
package com.brirotro.edu.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Unit conversions for drawing, and shrinking photos before they are uploaded.
 */
public class ImageUtils {

    public static float dpToPixelsFloat(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static float spToPx(Resources resources, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    /**
     * Writes a smaller JPEG copy of imageFile into outputDir (same name, ".jpg"), scaled so that
     * its longer side is at most maxDimension pixels (-1 means 1280) and turned upright from its
     * EXIF orientation. Returns the copy's path, or a failure code: "0" the image does not exist,
     * "1" it cannot be decoded, "2" outputDir cannot be made, "3" the copy cannot be written,
     * "4" any other error.
     */
    public static String resizeImage(File imageFile, File outputDir, int maxDimension) {
        try {
            if (imageFile == null || !imageFile.exists()) {
                return "0";
            }
            int maxSide = maxDimension <= 0 ? 1280 : maxDimension;

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return "1";
            }
            int sampleSize = 1;
            // The sample size doubles while the next halving still leaves the longer side at or
            // above maxSide. For a 5000-pixel side and maxSide 1280, it stops at 2 (about 2500),
            // since 5000/4=1250 is below 1280.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            if (bitmap == null) {
                return "1";
            }

            Matrix matrix = new Matrix();
            // This scale brings the decoded image to the exact limit, capped at 1 so that small
            // images are not enlarged: 2500 down to 1280 gives 0.512.
            float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            // A missing or unreadable EXIF block only leaves the image unrotated, and orientation
            // values other than the three rotations also leave it as is.
            try {
                switch (new ExifInterface(imageFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Scale and rotation apply in one filtered pass. The result can be the same object as
            // bitmap when the matrix changes nothing, hence the check before recycling.
            Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
                return "2";
            }
            String name = imageFile.getName();
            // Only the last extension is replaced: photo.tmp.png becomes photo.tmp.jpg.
            name = (name.lastIndexOf(".") == -1 ? name : name.substring(0, name.lastIndexOf("."))) + ".jpg";
            File outputFile = new File(outputDir, name);
            FileOutputStream out = new FileOutputStream(outputFile);
            boolean written = resized.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            if (resized != bitmap) {
                resized.recycle();
            }
            bitmap.recycle();
            if (!written) {
                outputFile.delete();
                return "3";
            }
            return outputFile.getAbsolutePath();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return "3";
        } catch (Exception e) {
            e.printStackTrace();
            return "4";
        }
    }
}
