/*
 * Resizes a TextureView to a video's aspect ratio with the same portrait and landscape rules as
 * the surface view's adjustSize: in portrait it fits inside the passed current size, and in
 * landscape it uses the display size less a margin in dp. Only the layout params and visibility
 * change; no buffer size is set. A zero video dimension leaves the view untouched.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

public class CResizeTextureView extends TextureView {

    public CResizeTextureView(Context context) {
        super(context);
    }

    public CResizeTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CResizeTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A zero margin lets the landscape branches use the full display height.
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
        int marginPixel = (int) (marginDp * metrics.density);

        // Width/height in portrait, height/width in landscape; a 1280x720 video gives about 1.778
        // or 0.5625.
        float vidRatio;
        if (wndWidth < wndHeight) {  // portrait
            vidRatio = (float) vidWidth / (float) vidHeight;
        } else {  // landscape
            vidRatio = (float) vidHeight / (float) vidWidth;
        }

        if (wndWidth < wndHeight) {  // portrait
            if (vidWidth > vidHeight) {  // landscape
                // Example: current 1080x600 with ratio 1.778 gives 607.5 > 600, so height is the
                // limit and the view becomes 1066x600.
                if (currWidth / vidRatio > currHeight) {
                    lp.height = currHeight;
                    lp.width = (int) (currHeight * vidRatio);
                } else {
                    lp.height = (int) (currWidth / vidRatio);
                    lp.width = currWidth;
                }
            } else if (vidWidth <= vidHeight) {  // portrait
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
                if (wndWidth * vidRatio > wndHeight - marginPixel) {
                    lp.height = wndHeight - marginPixel;
                    lp.width = (int) ((wndHeight - marginPixel) / vidRatio);
                } else {
                    lp.height = (int) (wndWidth * vidRatio);
                    lp.width = wndWidth;
                }
            } else if (vidWidth < vidHeight) {  // portrait
                lp.width = (int) ((wndHeight - marginPixel) / vidRatio);
                lp.height = wndHeight - marginPixel;
            } else {
                // A square video fills the available height as a square.
                lp.height = wndHeight - marginPixel;
                lp.width = lp.height;
            }
        }
        this.setLayoutParams(lp);
        this.setVisibility(View.VISIBLE);
    }

}
