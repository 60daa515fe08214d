/*
 * GridView that measures itself tall enough to show every row.
 */
package com.peltavia.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 显示全部行的GridView
 */
public class FullGridView extends GridView {

	public FullGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with the largest size the spec's size bits can hold makes the grid
		// measure all its rows, so it can sit inside a scrolling parent.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
