package com.belmerel.meet.control;

import android.content.Context;
import android.util.AttributeSet;

import com.romainpiel.shimmer.ShimmerTextView;

/**
 * A Shimmer text view (the library's ShimmerTextView, so Shimmer.start animates its gradient) that
 * also shrinks its text to fit, as CAutoResizeTextView does.
 */
public class CAutoResizeShimmerTextView extends ShimmerTextView {
	private CAutoResizeTextView.Resizer resizer;

	public CAutoResizeShimmerTextView(Context context) {
		super(context);
		resizer = new CAutoResizeTextView.Resizer(this);
	}

	public CAutoResizeShimmerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resizer = new CAutoResizeTextView.Resizer(this);
	}

	public CAutoResizeShimmerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		resizer = new CAutoResizeTextView.Resizer(this);
	}

	/**
	 * The smallest size the text may shrink to, as a ratio of its set size (0 < ratio <= 1).
	 */
	public void setMinTextSizeRatio(float ratio) {
		resizer.setMinTextSizeRatio(ratio);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (resizer != null) {
			resizer.onTextSizeSet();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (resizer != null) {
			resizer.invalidateFit();
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		resizer.fit(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
