package com.belmerel.meet.control;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size set in the layout or by setTextSize down to a
 * minimum ratio of it, until the text fits its bounds and line count.
 */
public class CAutoResizeTextView extends TextView {
	private Resizer resizer;

	public CAutoResizeTextView(Context context) {
		super(context);
		resizer = new Resizer(this);
	}

	public CAutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		resizer = new Resizer(this);
	}

	public CAutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		resizer = new Resizer(this);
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
		// Called from the TextView constructor too, before the resizer exists.
		if (resizer != null) {
			resizer.onTextSizeSet();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (resizer != null) {
			// A fixed-size TextView may not measure again for new text, so ask for it.
			resizer.invalidateFit();
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		resizer.fit(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The fitting shared with CAutoResizeShimmerTextView: before each measure it picks the largest
	 * size between the minimum and the set size at which the text fits the width and height the
	 * parent allows.
	 */
	static class Resizer {
		private static final float DEFAULT_MIN_TEXT_SIZE_RATIO = 0.5f;
		private static final float PRECISION_PX = 0.5f;

		private final TextView view;
		private float maxTextSize;
		private float minTextSizeRatio = DEFAULT_MIN_TEXT_SIZE_RATIO;
		private boolean resizing;
		private int fittedWidth = -1;
		private int fittedHeight = -1;

		Resizer(TextView view) {
			this.view = view;
			this.maxTextSize = view.getTextSize();
		}

		void setMinTextSizeRatio(float ratio) {
			minTextSizeRatio = Math.max(0.01f, Math.min(1.0f, ratio));
			invalidateFit();
			view.requestLayout();
		}

		void onTextSizeSet() {
			if (!resizing) {
				maxTextSize = view.getTextSize();
				invalidateFit();
			}
		}

		void invalidateFit() {
			fittedWidth = -1;
			fittedHeight = -1;
		}

		void fit(int widthMeasureSpec, int heightMeasureSpec) {
			if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
				return;
			}
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED
					? Integer.MAX_VALUE : View.MeasureSpec.getSize(heightMeasureSpec);
			if (width == fittedWidth && height == fittedHeight) {
				return;
			}
			fittedWidth = width;
			fittedHeight = height;

			int availableWidth = width - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
			int availableHeight = height == Integer.MAX_VALUE ? height
					: height - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
			CharSequence text = view.getText();
			float size = maxTextSize;
			if (availableWidth > 0 && availableHeight > 0 && text != null && text.length() > 0
					&& !fits(text, maxTextSize, availableWidth, availableHeight)) {
				float low = Math.max(1.0f, maxTextSize * minTextSizeRatio);
				float high = maxTextSize;
				size = low;
				while (high - low > PRECISION_PX) {
					float mid = (low + high) / 2;
					if (fits(text, mid, availableWidth, availableHeight)) {
						size = mid;
						low = mid;
					} else {
						high = mid;
					}
				}
			}
			if (Math.abs(view.getTextSize() - size) > 0.01f) {
				resizing = true;
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				resizing = false;
			}
		}

		private boolean fits(CharSequence text, float size, int availableWidth, int availableHeight) {
			TextPaint paint = new TextPaint(view.getPaint());
			paint.setTextSize(size);
			int maxLines = view.getMaxLines();
			if (maxLines == 1) {
				return paint.measureText(text, 0, text.length()) <= availableWidth
						&& paint.getFontSpacing() <= availableHeight;
			}
			StaticLayout layout = new StaticLayout(text, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
					view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), view.getIncludeFontPadding());
			if (maxLines > 0 && layout.getLineCount() > maxLines) {
				return false;
			}
			return layout.getHeight() <= availableHeight;
		}
	}
}
