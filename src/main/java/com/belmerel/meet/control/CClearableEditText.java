package com.belmerel.meet.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear button (a drawn grey circle with an "x") at its end, shown while it
 * has focus and text; tapping it empties the text.
 */
public class CClearableEditText extends EditText {
	private ClearDrawable clearDrawable;

	public CClearableEditText(Context context) {
		super(context);
		init();
	}

	public CClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));
		clearDrawable = new ClearDrawable(size);
		setCompoundDrawablePadding(Math.round(size / 3.0f));
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateClearButton();
			}
		});
		updateClearButton();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearButton();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateClearButton();
	}

	private void updateClearButton() {
		if (clearDrawable == null) {
			return;
		}
		boolean visible = isEnabled() && isFocused() && getText() != null && getText().length() > 0;
		Drawable[] drawables = getCompoundDrawables();
		Drawable wanted = visible ? clearDrawable : null;
		if (drawables[2] != wanted) {
			setCompoundDrawables(drawables[0], drawables[1], wanted, drawables[3]);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCompoundDrawables()[2] == clearDrawable && clearDrawable != null) {
			// The button's column: from its left edge (less the padding) to the right edge.
			int left = getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth() - getCompoundDrawablePadding();
			if (event.getX() >= left) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setText("");
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * A grey circle with a white "x".
	 */
	private static class ClearDrawable extends Drawable {
		private final int size;
		private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ClearDrawable(int size) {
			this.size = size;
			circlePaint.setColor(0xFFB4B4B4);
			crossPaint.setColor(Color.WHITE);
			crossPaint.setStrokeWidth(Math.max(1.0f, size / 9.0f));
			crossPaint.setStrokeCap(Paint.Cap.ROUND);
			setBounds(0, 0, size, size);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float cx = b.exactCenterX();
			float cy = b.exactCenterY();
			float radius = Math.min(b.width(), b.height()) / 2.0f;
			canvas.drawCircle(cx, cy, radius, circlePaint);
			float arm = radius * 0.4f;
			canvas.drawLine(cx - arm, cy - arm, cx + arm, cy + arm, crossPaint);
			canvas.drawLine(cx - arm, cy + arm, cx + arm, cy - arm, crossPaint);
		}

		@Override
		public int getIntrinsicWidth() {
			return size;
		}

		@Override
		public int getIntrinsicHeight() {
			return size;
		}

		@Override
		public void setAlpha(int alpha) {
			circlePaint.setAlpha(alpha);
			crossPaint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			circlePaint.setColorFilter(colorFilter);
			crossPaint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
