/*
 * Shows a pull-to-refresh grid of listings fetched page by page from a JSON API, each item a map
 * of seven string fields. On start it restores the list and its last page from an ACache, and it
 * requests page 1 only when nothing was cached. Pulling down reloads page 1, which replaces the
 * list; pulling up asks for the page after CurrentPage, which appends to it. Each successful
 * response writes the whole list and its page back to the cache, and every outcome ends in
 * initView. Tapping an item opens CreDetailActivity with that item's ID.
 */
package com.tx.nanfang;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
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

public class CreListActivity extends BaseActivity{
    private PullToRefreshGridView mListView;
    private CreListAdapter adapter;
    /**
     * Reassigned only in onCreate, before the adapter is made; after that it is changed in place,
     * so the adapter, which holds this same list, sees every change.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    /**
     * Page last requested. When the request fails or its response fails to parse, it goes back to
     * the page before, so the next pull-up retries the same page.
     */
    private Integer CurrentPage = 1;     //当前下载的页码
    private ACache cache;

    ImageView cre_list_btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cre_list);

        cache = ACache.get(this);
        data = (ArrayList<HashMap<String, String>>) cache.getAsObject("CRE_DATA");
        if(data==null) data = new ArrayList<HashMap<String, String>>();
        // The page the cached list ends on, so a pull-up goes on after it.
        if(cache.getAsObject("CRE_PAGE") != null) CurrentPage = (Integer) cache.getAsObject("CRE_PAGE");

        //返回按钮
        cre_list_btn_back = (ImageView) findViewById(R.id.cre_list_btn_back);
        cre_list_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //下拉刷新列表控件
        mListView = (PullToRefreshGridView) findViewById(R.id.cre_list_grid);
        // BOTH enables pulling from the top (reload page 1) and from the bottom (load the next
        // page), which are the two callbacks below.
        mListView.setMode(PullToRefreshBase.Mode.BOTH );
        PullToRefreshGridView.DEBUG = false;

        adapter = new CreListAdapter(this,data);
        mListView.setAdapter(adapter);

        //刷新控制
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            // 下拉刷新监听
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_24HOUR
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Page 1 makes the response handler clear the list before adding, so this replaces
                // the list rather than appending to it.
                loadCreData(1);
            }

            // 上拉加载监听
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // With CurrentPage at 3 this asks for page 4; CurrentPage moves to 4 only inside
                // loadCreData, and goes back to 3 if that load fails.
                loadCreData(CurrentPage+1);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
                // position is used directly as an index into data, the same list the adapter draws
                // from.
                String CreID = data.get(position).get("ID");
                Intent intent = new Intent(CreListActivity.this,CreDetailActivity.class);
                intent.putExtra("CreID",CreID);
                startActivity(intent);
            }
        });

        //加载数据
        if(data.size()==0){
            showLoading();
            loadCreData(1);
        }
    }

    /**
     * Sets CurrentPage to the requested page before sending, and keeps the old value in last so
     * both failure paths can restore it. Volley delivers the response callbacks on the main
     * thread, where data and the grid are updated.
     */
    private void loadCreData(Integer page) {
        final Integer last = CurrentPage;
        CurrentPage = page;
        // An empty list forces page 1 whatever was asked, so a pull-up on an empty grid loads the
        // first page instead of a later one.
        if(data.size()==0) CurrentPage=1;

        RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
        String url = "http://www.site.example/API/Android/?Module=CreNew&T=List&Page={page}";
        url = url.replace("{page}",CurrentPage.toString());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray json;
                        try{
                            // Throws JSONException when the response has no ArrDate array, which
                            // is handled by the catch below.
                            json = response.getJSONArray("ArrDate");
                            // Every item must carry all seven fields. A missing one throws before
                            // any item of this response reaches the list.
                            ArrayList<String> NewsListFields = new ArrayList<String>(Arrays.asList(
                                    "ID",
                                    "CreName",
                                    "DefaultPic",
                                    "District",
                                    "Area",
                                    "inArea",
                                    "inPrice"
                            ));
                            ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
                            // Items are first gathered in a separate list, so data changes only
                            // after every item has parsed.
                            for(Integer i=0;i<json.length();i++){
                                HashMap<String,String> map = new HashMap<String,String>();
                                for(String field : NewsListFields) {
                                    map.put(field, json.getJSONObject(i).getString(field));
                                }
                                items.add(map);
                            }
                            // After a pull-down following pages 1 to 3, only page 1's items
                            // remain.
                            if(CurrentPage==1) data.clear();  //若是第一页，则清理数据
                            data.addAll(items);
                            // The whole accumulated list and its last page are cached together, so
                            // a restart resumes paging from where the cached list ends.
                            cache.put("CRE_DATA", data); //缓存数据
                            cache.put("CRE_PAGE", CurrentPage);
                        } catch (JSONException e) {
                            Toast.makeText(CreListActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            CurrentPage = last;
                        }
                        // Runs after both success and parse failure, so the refresh indicator
                        // closes either way.
                        initView();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showToast("获取数据失败！");
                        CurrentPage = last;
                        initView();
                    }
                });
        requestQueue.add(jsonObjectRequest);
    }
    /**
     * Redraws the grid from data, ends the pull-to-refresh animation and hides the view shown by
     * showLoading. It is called after every response, good or bad.
     */
    private void initView(){
        adapter.notifyDataSetChanged();
        mListView.onRefreshComplete();
        hideLoading();
    }
}
