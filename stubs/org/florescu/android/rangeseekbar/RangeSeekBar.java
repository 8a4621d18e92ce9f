// Stand-in for the RangeSeekBar library (served version has another listener signature): a two-thumb slider over [min, max].
package org.florescu.android.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T extends Number> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
	}

	private static final int THUMB_NONE = 0;
	private static final int THUMB_MIN = 1;
	private static final int THUMB_MAX = 2;
	private static final int ACTIVE_COLOR = 0xFF007AFF;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private final float lineHeight;
	private T absoluteMinValue;
	private T absoluteMaxValue;
	// The selected values are kept as fractions of the range, 0..1.
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;
	private int pressedThumb = THUMB_NONE;
	private boolean notifyWhileDragging;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(Context context) {
		this(context, null);
	}

	@SuppressWarnings("unchecked")
	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		absoluteMinValue = (T) Double.valueOf(0d);
		absoluteMaxValue = (T) Double.valueOf(100d);
		setFocusable(true);
	}

	public void setRangeValues(T minValue, T maxValue) {
		absoluteMinValue = minValue;
		absoluteMaxValue = maxValue;
		invalidate();
	}

	public T getAbsoluteMinValue() {
		return absoluteMinValue;
	}

	public T getAbsoluteMaxValue() {
		return absoluteMaxValue;
	}

	public T getSelectedMinValue() {
		return valueOf(normalizedMinValue);
	}

	public T getSelectedMaxValue() {
		return valueOf(normalizedMaxValue);
	}

	/** Clamped to the range and to at most the selected maximum. Does not notify the listener. */
	public void setSelectedMinValue(T value) {
		normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(normalized(value), normalizedMaxValue)));
		invalidate();
	}

	/** Clamped to the range and to at least the selected minimum. Does not notify the listener. */
	public void setSelectedMaxValue(T value) {
		normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(normalized(value), normalizedMinValue)));
		invalidate();
	}

	/** When true, the listener hears every move of a drag; else only its end. */
	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		this.notifyWhileDragging = notifyWhileDragging;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private double normalized(T value) {
		double min = absoluteMinValue.doubleValue();
		double span = absoluteMaxValue.doubleValue() - min;
		return span == 0d ? 0d : (value.doubleValue() - min) / span;
	}

	@SuppressWarnings("unchecked")
	private T valueOf(double normalized) {
		double min = absoluteMinValue.doubleValue();
		double v = min + normalized * (absoluteMaxValue.doubleValue() - min);
		Number result;
		if (absoluteMinValue instanceof Double) {
			result = v;
		} else if (absoluteMinValue instanceof Float) {
			result = (float) v;
		} else if (absoluteMinValue instanceof Long) {
			result = Math.round(v);
		} else if (absoluteMinValue instanceof Integer) {
			result = (int) Math.round(v);
		} else if (absoluteMinValue instanceof Short) {
			result = (short) Math.round(v);
		} else if (absoluteMinValue instanceof Byte) {
			result = (byte) Math.round(v);
		} else if (absoluteMinValue instanceof BigDecimal) {
			result = BigDecimal.valueOf(v);
		} else {
			throw new IllegalArgumentException("Number class '" + absoluteMinValue.getClass().getName() + "' is not supported");
		}
		return (T) result;
	}

	private float toScreenX(double normalized) {
		return (float) (getPaddingLeft() + thumbRadius + normalized * trackWidth());
	}

	private double toNormalized(float x) {
		float width = trackWidth();
		if (width <= 0) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (x - getPaddingLeft() - thumbRadius) / width));
	}

	private float trackWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) Math.ceil(thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float minX = toScreenX(normalizedMinValue);
		float maxX = toScreenX(normalizedMaxValue);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(toScreenX(0d), centerY - lineHeight / 2, toScreenX(1d), centerY + lineHeight / 2, paint);
		paint.setColor(ACTIVE_COLOR);
		canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

		drawThumb(canvas, minX, centerY, pressedThumb == THUMB_MIN);
		drawThumb(canvas, maxX, centerY, pressedThumb == THUMB_MAX);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pressed ? 0xFFEEEEEE : Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius - 1, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(x, y, thumbRadius - 1, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pressedThumb = nearestThumb(event.getX());
				setPressed(true);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				trackTouch(event);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (pressedThumb != THUMB_NONE) {
					trackTouch(event);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (pressedThumb != THUMB_NONE) {
					trackTouch(event);
					pressedThumb = THUMB_NONE;
					setPressed(false);
					invalidate();
					notifyListener();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				pressedThumb = THUMB_NONE;
				setPressed(false);
				invalidate();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/** The thumb nearer to x; when both sit on one spot, the one on x's side of it. */
	private int nearestThumb(float x) {
		float minX = toScreenX(normalizedMinValue);
		float maxX = toScreenX(normalizedMaxValue);
		float toMin = Math.abs(x - minX);
		float toMax = Math.abs(x - maxX);
		if (toMin == toMax) {
			return x >= maxX ? THUMB_MAX : THUMB_MIN;
		}
		return toMin < toMax ? THUMB_MIN : THUMB_MAX;
	}

	private void trackTouch(MotionEvent event) {
		double value = toNormalized(event.getX());
		double oldMin = normalizedMinValue;
		double oldMax = normalizedMaxValue;
		if (pressedThumb == THUMB_MIN) {
			normalizedMinValue = Math.min(value, normalizedMaxValue);
		} else if (pressedThumb == THUMB_MAX) {
			normalizedMaxValue = Math.max(value, normalizedMinValue);
		}
		invalidate();
		if (notifyWhileDragging && event.getActionMasked() != MotionEvent.ACTION_UP
				&& (oldMin != normalizedMinValue || oldMax != normalizedMaxValue)) {
			notifyListener();
		}
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
		}
	}
}
