/*
 * Adds press feedback to CAutoResizeTextView through a touch listener that each constructor
 * installs. On ACTION_DOWN a clickable view is dimmed to alphaWhenPressed, or, when that value is
 * exactly 1.0, its background gets the highlight color overlay. ACTION_UP or ACTION_CANCEL undoes
 * whichever of the two applies. Both public fields are read at touch time, so changes take effect
 * on the next press.
 */
package com.belmerel.meet.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belmerel.meet.CConfig;
import com.belmerel.meet.R;

import java.lang.ref.WeakReference;

/**
 * 터치 가능한 오토 리사이즈 텍스트뷰
 */
@SuppressLint("ClickableViewAccessibility")
public class CButtonAutoResizeTextView
        extends CAutoResizeTextView {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Data members

    public boolean highlightesOnTouch = true; // 프레스 시에 하이라이트할지 여부
    /**
     * A value of exactly 1.0 switches feedback from dimming to the background color overlay.
     */
    public float alphaWhenPressed = CConfig.DEFAULT_ALPHA_WHEN_PRESSED; // 프레스 시에 알파값

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Creator

    // 객체를 생성한다.
    public CButtonAutoResizeTextView(final Context context) {
        super(context);

        init();
    }

    // 객체를 생성한다.
    public CButtonAutoResizeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    // 객체를 생성한다.
    public CButtonAutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    // Init
    private void init() {
        // A view holds one OnTouchListener, so a caller that later sets its own touch listener
        // removes this feedback.
        setOnTouchListener(new OnTouchListener());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Inners

    // OnTouch 리스너
    private class OnTouchListener
            implements View.OnTouchListener {
        /**
         * If the view has been collected, onTouch returns false and does nothing.
         */
        final WeakReference<CButtonAutoResizeTextView> weakTextView = new WeakReference<>(CButtonAutoResizeTextView.this);

        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;

            if (weakTextView.get() == null) {
                return ret;
            }

            // getAction is not masked, so multi-touch pointer actions and moves match no case and
            // return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A view that is not clickable gets no highlight, but the DOWN event is still
                    // forwarded below.
                    if (weakTextView.get().highlightesOnTouch && weakTextView.get().isClickable()) {
                        if (weakTextView.get().alphaWhenPressed != 1.0f) {
                            weakTextView.get().setAlpha(weakTextView.get().alphaWhenPressed);
                        } else {
                            if (weakTextView.get().getBackground() != null) {
                                // SRC_ATOP tints only the background's opaque pixels; with no
                                // background, this mode gives no feedback.
                                weakTextView.get().getBackground().setColorFilter(ContextCompat.getColor(weakTextView.get().getContext(), R.color.button_highlight_overlay_color), PorterDuff.Mode.SRC_ATOP);
                                weakTextView.get().invalidate();
                            }
                        }
                    }
                    // Returning true consumes DOWN, so onTouchEvent is called by hand to start the
                    // view's own press tracking; later events return false, and the view handles
                    // them itself, so clicks still fire.
                    weakTextView.get().onTouchEvent(event);
                    ret = true;

                } break;

                case MotionEvent.ACTION_CANCEL: // 외부에 터치가 있는 경우 UP이 아닌 CANCEL이 들어온다.
                case MotionEvent.ACTION_UP: {
                    // Restoring does not check isClickable, so a started highlight is always
                    // undone; the alpha goes back to 1.0, not to any earlier value.
                    if (weakTextView.get().highlightesOnTouch) {
                        if (weakTextView.get().alphaWhenPressed != 1.0f) {
                            weakTextView.get().setAlpha(1.0f);
                        } else {
                            if (weakTextView.get().getBackground() != null) {
                                weakTextView.get().getBackground().clearColorFilter();
                                weakTextView.get().invalidate();
                            }
                        }
                    }

                } break;
            }

            return ret;
        }
    }

} // public class CButtonAutoResizeTextView
