/*
 * Gives an ImageView press feedback through a touch listener that each constructor installs. On
 * ACTION_DOWN a clickable view is dimmed to alphaWhenPressed, or, if that value is exactly 1.0,
 * the highlight color is laid over the image drawable, or over the background when there is no
 * image. ACTION_UP or ACTION_CANCEL clears the filter, checking the same order, or restores full
 * opacity. The public fields are read on each event.
 */
package com.belmerel.meet.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belmerel.meet.CConfig;
import com.belmerel.meet.R;

import java.lang.ref.WeakReference;

/**
 * 터치 가능한 이미지 뷰
 */
@SuppressLint("ClickableViewAccessibility")
public class CButtonImageView
        extends ImageView {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Data members

    public boolean highlightesOnTouch = true; // 프레스 시에 하이라이트할지 여부
    /**
     * Exactly 1.0 selects the color-overlay mode rather than dimming.
     */
    public float alphaWhenPressed = CConfig.DEFAULT_ALPHA_WHEN_PRESSED; // 프레스 시에 알파값

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Creator

    // 객체를 생성한다.
    public CButtonImageView(final Context context) {
        super(context);

        init();
    }

    // 객체를 생성한다.
    public CButtonImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    // 객체를 생성한다.
    public CButtonImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    // Init
    private void init() {
        // A view keeps one OnTouchListener, so setting another later drops this feedback.
        setOnTouchListener(new OnTouchListener());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Inners

    // OnTouch 리스너
    private class OnTouchListener
            implements View.OnTouchListener {
        /**
         * When the referenced view is gone, onTouch returns false without acting.
         */
        final WeakReference<CButtonImageView> weakImageView = new WeakReference<>(CButtonImageView.this);

        public boolean onTouch(View v, MotionEvent event) {
            boolean ret = false;

            if (weakImageView.get() == null) {
                return ret;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A non-clickable view gets no highlight, but the DOWN event is still
                    // forwarded to onTouchEvent.
                    if (weakImageView.get().highlightesOnTouch && weakImageView.get().isClickable()) {
                        if (weakImageView.get().alphaWhenPressed != 1.0f) {
                            weakImageView.get().setAlpha(weakImageView.get().alphaWhenPressed);
                        } else {
                            // 이미지 소스와 백그라운드 중에 하나에 주면 된다.
                            if (weakImageView.get().getDrawable() != null) {
                                // The image source takes the overlay first; SRC_ATOP tints only
                                // its opaque pixels, so transparent areas stay clear.
                                weakImageView.get().getDrawable().setColorFilter(ContextCompat.getColor(weakImageView.get().getContext(), R.color.button_highlight_overlay_color), PorterDuff.Mode.SRC_ATOP);
                                weakImageView.get().invalidate();
                            } else if (weakImageView.get().getBackground() != null) {
                                // Used only when there is no image drawable; with neither an image
                                // nor a background, this mode shows no feedback.
                                weakImageView.get().getBackground().setColorFilter(ContextCompat.getColor(weakImageView.get().getContext(), R.color.button_highlight_overlay_color), PorterDuff.Mode.SRC_ATOP);
                                weakImageView.get().invalidate();
                            }
                        }
                    }
                    // Returning true consumes DOWN, so onTouchEvent is called here to start press
                    // tracking; later actions return false and go to the view's own handler, so
                    // clicks still fire.
                    weakImageView.get().onTouchEvent(event);
                    ret = true;

                } break;

                case MotionEvent.ACTION_CANCEL: // 외부에 터치가 있는 경우 UP이 아닌 CANCEL이 들어온다.
                case MotionEvent.ACTION_UP: {
                    // Undo ignores isClickable and always sets the alpha back to 1.0, not to any
                    // earlier value.
                    if (weakImageView.get().highlightesOnTouch) {
                        if (weakImageView.get().alphaWhenPressed != 1.0f) {
                            weakImageView.get().setAlpha(1.0f);
                        } else {
                            // The filter is cleared from the image drawable when one exists,
                            // otherwise from the background, the same order used on press.
                            if (weakImageView.get().getDrawable() != null) {
                                weakImageView.get().getDrawable().clearColorFilter();
                                weakImageView.get().invalidate();
                            } else if (weakImageView.get().getBackground() != null) {
                                weakImageView.get().getBackground().clearColorFilter();
                                weakImageView.get().invalidate();
                            }
                        }
                    }

                } break;
            }

            return ret;
        }
    }

} // public class CButtonImageView
