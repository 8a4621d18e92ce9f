// Stand-in for Android-Image-Cropper's crop screen (not served): crops at once, showing nothing, and returns the result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes the whole image, cuts the centre to the fixed aspect ratio, scales it down to fit the
 * requested size, and writes it to the output Uri (a temp file in the cache when none is given).
 */
public class CropImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String title = intent.getStringExtra(CropImage.EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		}

		Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
		Uri output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
		Exception error = null;
		try {
			if (output == null) {
				output = Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
			}
			crop(source, output, intent);
		} catch (Exception e) {
			error = e;
		}

		Intent result = new Intent();
		result.putExtra(CropImage.EXTRA_SOURCE, source);
		if (error == null) {
			result.putExtra(CropImage.EXTRA_RESULT_URI, output);
			setResult(RESULT_OK, result);
		} else {
			result.putExtra(CropImage.EXTRA_RESULT_ERROR, error);
			setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
		}
		finish();
	}

	private void crop(Uri source, Uri output, Intent intent) throws IOException {
		if (source == null) {
			throw new IOException("No image to crop");
		}
		int requestedWidth = intent.getIntExtra(CropImage.EXTRA_REQ_WIDTH, 0);
		int requestedHeight = intent.getIntExtra(CropImage.EXTRA_REQ_HEIGHT, 0);

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (InputStream in = open(source)) {
			BitmapFactory.decodeStream(in, null, bounds);
		}
		// Decode at a power-of-two reduction that still covers the requested size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		int needed = Math.max(requestedWidth, requestedHeight);
		int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
		while (needed > 0 && shortSide / (options.inSampleSize * 2) >= needed) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap;
		try (InputStream in = open(source)) {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		}
		if (bitmap == null) {
			throw new IOException("Cannot decode image " + source);
		}
		bitmap = rotateByExif(source, bitmap);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int cropWidth = width;
		int cropHeight = height;
		if (intent.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
			double ratio = (double) intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 1) / intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
			if ((double) width / height > ratio) {
				cropWidth = Math.max(1, (int) Math.round(height * ratio));
			} else {
				cropHeight = Math.max(1, (int) Math.round(width / ratio));
			}
		}
		float scale = 1f;
		if (requestedWidth > 0 && requestedHeight > 0) {
			scale = Math.min(1f, Math.min((float) requestedWidth / cropWidth, (float) requestedHeight / cropHeight));
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight, matrix, true);

		Bitmap.CompressFormat format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(CropImage.EXTRA_FORMAT));
		int quality = intent.getIntExtra(CropImage.EXTRA_QUALITY, 90);
		try (OutputStream out = openOutput(output)) {
			if (!cropped.compress(format, quality, out)) {
				throw new IOException("Cannot write image " + output);
			}
		}
		if (cropped != bitmap) {
			cropped.recycle();
		}
		bitmap.recycle();
	}

	private Bitmap rotateByExif(Uri source, Bitmap bitmap) {
		int degrees = 0;
		try (InputStream in = open(source)) {
			int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException | RuntimeException e) {
			// No readable EXIF: the image is taken as it is stored.
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	private InputStream open(Uri uri) throws IOException {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileInputStream(uri.getPath());
		}
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		return in;
	}

	private OutputStream openOutput(Uri uri) throws IOException {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return new FileOutputStream(uri.getPath());
		}
		OutputStream out = getContentResolver().openOutputStream(uri);
		if (out == null) {
			throw new IOException("Cannot open " + uri);
		}
		return out;
	}
}
