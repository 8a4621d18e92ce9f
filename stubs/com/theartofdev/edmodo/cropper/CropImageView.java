// Stand-in for Android-Image-Cropper's CropImageView (not served): only the option enums the callers pass.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

	private CropImageView() { }

	public enum Guidelines {
		OFF,
		ON_TOUCH,
		ON
	}
}
