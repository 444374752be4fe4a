package com.tx.extras.pulltorefresh.additional;

import android.content.Context;
import android.view.View;

import com.tx.extras.pulltorefresh.PullToRefreshBase;

/**
 * {@link PullToRefreshBase.OnPullEventListener} offering a sound-event API for
 * a {@link PullToRefreshBase PullToRefreshBase}; all methods are no-ops.
 *
 */
public class SoundPullEventListener<V extends View> implements PullToRefreshBase.OnPullEventListener<V> {
	public SoundPullEventListener(Context context) {
	}

	/**
	 * Final and empty, so subclasses cannot override it and no pull event ever plays a sound.
	 */
	@Override
    public final void onPullEvent(PullToRefreshBase<V> refreshView, PullToRefreshBase.State event,
			PullToRefreshBase.Mode direction) {
	}

	/**
	 * Nothing is stored; the mapping is dropped.
	 */
	public void addSoundEvent(PullToRefreshBase.State event, int resId) {
	}

	public void clearSounds() {
	}
}
