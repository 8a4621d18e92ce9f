/*
 * Plain View version of the pressed-state button. The same kind of touch listener lowers alpha to
 * alphaWhenPressed on ACTION_DOWN and restores it to 1 on ACTION_UP or ACTION_CANCEL. It has no
 * background-tint fallback, so an alphaWhenPressed of exactly 1 gives no visible feedback.
 */
package com.belmerel.meet.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import com.belmerel.meet.CConfig;

@SuppressLint("ClickableViewAccessibility")
public class CButtonView extends View {
    public boolean highlightesOnTouch = true;
    public float alphaWhenPressed = CConfig.DEFAULT_ALPHA_WHEN_PRESSED;

    public CButtonView(final Context context) {
        super(context);
        init();
    }

    public CButtonView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CButtonView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.setOnTouchListener(new OnTouchListener());
    }

    private class OnTouchListener implements android.view.View.OnTouchListener {
        final WeakReference<CButtonView> weakView;

        OnTouchListener() {
            weakView = new WeakReference<>(CButtonView.this);
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (weakView.get() == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (weakView.get().highlightesOnTouch && weakView.get().isClickable()) {
                        // With a value of exactly 1 nothing changes, since that matches the
                        // resting alpha.
                        if (weakView.get().alphaWhenPressed != 1) {
                            weakView.get().setAlpha(weakView.get().alphaWhenPressed);
                            weakView.get().requestLayout();
                        }
                    }
                    // The down event is passed to the view's own onTouchEvent by hand, because
                    // returning true keeps the framework from calling it; the true result keeps
                    // later events of the gesture coming to this listener.
                    weakView.get().onTouchEvent(event);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (weakView.get().highlightesOnTouch) {
                        if (weakView.get().alphaWhenPressed != 1) {
                            weakView.get().setAlpha(1.0f);
                            weakView.get().requestLayout();
                        }
                    }
                    break;
                }
            }
            // False on release lets onTouchEvent run and fire the click.
            return false;
        }
    }
}
