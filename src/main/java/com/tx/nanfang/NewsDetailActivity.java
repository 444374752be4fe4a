/*
 * Shows one news article in a WebView built from an asset HTML template. The article JSON and its
 * related-article list each come from ACache or, on a cache miss, from a Volley GET whose response
 * is then cached. Two completion flags make initView run only after both loads have finished. The
 * article-list and related-article request URLs are built from the NewsID extra received at
 * start-up. Previous/next buttons step through a list passed in the intent by relaunching this
 * activity with a shifted index and finishing the current one. Related-article links in the page
 * call back into Java through a JavaScript interface named "android", which restarts this activity
 * on the related list.
 */
package com.tx.nanfang;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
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

public class NewsDetailActivity extends BaseActivity {

    private String NewsID;
    /**
     * Article JSON. It is null until the cache or the network fills it, and share reads "NewsUrl"
     * from it.
     */
    private JSONObject DetailData;
    /**
     * Related articles as raw JSON, used to render the page list. DetailRelateDataArray holds the
     * same rows as string maps and is passed on to the next instance.
     */
    private JSONArray DetailRelateData;
    private ArrayList<HashMap<String, String>> DetailRelateDataArray;

    private ImageView news_detail_btn_back;
    private ImageView news_detail_btn_fav;
    private ImageButton news_detail_btn_perv;
    private ImageButton news_detail_btn_next;
    private ImageButton news_detail_btn_share;

    private WebView webView;
    private ACache cache;

    /**
     * Rows of the list the user came from, where each row has at least a "NewsID" key. It is
     * passed unchanged to the previous/next instances.
     */
    private ArrayList<HashMap<String, String>> data;
    private Integer IndexInData;
    /**
     * Offset from the shown position to the row in data. Example: with data.size() 12, IndexRevise
     * 2 and IndexInData 0, the counter shows "1/10" and the current row is data.get(2).
     */
    private Integer IndexRevise;
    private TextView news_detail_text_index;
    private SharedPreferences sharedPreferences;
    private SharedPreferences preferences;

    /**
     * Set by loadNewsDetail. Both flags must be true before initView runs, whichever load finishes
     * last.
     */
    private Boolean isLoadNewsDetailDone = false;
    private Boolean isLoadNewsDetailRelatedDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        Bundle bundle = getIntent().getExtras();

        NewsID = bundle.getString("NewsID");
        // Unchecked cast of the serialized list. Every extra read here must be put by the
        // previous/next handlers and gotoRelated in the same form.
        data = (ArrayList<HashMap<String, String>>) bundle.getSerializable("data");
        IndexInData = bundle.getInt("Index");
        IndexRevise = bundle.getInt("IndexRevise");

        /* 缓存控制器 */
        cache = ACache.get(this);

        /* 详细内容视图容器 */
        webView = (WebView) findViewById(R.id.news_detail_web_view);

        /* 返回按钮 */
        news_detail_btn_back = (ImageView) findViewById(R.id.news_detail_btn_back);
        news_detail_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /* 页数提示 */
        news_detail_text_index = (TextView) findViewById(R.id.news_detail_text_index);
        news_detail_text_index.setText((IndexInData + 1) + "/" + (data.size() - IndexRevise));

        /* 前一条按钮 */
        news_detail_btn_perv = (ImageButton) findViewById(R.id.news_detail_btn_perv);
        news_detail_btn_perv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // IndexInData 0 is the first shown item, so there is no earlier row.
                if (IndexInData < 1) {

                    showToast("已经到第一条");
                }
                else {
                    Intent intent = new Intent(NewsDetailActivity.this, NewsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // Opens a new instance for the previous row (index − 1 + IndexRevise) and
                    // finishes this one, so the back stack does not grow with each step.
                    bundle.putString("NewsID", data.get(IndexInData - 1 + IndexRevise).get("NewsID"));
                    bundle.putInt("Index", IndexInData - 1);
                    bundle.putSerializable("data", data);
                    bundle.putInt("IndexRevise", IndexRevise);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        });

        /* 后一条按钮 */
        news_detail_btn_next = (ImageButton) findViewById(R.id.news_detail_btn_next);
        news_detail_btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last shown position is size − 1 − IndexRevise. Example: size 12 and revise 2
                // give a last IndexInData of 9, which maps to data.get(11).
                if (IndexInData >= (data.size() - 1 - IndexRevise)) {
                    showToast("已经到最后一条");
                }
                else {
                    Intent intent = new Intent(NewsDetailActivity.this, NewsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("NewsID", data.get(IndexInData + 1 + IndexRevise).get("NewsID"));
                    bundle.putInt("Index", IndexInData + 1);
                    bundle.putSerializable("data", data);
                    bundle.putInt("IndexRevise", IndexRevise);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        });

