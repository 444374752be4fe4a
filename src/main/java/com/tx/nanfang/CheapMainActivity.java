/*
 * Shows a pull-to-refresh list of cheap items fetched page by page from the city portal API, with
 * an ad image above it. onActivityCreated first restores the last list from the ACache entry
 * CHEAP_LIST, wires the pull-down and pull-up gestures to reloadCheapListData, and fetches page 1
 * only when nothing was cached. Each list response is parsed into maps and merged into the data
 * list that CheapMainAdapter also holds, the merged list is written back to the cache, and
 * reloadNewsListDataComplate then redraws the rows and ends the refresh animation. Tapping a row
 * opens CheapDetailActivity with the item ID, and tapping the ad opens NewsDetailActivity.
 */
package com.tx.nanfang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.extras.ACache;
import com.tx.extras.pulltorefresh.PullToRefreshBase;
import com.tx.extras.pulltorefresh.PullToRefreshListView;
import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheapMainActivity extends Fragment {

	/**
	 * Page most recently requested; it is set before each list request and stepped back by one
	 * when that request fails, so the next pull-up asks for the same page again.
	 */
	public Integer CurrentPage = 1;

	private PullToRefreshListView mListView;

	private ACache cache;
	/**
	 * Backing list for the adapter. The adapter keeps this same reference, so the list is changed
	 * in place with clear and addAll and is not reassigned after onActivityCreated.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, String>> data;

	private CheapMainAdapter adapter;

	private ImageView cheap_main_ad; // 广告图片
	private String cheap_main_ad_news_id; // 广告新闻ID
	/**
	 * Ad entries in the same key shape as news list rows, passed whole to NewsDetailActivity when
	 * the ad is tapped; each successful ad response appends one entry.
	 */
	ArrayList<HashMap<String, String>> cheap_main_ad_data = new ArrayList<HashMap<String, String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_cheap_main, container,
				false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		cache = ACache.get(getActivity());
		// Returns null when nothing has been cached yet, in which case an empty list is used and
		// the first page is fetched below.
		data = (ArrayList<HashMap<String, String>>) cache.getAsObject("CHEAP_LIST");
		if (data == null) {
			data = new ArrayList<HashMap<String, String>>();
		}
		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.cheap_main_list_view);
		// BOTH enables pull-down and pull-up, which map to the two callbacks of the
		// OnRefreshListener2 below.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置true可查看调试log
		mListView.DEBUG = false;
		
		adapter= new CheapMainAdapter(getActivity(), data);
		mListView.setAdapter(adapter);

		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getActivity(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_24HOUR
										| DateUtils.FORMAT_ABBREV_ALL);
						// 显示最后更新的时间
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Pull-down always reloads page 1, which replaces the current rows instead
						// of appending to them.
						reloadCheapListData(1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-up asks for the page after the current one; for example, with pages
						// 1 to 3 loaded it requests page 4 and appends its rows.
						reloadCheapListData(CurrentPage + 1);
					}
				});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list reports positions one higher than the data index, so row position 1
				// maps to data.get(0).
				String CheapID = data.get(position - 1).get("ID");
				Intent intent = new Intent(getActivity(),
						CheapDetailActivity.class);
				intent.putExtra("CheapID", CheapID);
				startActivity(intent);
			}
		});

		// A cached list is shown as is, without a network request, until the user pulls to
		// refresh.
		if(data.size() == 0){
			// 首次加载数据
			reloadCheapListData(1);
		}

		// 刷新广告数据
		reloadADData();
	}

	/**
	 * Fetches the ad image and its linked news item; it looks up the ad view itself, so it must
	 * run after the fragment's view exists.
	 */
	private void reloadADData() {
		cheap_main_ad = (ImageView) getView().findViewById(
				R.id.cheap_main_ad);
		RequestQueue requestQueue = GlobalConst.getRequestQueue(getActivity());
		String url = "http://www.cityportal.example/API/Android/?Module=Cheap&T=GetAD";
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The fragment may be detached by the time the response arrives; then
						// there is no context and the response is dropped.
						if (getActivity() == null) return;
						try {
							JSONArray json = response.getJSONArray("ArrDate");
							// Only the first ad in ArrDate is used; an empty array hides the ad
							// view instead.
							if(json.length()>0){
								JSONObject jsonData = json.getJSONObject(0);
								GlobalConst.setImageViewPictureFromUrl(getActivity(),
										cheap_main_ad, jsonData.getString("PicUrl"));
								cheap_main_ad_news_id = jsonData.getString("NewsID");
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("NewsID", cheap_main_ad_news_id);
								map.put("Img", jsonData.getString("PicUrl"));
								// The ad fields are stored under the keys NewsDetailActivity reads
								// for news rows: PicAlt becomes the title and PicLink the intro.
								map.put("NewsTitle", jsonData.getString("PicAlt"));
								map.put("Intro", jsonData.getString("PicLink"));
								cheap_main_ad_data.add(map);
								cheap_main_ad.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("NewsID", cheap_main_ad_news_id);
										bundle.putInt("Index", 0);
										bundle.putSerializable("data", cheap_main_ad_data);
										bundle.putInt("IndexRevise", 0);
										intent.putExtras(bundle);
										startActivity(intent);
									}
								});
							}else{
                                cheap_main_ad.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						// On a failed ad request the image is left as it is and only a toast is
						// shown.
						if (getActivity() == null) return;
						Toast.makeText(getActivity(), "获取数据失败！",
                                Toast.LENGTH_LONG).show();
					}
				});
		requestQueue.add(jsonObjectRequest);
	}

	/**
	 * Requests one page of the list and merges it into data: page 1 replaces the rows, any higher
	 * page appends. Success, parse failure and network error all end with
	 * reloadNewsListDataComplate so the pull indicator stops.
	 */
	private void reloadCheapListData(Integer page) {
		CurrentPage = page;
		
		// With no rows loaded, any page request is treated as page 1, so a pull-up on an empty
		// list fetches the first page.
		if (data.size() == 0) {
			CurrentPage = 1;
		}
		RequestQueue requestQueue = GlobalConst.getRequestQueue(getActivity());
		String url = "http://www.cityportal.example/API/Android/?Module=Cheap&T=List&Page={page}".replace("{page}",
				CurrentPage.toString());
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (getActivity() == null) return;
						try {
							JSONArray json = response.getJSONArray("ArrDate");
							ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
							ArrayList<String> NewsListFields = new ArrayList<String>(
									Arrays.asList("ID", "Title", "DefaultPic",
											"Price","Area"));
							// Every item must carry all five fields; a missing one throws
							// JSONException, and the whole page is discarded in the catch below.
							for (Integer i = 0; i < json.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								for (String field : NewsListFields) {
									map.put(field, json.getJSONObject(i)
											.getString(field));
								}
								items.add(map);
							}
							// Only a page-1 response clears the old rows, so pull-down replaces
							// the list while later pages extend it.
							if (CurrentPage == 1) {
								data.clear();
							}
							data.addAll(items);
							// 存入缓存，以便下次直接显示
							cache.put("CHEAP_LIST", data);

							reloadNewsListDataComplate();
						} catch (JSONException e) {
							e.printStackTrace();
							// Rolls the page back after a parse failure; page 1 is never lowered,
							// so CurrentPage stays at least 1.
							if (CurrentPage > 1) {
								CurrentPage--;
							}
							reloadNewsListDataComplate();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						if (getActivity() == null) return;
						// Same rollback on a network error: a failed request for page 4 leaves
						// CurrentPage at 3.
						if (CurrentPage > 1) {
							CurrentPage--;
						}
						Toast.makeText(getActivity(), "获取数据失败！",
                                Toast.LENGTH_LONG).show();
						reloadNewsListDataComplate();
					}
				});
		requestQueue.add(jsonObjectRequest);
	}

	/**
	 * Runs on the UI thread because it touches the adapter and list view; notifyDataSetChanged
	 * redraws the rows from data, and onRefreshComplete hides the pull indicator.
	 */
	private void reloadNewsListDataComplate() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
			}
		});
	}
}
