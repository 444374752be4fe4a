package com.tx.nanfang;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

/**
 * Marks the dot of the carousel page shown. Positions wrap around the image views as in
 * NewsTopPicAdapter, and there is one dot per image view.
 */
public class NewsTopPicListener implements ViewPager.OnPageChangeListener {
	private ImageView[] mImageViews;
	private ImageView[] tips;

	public NewsTopPicListener(ImageView[] mImageViews, ImageView[] tips) {
		this.mImageViews = mImageViews;
		this.tips = tips;
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < tips.length; i++) {
			tips[i].setBackgroundResource(i == position % mImageViews.length ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
