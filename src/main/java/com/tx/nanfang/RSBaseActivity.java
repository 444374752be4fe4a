/*
 * A fragment with a pull-to-refresh list that shows one of four listing types: ListCS, ListCZ,
 * CreCS or CreCZ. Each type has its own page counter and row list in maps keyed by type name.
 * setType selects the type and which JSON fields to read, then shows cached rows or loads page 1.
 * A pull-down reloads page 1 and a pull-up asks for the next page. reloadList builds the URL from
 * the current type and page, parses the answer into string maps, stores and caches them, and
 * redraws through initView. onCreateView must run before setType because it sets cache and the
 * per-type entries, and onViewCreated must run before it too because it sets mListView.
 */
package com.tx.nanfang;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class RSBaseActivity extends Fragment {

    private ACache cache;
    /**
     * Page counter per type, starting at 1.
     */
    private HashMap<String, Integer> CurrentPage = new HashMap<String, Integer>();
    /**
     * Rows per type, each row a map from field name to string value.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> data = new HashMap<String, ArrayList<HashMap<String, String>>>();
    private RSBaseAdapter adapter;
    private PullToRefreshListView mListView;
    private String SType = "ListCS";
    /**
     * Set only by setType, and reloadList reads it for the field names.
     */
    private ArrayList<String> ListFields;
    protected ProgressDialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cache = ACache.get(getActivity());
        // Only these four type names get a counter and a row list, and getUrl and setType look up
        // the current type in them.
        CurrentPage.put("ListCS", 1);
        CurrentPage.put("ListCZ", 1);
        CurrentPage.put("CreCS", 1);
        CurrentPage.put("CreCZ", 1);
        data.put("ListCS", new ArrayList<HashMap<String, String>>());
        data.put("ListCZ", new ArrayList<HashMap<String, String>>());
        data.put("CreCS", new ArrayList<HashMap<String, String>>());
        data.put("CreCZ", new ArrayList<HashMap<String, String>>());
        return inflater.inflate(R.layout.activity_rs_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (PullToRefreshListView)getView().findViewById(R.id.sell_main_list_view);

        // BOTH turns on pull-down and pull-up, which route to the two callbacks below.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.DEBUG = false;

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The pull-down header shows the current date and time in abbreviated, 24-hour
                // form as its last-updated label.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                reloadList(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The next page after the current one; on page 2 a pull-up requests page 3.
                reloadList(CurrentPage.get(SType) + 1);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the pull-to-refresh header
                String ID = data.get(SType).get(position-1).get(SType.equals("ListCS") || SType.equals("ListCZ") ? "HouseID" : "ID");

                // The detail screen gets the row's id, the type that selects which id field was
                // used, and the whole row map.
                Intent intent = new Intent(getActivity(), RSDetailActivity.class);
                intent.putExtra("ID",ID);
                intent.putExtra("SType",SType);
                intent.putExtra("ListData",data.get(SType).get(position-1));
                startActivity(intent);
            }
        });
    }

    protected void reloadList(Integer page) {
        showLoading();
        // The answer is handled for the type it was asked for, even if setType has switched the
        // type meanwhile, and a failure puts back the page the type was on.
        final String type = SType;
        final ArrayList<String> fields = ListFields;
        // With no rows yet, the type is forced back to page 1. A pull-up on an empty list would
        // otherwise ask for page 2 while skipping page 1.
        final Integer last = CurrentPage.get(SType);
        CurrentPage.put(SType, page);
        if(data.get(SType).size() == 0) CurrentPage.put(SType, 1);
        RequestQueue requestQueue = GlobalConst.getRequestQueue(getActivity());
        // getUrl reads SType and CurrentPage now, so the page has to be stored before this line.
        String url = getUrl();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            // After the fragment has left its activity, the answer is dropped, since the adapter
            // and the toast both need getActivity().
            if (getActivity() == null) return;
            try {

                JSONArray json;
                // The two Cre types return their rows under "ArrDate" and the two List types under
                // "List".
                if (type.equals("CreCS") || type.equals("CreCZ")){
                    json = response.getJSONArray("ArrDate");
                }else {
                    json = response.getJSONArray("List");
                }
                // Page 1 replaces the type's rows, and later pages append to a copy of them, which
                // is stored only once the whole page has parsed.
                ArrayList<HashMap<String, String>> d = new ArrayList<HashMap<String, String>>();
                if(CurrentPage.get(type) > 1) d.addAll(data.get(type));
                for (Integer i = 0; i < json.length(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    for (String field : fields) {
                        map.put(field, json.getJSONObject(i).getString(field));
                    }
                    d.add(map);
                }
                data.put(type, d);
                // The cache key is per type, e.g. "LISTCS_LIST_DATA", and matches the key setType
                // reads; the page the rows end on is kept beside them.
                cache.put(type.toUpperCase() + "_LIST_DATA", d);
                cache.put(type.toUpperCase() + "_LIST_PAGE", CurrentPage.get(type));
                initView();
            } catch (JSONException e) {
                e.printStackTrace();
                // Step back so the next pull-up asks for the same page again; if page 3 fails, the
                // stored page goes back to 2, and if a pull-down fails, to the last page loaded.
                CurrentPage.put(type, last);
                initView();
            }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                CurrentPage.put(type, last);
                Toast.makeText(getActivity(), "获取数据失败！", Toast.LENGTH_LONG).show();
                initView();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Rebuilds the adapter from the rows of the type shown now, which may differ from the type
     * whose answer just arrived. It also closes the dialog and ends the refresh animation, so
     * every reloadList outcome passes through here.
     */
    protected void initView(){
        adapter = new RSBaseAdapter(getActivity(),SType,data.get(SType));
        mListView.setAdapter(adapter);
        hideLoading();
        mListView.onRefreshComplete();
    }

    /**
     * Chooses the template for SType and fills in its current page; CreCS on page 2, for example,
     * gives "...Module=CreCS&T=List&Page=2".
     */
    protected String getUrl(){
        String url = "";
        switch (SType){
            case "ListCS":
                url = "http://www.portal.example/API/Android/?Module=ListCS&page={page}";
                break;
            case "ListCZ":
                url = "http://www.portal.example/API/Android/?Module=ListCZ&page={page}";
                break;
            case "CreCS":
                url = "http://www.portal.example/API/Android/?Module=CreCS&T=List&Page={page}";
                break;
            case "CreCZ":
                url = "http://www.portal.example/API/Android/?Module=CreCZ&T=List&Page={page}";
                break;
        }
        return url.replace("{page}",CurrentPage.get(SType).toString());
    }

    /**
     * Switches the list to another type: it sets the fields to parse, takes any cached rows and
     * page, and then either shows them or loads page 1.
     */
    protected void setType(String type){
        SType = type;
        if(type.equals("ListCS")){
            ListFields = new ArrayList<String>(Arrays.asList("HouseID", "Title", "HouseADD", "Huxing", "BuildArea", "TotalPrice", "Floor", "WuyeType", "Img"));
        }else if (type.equals("ListCZ")){
            ListFields = new ArrayList<String>(Arrays.asList("HouseID", "Title", "HouseADD", "Huxing", "BuildArea", "RentPrice", "Floor", "WuyeType", "Img"));
        }else if (type.equals("CreCS")){
            ListFields = new ArrayList<String>(Arrays.asList("ID", "CreName", "DefaultPic", "District", "Area", "BuildArea", "SellPrice"));
        }else if (type.equals("CreCZ")){
            ListFields = new ArrayList<String>(Arrays.asList("ID", "CreName", "DefaultPic", "District", "Area", "BuildArea", "Rental"));
        }

        // Keys are the upper-cased type plus a suffix, for example "CRECS_LIST_DATA" and
        // "CRECS_LIST_PAGE".
        Object d = cache.getAsObject(type.toUpperCase() + "_LIST_DATA");
        Object page = cache.getAsObject(type.toUpperCase() + "_LIST_PAGE");
        if(d != null) {
            // The cache stores the list written by reloadList, so it is read back with the same
            // map type; a type not yet shown goes on after the page the list ends on.
            if(page != null && data.get(SType).size() == 0) CurrentPage.put(SType, (Integer)page);
            data.put(SType, (ArrayList<HashMap<String, String>>)d);
        }
        // Only a type with no rows, cached or in memory, triggers a network load; otherwise the
        // rows are shown without a request.
        if(data.get(SType) == null || data.get(SType).size() == 0) {
            reloadList(1);
        }else {
            initView();
        }
    }

    /**
     * Dismisses only the dialog last stored by showLoading.
     */
    public void hideLoading(){
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    public void showLoading(){
        // A new dialog is made on each call and replaces the stored one.
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setIndeterminate(true);
        loadingDialog.setTitle("加载中");
        loadingDialog.setMessage("正在努力为您加载数据，请稍候。");
        // The user can cancel the dialog, but the request keeps running, and its answer still
        // updates the list.
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

}
