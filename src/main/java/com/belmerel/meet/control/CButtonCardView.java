/*
 * Gives a CardView press feedback through a touch listener that each constructor installs. On
 * ACTION_DOWN a clickable card is dimmed to alphaWhenPressed, or, if that is exactly 1.0, its
 * background gets the highlight color overlay with SRC_ATOP. ACTION_UP or ACTION_CANCEL removes it
 * again. The public fields are read on every event, so callers can change them at any time.
 */
package com.belmerel.meet.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belmerel.meet.CConfig;
import com.belmerel.meet.R;

import java.lang.ref.WeakReference;

/**
 * 터치 가능한 카드 뷰
 */
@SuppressLint("ClickableViewAccessibility")
public class CButtonCardView
        extends CardView {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Data members

    public boolean highlightesOnTouch = true; // 프레스 시에 하이라이트할지 여부
    /**
     * Exactly 1.0 selects the color-overlay mode instead of dimming.
     */
    public float alphaWhenPressed = CConfig.DEFAULT_ALPHA_WHEN_PRESSED; // 프레스 시에 알파값

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Creator

    // 객체를 생성한다.
    public CButtonCardView(final Context context) {
        super(context);

        init();
    }

    // 객체를 생성한다.
    public CButtonCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    // 객체를 생성한다.
    public CButtonCardView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    // Init
    private void init() {
        // Replaces any touch listener set earlier; setting another one afterwards removes the
        // highlight.
        setOnTouchListener(new OnTouchListener());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Inners

    // OnTouch 리스너
    private class OnTouchListener
            implements View.OnTouchListener {
        /**
         * A cleared reference makes onTouch return false without acting.
         */
        final WeakReference<CButtonCardView> weakCardView = new WeakReference<>(CButtonCardView.this);

        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;

            if (weakCardView.get() == null) {
                return ret;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Highlight needs both the flag and a clickable card; DOWN is forwarded either
                    // way.
                    if (weakCardView.get().highlightesOnTouch && weakCardView.get().isClickable()) {
                        if (weakCardView.get().alphaWhenPressed != 1.0f) {
                            weakCardView.get().setAlpha(weakCardView.get().alphaWhenPressed);
                        } else {
                            if (weakCardView.get().getBackground() != null) {
                                // The overlay needs a non-null background; the card's background
                                // drawable is tinted over its opaque pixels only.
                                weakCardView.get().getBackground().setColorFilter(ContextCompat.getColor(weakCardView.get().getContext(), R.color.button_highlight_overlay_color), PorterDuff.Mode.SRC_ATOP);
                                weakCardView.get().invalidate();
                            }
                        }
                    }
                    // DOWN is consumed by returning true, so it is passed to onTouchEvent here;
                    // every other action returns false and reaches the card's own handling, which
                    // keeps click detection working.
                    weakCardView.get().onTouchEvent(event);
                    ret = true;

                } break;

                case MotionEvent.ACTION_CANCEL: // 외부에 터치가 있는 경우 UP이 아닌 CANCEL이 들어온다.
                case MotionEvent.ACTION_UP: {
                    // Undo runs whenever highlightesOnTouch is set, even if the card stopped being
                    // clickable, and always resets the alpha to 1.0.
                    if (weakCardView.get().highlightesOnTouch) {
                        if (weakCardView.get().alphaWhenPressed != 1.0f) {
                            weakCardView.get().setAlpha(1.0f);
                        } else {
                            if (weakCardView.get().getBackground() != null) {
                                weakCardView.get().getBackground().clearColorFilter();
                                weakCardView.get().invalidate();
                            }
                        }
                    }

                } break;
            }

            return ret;
        }
    }

} // public class CButtonCardView
