// Stand-in for SmileBar (not served): a row of five faces; a touch picks how many are lit, 0 to 5.
package com.eugeneek.smilebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class SmileBar extends View {

	public interface OnRatingSliderChangeListener {
		/** While the finger moves: the rating under it, not yet kept. */
		void onPendingRating(int rating);

		/** When the finger lifts: the rating now kept. */
		void onFinalRating(int rating);

		/** When the touch is cancelled: the kept rating is unchanged. */
		void onCancelRating();
	}

	private static final int MAX_RATING = 5;
	private static final int LIT_COLOR = 0xFFFFC107;
	private static final int UNLIT_COLOR = 0xFFCCCCCC;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private int rating;
	private int pendingRating = -1;
	private OnRatingSliderChangeListener listener;

	public SmileBar(Context context) {
		this(context, null);
	}

	public SmileBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getRating() {
		return rating;
	}

	public void setOnRatingSliderChangeListener(OnRatingSliderChangeListener listener) {
		this.listener = listener;
	}

	private float slotWidth() {
		return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / MAX_RATING;
	}

	/** 0 left of the first face, else the number of the face under x (1 to 5). */
	private int ratingAt(float x) {
		float slot = slotWidth();
		if (slot <= 0) {
			return rating;
		}
		int value = (int) Math.ceil((x - getPaddingLeft()) / slot);
		return Math.max(0, Math.min(MAX_RATING, value));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				int value = ratingAt(event.getX());
				if (value != pendingRating) {
					pendingRating = value;
					invalidate();
					if (listener != null) {
						listener.onPendingRating(value);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				rating = ratingAt(event.getX());
				pendingRating = -1;
				invalidate();
				if (listener != null) {
					listener.onFinalRating(rating);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				pendingRating = -1;
				invalidate();
				if (listener != null) {
					listener.onCancelRating();
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int face = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		int width = face * MAX_RATING + getPaddingLeft() + getPaddingRight();
		int height = face + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float slot = slotWidth();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (slot <= 0 || height <= 0) {
			return;
		}
		int shown = pendingRating >= 0 ? pendingRating : rating;
		float radius = Math.min(slot, height) * 0.4f;
		float cy = getPaddingTop() + height / 2f;
		for (int i = 0; i < MAX_RATING; i++) {
			float cx = getPaddingLeft() + slot * (i + 0.5f);
			drawFace(canvas, cx, cy, radius, i < shown, i);
		}
	}

	// Face i smiles more the higher it is: i = 0 frowns, i = 4 smiles widely.
	private void drawFace(Canvas canvas, float cx, float cy, float radius, boolean lit, int i) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(lit ? LIT_COLOR : UNLIT_COLOR);
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setColor(Color.DKGRAY);
		float eye = radius * 0.12f;
		canvas.drawCircle(cx - radius * 0.35f, cy - radius * 0.25f, eye, paint);
		canvas.drawCircle(cx + radius * 0.35f, cy - radius * 0.25f, eye, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius * 0.1f);
		float curve = (i - 2) / 2f;
		float mouthY = cy + radius * 0.35f;
		float w = radius * 0.5f;
		if (curve == 0f) {
			canvas.drawLine(cx - w, mouthY, cx + w, mouthY, paint);
		} else {
			float h = radius * 0.3f * Math.abs(curve);
			if (curve > 0) {
				rect.set(cx - w, mouthY - h, cx + w, mouthY + h);
				canvas.drawArc(rect, 0, 180, false, paint);
			} else {
				rect.set(cx - w, mouthY, cx + w, mouthY + 2 * h);
				canvas.drawArc(rect, 180, 180, false, paint);
			}
		}
	}
}
