/*
 * Supplies the pull-readiness tests for list and grid wrappers and forwards the adapter and click
 * listener to the wrapped AbsListView. PullToRefreshBase calls these checks during a move to
 * decide whether a vertical drag becomes a pull.
 */
package com.tx.extras.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Ready to pull when the first (or last) item is fully visible, or when there are no rows.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		T view = getRefreshableView();
		// A first row pushed even one pixel above the top padding counts as not ready.
		return view.getChildCount() == 0
				|| view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		T view = getRefreshableView();
		int last = view.getChildCount() - 1;
		// The last adapter position must be on screen, and its row's bottom must also lie within
		// the bottom padding.
		return last < 0 || view.getLastVisiblePosition() == view.getCount() - 1
				&& view.getChildAt(last).getBottom() <= view.getHeight() - view.getPaddingBottom();
	}
}
