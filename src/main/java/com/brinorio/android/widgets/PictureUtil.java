/*
 * Decodes image files at reduced resolution, turns them upright according to their EXIF
 * orientation, and either returns them for display or writes them back as JPEG.
 * loadPictureForDisplay samples by a target width. resizeImage samples by a target pixel count
 * through loadImage and bestScalingFactor, then recompresses at quality 90. Both decode paths
 * first read only the bounds with getOptions, decode again with a sample size, and then pass the
 * bitmap through fixRotation.
 */
package com.brinorio.android.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.brinorio.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PictureUtil {

	private static final Logger log = Logger.get("PictureUtil");

	/**
	 * Only the three plain rotations map to an angle; normal, undefined and mirrored orientations
	 * all give 0 and leave the bitmap unrotated.
	 */
	private static int exifOrientationToDegrees(int exifOrientation)
	{
	    if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
	        return 90;
	    } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
	        return 180;
	    } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
	        return 270;
	    }
	    return 0;
	}

	/**
	 * A reqWidth of zero or less means no downsampling, so the sample size is 1.
	 */
	private static int calculateInSampleSize(File pictureFile, int reqWidth) {
		final BitmapFactory.Options options = getOptions(pictureFile);

		int inSampleSize = 1;
		if( reqWidth > 0 ) {
			inSampleSize = calculateInSampleSize(options, reqWidth);
		}

		return inSampleSize;

	}

	/**
	 * Integer division rounds down, so the decoded width stays at or above reqWidth. For example,
	 * 4000 px wide at reqWidth 1000 gives 4, while 1500 px gives 1 and the image is decoded at
	 * full width.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
	    int height = options.outHeight;
	    int width = options.outWidth;
	    int inSampleSize = 1;

	    if (width > reqWidth) {
	        inSampleSize = width / reqWidth;
	    }
	    return inSampleSize;
	}


	/**
	 * With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight without allocating
	 * pixels, so the size is known cheaply before the real decode.
	 */
	public static BitmapFactory.Options getOptions(File pictureFile) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
		return options;
	}

	/**
	 * Returns null when the file is null, missing or cannot be decoded. Exceptions are logged, not
	 * thrown, so if only the EXIF read fails the decoded bitmap comes back unrotated.
	 */
	public static Bitmap loadPictureForDisplay(File pictureFile, int maxWidth) {
		Bitmap bitmap = null;

		if( pictureFile == null || !pictureFile.exists() ) {
			return bitmap;
		}

        InputStream is = null;
        try {
            is = new FileInputStream(pictureFile);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize  = calculateInSampleSize(pictureFile, maxWidth);

            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDither = true;
            bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);

            ExifInterface exif = new ExifInterface(pictureFile.getAbsolutePath());
            bitmap = fixRotation(bitmap, exif);

        } catch( Exception e ) {
        	log.error("Error loading picture", e);
        } finally {
            if( is != null ) {
                try {
                    is.close();
                }
                catch(final IOException e) {
                	log.error("Error closing input stream", e);
                }
            }
        }

		return bitmap;
	}

	/**
	 * Rotates by drawing a filtered copy through a Matrix; the original is recycled once the copy
	 * exists, so callers must replace their reference with the return value.
	 */
	private static Bitmap fixRotation(Bitmap bitmap, ExifInterface exif) {
		// Fix the rotation, first reading the attributes
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int rotation = exifOrientationToDegrees(orientation);

		// fix the rotation, rotate the bitmap by the EXIF angle
		if( rotation != 0 && bitmap != null ) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotatedBitmap != null) {
				bitmap.recycle();
				bitmap = rotatedBitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Works in pixel counts, so each doubling of the sample size divides the count by 4. Example:
	 * a 4000x3000 source (12,000,000) against 1,048,576 gives a threshold of about 1,677,722.
	 * 12,000,000 exceeds it, giving factor 2 and 3,000,000; that still exceeds it, giving factor 4
	 * and 750,000, where the loop stops. The image then decodes near 1000x750.
	 */
	private static int bestScalingFactor(int sourceSize, int destinationSize) {
		// double the sample size (quartering the pixel count) while the source
		// has more than 1.6 times the destination pixel count
		int scalingFactor = 1;
		while( sourceSize > destinationSize * 1.6f ) {
			scalingFactor *= 2;
			sourceSize /= 4;
		}
		return scalingFactor;
	}

	/**
	 * Errors are logged and give null, which resizeImage turns into an IOException.
	 */
	private static Bitmap loadImage(File pictureFile, int reqSize) throws IOException {
		Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = new FileInputStream(pictureFile);

            BitmapFactory.Options meta = getOptions(pictureFile);
            int pixelCount = meta.outWidth * meta.outHeight;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = bestScalingFactor(pixelCount, reqSize);
            bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);

            ExifInterface exif = new ExifInterface(pictureFile.getAbsolutePath());
            bitmap = fixRotation(bitmap, exif);

        } catch( Exception e ) {
        	log.error("Error loading picture", e);
        } finally {
            if( is != null ) {
                try {
                    is.close();
                }
                catch(final IOException e) {
                	log.error("Error closing input stream", e);
                }
            }
        }
		return bitmap;
	}

	/**
	 * Writes a JPEG at quality 90 into dstFile, replacing its contents; the stream is closed even
	 * if compress throws.
	 */
	public static void resizeImage(File srcFile, File dstFile, int reqSize) throws IOException {
		Bitmap bitmap = loadImage(srcFile, reqSize);
		if (bitmap == null) {
			throw new IOException("Cannot read the picture " + srcFile);
		}
		FileOutputStream out = new FileOutputStream(dstFile);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		bitmap.recycle();
	}
}
