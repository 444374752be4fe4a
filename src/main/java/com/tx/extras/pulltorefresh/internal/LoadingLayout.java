/*
 * Shows one text line that follows the pull State, plus a last-updated line that stays hidden
 * until a label is set. PullToRefreshBase calls setState on its header and footer together. Each
 * label setter stores the new text and then re-applies the current state, so a label changed
 * mid-refresh shows at once.
 */
package com.tx.extras.pulltorefresh.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tx.extras.pulltorefresh.ILoadingLayout;
import com.tx.extras.pulltorefresh.PullToRefreshBase.Mode;
import com.tx.extras.pulltorefresh.PullToRefreshBase.State;

/**
 * Header (PULL_FROM_START) or footer (PULL_FROM_END): a label for the state and a last-updated line.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {

	private final TextView mLabel, mLastUpdated;
	/**
	 * Only the refreshing label starts the same for header and footer; the constructor picks the
	 * pull and release labels per side.
	 */
	private CharSequence mPullLabel, mReleaseLabel, mRefreshingLabel = "正在加载...";
	private State mState = State.RESET;

	public LoadingLayout(Context context, Mode mode) {
		super(context);
		boolean header = mode == Mode.PULL_FROM_START;
		setOrientation(VERTICAL);
		// Header content is bottom-aligned, so its text shows first as it slides in from above;
		// the footer's content is top-aligned for the same reason from below.
		setGravity(Gravity.CENTER_HORIZONTAL | (header ? Gravity.BOTTOM : Gravity.TOP));
		mPullLabel = header ? "下拉刷新" : "上拉加载更多";
		mReleaseLabel = header ? "松开刷新" : "松开加载";
		mLabel = new TextView(context);
		mLastUpdated = new TextView(context);
		mLastUpdated.setVisibility(GONE);
		addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(mLastUpdated, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Puts the initial pull label on screen.
		setState(State.RESET);
	}

	public void setState(State state) {
		mState = state;
		mLabel.setText(state == State.REFRESHING ? mRefreshingLabel
				: state == State.RELEASE_TO_REFRESH ? mReleaseLabel : mPullLabel);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdated.setText(label);
		mLastUpdated.setVisibility(VISIBLE);
	}

	public void setLoadingDrawable(Drawable drawable) {
		// The drawable is placed left of the state label at its intrinsic size; passing null
		// removes it.
		mLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
		setState(mState);
	}

	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
		setState(mState);
	}

	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
		setState(mState);
	}

	public void setTextTypeface(Typeface tf) {
		mLabel.setTypeface(tf);
		mLastUpdated.setTypeface(tf);
	}
}
