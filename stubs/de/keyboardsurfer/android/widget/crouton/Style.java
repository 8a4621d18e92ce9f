// Stand-in for the Crouton library's Style (served version lacks setImageSize): the look of a Crouton bar.
package de.keyboardsurfer.android.widget.crouton;

import android.view.Gravity;
import android.widget.ImageView;

public class Style {
	final String fontName;
	final int gravity;
	final int textSize;
	final int textColorResourceId;
	final int backgroundColorResourceId;
	final int imageResId;
	final int imageWidth;
	final int imageHeight;
	final ImageView.ScaleType imageScaleType;
	final int paddingInPixels;

	private Style(Builder builder) {
		this.fontName = builder.fontName;
		this.gravity = builder.gravity;
		this.textSize = builder.textSize;
		this.textColorResourceId = builder.textColorResourceId;
		this.backgroundColorResourceId = builder.backgroundColorResourceId;
		this.imageResId = builder.imageResId;
		this.imageWidth = builder.imageWidth;
		this.imageHeight = builder.imageHeight;
		this.imageScaleType = builder.imageScaleType;
		this.paddingInPixels = builder.paddingInPixels;
	}

	public static class Builder {
		private String fontName;
		private int gravity = Gravity.CENTER;
		private int textSize;
		private int textColorResourceId = android.R.color.white;
		private int backgroundColorResourceId = android.R.color.holo_blue_light;
		private int imageResId;
		private int imageWidth;
		private int imageHeight;
		private ImageView.ScaleType imageScaleType = ImageView.ScaleType.FIT_XY;
		private int paddingInPixels = 10;

		/** An asset path, e.g. "HelveticaNeue.ttf" for src/main/assets/HelveticaNeue.ttf. */
		public Builder setFontName(String fontName) {
			this.fontName = fontName;
			return this;
		}

		public Builder setGravity(int gravity) {
			this.gravity = gravity;
			return this;
		}

		/** Text size in sp; 0 keeps the TextView's default. */
		public Builder setTextSize(int textSize) {
			this.textSize = textSize;
			return this;
		}

		public Builder setTextColor(int textColorResourceId) {
			this.textColorResourceId = textColorResourceId;
			return this;
		}

		public Builder setBackgroundColor(int backgroundColorResourceId) {
			this.backgroundColorResourceId = backgroundColorResourceId;
			return this;
		}

		public Builder setImageResource(int imageResId) {
			this.imageResId = imageResId;
			return this;
		}

		/** Image size in pixels; 0 keeps the drawable's own size. */
		public Builder setImageSize(int width, int height) {
			this.imageWidth = width;
			this.imageHeight = height;
			return this;
		}

		public Builder setImageScaleType(ImageView.ScaleType imageScaleType) {
			this.imageScaleType = imageScaleType;
			return this;
		}

		public Builder setPaddingInPixels(int paddingInPixels) {
			this.paddingInPixels = paddingInPixels;
			return this;
		}

		public Style build() {
			return new Style(this);
		}
	}
}
