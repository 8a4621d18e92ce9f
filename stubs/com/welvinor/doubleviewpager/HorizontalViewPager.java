// Stand-in for DoubleViewPager's HorizontalViewPager (not served): a plain support ViewPager that pages sideways.
package com.welvinor.doubleviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class HorizontalViewPager extends ViewPager {

	public HorizontalViewPager(Context context) {
		super(context);
	}

	public HorizontalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
