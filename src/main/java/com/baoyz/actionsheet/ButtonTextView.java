package com.baoyz.actionsheet;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Centered text view that dims itself, or tints its background, while a finger is down and
 * restores the look on release or cancel.
 */
public class ButtonTextView extends TextView {

    public boolean highlightesOnTouch = true;
    public float alphaWhenPressed = 1.0f;

    public ButtonTextView(Context context) {

        super(context);
        this.init();
    }

    public ButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ButtonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        this.setOnTouchListener(new OnTouchListener());

        this.setGravity(Gravity.CENTER);
    }

    private class OnTouchListener implements View.OnTouchListener {
        final WeakReference<ButtonTextView> weakTextView = new WeakReference<ButtonTextView>(ButtonTextView.this);

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            if (weakTextView.get() == null) {
                return false;
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    if (weakTextView.get().highlightesOnTouch && weakTextView.get().isClickable()) {
                        // An alpha other than 1.0 means fading is in use; otherwise the background
                        // gets a faint color filter, and a view with no background shows no
                        // feedback.
                        if (weakTextView.get().alphaWhenPressed != 1.0f) {
                            weakTextView.get().setAlpha(weakTextView.get().alphaWhenPressed);
                        } else if (weakTextView.get().getBackground() != null) {
                            weakTextView.get().getBackground().setColorFilter(0x08000000, PorterDuff.Mode.SRC_ATOP);
                            weakTextView.get().invalidate();
                        }
                    }

                    // The touch listener runs before the view's own handling, so the down event is
                    // passed on by hand to keep press state and clicks working.
                    weakTextView.get().onTouchEvent(event);

                    // Returning true claims the gesture so the matching up or cancel reaches this
                    // listener; returning false would lose it.
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // Unlike the down branch, this skips the clickable check, so the look is
                    // restored even if clickability changed during the press.
                    if (weakTextView.get().highlightesOnTouch) {
                        if (weakTextView.get().alphaWhenPressed != 1.0f) {
                            weakTextView.get().setAlpha(1.0f);
                        } else if (weakTextView.get().getBackground() != null) {
                            weakTextView.get().getBackground().clearColorFilter();
                            weakTextView.get().invalidate();
                        }
                    }

                    // Falling through to false lets the view's own handling run on up, which is
                    // what fires the click.
                    break;
            }

            return false;
        }
    }
}
