/*
 * Gives a LinearLayout press feedback through a touch listener that each constructor installs. On
 * ACTION_DOWN a clickable layout is dimmed to alphaWhenPressed, and ACTION_UP or ACTION_CANCEL
 * sets the alpha back to 1.0. Unlike the other button views, there is no color-overlay fallback:
 * with alphaWhenPressed at exactly 1.0 the layout shows no feedback.
 */
package com.belmerel.meet.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import com.belmerel.meet.CConfig;

/**
 * 터치 가능한 선형 레이아웃
 */
@SuppressLint("ClickableViewAccessibility")
public class CButtonLinearLayout
        extends LinearLayout {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Data members

    public boolean highlightesOnTouch = true; // 프레스 시에 하이라이트할지 여부
    /**
     * Exactly 1.0 turns feedback off for this layout, since no overlay mode exists here.
     */
    public float alphaWhenPressed = CConfig.DEFAULT_ALPHA_WHEN_PRESSED; // 프레스 시에 알파값

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Creator

    // 객체를 생성한다.
    public CButtonLinearLayout(final Context context) {
        super(context);

        init();
    }

    // 객체를 생성한다.
    public CButtonLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    // 객체를 생성한다.
    public CButtonLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    // Init
    private void init() {

        // Replaces any earlier touch listener; a listener set afterwards removes the dimming.
        setOnTouchListener(new OnTouchListener());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Inners

    // OnTouch 리스너
    private class OnTouchListener
            implements View.OnTouchListener {
        /**
         * If the layout has been collected, onTouch returns false without acting.
         */
        final WeakReference<CButtonLinearLayout> weakLayout = new WeakReference<>(CButtonLinearLayout.this);

        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;

            if (weakLayout.get() == null) {
                return ret;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Dimming needs the flag and a clickable layout; DOWN is forwarded in every
                    // case.
                    if (weakLayout.get().highlightesOnTouch && weakLayout.get().isClickable()) {
                        if (weakLayout.get().alphaWhenPressed != 1.0f) {
                            weakLayout.get().setAlpha(weakLayout.get().alphaWhenPressed);
                            // setAlpha is followed by a layout request, on press and on release
                            // alike.
                            weakLayout.get().requestLayout();
                        }
                    }
                    // DOWN is consumed with true, so it is handed to onTouchEvent here; all other
                    // actions return false and reach the layout's own handler, which keeps clicks
                    // working.
                    weakLayout.get().onTouchEvent(event);
                    ret = true;

                } break;

                case MotionEvent.ACTION_CANCEL: // 외부에 터치가 있는 경우 UP이 아닌 CANCEL이 들어온다.
                case MotionEvent.ACTION_UP: {
                    // Restore ignores isClickable and always sets the alpha to 1.0, not to any
                    // earlier value.
                    if (weakLayout.get().highlightesOnTouch) {
                        if (weakLayout.get().alphaWhenPressed != 1.0f) {
                            weakLayout.get().setAlpha(1.0f);
                            weakLayout.get().requestLayout();
                        }
                    }

                } break;
            }

            return ret;
        }
    }

} // public class CButtonLinearLayout
