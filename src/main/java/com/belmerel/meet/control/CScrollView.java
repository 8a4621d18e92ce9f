package com.belmerel.meet.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports over-scroll drags (pulling past the top or bottom) to a listener, and
 * can leave touches to its children (e.g. sliders) by not intercepting them.
 */
public class CScrollView extends ScrollView {
	public interface OnOverScrolledListener {
		void onOverScrolled(CScrollView view, int deltaX, int deltaY);
	}

	private boolean doNotInterceptTouchEvent;
	private OnOverScrolledListener onOverScrolledListener;
	private boolean overScrolling;

	public CScrollView(Context context) {
		super(context);
	}

	public CScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setDoNotInterceptTouchEvent(boolean doNotInterceptTouchEvent) {
		this.doNotInterceptTouchEvent = doNotInterceptTouchEvent;
	}

	public void setOnOverScrolledListener(OnOverScrolledListener listener) {
		this.onOverScrolledListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (doNotInterceptTouchEvent) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Called for each scroll step of a drag. A step pulling past the top (negative deltaY) is
	 * reported, and so is the first step after that which does not, ending the pull.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		if (onOverScrolledListener != null && isTouchEvent) {
			if (deltaY < 0 && scrollY + deltaY < 0) {
				overScrolling = true;
				onOverScrolledListener.onOverScrolled(this, deltaX, deltaY);
			} else if (overScrolling) {
				overScrolling = false;
				onOverScrolledListener.onOverScrolled(this, deltaX, Math.max(0, deltaY));
			}
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
}
