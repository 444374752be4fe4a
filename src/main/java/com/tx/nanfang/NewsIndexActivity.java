/*
 * Fetches housing index figures from one JSON endpoint, keeps five of its arrays in data, and
 * shows them by filling an HTML template from the assets and loading it into a WebView. The order
 * is fixed: refreshIndexData() issues the request, its success callback fills data and calls
 * initWebView(), and that method substitutes the values and loads the page. The loading indicator
 * shown at the start of each refresh is hidden in one of three places: a JSON error, a network
 * error, or the WebView's onPageFinished.
 */
package com.tx.nanfang;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.global.GlobalConst;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsIndexActivity extends BaseActivity {
	
	ImageView news_index_btn_back, news_index_btn_refresh;
	/**
	 * Maps each response key (AnnualStat, DayDeal, MonthDeal, DwellingsTop, BizTop) to its array;
	 * each refresh overwrites the entries with put.
	 */
	HashMap<String, JSONArray> data = new HashMap<String, JSONArray>();
	
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_index);
		
		news_index_btn_back = (ImageView) findViewById(R.id.news_index_btn_back);
		news_index_btn_refresh = (ImageView) findViewById(R.id.news_index_btn_refresh);
		
		news_index_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		news_index_btn_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshIndexData();
			}
		});
		
		refreshIndexData();
	}
	
	/**
	 * 获取指数数据
	 */
	private void refreshIndexData() {
		
		// Stays visible until onPageFinished or one of the error branches below hides it.
		showLoading();
		
		RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
		String url = "http://www.housing-api.example/API/Android/?Module=NfIndex";
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
			Request.Method.GET, 
			url, 
			null, 
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						// getJSONArray throws if a key is missing or is not an array; the catch
						// then skips rendering, but any arrays already put in this pass stay
						// updated.
						data.put("AnnualStat", response.getJSONArray("AnnualStat"));
						data.put("DayDeal", response.getJSONArray("DayDeal"));
						data.put("MonthDeal", response.getJSONArray("MonthDeal"));
						data.put("DwellingsTop", response.getJSONArray("DwellingsTop"));
						data.put("BizTop", response.getJSONArray("BizTop"));
						
						initWebView();
					} catch (JSONException e) {
						showLongToast(e.getMessage());
						e.printStackTrace();
						hideLoading();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					showToast("获取数据失败！");
					hideLoading();
				}
			}
		);
		requestQueue.add(jsonObjectRequest);
	}
	
	/**
	 * 初始化WebView
	 */
	private void initWebView() {
		webView = (WebView) findViewById(R.id.news_index_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		
		
		// Page scripts reach this object as window.android; only its @JavascriptInterface methods
		// are callable.
		webView.addJavascriptInterface(new javascript_android(), "android");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				System.out.println("onPageFinished");
				hideLoading();
			}
		});
        
        // 用数据替换模板中的 {键_序号_字段} 占位符
        String html = getFromAssets("template_news_index.html");
        // For key DayDeal, element 0 and field F, the placeholder is {DayDeal_0_F}; indexes start
        // at 0, and placeholders with no matching value stay in the page as written.
        Iterator<Map.Entry<String, JSONArray>> iter = data.entrySet().iterator();
        while (iter.hasNext()) {
        	Map.Entry<String, JSONArray> entry = iter.next();
        	String key = entry.getKey();
        	JSONArray val = entry.getValue();
        	for(Integer i=0; i<val.length(); i++) {
            	try {
            		// A JSONException here drops the rest of this element's fields only; other
            		// elements and keys are still substituted.
            		JSONObject json = (JSONObject) val.get(i);
            		Iterator<?> it = json.keys();
            		while (it.hasNext()) {
            			String key1 = it.next().toString();
            			String val1 = json.getString(key1);
            			
            			// htmlEncode escapes the value, so a "<" in the data is written as "&lt;"
            			// rather than read as markup.
            			html = html.replace("{"+key+"_"+i+"_"+key1+"}", TextUtils.htmlEncode(val1));
                    }
            	} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        }
        // The asset base URL lets relative links in the template resolve to files under assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
	}
	
	private class javascript_android {
	    @JavascriptInterface
	    public void makeCall() {
	    }
	}

}
