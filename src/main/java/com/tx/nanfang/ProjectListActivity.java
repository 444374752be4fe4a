/*
 * Shows a paged grid of projects for the ClassID and Title passed in the intent, backed by an
 * ACache entry keyed "PROJECT_LIST_" plus ClassID. On create, the cached list is shown at once,
 * and the network is asked for page 1 only when that list is empty. Pull-down reloads page 1 and
 * pull-up asks for the page after CurrentPage. A page-1 response replaces the list, a later page
 * appends to it, and each success writes the whole list back to the cache. Failures step
 * CurrentPage back so the next pull-up asks for the same page again. Tapping an item opens
 * ProjectDetailActivity with that item's map.
 */
package com.tx.nanfang;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.extras.ACache;
import com.tx.extras.pulltorefresh.PullToRefreshBase;
import com.tx.extras.pulltorefresh.PullToRefreshGridView;
import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectListActivity extends BaseActivity {

	/**
	 * Page of the most recent request, starting at 1; the response handlers read it to decide
	 * between replacing and appending.
	 */
	public Integer CurrentPage = 1;
	String ClassID;
	String Title;
	TextView project_list_text_title;
	ImageView project_list_btn_back;
	private ACache cache;
    private ArrayList<HashMap<String,String>> data;
    private ProjectListAdapter mAdapter;
    private PullToRefreshGridView mPullRefreshListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_list);
		
		ClassID = getIntent().getStringExtra("ClassID");
		Title = getIntent().getStringExtra("Title");
		
		project_list_text_title = (TextView)findViewById(R.id.project_list_text_title);
		project_list_text_title.setText(Title);
		
		project_list_btn_back = (ImageView)findViewById(R.id.project_list_btn_back);
		project_list_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProjectListActivity.this.finish();
			}
		});
		
		cache = ACache.get(this);
		
		//获取列表数据
		data = (ArrayList)cache.getAsObject("PROJECT_LIST_" + ClassID);

		//缓存列表为空则初始化
		if (data == null) {
			data = new ArrayList<HashMap<String,String>>();
		}
		
		mPullRefreshListView  = (PullToRefreshGridView) findViewById(R.id.project_list_grid);
		// The adapter shares this very list, so later clear and add calls only need
		// notifyDataSetChanged to show up.
		mAdapter = new ProjectListAdapter (ProjectListActivity.this,data);

		mPullRefreshListView.setAdapter(mAdapter);
		
		/**
		 * 实现数据的刷新
		 */
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_24HOUR
								| DateUtils.FORMAT_ABBREV_ALL);

					// 更新显示头部的最后更新时间
					refreshView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(label);
				// Pull-down always restarts from page 1, which clears the list once the response
				// arrives.
				reloadProjectListData(1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				reloadProjectListData(CurrentPage + 1);
			}
			
		});
		
		//添加列表项点击事件
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes data directly, which matches the grid because the adapter
				// was built on this same list.
				String ProjectID = data.get(position).get("ProjectID");
				Intent intent = new Intent(ProjectListActivity.this, ProjectDetailActivity.class);
				intent.putExtra("ProjectID", ProjectID);
				intent.putExtra("ProjectListData", data.get(position));
				startActivity(intent);
			}
		});
		
		// Only an empty cache triggers the first load and the loading animation; otherwise the
		// cached list is shown until the user pulls.
		if (data.size() == 0) {
			showLoading(); //显示加载动画
			reloadProjectListData(1);
		}
	}
	
	//加载楼盘列表数据
	protected void reloadProjectListData(Integer page){
		
		CurrentPage = page;
		// An empty list forces page 1 whatever was asked, so a pull-up on an empty grid still
		// loads the first page.
		if (data.size() == 0) {
			CurrentPage = 1;
		}
		
		RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
		String url = "http://www.house-portal.example/API/Android/?Module=ListProject&Type={type}&Page={page}";
		url = url.replace("{type}", ClassID);
		url = url.replace("{page}", CurrentPage.toString());
		
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONArray json = response.getJSONArray("List");
							
							//删除原来数据
							if (CurrentPage == 1) {
								data.clear();
							}
							
							// Only these three keys are copied per project; if one is absent,
							// getString throws and the catch below runs.
							ArrayList<String> NewsListFields = new ArrayList<String>(Arrays.asList("ProjectID","Project","Img"));
							
							for (Integer i = 0;i< json.length(); i++) {
								HashMap<String,String> map = new HashMap<String,String>();
								for (String field:NewsListFields) {
									map.put(field, json.getJSONObject(i).getString(field));
								}

								data.add(map);
							}
							
							//添加缓存
							cache.put("PROJECT_LIST_" + ClassID, data);
							
							reloadNewsListDataComplate();
						} catch (JSONException e) {
							Toast.makeText(ProjectListActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							e.printStackTrace();

							//还原当前分页号
							if (CurrentPage > 1) {
								CurrentPage--;
							}
							reloadNewsListDataComplate();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						// Same rollback as the parse failure path; page 1 is never stepped below
						// 1.
						if (CurrentPage > 1) {
							CurrentPage--;
						}
						showToast("获取数据失败！");
						reloadNewsListDataComplate();
					}
				});
		
		requestQueue.add(jsonObjectRequest);
	}
	
	/**
	 * Shared end step for success and both failure paths, so the refresh spinner and loading
	 * animation always stop.
	 */
	private void reloadNewsListDataComplate(){
		//完成刷新
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				hideLoading();
			}
		});
	}
}
