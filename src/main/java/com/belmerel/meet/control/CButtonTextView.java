/*
 * Turns a TextView into a button that changes look while pressed. All three constructors install
 * one touch listener. On ACTION_DOWN it either lowers alpha to alphaWhenPressed or, when that
 * value is exactly 1, lays an overlay color filter over the background. On ACTION_UP or
 * ACTION_CANCEL it undoes the same change. Both public fields are read at every touch, so changing
 * them takes effect on the next press.
 */
package com.belmerel.meet.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belmerel.meet.CConfig;
import com.belmerel.meet.R;

import java.lang.ref.WeakReference;

@SuppressLint("ClickableViewAccessibility")
public class CButtonTextView extends TextView {
    public boolean highlightesOnTouch = true;
    /**
     * Any value other than exactly 1 selects alpha dimming; exactly 1 selects the background color
     * filter instead, and with no background nothing changes.
     */
    public float alphaWhenPressed = CConfig.DEFAULT_ALPHA_WHEN_PRESSED;

    public CButtonTextView(final Context context) {
        super(context);
        init();
    }

    public CButtonTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CButtonTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        this.setOnTouchListener(new OnTouchListener());
    }

    private class OnTouchListener implements android.view.View.OnTouchListener {
        final WeakReference<CButtonTextView> weakTextView;

        OnTouchListener() {
            weakTextView = new WeakReference<>(CButtonTextView.this);
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (weakTextView.get() == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // The press highlight needs the view to be clickable, but the release branch
                    // below restores without that check, so a view made unclickable mid-press is
                    // still reset.
                    if (weakTextView.get().highlightesOnTouch && weakTextView.get().isClickable()) {
                        if (weakTextView.get().alphaWhenPressed != 1) {
                            weakTextView.get().setAlpha(weakTextView.get().alphaWhenPressed);
                        } else if (weakTextView.get().getBackground() != null) {
                            weakTextView.get().getBackground().setColorFilter((ContextCompat.getColor(weakTextView.get().getContext(), R.color.button_highlight_overlay_color)), PorterDuff.Mode.SRC_ATOP);
                            weakTextView.get().invalidate();
                        }
                    }
                    // The down event is passed to the view's own onTouchEvent by hand, because
                    // returning true keeps the framework from calling it; returning true also
                    // keeps the rest of the gesture coming to this listener.
                    weakTextView.get().onTouchEvent(event);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (weakTextView.get().highlightesOnTouch) {
                        if (weakTextView.get().alphaWhenPressed != 1) {
                            weakTextView.get().setAlpha(1.0f);
                        } else if (weakTextView.get().getBackground() != null) {
                            weakTextView.get().getBackground().clearColorFilter();
                            weakTextView.get().invalidate();
                        }
                    }
                    break;
                }
            }
            // Returning false for up, cancel and other actions lets the view's onTouchEvent run,
            // which is where a click fires on release.
            return false;
        }
    }
}
