package com.calvetix.kaishutraditional.cates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that measures all its rows, as it sits in a child row of an expandable list and does not
 * scroll on its own.
 */
public class CatesGridView extends GridView {

	public CatesGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
