/*
 * Click listener that forwards to onSingleClick only when at least CConfig.MIN_CLICK_INTERVAL
 * milliseconds of uptime have passed since the previous click.
 */
package com.belmerel.meet.tool;

import android.os.SystemClock;
import android.view.View;

import com.belmerel.meet.CConfig;

public abstract class CSingleClickListener implements View.OnClickListener {
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        long elapsedTime = now - lastClickTime;
        // Updated even for ignored clicks, so a steady run of fast taps keeps being dropped.
        lastClickTime = now;

        // ignore very fast double taps
        if (elapsedTime >= CConfig.MIN_CLICK_INTERVAL) {
            onSingleClick(v);
        }
    }

    public abstract void onSingleClick(View v);
}
