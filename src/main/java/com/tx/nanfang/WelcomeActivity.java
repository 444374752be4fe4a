/*
 * Fetches the guide from GlobalConst.API_URL_WELCOME with Volley and builds one full-size
 * ImageView for each element of the response's "ArrDate" array. Only after all of them are built
 * does the ViewPager get an adapter over those views. Each view's tap handler reads the pager's
 * current item, so one shared handler shape works for every page. Both failure paths hide the
 * loading indicator first, then show 获取数据失败！ and close the screen: a network error, or a response
 * that does not parse.
 */
package com.tx.nanfang;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.global.GlobalConst;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新功能介绍: the guide pictures from the server, one a page. A tap moves to the next page; a tap on
 * the last page closes the guide.
 */
public class WelcomeActivity extends BaseActivity {

	private ViewPager viewPager;
	/**
	 * These are the pages the adapter serves. The list is filled only inside the response
	 * callback, before the adapter is set, so its size is already final when the pager first asks
	 * for the count.
	 */
	private ArrayList<ImageView> pages = new ArrayList<ImageView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		viewPager = (ViewPager) findViewById(R.id.welcome_view_pager);

		// The loading indicator stays up until one of the two callbacks runs.
		showLoading();
		RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, GlobalConst.API_URL_WELCOME, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						try {
							// A missing "ArrDate", or an element without "Img", throws into the
							// catch block before the adapter is set, so a partly built guide is
							// never shown.
							JSONArray json = response.getJSONArray("ArrDate");
							for (int i = 0; i < json.length(); i++) {
								ImageView imageView = new ImageView(WelcomeActivity.this);
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								GlobalConst.setImageViewPictureFromUrl(WelcomeActivity.this, imageView, json.getJSONObject(i).getString("Img"));
								imageView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// With three pages, a tap on page 0 or page 1 moves to
										// page 1 or page 2. On page 2, next is 3, which is not
										// below the size of 3, so the guide finishes.
										int next = viewPager.getCurrentItem() + 1;
										if (next < pages.size()) viewPager.setCurrentItem(next);
										else finish();
									}
								});
								pages.add(imageView);
							}
							// An empty "ArrDate" still sets an adapter, with a count of 0, so the
							// pager stays blank.
							viewPager.setAdapter(new WelcomePagerAdapter());
						} catch (JSONException e) {
							e.printStackTrace();
							showToast("获取数据失败！");
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						showToast("获取数据失败！");
						finish();
					}
				});
		requestQueue.add(jsonObjectRequest);
	}

	private class WelcomePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same ImageView is both added to the container and returned as the page's key,
			// which is what lets isViewFromObject compare with ==.
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
