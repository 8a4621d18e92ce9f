/*
 * A yes/no answer panel that shows a quiz body and pulses two highlight views behind the yes and
 * no labels. newAnswerPanel is the only path here that fills the child view fields: it inflates
 * the layout, stores the quiz, looks up the views, applies a thin font and makes the body
 * scrollable; a panel built with the constructors alone has null fields, and stopAnimation would
 * fail on it. startAnimation and doAnimation form a loop on the panel's Handler: a 2 s wait, a 1 s
 * fade-and-grow pulse, then a restart, about 3 s per cycle, until stopAnimation clears
 * animationRunnable.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.db.DbQuiz;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

/**
 * 답변 패널
 */

public class CAnswerPanel
        extends LinearLayout {

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Data members

    private Handler handler = new Handler();

    /**
     * Quiz set by newAnswerPanel; only its body text is read here.
     */
    private DbQuiz dbQuiz;

    // UI 엘리먼트

    private TextView body_textview;
    public TextView yes_textview;
    private View yesanm_view;
    public TextView no_textview;
    private View noanm_view;

    // 반복 애니메이션 태스크
    private Runnable animationRunnable;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Creator

    // 객체를 생성한다.
    public CAnswerPanel(final Context context) {
        super(context);
    }

    // 객체를 생성한다.
    public CAnswerPanel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // 객체를 생성한다.
    public CAnswerPanel(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 객체를 생성한다.
    public static CAnswerPanel newAnswerPanel(final Context context, final ViewGroup viewgroup, final DbQuiz dbQuiz) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(dbQuiz);

        // The root element of answer_panel must be this class, or the cast fails.
        CAnswerPanel answerPanel = (CAnswerPanel) LayoutInflater.from(context).inflate(R.layout.answer_panel, viewgroup, false);
        answerPanel.dbQuiz = dbQuiz;

        answerPanel.body_textview = (TextView) answerPanel.findViewById(R.id.body_textview);
        answerPanel.yes_textview = (TextView) answerPanel.findViewById(R.id.yes_textview);
        answerPanel.yesanm_view = answerPanel.findViewById(R.id.yesanm_view);
        answerPanel.no_textview = (TextView) answerPanel.findViewById(R.id.no_textview);
        answerPanel.noanm_view = answerPanel.findViewById(R.id.noanm_view);

        // 타입페이스를 설정한다.
        {
            Typeface font = CUtil.getHelveticaThinFont(context);
            answerPanel.body_textview.setTypeface(font);
            answerPanel.yes_textview.setTypeface(font);
            answerPanel.no_textview.setTypeface(font);
        }

        // ScrollingMovementMethod lets a long quiz body scroll inside the TextView instead of
        // being cut off.
        answerPanel.body_textview.setMovementMethod(new ScrollingMovementMethod());
        answerPanel.body_textview.setText(dbQuiz.body);

        return answerPanel;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods

    // 애니메이션을 수행한다.
    private void doAnimation() {
        // The posted callback reaches the panel only through a weak reference, so a queued message
        // does not hold the panel strongly; if the panel is gone, the callback does nothing.
        final WeakReference<CAnswerPanel> weakPanel = new WeakReference<>(this);

        // Opacity goes from 1.0 to 0.0 over the set's 1000 ms, so each pulse fades out completely.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f); // 커졌다 0.0이 되야한다.
        // Grows from 1.0 to 1.15 on both axes around the view's center (pivot 0.5, 0.5 relative to
        // itself).
        ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 1.15f, 1.0f, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // true makes both child animations share the set's interpolator; the 1000 ms duration
        // applies to both, and fillAfter false returns the views to normal size and opacity after
        // each pulse.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(1000);
        animationSet.setFillAfter(false);
        animationSet.addAnimation(fadeOut);
        animationSet.addAnimation(scaleOut);

        // The same set object is started on both views, so the yes and no highlights pulse
        // together.
        yesanm_view.startAnimation(animationSet);
        noanm_view.startAnimation(animationSet);

        // The 1000 ms delay matches the pulse length. stopAnimation does not remove this callback,
        // but it nulls animationRunnable, and this check then makes the callback do nothing.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (weakPanel.get() != null) {
                    if (weakPanel.get().animationRunnable != null) {
                        weakPanel.get().startAnimation();	// 다시한번
                    }
                }
            }
        }, 1000);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods

    // 애니메이션을 시작한다.
    public void startAnimation() {
        final WeakReference<CAnswerPanel> weakPanel = new WeakReference<>(this);

        // Stopping first leaves at most one pending animationRunnable, so repeated calls never run
        // two loops at once.
        stopAnimation();

        this.animationRunnable = new Runnable() {
            public void run() {
                if (weakPanel.get() != null) {
                    weakPanel.get().doAnimation();
                }
            }
        };
        // The first pulse comes 2000 ms after the call. animationRunnable stays set after it runs,
        // which is what lets the restart check in doAnimation pass.
        handler.postDelayed(this.animationRunnable, 2000);
    }

    // 애니메이션을 중단한다.
    public void stopAnimation() {
        if (this.animationRunnable != null) {
            handler.removeCallbacks(this.animationRunnable);
            this.animationRunnable = null;
        }

        // clearAnimation ends a pulse already in progress, in addition to the pending start
        // removed above.
        yesanm_view.clearAnimation();
        noanm_view.clearAnimation();
    }

}
