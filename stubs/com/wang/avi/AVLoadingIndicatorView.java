// Stand-in for AVLoadingIndicatorView (not served): three pulsing dots, redrawn while the view is shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class AVLoadingIndicatorView extends View {
	private static final int DOTS = 3;
	private static final long PERIOD_MS = 750;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AVLoadingIndicatorView(Context context) {
		this(context, null);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint.setColor(Color.WHITE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float slot = width / DOTS;
		float maxRadius = Math.min(slot, height) * 0.4f;
		float cy = getPaddingTop() + height / 2f;
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < DOTS; i++) {
			// Each dot runs the same pulse a third of a period after the one before it.
			double phase = ((now + i * PERIOD_MS / DOTS) % PERIOD_MS) / (double) PERIOD_MS;
			float scale = (float) (0.4 + 0.6 * Math.abs(Math.cos(Math.PI * phase)));
			canvas.drawCircle(getPaddingLeft() + slot * (i + 0.5f), cy, maxRadius * scale, paint);
		}
		// The next frame is asked for only from a drawn frame, so a hidden view stops animating.
		if (getVisibility() == VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
