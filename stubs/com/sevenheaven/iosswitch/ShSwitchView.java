// Stand-in for SHSwitchView (not served): an on/off switch drawn as a rounded track with a knob.
package com.sevenheaven.iosswitch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A tap toggles it. Every change of state, by a tap or by setOn, is reported to the listener
 * (setting the state it already has reports nothing).
 */
public class ShSwitchView extends View {

	public interface OnSwitchStateChangeListener {
		void onSwitchStateChange(ShSwitchView view, boolean isOn);
	}

	private static final int ON_COLOR = 0xFF4CD964;
	private static final int OFF_COLOR = 0xFFE5E5E5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private boolean on;
	// Knob position, 0 (off) to 1 (on).
	private float position;
	private ValueAnimator animator;
	private OnSwitchStateChangeListener listener;

	public ShSwitchView(Context context) {
		this(context, null);
	}

	public ShSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		setOn(on, false);
	}

	public void setOn(boolean on, boolean animated) {
		if (this.on == on) {
			return;
		}
		this.on = on;
		moveKnob(animated);
		if (listener != null) {
			listener.onSwitchStateChange(this, on);
		}
	}

	public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		setOn(!on, true);
		return super.performClick();
	}

	private void moveKnob(boolean animated) {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		float target = on ? 1f : 0f;
		if (!animated) {
			position = target;
			invalidate();
			return;
		}
		animator = ValueAnimator.ofFloat(position, target);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				position = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 51, getResources().getDisplayMetrics());
		int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 31, getResources().getDisplayMetrics());
		setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec), resolveSize(defaultHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float radius = height / 2f;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(blend(OFF_COLOR, ON_COLOR, position));
		rect.set(left, top, left + width, top + height);
		canvas.drawRoundRect(rect, radius, radius, paint);

		float inset = Math.max(1f, height / 16f);
		float knobRadius = radius - inset;
		float knobX = left + radius + position * (width - 2 * radius);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(knobX, top + radius, knobRadius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);
		paint.setColor(0x33000000);
		canvas.drawCircle(knobX, top + radius, knobRadius, paint);
	}

	private static int blend(int from, int to, float fraction) {
		int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
		int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
		int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
		return Color.rgb(r, g, b);
	}
}
