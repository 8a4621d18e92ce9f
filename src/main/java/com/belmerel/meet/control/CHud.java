/*
 * Shows a modal loading indicator: a dialog with no title and a transparent background that dims
 * the screen behind it by 0.3. It holds a heart icon that pulses while shown. The constructor
 * builds the dialog once, show displays it and starts the pulse, and hide dismisses it, stops the
 * pulse and drops the dialog and view. After hide, the instance can no longer show, so a new CHud
 * is needed. A null context leaves every field null and makes show and hide do nothing.
 */
package com.belmerel.meet.control;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belmerel.meet.R;

import java.lang.ref.WeakReference;

@SuppressLint("InflateParams")
public class CHud {
    private Context context;
    private Dialog dialog;
    private View view;
    private ObjectAnimator animator;

    @SuppressLint("InflateParams")
    public CHud(Context theContext) {
        if (theContext != null) {
            context = theContext;
            view = LayoutInflater.from(context).inflate(R.layout.hud, null);
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Not cancelable, so the back key or an outside tap cannot dismiss it; only hide does.
            dialog.setCancelable(false);
            dialog.setContentView(view);
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.dimAmount = 0.3f;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    public void show() {
        if ((dialog != null) && (!dialog.isShowing())) {
            try {
                final View icon_view = view.findViewById(R.id.icon_view);
                icon_view.setBackgroundResource(R.drawable.meet_hud_heart);

                final WeakReference<View> weakIconView = new WeakReference<>(icon_view);
                // The animation starts from a runnable deferred through the icon's post queue. The
                // weak reference lets the runnable skip a view that has been discarded by then.
                icon_view.post(new Runnable() {
                    @Override
                    public void run() {
                        if (weakIconView.get() != null) {
                            PropertyValuesHolder propScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.7f);
                            PropertyValuesHolder propScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.7f);

                            animator = ObjectAnimator.ofPropertyValuesHolder(weakIconView.get(), propScaleX, propScaleY);
                            // Scales to 0.7 and back every half second until hide cancels it.
                            animator.setRepeatCount(ValueAnimator.INFINITE);
                            animator.setRepeatMode(ValueAnimator.REVERSE);
                            animator.setDuration(500);
                            animator.start();
                        }
                    }
                });

                dialog.show();
            } catch (OutOfMemoryError ignored) {}
        }
    }

    public void hide() {
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
            if (animator != null) {
                animator.cancel();
                animator = null;
            }

            dialog = null;
            view = null;
        }
    }

    public Context getContext() {
        return context;
    }
}
