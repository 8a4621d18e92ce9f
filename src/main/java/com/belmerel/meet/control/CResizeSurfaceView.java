/*
 * Sizes a SurfaceView to a video's aspect ratio by rewriting its layout params, then fixes the
 * surface buffer to the video's own pixel size and makes the view visible. adjustSize chooses its
 * bounds by screen orientation: in portrait it fits inside the passed current size, and in
 * landscape it uses the full display size less a margin given in dp. adjustSizeToFit always fits
 * inside the passed size. Both return without changing anything when either video dimension is
 * zero.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class CResizeSurfaceView extends SurfaceView {

    public CResizeSurfaceView(Context context) {
        super(context);
    }

    public CResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CResizeSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * With a zero margin the landscape branches use the full display height.
     */
    public final static int DEFAULT_MARGIN_IN_DP = 0;

    public void adjustSize(int currWidth, int currHeight, int vidWidth, int vidHeight, int marginDp) {
        if (vidWidth == 0 || vidHeight == 0) {
            return;
        }

        ViewGroup.LayoutParams lp = this.getLayoutParams();
        DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
        int wndWidth = metrics.widthPixels;
        int wndHeight = metrics.heightPixels;
        // dp to pixels, truncated; for example, 16 dp at density 2.0 is 32 px.
        int marginPixel = (int) (marginDp * metrics.density);

        // The ratio is width/height in portrait but height/width in landscape, so the same
        // formulas mean different things per branch; a 1920x1080 video gives about 1.778 in
        // portrait and 0.5625 in landscape.
        float vidRatio;
        if (wndWidth < wndHeight) {  // portrait
            vidRatio = (float) vidWidth / (float) vidHeight;
        } else {  // landscape
            vidRatio = (float) vidHeight / (float) vidWidth;
        }

        if (wndWidth < wndHeight) {  // portrait
            if (vidWidth > vidHeight) {  // landscape
                // If filling the width would overflow the height, height becomes the limit:
                // current 1080x600 with ratio 1.778 gives 607.5 > 600, so the view is 1066x600.
                if (currWidth / vidRatio > currHeight) {
                    lp.height = currHeight;
                    lp.width = (int) (currHeight * vidRatio);
                } else {
                    lp.height = (int) (currWidth / vidRatio);
                    lp.width = currWidth;
                }
            } else if (vidWidth <= vidHeight) {  // portrait
                // Example: a 720x1280 video (ratio 0.5625) in 1080x1500 gives 843.75, not above
                // 1080, so the view is 843x1500.
                if (currHeight * vidRatio > currWidth) {
                    lp.height = (int) (currWidth / vidRatio);
                    lp.width = currWidth;
                } else {
                    lp.height = currHeight;
                    lp.width = (int) (currHeight * vidRatio);
                }
            }
        } else if (wndWidth > wndHeight) {  // landscape
            if (vidWidth > vidHeight) {  // landscape
                // Example: display 1920x1080, zero margin, 1280x720 video: 1920*0.5625 = 1080, not
                // above 1080, so the view is 1920x1080.
                if (wndWidth * vidRatio > wndHeight - marginPixel) {
                    lp.height = wndHeight - marginPixel;
                    lp.width = (int) ((wndHeight - marginPixel) / vidRatio);
                } else {
                    lp.height = (int) (wndWidth * vidRatio);
                    lp.width = wndWidth;
                }
            } else if (vidWidth < vidHeight) {  // portrait
                // Here the ratio is above 1, so dividing the available height by it gives a
                // narrower width.
                lp.width = (int) ((wndHeight - marginPixel) / vidRatio);
                lp.height = wndHeight - marginPixel;
            } else {
                // A square video becomes a square the height of the display less the margin.
                lp.height = wndHeight - marginPixel;
                lp.width = lp.height;
            }
        }
        this.setLayoutParams(lp);
        // The buffer keeps the video's pixel size whatever size the view has; the system scales it
        // to the view.
        this.getHolder().setFixedSize(vidWidth, vidHeight);
        this.setVisibility(View.VISIBLE);
    }

    public void adjustSizeToFit(int currWidth, int currHeight, int vidWidth, int vidHeight) {
        if (vidWidth == 0 || vidHeight == 0) {
            return;
        }

        // Example: view 1080x1920 (0.5625) and video 1280x720 (about 1.778): the view is
        // relatively narrower, so w = 1080 and h = 607.5, truncated to 607.
        double viewAspectRatio = (double)currWidth / currHeight;
        double videoAspectRatio = (double)vidWidth / vidHeight;
        double w, h;

        if (viewAspectRatio == videoAspectRatio) {
            w = currWidth;
            h = currHeight;
        } else if (viewAspectRatio < videoAspectRatio) {  // video is relatively wider than the view, fit to width
            w = currWidth;
            h = currWidth / videoAspectRatio;
        } else {
            // View relatively wider than the video: keep the full height and narrow the width.
            h = currHeight;
            w = (currHeight * videoAspectRatio);
        }

        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.width  = (int)w;
        lp.height = (int)h;
        this.setLayoutParams(lp);
        this.getHolder().setFixedSize(vidWidth, vidHeight);
        this.setVisibility(View.VISIBLE);
    }

}
