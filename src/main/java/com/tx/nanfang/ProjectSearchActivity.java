/*
 * Shows a search box above a list that switches between hot keywords from the server and the
 * user's past searches. Submitting a query and tapping a listed keyword both do the same thing:
 * append the keyword to the history, write the history to the cache, and open
 * ProjectSearchResultActivity with the keyword in the "key" extra. Hot keywords are read from the
 * cache first, and the server is asked only when the cache has none. The adapter field holds
 * whichever adapter is currently on the list, so notifyDataSetChanged affects the list being
 * shown.
 */
package com.tx.nanfang;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.extras.ACache;
import com.tx.global.GlobalConst;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSearchActivity extends BaseActivity {

    private ListView mListView;
    private ACache cache;
    private SearchView mSearchView;
    private RadioButton mRadioButton0, mRadioButton1;
    private ProjectSearchAdapter adapter;
    private RadioGroup mRadioGroup;
    /**
     * History entries are objects with a "KeyWord" string, the shape ProjectSearchAdapter reads;
     * the same array object is handed to the history adapter.
     */
    private JSONArray SearchHistory;
    /**
     * Stays null until the cache or the server supplies it.
     */
    private JSONArray HotKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_search);

        ImageView project_search_btn_back = (ImageView)findViewById(R.id.project_search_btn_back);
        project_search_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        cache = ACache.get(ProjectSearchActivity.this);

        mRadioGroup = (RadioGroup)findViewById(R.id.project_search_radio_group);
        mListView = (ListView)findViewById(R.id.project_search_list_view);

        mRadioButton0 = (RadioButton)findViewById(R.id.project_search_radio_button_0);
        mRadioButton1 = (RadioButton)findViewById(R.id.project_search_radio_button_1);

        mSearchView = (SearchView)findViewById(R.id.project_search_search_view);
        // Start collapsed and without focus so the keyboard does not open as soon as the screen
        // appears.
        mSearchView.setIconified(true);
        mSearchView.onActionViewCollapsed();
        mSearchView.setFocusable(false);
        mSearchView.clearFocus();

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if(mSearchView != null){
                    // Hide the keyboard before moving to the result screen.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm!= null){
                        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    }
                    mSearchView.clearFocus();
                    try {
                        JSONObject json = new JSONObject();
                        json.put("KeyWord", query);
                        // Appending to the array the history adapter wraps lets
                        // notifyDataSetChanged show the new entry when the history tab is visible.
                        // A repeated keyword is appended again, so the history can hold
                        // duplicates.
                        SearchHistory.put(json);
                        if (adapter != null) adapter.notifyDataSetChanged();
                        cache.put("PROJECT_SEARCH_HISTORY", SearchHistory);
                        Intent mIntent = new Intent(ProjectSearchActivity.this, ProjectSearchResultActivity.class);
                        mIntent.putExtra("key", query);
                        startActivity(mIntent);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                // Returning true marks the submit as handled, so SearchView takes no default
                // action of its own.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return true;
            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tab buttons are hidden while the search field is expanded and come back when
                // it closes.
                mRadioGroup.setVisibility(View.INVISIBLE);
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                mRadioGroup.setVisibility(View.VISIBLE);
                // Returning false lets SearchView carry on with its own collapse.
                return false;
            }
        });

        // Loaded before onCreate returns, so it is ready before any of the listeners above can
        // run.
        SearchHistory = cache.getAsJSONArray("PROJECT_SEARCH_HISTORY");
        if(SearchHistory == null) SearchHistory = new JSONArray();

        HotKey = cache.getAsJSONArray("PROJECT_SEARCH_HOTKEY");
        // A cached hot keyword list is used as it is, with no request; only an empty cache
        // triggers a fetch.
        if(HotKey == null){
            reloadSearchHotKey();
        }else {
            initView();
        }

        mRadioButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // HotKey can still be null while the fetch is running or after it failed, and the
                // adapter calls length() on its array, so an empty array is used instead.
                adapter = new ProjectSearchAdapter(ProjectSearchActivity.this,HotKey == null ? new JSONArray() : HotKey);
                mListView.setAdapter(adapter);

            }
        });

        mRadioButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                adapter = new ProjectSearchAdapter(ProjectSearchActivity.this, SearchHistory);
                mListView.setAdapter(adapter);

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TextView title = (TextView)view.findViewById(R.id.project_search_list_item_title);
                String key = title.getText().toString();
                try {
                    JSONObject json = new JSONObject();
                    json.put("KeyWord", key);
                    SearchHistory.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Refreshes the list shown: when it is the history list, the new entry appears at
                // the bottom.
                adapter.notifyDataSetChanged();
                cache.put("PROJECT_SEARCH_HISTORY", SearchHistory);
                Intent mIntent = new Intent(ProjectSearchActivity.this, ProjectSearchResultActivity.class);
                mIntent.putExtra("key", key);
                startActivity(mIntent);
            }
        });
    }

    /**
     * Shows the loading dialog and fetches hot keywords as a JSON object whose "ArrDate" array
     * holds objects with "KeyWord". On success the list is cached for later launches and shown.
     */
    private void reloadSearchHotKey(){
        showLoading();
        RequestQueue requestQueue = GlobalConst.getRequestQueue(ProjectSearchActivity.this);
        String url = "http://www.portal.example/API/Android/?Module=HotKey";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    HotKey = response.getJSONArray("ArrDate");
                    cache.put("PROJECT_SEARCH_HOTKEY", HotKey);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The list is filled and the dialog closed on the UI thread.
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
                // On failure the list is given no adapter, and the hot keyword tab stays empty
                // until the user picks a tab.
                showToast("获取数据失败！");
                hideLoading();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Shows the hot keyword tab; it is called both from onCreate and after the fetch.
     */
    private void initView(){
        adapter = new ProjectSearchAdapter(ProjectSearchActivity.this,HotKey);
        mListView.setAdapter(adapter);
    }
}
