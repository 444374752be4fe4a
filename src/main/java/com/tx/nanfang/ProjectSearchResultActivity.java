/*
 * Receives a search keyword in the "key" extra, requests the matching projects, and turns each
 * result into a map of ProjectID, Project and Img shown in a grid. Tapping a cell opens
 * ProjectDetailActivity with that project's id and its whole map. When nothing is found the screen
 * shows a toast and closes itself.
 */
package com.tx.nanfang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.global.GlobalConst;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSearchResultActivity extends BaseActivity {

    private String key;
    private GridView mGridView;
    /**
     * Filled once per onCreate; a grid position is the same index in this list, which the click
     * handler relies on.
     */
    private ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String, String>>();
    private ProjectListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_search_result);

        key = getIntent().getStringExtra("key");

        mGridView = (GridView)findViewById(R.id.project_search_result_grid);
        ImageView btn_back = (ImageView)findViewById(R.id.project_search_result_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String ProjectID = data.get(position).get("ProjectID");
                Intent intent = new Intent(ProjectSearchResultActivity.this, ProjectDetailActivity.class);
                intent.putExtra("ProjectID",ProjectID);
                // HashMap is Serializable, so the whole row can travel as an extra.
                intent.putExtra("ProjectListData",data.get(position));
                startActivity(intent);
            }
        });

        reloadProjectSearchResult();
    }

    private void reloadProjectSearchResult(){
        showLoading();
        RequestQueue requestQueue = GlobalConst.getRequestQueue(ProjectSearchResultActivity.this);
        try {
            // key is overwritten with its URL-encoded form; a space, for example, becomes "+". If
            // encoding throws, the raw keyword is used as it is.
            key = URLEncoder.encode(key, "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        // The encoded keyword replaces "{word}" in the query string.
        String url = "http://www.portal.example/API/Android/?Module=ProjectSearch&SearchWord={word}".replace("{word}",key);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray json = response.getJSONArray("ArrDate");
                    // getString throws when a field is missing, and the catch sits outside the
                    // loop. A bad item therefore stops parsing, but the items already added stay
                    // in data.
                    ArrayList<String> NewsListFields = new ArrayList<String>(Arrays.asList("ProjectID", "Project", "Img"));
                    for(Integer i=0; i < json.length(); i++){
                        HashMap<String,String> map = new HashMap<String, String>();
                        for(String field : NewsListFields){
                            map.put(field, json.getJSONObject(i).getString(field));
                        }
                        data.add(map);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                        hideLoading();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error the screen stays open with an empty grid.
                showToast("获取数据失败！");
                hideLoading();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    private void initView(){
        // No rows, from an empty answer or a parse failure on the first item, closes the screen
        // after the toast.
        if(data.size() == 0){
            showToast("没有找到任何内容，请更换关键字重新搜索！");
            finish();
        } else {
            adapter = new ProjectListAdapter(ProjectSearchResultActivity.this, data);
            mGridView.setAdapter(adapter);
        }
    }
}
