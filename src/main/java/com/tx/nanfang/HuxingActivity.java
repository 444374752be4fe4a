/*
 * Shows one record, chosen by the HuxingID extra, as a list built by HuxingAdapter, and lets the
 * user toggle it as a favourite. The record's JSON is read from ACache under "HUXING_" plus the
 * ID, and the API is fetched only on a cache miss, with the response then cached. Favourites live
 * in the "favorite_huxing" SharedPreferences, keyed by HuxingID, with the ListData extra stored as
 * JSON. The favourite icon shows whether that key exists.
 */
package com.tx.nanfang;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.extras.ACache;
import com.tx.global.GlobalConst;

import java.util.HashMap;

import org.json.JSONObject;

public class HuxingActivity extends BaseActivity {
    private ListView mListView;
    private ACache cache;
    private JSONObject data;
    private String HuxingID;
    ImageView huxing_detail_btn_back,huxing_detail_btn_fav;
    private SharedPreferences sharedPreferences;
    private HashMap<String,String> ListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huxing);
        HuxingID = getIntent().getStringExtra("HuxingID");
        // ListData is used only as the value saved when the record is added to favourites.
        ListData = (HashMap<String,String>) getIntent().getSerializableExtra("ListData");
        cache = ACache.get(this);
        //返回按钮
        huxing_detail_btn_back = (ImageView) findViewById(R.id.huxing_detail_btn_back);
        huxing_detail_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //收藏
        huxing_detail_btn_fav = (ImageView) findViewById(R.id.huxing_detail_btn_fav);
        sharedPreferences = getSharedPreferences("favorite_huxing", Context.MODE_PRIVATE);
        // A present key means the record is a favourite: icon_fav2 marks that state, and icon_fav1
        // marks its absence.
        String inFav = sharedPreferences.getString(HuxingID,null);
        huxing_detail_btn_fav.setImageResource(inFav==null?R.drawable.icon_fav1:R.drawable.icon_fav2);
        huxing_detail_btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The stored state is read again at click time instead of using the value from
                // onCreate, so repeated taps keep toggling.
                String inFav = sharedPreferences.getString(HuxingID,null);
                if(inFav==null) {
                    editor.putString(HuxingID,GlobalConst.hashMapToJson(ListData));
                }else{
                    editor.remove(HuxingID);
                }
                // commit writes synchronously; the icon and toast below then use the state from
                // before the click, where null means the record was just added.
                editor.commit();
                huxing_detail_btn_fav.setImageResource(inFav==null?R.drawable.icon_fav2:R.drawable.icon_fav1);
                showToast(inFav==null?"收藏成功":"取消收藏成功");
            }
        });

        loadHuxingData();
    }

    /**
     * Once a record is cached, later openings show it without any network request.
     */
    private void loadHuxingData() {
        showLoading();

        data = cache.getAsJSONObject("HUXING_"+HuxingID);
        if(data!=null){
            initView();
            return;
        }

        RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
        String url = "http://www.site.example/API/Android/?Module=Huxing&HuxingID={id}";
        url = url.replace("{id}",HuxingID);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        data = response;
                        // The raw response is cached as it is, under the same key read above.
                        cache.put("HUXING_"+HuxingID,data);
                        initView();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showToast("获取数据失败！");
                // On failure the list is left empty; only the loading view is hidden.
                hideLoading();
            }
        });
        requestQueue.add(jsonObjectRequest);

    }

    private void initView(){
        // Runs the view work on the UI thread for both callers: the cache path in loadHuxingData
        // and the Volley response.
        runOnUiThread(new Runnable() {
            public void run() {
                try{


                mListView = (ListView) findViewById(R.id.huxing_detail_list_view);

                // A new adapter is built from the whole JSON object each time, replacing any
                // earlier one.
                HuxingAdapter adapter = new HuxingAdapter(HuxingActivity.this,data);
                mListView.setAdapter(adapter);

                hideLoading();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }
}
