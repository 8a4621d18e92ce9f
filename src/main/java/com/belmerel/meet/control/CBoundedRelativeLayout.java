package com.belmerel.meet.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose measured size never exceeds the bounds given to setup; 0 means no bound.
 */
public class CBoundedRelativeLayout extends RelativeLayout {
	private int maxWidth;
	private int maxHeight;

	public CBoundedRelativeLayout(Context context) {
		super(context);
	}

	public CBoundedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CBoundedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setup(int maxWidth, int maxHeight) {
		this.maxWidth = Math.max(0, maxWidth);
		this.maxHeight = Math.max(0, maxHeight);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(bound(widthMeasureSpec, maxWidth), bound(heightMeasureSpec, maxHeight));
	}

	/**
	 * An unbounded spec becomes "at most max"; a larger one is cut down to max.
	 */
	private static int bound(int measureSpec, int max) {
		if (max <= 0) {
			return measureSpec;
		}
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		if (mode == MeasureSpec.UNSPECIFIED) {
			return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
		} else if (size > max) {
			return MeasureSpec.makeMeasureSpec(max, mode);
		}
		return measureSpec;
	}
}