        /* 收藏按钮 */
        news_detail_btn_fav = (ImageView) findViewById(R.id.news_detail_btn_fav);
        // Favorites are stored per article: the key is the NewsID and the value is the list row as
        // JSON. A missing key means the article is not a favorite.
        sharedPreferences = getSharedPreferences("favorite_news", Context.MODE_PRIVATE);
        String inFav = sharedPreferences.getString(NewsID, null);
        news_detail_btn_fav.setImageResource(inFav == null ? R.drawable.icon_fav1 : R.drawable.icon_fav2);
        news_detail_btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Read again on each click so repeated taps toggle from the stored state rather
                // than the state at creation.
                String inFav = sharedPreferences.getString(NewsID, null);
                if (inFav == null) {
                    // Saves the row at IndexInData + IndexRevise, the same row the counter and
                    // navigation treat as current.
                    HashMap<String, String> d = data.get(IndexInData + IndexRevise);
                    editor.putString(NewsID, GlobalConst.hashMapToJson(d));
                }
                else {
                    editor.remove(NewsID);
                }
                editor.commit();
                // inFav holds the state before the toggle. A null value means the article was just
                // added, so the filled icon and the success toast are shown.
                news_detail_btn_fav.setImageResource(inFav == null ? R.drawable.icon_fav2 : R.drawable.icon_fav1);
                showToast(inFav == null ? "收藏成功" : "取消收藏成功");
            }
        });

        /* 分享按钮 */
        news_detail_btn_share = (ImageButton) findViewById(R.id.news_detail_btn_share);
        news_detail_btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String NewsUrl = "";
                try {
                    // If "NewsUrl" is missing, the JSONException is caught and an empty string is
                    // shared.
                    NewsUrl = DetailData.getString("NewsUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, NewsUrl);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        /* 显示加载提示 */
        showLoading();

        // Both loads start together. A cache hit completes at once, while a miss completes later
        // in its Volley callback. Whichever finishes second calls initView.
        loadNewsDetail();
        loadNewsDetailRelated();
    }

    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    private void loadNewsDetail() {
        // A cached copy under "NEWS_DETAIL_" + NewsID skips the network request.
        DetailData = cache.getAsJSONObject("NEWS_DETAIL_" + NewsID);

        if (DetailData != null) {
            isLoadNewsDetailDone = true;
            if (isLoadNewsDetailDone && isLoadNewsDetailRelatedDone) {
                initView();
            }
        }
        else {
            RequestQueue requestQueue = GlobalConst.getRequestQueue(this);

            String url = "http://www.newsportal.example/API/Android/?Type=Show&Module=News&NewsID={id}";
            url = url.replace("{id}", NewsID);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    DetailData = response;
                    // Caches the raw response, so reopening this NewsID takes the cache branch.
                    cache.put("NEWS_DETAIL_" + NewsID, DetailData);

                    isLoadNewsDetailDone = true;
                    if (isLoadNewsDetailDone && isLoadNewsDetailRelatedDone) {
                        initView();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // isLoadNewsDetailDone stays false, so initView does not run for this
                    // instance. Only the loading indicator is hidden.
                    showToast("获取数据失败！");
                    hideLoading();
                }
            });

            requestQueue.add(jsonObjectRequest);
        }
    }

    private void loadNewsDetailRelated() {
        DetailRelateData = cache.getAsJSONArray("NEWS_DETAIL_RELATED_" + NewsID);

        if (DetailRelateData != null) {
            initDetailRelateDataArray();
            isLoadNewsDetailRelatedDone = true;
            if (isLoadNewsDetailDone && isLoadNewsDetailRelatedDone) {
                initView();
            }
        }
        else {
            RequestQueue requestQueue = GlobalConst.getRequestQueue(this);

            String url = "http://www.newsportal.example/API/Android/?Type=Related&Modile=News&newsID={id}&Num=5";
            url = url.replace("{id}", NewsID);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        // If the response has no "List" array, the exception is caught, nothing is
                        // cached and the related data stays null. The flag below is still set.
                        DetailRelateData = response.getJSONArray("List");
                        initDetailRelateDataArray();
                        cache.put("NEWS_DETAIL_RELATED_" + NewsID, DetailRelateData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    isLoadNewsDetailRelatedDone = true;
                    if (isLoadNewsDetailDone && isLoadNewsDetailRelatedDone) {
                        initView();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    System.out.println(e.networkResponse);
                    showToast("获取数据失败！");
                    // On a related-list error the flag is still set, so the article renders
                    // without related links once its own load is done.
                    isLoadNewsDetailRelatedDone = true;
                    if (isLoadNewsDetailDone && isLoadNewsDetailRelatedDone) {
                        initView();
                    }
                }
            });

            requestQueue.add(jsonObjectRequest);
        }
    }

    private void initDetailRelateDataArray() {
        DetailRelateDataArray = new ArrayList<HashMap<String, String>>();
        ArrayList<String> NewsListFields = new ArrayList<String>(Arrays.asList(
                "NewsID",
                "NewsTitle",
                "UpdateTime",
                "ClassID",
                "ClassName",
                "Intro",
                "Img"
        ));
        // A row missing any of the seven fields throws before add, so that whole row is left out
        // of DetailRelateDataArray.
        for (Integer i = 0; i < DetailRelateData.length(); i++) {
            try {
                JSONObject json = (JSONObject) DetailRelateData.get(i);
                HashMap<String, String> map = new HashMap<String, String>();
                for (String field : NewsListFields) {
                    map.put(field, json.getString(field));
                }
                DetailRelateDataArray.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void initView()
    {
        /* 页面设置 */
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setSupportZoom(false);
        webView.setHapticFeedbackEnabled(false);
        webView.addJavascriptInterface(new javascript_android(), "android");
        webView.setWebChromeClient(new WebChromeClient());
        // onPageFinished removes the loading indicator. shouldOverrideUrlLoading returns true, so
        // link navigation inside the page is blocked, and related links work only through their
        // onclick calls.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("onPageFinished");
                hideLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println(url);
                return true;
            }
        });

        /* 加载模板 */
        String html = getFromAssets("template_news_detail.html");

        /* 获取设置 */
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        /* 文章字号替换 */
        String NewsFontSize = preferences.getString("NEWS_FONT_SIZE", "小");
        // 14 is used only when the stored value is none of "大", "中" or "小". The default "小" gives
        // 16.
        Integer FontSize = 14;
        if (NewsFontSize.equals("大")) FontSize = 20;
        if (NewsFontSize.equals("中")) FontSize = 18;
        if (NewsFontSize.equals("小")) FontSize = 16;
        html = html.replace("{{fontsize}}", FontSize.toString());
        try {
            /* 模板内容 */
            html = html.replace("{{NewsTitle}}", TextUtils.htmlEncode(DetailData.optString("NewsTitle")));
            html = html.replace("{{CopyFrom}}", TextUtils.htmlEncode(DetailData.optString("CopyFrom")));
            html = html.replace("{{Author}}", TextUtils.htmlEncode(DetailData.optString("Author")));
            html = html.replace("{{UpdateTime}}", TextUtils.htmlEncode(DetailData.optString("UpdateTime")));
            html = html.replace("{{Content}}", DetailData.optString("Content"));

            /* 相关文章列表 */
            String related = "";
            JSONObject d;
            // Each related item becomes an li whose onclick passes its NewsID and list position.
            // Example: the first item with NewsID 123 gives gotoRelated(123, 0). Any exception in
            // this block leaves {{related}} and later placeholders unreplaced.
            for (Integer i = 0; DetailRelateData != null && i < DetailRelateData.length(); i++) {
                d = (JSONObject)DetailRelateData.get(i);
                related += "<li><a onclick='window.android.gotoRelated(" + d.getInt("NewsID") + ", " + i + ")'>" + TextUtils.htmlEncode(d.getString("NewsTitle")) + "</a></li>";
            }
            html = html.replace("{{related}}", related);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* 装入数据 */
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    private class javascript_android {
        @JavascriptInterface
        public void gotoRelated(String newsID, String index) {
            Intent intent = new Intent(NewsDetailActivity.this, NewsDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("NewsID", newsID);
            bundle.putInt("Index", Integer.parseInt(index));
            bundle.putSerializable("data", DetailRelateDataArray);
            bundle.putInt("IndexRevise", 0);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

}
