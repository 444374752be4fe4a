/*
 * Declares the setters a loading view offers: text for the pull, release and refreshing states, a
 * last-updated label, the loading drawable and the text typeface.
 */
package com.tx.extras.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Interface define the Loading Layout for Pull-to-Refresh
 *
 */
public interface ILoadingLayout {

	public abstract void setLastUpdatedLabel(CharSequence label);

	public abstract void setLoadingDrawable(Drawable drawable);

	public abstract void setPullLabel(CharSequence pullLabel);

	public abstract void setRefreshingLabel(CharSequence refreshingLabel);

	public abstract void setReleaseLabel(CharSequence releaseLabel);

	public abstract void setTextTypeface(Typeface tf);
}
