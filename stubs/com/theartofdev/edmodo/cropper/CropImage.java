// Stand-in for Android-Image-Cropper (not served): builds the crop request, starts CropImageActivity and reads its result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;

public final class CropImage {
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

	static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
	static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
	static final String EXTRA_TITLE = "CROP_IMAGE_EXTRA_TITLE";
	static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
	static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
	static final String EXTRA_FIX_ASPECT = "CROP_IMAGE_EXTRA_FIX_ASPECT";
	static final String EXTRA_REQ_WIDTH = "CROP_IMAGE_EXTRA_REQ_WIDTH";
	static final String EXTRA_REQ_HEIGHT = "CROP_IMAGE_EXTRA_REQ_HEIGHT";
	static final String EXTRA_FORMAT = "CROP_IMAGE_EXTRA_FORMAT";
	static final String EXTRA_QUALITY = "CROP_IMAGE_EXTRA_QUALITY";
	static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
	static final String EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

	private CropImage() { }

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/** The result that CropImageActivity sent back, or null when there is none. */
	public static ActivityResult getActivityResult(Intent data) {
		if (data == null || !data.hasExtra(EXTRA_SOURCE)) {
			return null;
		}
		Uri originalUri = data.getParcelableExtra(EXTRA_SOURCE);
		Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
		Exception error = (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR);
		return new ActivityResult(originalUri, uri, error);
	}

	public static final class ActivityBuilder {
		private final Uri source;
		private Uri outputUri;
		private String activityTitle;
		private int requestedWidth;
		private int requestedHeight;
		private int aspectRatioX = 1;
		private int aspectRatioY = 1;
		private boolean fixAspectRatio;
		private Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
		private final int outputCompressQuality = 90;

		private ActivityBuilder(Uri source) {
			this.source = source;
		}

		public ActivityBuilder setActivityTitle(String activityTitle) {
			this.activityTitle = activityTitle;
			return this;
		}

		// The crop runs at once with no screen (see CropImageActivity), so the options of the crop
		// screen below are taken and have nothing to change.
		public ActivityBuilder setActivityMenuIconColor(int color) {
			return this;
		}

		/** Labels of the rotate-left, rotate-right and done menu items. */
		public ActivityBuilder setStrings(String rotateCounterClockwise, String rotateClockwise, String done) {
			return this;
		}

		public ActivityBuilder setAllowRotation(boolean allowRotation) {
			return this;
		}

		public ActivityBuilder setAllowCounterRotation(boolean allowCounterRotation) {
			return this;
		}

		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			return this;
		}

		/** The output is scaled down to fit inside this size, keeping its ratio. */
		public ActivityBuilder setRequestedSize(int width, int height) {
			this.requestedWidth = width;
			this.requestedHeight = height;
			return this;
		}

		public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
			if (aspectRatioX <= 0 || aspectRatioY <= 0) {
				throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
			}
			this.aspectRatioX = aspectRatioX;
			this.aspectRatioY = aspectRatioY;
			this.fixAspectRatio = true;
			return this;
		}

		public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
			this.fixAspectRatio = fixAspectRatio;
			return this;
		}

		public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
			this.outputCompressFormat = format;
			return this;
		}

		public ActivityBuilder setOutputUri(Uri outputUri) {
			this.outputUri = outputUri;
			return this;
		}

		public Intent getIntent(Context context) {
			Intent intent = new Intent(context, CropImageActivity.class);
			intent.putExtra(EXTRA_SOURCE, source);
			intent.putExtra(EXTRA_OUTPUT, outputUri);
			intent.putExtra(EXTRA_TITLE, activityTitle);
			intent.putExtra(EXTRA_ASPECT_X, aspectRatioX);
			intent.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
			intent.putExtra(EXTRA_FIX_ASPECT, fixAspectRatio);
			intent.putExtra(EXTRA_REQ_WIDTH, requestedWidth);
			intent.putExtra(EXTRA_REQ_HEIGHT, requestedHeight);
			intent.putExtra(EXTRA_FORMAT, outputCompressFormat.name());
			intent.putExtra(EXTRA_QUALITY, outputCompressQuality);
			return intent;
		}

		public void start(Activity activity) {
			activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}

		public void start(Context context, Fragment fragment) {
			fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static final class ActivityResult {
		private final Uri originalUri;
		private final Uri uri;
		private final Exception error;

		ActivityResult(Uri originalUri, Uri uri, Exception error) {
			this.originalUri = originalUri;
			this.uri = uri;
			this.error = error;
		}

		public Uri getOriginalUri() {
			return originalUri;
		}

		/** Where the cropped image was written, or null on error. */
		public Uri getUri() {
			return uri;
		}

		public Exception getError() {
			return error;
		}

		public boolean isSuccessful() {
			return error == null;
		}

		@Override
		public String toString() {
			return "ActivityResult{originalUri=" + originalUri + ", uri=" + uri + ", error=" + error + "}";
		}
	}
}
