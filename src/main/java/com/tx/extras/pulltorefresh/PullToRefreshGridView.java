/*
 * Pull-to-refresh wrapper around a GridView, using the list readiness checks from its base;
 * setAdapter and setOnItemClickListener reach the grid.
 */
package com.tx.extras.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The grid takes the layout's attributes, android:numColumns among them.
	 */
	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context, attrs);
	}
}
