package com.belmerel.meet.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips the view it runs on (the parent of the two views) half a turn around its vertical axis,
 * from the first view to the second: at half way the first is hidden and the second shown. When
 * repeated, each pass flips back from the view shown last.
 */
public class CHorzFlipAnm extends Animation {
	private final View firstView;
	private final View secondView;
	private final boolean reverse;
	private final Camera camera = new Camera();
	private float centerX;
	private float centerY;
	private float lastTime = -1;
	private boolean swapped;

	/**
	 * reverse: true turns the other way (right edge towards the viewer); null or false the usual
	 * way.
	 */
	public CHorzFlipAnm(View firstView, View secondView, Boolean reverse) {
		this.firstView = firstView;
		this.secondView = secondView;
		this.reverse = reverse != null && reverse;
		setFillAfter(true);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = width / 2.0f;
		centerY = height / 2.0f;
		lastTime = -1;
		swapped = false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// A time lower than the last one means a new pass has begun.
		if (lastTime >= 0 && interpolatedTime < lastTime) {
			swapped = !swapped;
		}
		lastTime = interpolatedTime;

		View from = swapped ? secondView : firstView;
		View to = swapped ? firstView : secondView;

		float degrees = 180.0f * interpolatedTime;
		if (interpolatedTime < 0.5f) {
			setVisibility(from, View.VISIBLE);
			setVisibility(to, View.INVISIBLE);
		} else {
			// The second half shows the other face, turned so it does not read mirrored.
			degrees -= 180.0f;
			setVisibility(from, View.INVISIBLE);
			setVisibility(to, View.VISIBLE);
		}
		if (reverse) {
			degrees = -degrees;
		}

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

	private static void setVisibility(View v, int visibility) {
		if (v != null && v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}
}
