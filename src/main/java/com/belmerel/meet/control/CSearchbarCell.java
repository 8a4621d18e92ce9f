/*
 * Row holding a search field and a close control that empties it. newSearchbarCell inflates the
 * row, and the constructor sets the field's typeface and wires the close click. edit_edittext is
 * public so the row's owner can read the field or attach to it.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belmerel.meet.CUtil;
import com.belmerel.meet.R;
import com.belmerel.meet.tool.CSingleClickListener;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

public class CSearchbarCell extends RecyclerView.ViewHolder {
    private ViewGroup main_viewgroup;
    public EditText edit_edittext;
    private View close_view;

    private CSearchbarCell(View itemView) {
        super(itemView);
        // The click listener reaches the cell through this reference and does nothing once it has
        // been cleared.
        WeakReference<CSearchbarCell> weakCell = new WeakReference<>(this);

        Context context = itemView.getContext();
        Assert.assertNotNull(context);

        main_viewgroup = itemView.findViewById(R.id.main_viewgroup);
        edit_edittext = itemView.findViewById(R.id.edit_edittext);
        close_view = itemView.findViewById(R.id.close_view);

        Typeface helveticaThinFont = CUtil.getHelveticaThinFont(context);
        edit_edittext.setTypeface(helveticaThinFont);

        // Setting null text empties the field, and any text watchers on it are notified of the
        // change.
        close_view.setOnClickListener(new CSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (weakCell.get() != null) {
                    weakCell.get().edit_edittext.setText(null);
                }
            }
        });
    }

    public static CSearchbarCell newSearchbarCell(Context context, ViewGroup parent) {
        Assert.assertNotNull(context);

        View itemView = LayoutInflater.from(context).inflate(R.layout.searchbar_cell, parent, false);
        CSearchbarCell thiz = new CSearchbarCell(itemView);
        return thiz;
    }

}
