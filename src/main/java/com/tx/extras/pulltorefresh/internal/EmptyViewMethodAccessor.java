package com.tx.extras.pulltorefresh.internal;

import android.view.View;

/**
 * This interface allows access to methods in the {@link android.widget.AdapterView AdapterView} class. Its'
 * only really of use to internal classes within the library, but is made public
 * so that it can be used by other packages.
 * 
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls upto {@link android.widget.AdapterView#setEmptyView(android.view.View)
	 * AdapterView.setEmptyView(View)} on the encapsulated AdapterView.
	 * 
	 * @param emptyView
	 *            - View to be set as the empty View
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Sets the empty View directly, skipping any Library-enforced functionality.
	 * 
	 * @param emptyView
	 *            - View to be set as the empty View
	 */
	public void setEmptyViewInternal(View emptyView);

}
