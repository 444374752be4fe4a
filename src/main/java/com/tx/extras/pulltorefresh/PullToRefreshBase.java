/*
 * Turns vertical drags on a wrapped view into pulls that reveal the header or footer and fire
 * refresh callbacks. onInterceptTouchEvent watches moves and takes the gesture once one passes the
 * touch slop in an allowed direction while the subclass's readiness check agrees. onTouchEvent
 * then scrolls this layout by the finger travel divided by FRICTION and steps through the State
 * values. setState keeps mState, both loading layouts and the scroll position in step. The
 * constructor calls createRefreshableView before the subclass's own fields are initialised.
 */
package com.tx.extras.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.tx.extras.pulltorefresh.internal.LoadingLayout;

/**
 * A vertical LinearLayout holding a header loading layout, the refreshable view and a footer loading layout.
 * Header and footer sit just outside the visible area (negative padding); a pull scrolls this layout
 * to bring one of them in.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static boolean DEBUG = false;

	/**
	 * Pull distance is finger travel halved: a 240 px drag scrolls the layout 120 px.
	 */
	static final float FRICTION = 2.0f;

	public static enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public static enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public static interface OnPullEventListener<V extends View> {
		public void onPullEvent(final PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final LoadingLayout mHeader, mFooter;
	/**
	 * mLoadingHeight is both the header and footer height and the pull needed to reach
	 * RELEASE_TO_REFRESH: 60 dp, for example 180 px at density 3.
	 */
	private final int mLoadingHeight, mTouchSlop;
	// BOTH by default: ProjectListActivity never sets a mode yet pages on pull-up
	private Mode mMode = Mode.BOTH, mDirection;
	private State mState = State.RESET;
	private OnRefreshListener2<T> mOnRefreshListener;
	/**
	 * Reset to the point where a drag starts, so the pull is measured from there and the slop
	 * distance is not added to it.
	 */
	private float mInitialY;
	private boolean mDragging;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mLoadingHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new LoadingLayout(context, Mode.PULL_FROM_START);
		mFooter = new LoadingLayout(context, Mode.PULL_FROM_END);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, LayoutParams.MATCH_PARENT, mLoadingHeight);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, LayoutParams.MATCH_PARENT, mLoadingHeight);
		// Negative padding of one loading height at each end hides header and footer; scrollY 0
		// shows only the refreshable view.
		setPadding(0, -mLoadingHeight, 0, -mLoadingHeight);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Ends the refresh.
	 */
	public void onRefreshComplete() {
		// RESET also scrolls back to 0, hiding whichever loading layout was shown.
		setState(State.RESET);
	}

	/**
	 * Sets labels, icon and font on both header and footer.
	 */
	public ILoadingLayout getLoadingLayoutProxy() {
		return new ILoadingLayout() {
			public void setLastUpdatedLabel(CharSequence label) {
				mHeader.setLastUpdatedLabel(label);
				mFooter.setLastUpdatedLabel(label);
			}

			public void setLoadingDrawable(Drawable drawable) {
				mHeader.setLoadingDrawable(drawable);
				mFooter.setLoadingDrawable(drawable);
			}

			public void setPullLabel(CharSequence pullLabel) {
				mHeader.setPullLabel(pullLabel);
				mFooter.setPullLabel(pullLabel);
			}

			public void setRefreshingLabel(CharSequence refreshingLabel) {
				mHeader.setRefreshingLabel(refreshingLabel);
				mFooter.setRefreshingLabel(refreshingLabel);
			}

			public void setReleaseLabel(CharSequence releaseLabel) {
				mHeader.setReleaseLabel(releaseLabel);
				mFooter.setReleaseLabel(releaseLabel);
			}

			public void setTextTypeface(Typeface tf) {
				mHeader.setTextTypeface(tf);
				mFooter.setTextTypeface(tf);
			}
		};
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mInitialY = event.getY();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float diff = event.getY() - mInitialY;
				// A refresh in progress blocks new pulls, and moves within the slop are left to
				// the child, so taps and small scrolls still work.
				if (mDragging || mState == State.REFRESHING || Math.abs(diff) <= mTouchSlop) {
					break;
				}
				// A downward move becomes a start pull only when the mode allows it and the view
				// is at its top; otherwise the child keeps the scroll.
				if (diff > 0 && mMode != Mode.PULL_FROM_END && isReadyForPullStart()) {
					mDirection = Mode.PULL_FROM_START;
				} else if (diff < 0 && mMode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
					mDirection = Mode.PULL_FROM_END;
				} else {
					break;
				}
				mInitialY = event.getY();
				mDragging = true;
				break;
		}
		// Returning true takes the rest of the gesture from the child; later events arrive in
		// onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without an intercepted drag this view does not consume the touch.
		if (!mDragging) {
			return false;
		}
		// A finger moved down 150 px gives (mInitialY - y) / 2 = -75; a negative scroll shows the
		// header.
		int pull = Math.round((mInitialY - event.getY()) / FRICTION);
		// Clamping stops a start pull from crossing 0 into a scroll the other way, and likewise
		// for an end pull.
		pull = mDirection == Mode.PULL_FROM_START ? Math.min(pull, 0) : Math.max(pull, 0);
		scrollTo(0, pull);
		// At a full loading height or more the label switches to release; below it, back to pull.
		State state = Math.abs(pull) >= mLoadingHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
		// Only a change of state is passed on, so the labels are not rewritten on every move.
		if (state != mState) {
			setState(state);
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mDragging = false;
			// Releasing short of a full loading height springs back; otherwise the layout stays on
			// one loading layout until onRefreshComplete.
			if (mState != State.RELEASE_TO_REFRESH) {
				setState(State.RESET);
			} else if (mDirection == Mode.PULL_FROM_START) {
				setState(State.REFRESHING);
				mOnRefreshListener.onPullDownToRefresh(this);
			} else {
				setState(State.REFRESHING);
				mOnRefreshListener.onPullUpToRefresh(this);
			}
		}
		return true;
	}

	private void setState(State state) {
		if (DEBUG) {
			Log.d("PullToRefresh", "State: " + state);
		}
		mState = state;
		mHeader.setState(state);
		mFooter.setState(state);
		if (state == State.RESET) {
			scrollTo(0, 0);
		} else if (state == State.REFRESHING) {
			// REFRESHING holds the scroll at exactly one loading height, so the header or footer
			// stays fully shown however far the finger went.
			scrollTo(0, mDirection == Mode.PULL_FROM_START ? -mLoadingHeight : mLoadingHeight);
		}
	}
}
