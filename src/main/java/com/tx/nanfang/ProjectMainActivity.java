/*
 * Fragment for the new-home entry screen: a search button and six image tiles. Four tiles open
 * ProjectListActivity with a ClassID from "0" to "3" and a matching title. One tile opens
 * CreListActivity. The last tile switches the host MainTabActivity from tab 1 to tab 4 by
 * restyling both radio buttons itself and showing the tab fragment. Setup runs in
 * onActivityCreated, after onCreateView has built the layout, so getView returns the inflated
 * tree.
 */
package com.tx.nanfang;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.tx.extras.ACache;

import java.util.HashMap;

public class ProjectMainActivity extends Fragment {

    private ACache cache;
    private HashMap data;
    
    private ImageView project_main_elite_proj_pic; //推荐新房
    private ImageView project_main_biz_pic;
    private ImageView project_main_cheap_pic;
    private ImageView project_main_p4; //顺庆新房
    private ImageView project_main_p5; //高坪新房
    private ImageView project_main_p6; //嘉陵新房
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.activity_project_main, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		cache = ACache.get(getActivity());
		
		//楼盘搜索按钮点击事件
		ImageButton project_main_btn_search = (ImageButton)getView().findViewById(R.id.project_main_btn_search);
		project_main_btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getActivity(), ProjectSearchActivity.class);
				startActivity(intent);
			}
		});

		// Runs after super.onActivityCreated, when getView already returns the view inflated in
		// onCreateView.
		initView ();
	}
	
	private void initView (){
		
		//获取点击事件对象
		project_main_elite_proj_pic  = (ImageView)getView().findViewById(R.id.project_main_elite_proj_pic); //推荐新房
		project_main_biz_pic = (ImageView)getView().findViewById(R.id.project_main_biz_pic);
		project_main_cheap_pic = (ImageView)getView().findViewById(R.id.project_main_cheap_pic);
		project_main_p4 = (ImageView)getView().findViewById(R.id.project_main_p4); //顺庆新房
		project_main_p5 = (ImageView)getView().findViewById(R.id.project_main_p5); //高坪新房
		project_main_p6 = (ImageView)getView().findViewById(R.id.project_main_p6); //嘉陵新房
		
		project_main_biz_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CreListActivity.class);
				startActivity(intent);
			}
		});
		
		project_main_cheap_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes the host is MainTabActivity; any other host throws ClassCastException on
				// this cast.
				MainTabActivity activity = (MainTabActivity)getActivity(); 
				// Children 1 and 4 of the tab radio group are the tab being left and the tab being
				// shown.
				RadioButton rb1 = (RadioButton)activity.tabAdapter.rgs.getChildAt(1);
				RadioButton rb4 = (RadioButton)activity.tabAdapter.rgs.getChildAt(4);
				
				Drawable drawable11 = getResources().getDrawable(R.drawable.main_tab_11);
				Drawable drawable42 = getResources().getDrawable(R.drawable.main_tab_42);
				
				// Grey marks the unselected tab and blue the selected one, with icon 11 for tab 1
				// and icon 42 for tab 4 to match.
				rb1.setTextColor(Color.rgb(146, 146, 146));
				rb4.setTextColor(Color.rgb(0, 157, 200));
				// Relative drawables exist only from API 17, where they size themselves from
				// intrinsic bounds.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					rb1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable11, null, null);
					rb4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable42, null, null);
				}else {
					// setCompoundDrawables draws nothing unless bounds are set first, so they are
					// set here to the intrinsic size.
					drawable11.setBounds(0, 0, drawable11.getIntrinsicWidth(),drawable11.getIntrinsicHeight());
					drawable42.setBounds(0, 0, drawable42.getIntrinsicWidth(),drawable42.getIntrinsicHeight());
					rb1.setCompoundDrawables(null, drawable11, null, null);
					rb4.setCompoundDrawables(null, drawable42, null, null);
				}
				
				//活动选中tab
				Fragment fragment = activity.tabAdapter.fragments.get(4);
				// Order: take the transaction for tab 4, pause the current fragment, show tab 4,
				// then commit.
				FragmentTransaction ft = activity.tabAdapter.obtainFragmentTransaction(4);
				activity.tabAdapter.getCurrentFragment().onPause();

				activity.tabAdapter.showTab(4);
				ft.commit();

				// Checked states are set by hand to keep the group in line with the tab shown
				// above.
				rb1.setChecked(false);
				rb4.setChecked(true);
			}
		});

		project_main_elite_proj_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tile passes its class id and title, which ProjectListActivity reads back as
				// its intent extras "ClassID" and "Title".
				projectList ("0","推荐新房");
			}
		});
		
		project_main_p4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				projectList ("1","顺庆新房");
			}
		});
		project_main_p5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				projectList ("2","高坪新房");
			}
		});
		project_main_p6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				projectList ("3","嘉陵新房");
			}
		});
	}
	
	private void projectList (String ClassID, String Title) {
		// Posts the navigation to the activity's UI thread rather than starting the activity
		// directly.
		getActivity().runOnUiThread(new Runnable () {
			@Override
			public void run() {
				//界面跳转
				Intent intent = new Intent(getActivity(), ProjectListActivity.class);
				intent.putExtra("ClassID", ClassID);
				intent.putExtra("Title", Title);
				startActivity(intent);
			}
		});
	
	}
}
