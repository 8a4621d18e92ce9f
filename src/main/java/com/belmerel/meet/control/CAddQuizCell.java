/*
 * Holds the add-quiz row of a RecyclerView, inflated from addquiz_cell, and exposes its main group
 * for the adapter to set up.
 */
package com.belmerel.meet.control;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmerel.meet.R;

import junit.framework.Assert;

public class CAddQuizCell extends RecyclerView.ViewHolder {
    public ViewGroup main_viewgroup;

    private CAddQuizCell(View itemView) {
        super(itemView);

        this.main_viewgroup = (ViewGroup)itemView.findViewById(R.id.main_viewgroup);
    }

    public static CAddQuizCell newAddQuizCell(Context context, ViewGroup parent) {
        Assert.assertNotNull(context);

        // Passing parent with attachToRoot false gives the row its layout params and leaves
        // attaching to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.addquiz_cell, parent, false);

        return new CAddQuizCell(view);
    }
}
