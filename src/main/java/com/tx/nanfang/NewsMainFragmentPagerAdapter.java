package com.tx.nanfang;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One news list page per news class. The page shown is passed to NewsMainActivity, so a swipe
 * moves the tab highlight too.
 */
public class NewsMainFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragments;
	private NewsMainActivity newsMainActivity;

	public NewsMainFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, NewsMainActivity newsMainActivity) {
		super(fm);
		this.fragments = fragments;
		this.newsMainActivity = newsMainActivity;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// Called on every layout pass; setNewsTypeIndex skips an index that is already current.
		newsMainActivity.setNewsTypeIndex(position);
	}
}
