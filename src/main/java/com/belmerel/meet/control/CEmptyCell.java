/*
 * Builds a placeholder row for a RecyclerView list that has nothing to show: a description text
 * plus, optionally, one of two button styles. Everything is set once in the constructor from
 * resource ids, and the holder has no method to rebind it. Callers reach the buttons through the
 * public fields to attach click handling.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;

import junit.framework.Assert;

public class CEmptyCell extends RecyclerView.ViewHolder {
    /**
     * Button style selectors for newEmptyCell. NONE, or any other value, leaves both buttons as
     * the layout inflates them.
     */
    public static int BUTTON_TYPE_NONE = 0;
    public static int BUTTON_TYPE_FILL = 1;
    public static int BUTTON_TYPE_WRAP = 2;

    public CButtonTextView wrapbutton_textview;
    public CButtonTextView fillbutton_textview;

    private ViewGroup main_viewgroup;
    private TextView desc_textview;

    public static CEmptyCell newEmptyCell(final Context context, final ViewGroup parent, final int topMargin, final int textResId, final int btnType, final int btnTextResId) {
        Assert.assertNotNull(context);

        View itemView = LayoutInflater.from(context).inflate(R.layout.empty_cell, parent, false);
        return new CEmptyCell(itemView, topMargin, textResId, btnType, btnTextResId);
    }

    private CEmptyCell(final View itemView, final int topMargin, final int textResId, final int btnType, final int btnTextResId) {
        super(itemView);

        Context context = itemView.getContext();
        Assert.assertNotNull(context);

        main_viewgroup = (ViewGroup) itemView.findViewById(R.id.main_viewgroup);
        desc_textview = (TextView) itemView.findViewById(R.id.desc_textview);
        fillbutton_textview = (CButtonTextView) itemView.findViewById(R.id.fillbutton_textview);
        wrapbutton_textview = (CButtonTextView) itemView.findViewById(R.id.wrapbutton_textview);

        // An id of 0 or less skips the description text. Likewise, a button text id of 0 or less
        // shows no button, whatever btnType is.
        if (textResId > 0) {
            desc_textview.setTypeface(CUtil.getHelveticaThinFont(context));
            desc_textview.setText(textResId);
        }
        if (btnTextResId > 0) {
            if (btnType == BUTTON_TYPE_FILL) {
                fillbutton_textview.setTypeface(CUtil.getHelveticaLightFont(context));
                fillbutton_textview.setVisibility(View.VISIBLE);
                fillbutton_textview.setText(btnTextResId);
            } else if (btnType == BUTTON_TYPE_WRAP) {
                wrapbutton_textview.setTypeface(CUtil.getHelveticaLightFont(context));
                wrapbutton_textview.setVisibility(View.VISIBLE);
                wrapbutton_textview.setText(btnTextResId);
            }
        }

        // topMargin, in pixels, is written into the existing params object and pushes the content
        // down by that amount.
        ViewGroup.MarginLayoutParams mainLayoutParams = (ViewGroup.MarginLayoutParams) main_viewgroup.getLayoutParams();
        mainLayoutParams.topMargin = topMargin;
    }
}
