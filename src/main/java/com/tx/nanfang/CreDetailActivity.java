/*
 * Displays the detail page of an item identified by the CreID intent extra. loadCreDetailData
 * takes the item's JSON from the ACache entry CRE_DETAIL_ plus the ID or, if it is absent, from
 * the city portal API, caching the response; either path then calls initView. initView fills an
 * HTML template from assets by replacing {Field} placeholders, builds the related-news list, sets
 * up the phone button, and renders the page in a WebView. The page calls back into
 * javascript_android under the name android to open the photo gallery or a related news item. The
 * loading indicator shown at the start is hidden on a network error, when the page finishes, and
 * at the end of initView.
 */
package com.tx.nanfang;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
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
import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreDetailActivity extends BaseActivity {
	
	private WebView webView;

    private String CreID;
    private ACache cache;
    private JSONObject data;
    
    private ArrayList<HashMap<String, String>> RelatedArray = new ArrayList<HashMap<String, String>>();

    private String tel;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cre_detail);

        // 获取传递过来的ID
        CreID = getIntent().getStringExtra("CreID");
        System.out.println(CreID);
        cache = ACache.get(CreDetailActivity.this);

        ImageView cre_detail_btn_back = (ImageView) findViewById(R.id.cre_detail_btn_back);
        cre_detail_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CreDetailActivity.this.finish();
            }
        });
        
        // 加载项目详情
		loadCreDetailData();
	}


    /**
     * 加载项目数据
     */
    private void loadCreDetailData(){
    	showLoading();

        // Once an item is cached it is always read from the cache here, so later changes on the
        // server are not fetched by this screen.
        data = cache.getAsJSONObject("CRE_DETAIL_" + CreID);
        if(data == null) {
            // 本地不存在，则从服务器获取
            RequestQueue requestQueue = GlobalConst.getRequestQueue(CreDetailActivity.this);
            String url = "http://www.cityportal.example/API/Android/?Module=CreNew&T=Show&ID={id}".replace("{id}", CreID);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The response is cached as received; its fields are only read later
                            // in initView.
                            data = response;
                            cache.put("CRE_DETAIL_" + CreID, data);
                            initView();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            // initView is not called on failure, so the web view stays empty.
                            showToast("获取数据失败！");
                            hideLoading();
                        }
                    });
            requestQueue.add(jsonObjectRequest);
        }else{
            initView();
        }
    }

    /**
     * Methods exposed to the page's JavaScript as window.android; WebView invokes them on its own
     * background thread, not the main thread. Both read data and RelatedArray, which initView
     * fills before the page is loaded.
     */
    private class javascript_android {
        @JavascriptInterface
        public void showImages(){
            // 展示图片
            try {
                // Every entry of AllPicArr goes into one list stored under a single fixed key,
                // which ShowImagesActivity receives as its data extra; an empty or absent array
                // opens nothing.
                JSONArray AllHousePhoto = data.getJSONArray("AllPicArr");
                if (AllHousePhoto.length() > 0) {
                    HashMap<String, ArrayList<HashMap<String, String>>> PhotoData = new HashMap<String, ArrayList<HashMap<String, String>>>();
                    for (Integer i = 0; i < AllHousePhoto.length(); i++) {
                        JSONObject json = AllHousePhoto.getJSONObject(i);
                        ArrayList<HashMap<String, String>> photos = PhotoData.get("照片");
                        if (photos == null) {
                            photos = new ArrayList<HashMap<String, String>>();
                        }
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("PicUrl", json.getString("PicUrl"));
                        photos.add(map);
                        PhotoData.put("照片", photos);
                    }
                    Intent intent = new Intent(CreDetailActivity.this, ShowImagesActivity.class);
                    intent.putExtra("data", PhotoData);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void showRelated(String NewsID){
            //跳转到新闻详情
            Integer NewsIndexInArray = 0;
            // Finds where NewsID sits in RelatedArray so the detail screen starts on that item; if
            // no entry matches, Index stays 0. For example, the third related item gives Index 2.
            for (Integer x = 0; x < RelatedArray.size(); x++) {
                if(NewsID.equals(RelatedArray.get(x).get("NewsID"))){
                    NewsIndexInArray = x;
                    break;
                }
            }

            Intent intent = new Intent(CreDetailActivity.this, NewsDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("NewsID", NewsID);
            bundle.putInt("Index", NewsIndexInArray);
            bundle.putSerializable("data", RelatedArray);
            bundle.putInt("IndexRevise", 0);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * 初始化界面
     */
    @SuppressLint("JavascriptInterface")
    private void initView(){

        webView = (WebView) findViewById(R.id.cre_detail_web_view);
		// JavaScript must be on for the template's onClick handlers to reach the android bridge.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");

        // 添加js交互接口类，别名为 android
        webView.addJavascriptInterface(new javascript_android(), "android");
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				System.out.println("onPageFinished");
				hideLoading();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println(url); //得到被点击的链接
				return true;
			}
		});
		
		String html = getFromAssets("template_cre_detail.html");
		try {
			ArrayList<String> CreDetailFields = new ArrayList<String>(
					Arrays.asList("CreID", "CreName", "DefaultPic", "District",
							"Area", "State", "CreAdd", "SellAdd", "WuyeType",
							"Telephone", "inArea", "inPrice", "DeveloperID",
							"Developer", "ProjectID", "Project", "Floorage",
							"Peitao", "Logo", "SellType", "ParkingSpace",
							"QQGroup", "MapLng", "MapLat", "BusinessManage",
							"Invitation", "EditorComment", "Property",
							"PropertyCost", "Guard", "Perimeter", "Traffic",
							"Intro", "AllPicNum"));
			// Each {Field} placeholder in the template is replaced with the matching JSON value.
			// getString throws on a missing key, which jumps to the catch, leaving the later
			// placeholders and the phone setup undone while the partly filled page is still
			// loaded.
			for (String field : CreDetailFields) {
				// Intro is markup from the server; the other values are text, so they are escaped.
				html = html.replace("{" + field + "}", field.equals("Intro") ? data.getString(field) : TextUtils.htmlEncode(data.getString(field)));
			}
            JSONArray ArrRelated = data.getJSONArray("ArrRelated");
            String Related = "";
            ArrayList<String> NewsListFields = new ArrayList<String>(Arrays.asList("NewsID", "NewsTitle", "UpdateTime",
                    "ClassID", "ClassName", "Intro", "Img"));
            // Entries are added to RelatedArray in the same order as the rendered links, so the
            // index found by showRelated matches the link that was tapped.
            for (Integer i = 0; i < ArrRelated.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                for (String field : NewsListFields) {
                    map.put(field, ArrRelated.getJSONObject(i)
                            .getString(field));
                }
                RelatedArray.add(map);
                // The ID is written unquoted into the onClick call and is read with getLong, so
                // only a number is written into the script.
                Related += "<li><a onClick='window.android.showRelated(" + ArrRelated.getJSONObject(i).getLong("NewsID") + ");'>";
                Related += TextUtils.htmlEncode(ArrRelated.getJSONObject(i).getString("NewsTitle")) + "</a></li>";
            }
            html = html.replace("{Related}",Related);

            tel = data.getString("Telephone");
            TextView cre_detail_tel = (TextView) findViewById(R.id.cre_detail_tel);
            cre_detail_tel.setText(tel);
            ImageView cre_detail_btn_tel = (ImageView) findViewById(R.id.cre_detail_btn_tel);
            // An empty Telephone hides the call button but keeps its space in the layout.
            if(tel.length()>0){
                cre_detail_btn_tel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(CreDetailActivity.this)
                                .setTitle("拨打电话")
                                .setMessage("确定要拨打电话：" + tel)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                        System.out.println("make call:" + tel);
                                        // ACTION_CALL places the call directly rather than opening
                                        // the dialer, which requires the CALL_PHONE permission.
                                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                });
            }else{
                cre_detail_btn_tel.setVisibility(View.INVISIBLE);
            }

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The asset base URL lets relative paths in the template load files from the app's assets
		// folder.
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

        // The indicator is hidden right after loading starts, and onPageFinished hides it again.
        hideLoading();

	}
}
