/*
 * Fragment that lists the news of one category, ClassID, in a pull-to-refresh list whose rows come
 * from NewsListAdapter. The list is first read from ACache under "NEWS_LIST_" plus the class ID,
 * and it is fetched from the server only when that entry is empty. Pulling down reloads page 1 and
 * replaces the list; pulling up appends the next page. For class 1 a successful page 1 gets two
 * extra rows at the top: a picture carousel row (NewsID "0") and an index row (NewsID "-1").
 * Tapping the index row opens NewsIndexActivity, and tapping any other row opens
 * NewsDetailActivity.
 */
package com.tx.nanfang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

/**
 * 新闻列表
 */
public class NewsListActivity extends Fragment  {
	
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private NewsListAdapter adapter;
	private PullToRefreshListView mListView;
	private ACache cache;
	
	/**
	 * Public so the host can set it, but it is read in onActivityCreated, so it must be set before
	 * then; it also forms the cache key and the request URL.
	 */
	public Integer ClassID = 1; // 类别ID
	/**
	 * The last page requested; it is set before the response arrives and is stepped back on
	 * failure.
	 */
	public Integer CurrentPage = 1;	// 当前页码
	/**
	 * Only shifts the Index computed in the click handler.
	 */
	public Boolean isLive = false; // 是否为直播模式
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.news_list, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		cache = ACache.get(getActivity());
		// The cached list is written before page 1's extra rows are added, so they are added again
		// below.
		data = (ArrayList<HashMap<String, String>>) cache.getAsObject("NEWS_LIST_" + ClassID);
		if(data == null) {
			data = new ArrayList<HashMap<String, String>>();
		}
		
		// Only a cache of exactly 10 entries gets the extra rows, e.g. a single cached first page
		// becomes 12 rows; a larger cache with more pages is left as it is.
		if(ClassID == 1 && data.size() == 10) {
			addFirstPageData();
		}
		
		mListView = (PullToRefreshListView)getView().findViewById(R.id.news_list_view);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		PullToRefreshListView.DEBUG = false;
		// The adapter pauses image downloads while the list is touched or flung and loads the
		// visible rows once it is idle; adapter is assigned below, before any scroll can happen.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        switch (scrollState) {
		        	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		        		adapter.loadImage(mListView);
		        		break;
		        	case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		        		adapter.lock();
		        		break;
		        	case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		        		adapter.lock();
		        		break;
		        }
		    }
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        
		    }
		});
		adapter = new NewsListAdapter(getActivity(), data);
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
		    @Override
		    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		    		String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_ABBREV_ALL);
		        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		        reloadNewsListData(1);
		    }
		    @Override
		    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		    		// reloadNewsListData advances CurrentPage at once; failure handlers step it
		    		// back.
		    		reloadNewsListData(CurrentPage+1);
		    }
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 of the list is the pull-to-refresh header, so data index = position - 1.
				String NewsID = data.get(position-1).get("NewsID");
				if(NewsID.equals("-1")) { // index
					startActivity(new Intent(getActivity(), NewsIndexActivity.class));
				}
				else {
					Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("NewsID", NewsID);
					// For class 1, Index skips the header plus the carousel and index rows:
					// position 3 gives 3 - 3 = 0, the first real news item. isLive skips one more;
					// IndexRevise passes the matching count of leading rows (2 or 3).
					bundle.putInt("Index", ClassID == 1 ? (isLive?position - 4:position - 3):position - 1);
					bundle.putSerializable("data", data);
					if(ClassID == 1) { 
						bundle.putInt("IndexRevise", isLive?3:2);
					}
					else {
						bundle.putInt("IndexRevise", 0);
					}
					
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		// Only an empty cache triggers a first fetch.
		if(data.size() == 0) {
			reloadNewsListData(1);
		}
	}
	
	@Override  
	public void onDestroy() {  
		super.onDestroy();
		
		mListView.removeAllViews();
	} 
	
	/**
	 * 刷新新闻列表数据
	 * @param page
	 */
	private void reloadNewsListData(Integer page) {
		
		// An empty list always restarts at page 1, even on pull-up.
		CurrentPage = page;
		if(data.size() == 0) {
			CurrentPage = 1;
		}
		
		RequestQueue requestQueue = GlobalConst.getRequestQueue(getActivity());
		String url = "http://www.housing-api.example/API/Android/?Type=ListNews&ID={id}&Page={page}"
				.replace("{id}", ClassID.toString()).replace("{page}", CurrentPage.toString());
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, 
			url, 
			null, 
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					// getActivity() is null once the fragment is detached, so a late response is
					// ignored.
					if (getActivity() == null) return;
					try {
						JSONArray json = response.getJSONArray("List");
						
						// getString throws if any of these seven fields is missing, which abandons
						// the whole page. Because the page is built in a separate list, data is
						// left untouched in that case.
						ArrayList<String> NewsListFields = new ArrayList<String>(Arrays.asList("NewsID","NewsTitle","UpdateTime","ClassID","ClassName","Intro","Img"));
						ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();
						for(Integer i=0; i<json.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							for(String field: NewsListFields) {
								map.put(field, json.getJSONObject(i).getString(field));
							}
							page.add(map);
						}
						// Page 1 replaces the list and later pages append; items repeated across
						// pages are kept.
						if(CurrentPage == 1) {
							data.clear();
						}
						data.addAll(page);
						
						cache.put("NEWS_LIST_" + ClassID, data);
						reloadNewsListDataComplate(true);
					} catch (JSONException e) {
						e.printStackTrace();
						
						// Stepping back makes the next pull-up request the same page again.
						if(CurrentPage > 1) {
							CurrentPage--;
						}
						reloadNewsListDataComplate(false);
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					if (getActivity() == null) return;
					if(CurrentPage > 1) {
						CurrentPage--;
					}
					Toast.makeText(getActivity(),"获取新闻数据失败！",Toast.LENGTH_LONG).show();
					reloadNewsListDataComplate(false);
				}
			});
		requestQueue.add(jsonObjectRequest);
	}
	
	private void reloadNewsListDataComplate(final Boolean successful) {
		// On success with class 1 and page 1, the extra rows go in first. Setting firstLoad back
		// to true lets getView start image downloads again after a scroll has cleared it.
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(successful && ClassID == 1 && CurrentPage == 1) {
					addFirstPageData();
				}
				adapter.notifyDataSetChanged();
				mListView.onRefreshComplete();
				adapter.firstLoad = true;
			}
		});
	}
	
	private void addFirstPageData() {
		// Fewer than 10 rows, e.g. 7, get no extra rows.
		if(data.size() >= 10 && CurrentPage == 1) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("NewsID","-1");
			map.put("NewsTitle","楼市指数实时交易数据监控");
			map.put("Intro","实时监控市辖三区成交和可售信息、每日住宅成交量和每月商业成交量等。");
			map.put("Img","icon_index");
			data.add(0, map);
			
			HashMap<String, String> map1 = new HashMap<String, String>();
			map1.put("NewsID","0");
			map1.put("NewsTitle","滚动图片新闻");
			map1.put("Intro","");
			map1.put("Img","");
			// Inserting both at index 0 leaves the order carousel, index row, then news, which the
			// click arithmetic relies on.
			data.add(0, map1);
		}
	}
	
}
