package com.tx.nanfang;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Tab switcher: radio button i of rgs shows fragments.get(i) in the container. A fragment is
 * added the first time its tab is checked and is only hidden or shown after that.
 */
public class MainTabAdapter implements RadioGroup.OnCheckedChangeListener {
	public List<Fragment> fragments;
	public RadioGroup rgs;
	private FragmentActivity fragmentActivity;
	private int containerId;
	private int currentTab = 0;
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	public MainTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, int containerId, RadioGroup rgs) {
		this.fragmentActivity = fragmentActivity;
		this.fragments = fragments;
		this.containerId = containerId;
		this.rgs = rgs;

		// 默认显示第一页
		FragmentTransaction ft = obtainFragmentTransaction(0);
		ft.add(containerId, fragments.get(0));
		ft.commit();

		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		for (int i = 0; i < rgs.getChildCount(); i++) {
			if (rgs.getChildAt(i).getId() == checkedId) {
				Fragment fragment = fragments.get(i);
				FragmentTransaction ft = obtainFragmentTransaction(i);
				if (!fragment.isAdded()) ft.add(containerId, fragment);
				ft.commit();
				showTab(i);

				if (onRgsExtraCheckedChangedListener != null) {
					onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
				}
			}
		}
	}

	/**
	 * Shows the fragment at index and hides all the others, in one transaction of its own.
	 */
	public void showTab(int index) {
		FragmentTransaction ft = obtainFragmentTransaction(index);
		for (int i = 0; i < fragments.size(); i++) {
			if (i == index) ft.show(fragments.get(i));
			else ft.hide(fragments.get(i));
		}
		ft.commit();
		currentTab = index;
	}

	/**
	 * A new transaction for switching to the tab at index.
	 */
	public FragmentTransaction obtainFragmentTransaction(int index) {
		return fragmentActivity.getSupportFragmentManager().beginTransaction();
	}

	public Fragment getCurrentFragment() {
		return fragments.get(currentTab);
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	/**
	 * Called after a checked tab is shown, with the tab's index, so the host can restyle the tabs.
	 */
	public interface OnRgsExtraCheckedChangedListener {
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}
}
