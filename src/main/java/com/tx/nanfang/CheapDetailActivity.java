/*
 * Shows the detail page of one item, identified by the "CheapID" extra. It fills an HTML template
 * from assets with fields of a JSON record and renders the result in a WebView. loadCheapDetail
 * first looks in the on-device cache under "CHEAP_DETAIL_" plus the ID, and requests the server
 * only on a miss, caching the reply before building the view. initView fills the placeholders,
 * computes a remaining-time label, wires the call and consult buttons and loads the page. Page
 * script calls back through the "android" bridge to open the elite, post and map screens, all of
 * which read the same data record.
 */
package com.tx.nanfang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.extras.ACache;
import com.tx.extras.DateUtil;
import com.tx.global.GlobalConst;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheapDetailActivity extends BaseActivity
{
	private WebView webView;
	private ACache cache;
	private String CheapID;
	/**
	 * The detail record; null until loadCheapDetail fills it, then read by initView and later by
	 * the bridge methods.
	 */
	private JSONObject data;
	/**
	 * Start and end of the offer, parsed in initView.
	 */
	private Date begindate_input, enddate_input;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheap_detail);
        
        CheapID = getIntent().getStringExtra("CheapID");
        cache = ACache.get(this);
        webView = (WebView)findViewById(R.id.cheap_detail_web_view);
        
        //事件绑定
        ImageView cheap_detail_btn_back = (ImageView)findViewById(R.id.cheap_detail_btn_back);
        cheap_detail_btn_back.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
        		finish();
        	}
    	});
        
        // Shown before loading starts; on a cache hit initView runs synchronously and hides it
        // again.
        showLoading();
        //load detail
        loadCheapDetail();
    }
	
	private void loadCheapDetail()
	{
		// A cached record skips the network entirely; only a miss triggers the request below.
		data = cache.getAsJSONObject("CHEAP_DETAIL_" + CheapID);
		
		if(data != null) initView();
		else
		{
			//初始化
			RequestQueue requestQueue = GlobalConst.getRequestQueue(CheapDetailActivity.this);
			//请求的API接口
			String url = ("http://www.house-portal.example/API/Android/?Module=Cheap&T=Show&ID={id}").replace("{id}", CheapID);
			//新建Json Request
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
			(new Response.Listener<JSONObject>() {
				@Override
			    public void onResponse(JSONObject response) {
					data = response;
					// Stored before rendering, so reopening the same ID is served from the cache.
					cache.put("CHEAP_DETAIL_"+CheapID, data);
					initView();
				}
			}), (new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Only the failure path hides the dialog here; success relies on initView to
					// hide it.
					hideLoading();
					showToast("获取数据失败！");
				}
			}));
			requestQueue.add(jsonObjectRequest);
		}
	}
	
	private void initView()
	{
		//設置WebView屬性
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		
		// Exposes javascript_android to page script under the name "android"; only its
		// @JavascriptInterface methods are callable from the page.
		webView.addJavascriptInterface(new javascript_android(), "android");

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url){
				System.out.println("onPageFinished");
				hideLoading();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println(url);
				// Returning true stops the WebView from following any link in the page; the URL is
				// only logged.
				return true;
			}
		});
		
		//Template HTML
		String html = getFromAssets("template_cheap_detail.html");
		
		try {
			// Captured for the call dialog; a missing "Tel" throws here and skips all filling
			// below, leaving template placeholders as raw text.
			String tel = data.getString("Tel");
			
			TextView cheap_detail_tel = (TextView)findViewById(R.id.cheap_detail_tel);
			cheap_detail_tel.setText(data.getString("Tel"));
			
			ImageView cheap_detail_btn_tel = (ImageView)findViewById(R.id.cheap_detail_btn_tel);
			cheap_detail_btn_tel.setOnClickListener(new OnClickListener() {
				@Override
		        public void onClick(View v) {
					new AlertDialog.Builder(CheapDetailActivity.this)
				    .setTitle("拨打电话")
				    .setMessage("确定要拨打电话："+tel)
				    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
					    //按钮事件
					    println("make call:" + tel );
					    // ACTION_CALL dials immediately rather than opening the dialer, which
					    // requires the CALL_PHONE permission.
					    CheapDetailActivity.this.startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+tel)));
					}
				    })
				    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				    })
				    .show();

		        }
		    });
			
			ImageView cheap_detail_btn_question = (ImageView)findViewById(R.id.cheap_detail_btn_question);
			cheap_detail_btn_question.setOnClickListener(new OnClickListener() {
				@Override
		        public void onClick(View v) {
					Intent intent = new Intent(CheapDetailActivity.this, CheapConsultActivity.class);
					intent.putExtra("CheapID", CheapID);
					startActivity(intent);
		        }
		    });
			
			// Each name is both a JSON key and a "{Name}" placeholder in the template; a key
			// missing from data throws JSONException and stops filling at that point.
			ArrayList<String> CreDetailFields = new ArrayList<String>(
	        		Arrays.asList("CheapID","Title","CheapType","Describe","Preferential","SellPrice","ShowPrice","WuyeType","Decorate","Feature","StartTime","EndTime","Commission","Tel","ProjectID","Project","ProjADD","Longitude","Latitude","DeveloperID","Developer","DealsNum","ReserveNum","RecommendNum","PriceRange","AreaRange","HouseTypeRange","FloorRange","CheapIntro","SellAdd")
	        );
			
			//遍历字段
			// CheapIntro is markup from the server; the other values are text, so they are escaped.
			for(String field:CreDetailFields) html = html.replace("{"+field+"}", field.equals("CheapIntro") ? data.getString(field) : TextUtils.htmlEncode(data.getString(field)));
			
			//DefaultPic
			String DefaultPic = data.getString("DefaultPic");
	        if(!DefaultPic.startsWith("http://")) DefaultPic = "http://www.house-portal.example" + DefaultPic;
	        html = html.replace("{DefaultPic}", TextUtils.htmlEncode(DefaultPic));
			
			//endDay
			String begin= data.getString("StartTime");
			String end= data.getString("EndTime");
			// Both times must match this pattern; a parse failure throws and leaves {EndDay}
			// unfilled.
			SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			begindate_input = sDate.parse(begin);
			enddate_input = sDate.parse(end);
			String[] time = DateUtil.formatDuring(new Date(), enddate_input);
			// A null start-to-now interval is treated as not yet started; otherwise a null
			// now-to-end interval means expired; otherwise time[0] is used as days and time[1] as
			// hours.
			if(DateUtil.formatDuring(begindate_input, new Date()) == null) html = html.replace("{EndDay}", "未开始");
			else if(time == null) html = html.replace("{EndDay}", "已过期");
			else {
				// Hours are padded to two digits, so "5" is shown as "05".
				if(time[1].length() == 1) time[1] = "0" + time[1];
				html = html.replace("{EndDay}", "<span>"+time[0]+"</span>天<span>"+time[1]+"</span>小时");
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		//加载填充后的Html
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
		
		// Hides the dialog without waiting for rendering; onPageFinished hides it again once the
		// page loads.
		hideLoading();
	}

	/**
	 * Bridge methods are invoked on a WebView background thread rather than the main thread; here
	 * they only build intents and start activities.
	 */
	private class javascript_android
	{
		@android.webkit.JavascriptInterface
	    public void cheapElite(){
			Intent intent = new Intent(CheapDetailActivity.this, CheapEliteActivity.class);
			intent.putExtra("CheapID", CheapID);
			startActivity(intent);
	    }
		
		@android.webkit.JavascriptInterface
	    public void cheapPost(){
			Intent intent = new Intent(CheapDetailActivity.this, CheapPostActivity.class);
			intent.putExtra("CheapID", CheapID);
			startActivity(intent);
	    }
		
		@android.webkit.JavascriptInterface
	    public void showMap(){
			// Map coordinates, title and address all come from data; if any key is missing, the
			// exception is swallowed and no screen opens.
			try {
				Intent intent = new Intent(CheapDetailActivity.this, ShowMapActivity.class);
				intent.putExtra("Longitude", data.getString("Longitude"));
				intent.putExtra("Latitude", data.getString("Latitude"));
				intent.putExtra("Title", data.getString("Title"));
				intent.putExtra("ProjADD", data.getString("ProjADD"));
				
				startActivity(intent);
			}
			catch (JSONException e) {}
	    }
	}
}
