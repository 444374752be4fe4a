/*
 * Shows one property's detail page: it reads the ID, type and list-row map from the launching
 * intent, takes the detail JSON from the on-device cache or fetches it over the network, then
 * fills an HTML template from assets and loads it into a WebView. The JSON is kept in a field
 * shared by initView, the page's script bridge and the cache write, so initView runs only after
 * that field is set. A favourite button toggles the list-row map in per-type preferences, and a
 * phone button dials the contact after a confirmation dialog.
 */
package com.tx.nanfang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSDetailActivity extends BaseActivity {
    /**
     * Detail JSON for this item; null until loadRSDetail finds it in the cache or receives a
     * response.
     */
    private JSONObject data;
    private WebView webView;
    private ACache cache;
    private String ID, SType, tel, contact;
    private HashMap<String, String> ListData;
    private ArrayList<String> ListFields;
    private SharedPreferences sharedPreferences;
    ImageView btn_fav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rs_detail);

        cache = ACache.get(this);

        webView = (WebView) findViewById(R.id.rs_detail_web_view);
        ID = getIntent().getStringExtra("ID");
        SType = getIntent().getStringExtra("SType");
        // The row map from the list screen; this, not the detail JSON, is what gets saved as a
        // favourite.
        ListData = (HashMap<String, String>) getIntent().getSerializableExtra("ListData");
        ImageView btn_back = (ImageView) findViewById(R.id.rs_detail_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_fav = (ImageView) findViewById(R.id.rs_detail_btn_fav);
        // One preferences file per type, e.g. "ListCS" uses "favorite_listcs", keyed by item ID; a
        // present key means the item is a favourite.
        sharedPreferences = getSharedPreferences("favorite_" + SType.toLowerCase(), MODE_PRIVATE);
        String inFav = sharedPreferences.getString(ID, null);
        btn_fav.setImageResource(inFav == null ? R.drawable.icon_fav1 : R.drawable.icon_fav2);
        btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Read again on each tap instead of reusing the value from onCreate, so repeated
                // taps alternate between adding and removing.
                String inFav = sharedPreferences.getString(ID, null);
                if (inFav == null) {
                    //HashMap到JSON
                    editor.putString(ID, GlobalConst.hashMapToJson(ListData));
                } else {
                    editor.remove(ID);
                }

                editor.commit();

                // inFav still holds the state before this tap, so the icon choice is the reverse
                // of the one made in onCreate.
                btn_fav.setImageResource(inFav == null ? R.drawable.icon_fav2 : R.drawable.icon_fav1);

                showToast(inFav == null ? "收藏成功" : "取消收藏成功");
            }
        });

        //下载详情数据
        showLoading();
        loadRSDetail();
    }

    private void loadRSDetail() {
        // The key joins the upper-cased type, "_DETAIL_" and the ID, e.g. "LISTCS_DETAIL_123"; a
        // hit skips the network request entirely.
        data = cache.getAsJSONObject(SType.toUpperCase() + "_DETAIL_" + ID);
        if (data != null) {
            initView();
        } else {

            //创建一个请求对列
            RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
            String url = getUrl();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.GET,// 请求的方法类型
                    url,//请求的参数对象 如上面的url
                    null,//向服务器发送的请求json对象
                    new Response.Listener<JSONObject>() {//成功的返回响应函数
                        @Override
                        public void onResponse(JSONObject response) {
                            //在响应函数中对结果进行处理
                            //这里提取json数据

                            data = response;

                            // Stored under the same key read above, so the next opening of this
                            // item is served from the cache.
                            cache.put(SType.toUpperCase() + "_DETAIL_" + ID, data);

                            runOnUiThread(new Runnable() { // 在UI线程中执行
                                @Override
                                public void run() {
                                    initView();
                                }
                            });
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure initView is never called, so the page stays empty and only the
                    // loading indicator is cleared.
                    showToast("获取数据失败！");
                    hideLoading();
                }
            }
            );

            //把这个请求添加到列队去
            requestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Exposed to page script as "android" in initView; its method reads the data field, so it only
     * works once the detail JSON is loaded.
     */
    private class javascript_android {
        @JavascriptInterface
        public void showImages() {
            try {
                // Throws when the JSON has no "AllHousePhoto" array; the catch below then ends the
                // call without opening anything.
                JSONArray AllHousePhoto = data.getJSONArray("AllHousePhoto");
                if (AllHousePhoto.length() > 0) {

                    HashMap<String, ArrayList<HashMap<String, String>>> PhotoData = new HashMap<>();
                    for (Integer i = 0; i < AllHousePhoto.length(); i++) {
                        JSONObject json = AllHousePhoto.getJSONObject(i);
                        // Every photo is added to one list under a single key, so the viewer
                        // receives one group holding all photo URLs in order.
                        ArrayList<HashMap<String, String>> list = PhotoData.get("照片");
                        if (list == null) {
                            list = new ArrayList<>();
                        }

                        HashMap<String, String> map = new HashMap<>();
                        map.put("PicUrl", json.getString("PicUrl"));

                        list.add(map);
                        PhotoData.put("照片", list);
                    }

                    Intent intent = new Intent(RSDetailActivity.this, ShowImagesActivity.class);
                    intent.putExtra("data", PhotoData);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        hideLoading();

        webView.getSettings().setJavaScriptEnabled(true);
        // 启用DOM存储
        webView.getSettings().setDomStorageEnabled(true);
        //设置成默认编码
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        //设置对象 参数2为将Java对象映射成JavaScript对象时的标记
        webView.addJavascriptInterface(new javascript_android(), "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println("onPageFinished");
                hideLoading();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println(url);

                // Returning true keeps the WebView from following any link in the page; the URL is
                // only printed.
                return true;
            }
        });
        String html = "";
        // "ListCS" and "ListCZ" each have their own template; every other type, such as "CreCS"
        // and "CreCZ", shares the third.
        if (SType.equals("ListCS")) {
            html = getFromAssets("template_cs_detail.html");
        } else if (SType.equals("ListCZ")) {
            html = getFromAssets("template_cz_detail.html");
        } else {
            html = getFromAssets("template_crers_detail.html");
        }

        try {
            String DefaultPicHide = "block";
            // data.get throws when "DefaultPic" is missing, and the catch then skips all
            // placeholder filling below.
            String DefaultPic = (String) data.get("DefaultPic");

            if (DefaultPicHide.length() < 10 || DefaultPic.equals("http://www.realty.example/Skin/N.jpg")) {
                if (SType.equals("ListCS") || SType.equals("ListCZ")) {
                    // PicNum arrives as a string here; the first entry of AllHousePhoto becomes
                    // the picture only when the count is above zero.
                    if (Integer.parseInt((String) data.get("PicNum")) > 0) {
                        JSONArray AllHousePhoto = (JSONArray) data.get("AllHousePhoto");
                        JSONObject jsonObject = (JSONObject) AllHousePhoto.get(0);
                        DefaultPic = jsonObject.getString("PicUrl");
                    }
                } else {
                    // For the other types no usable count is read, so it is taken from ArrPicData
                    // and written back as PicNum, which the loop below then puts into the
                    // template's {PicNum} placeholder.
                    JSONArray ArrPicData = (JSONArray) data.get("ArrPicData");
                    if (ArrPicData.length() > 0) {
                        JSONObject jsonO = (JSONObject) ArrPicData.get(0);
                        DefaultPic = jsonO.getString("PicUrl");
                    }
                    data.put("PicNum", ArrPicData.length());
                }
            }

            // A URL shorter than ten characters, such as an empty one, counts as no picture: a
            // fallback image is used and {DefaultPicHide} gets "none" instead of "block".
            if (DefaultPic.length() < 10) {
                DefaultPic = "http://www.realty.example/Home/Images/NoPic.gif";
                DefaultPicHide = "none";
            }
            if (DefaultPic.equals("http://www.realty.example/Skin/N.jpg")) {
                DefaultPic = "http://www.realty.example/Home/Images/NoPic.gif";
                DefaultPicHide = "none";
            }

            html = html.replace("{DefaultPicHide}", DefaultPicHide);
            html = html.replace("{DefaultPic}", TextUtils.htmlEncode(DefaultPic));

            if (SType.equals("ListCS") || SType.equals("ListCZ")) {
                // Listing types carry "Phone" and "Contact"; the other types only have
                // "Telephone", so the contact name is left blank.
                tel = data.getString("Phone");
                contact = data.getString("Contact");
            } else {
                tel = data.getString("Telephone");
                contact = "";
            }

            TextView rs_detail_name = (TextView) findViewById(R.id.rs_detail_name);
            TextView rs_detail_tel = (TextView) findViewById(R.id.rs_detail_tel);
            ImageView rs_detail_btn_tel = (ImageView) findViewById(R.id.rs_detail_btn_tel);

            rs_detail_name.setText(contact);
            rs_detail_tel.setText(tel);

            rs_detail_btn_tel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(RSDetailActivity.this)
                            .setTitle("拨打电话")
                            .setMessage("确定要拨打电话：" + tel)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    System.out.println("make call:" + tel);

                                    // tel is the field set above and is read only when the user
                                    // confirms, so it dials the number from the latest initView.
                                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ;
                                }
                            })
                            .show();
                }
            });

            // 用数据字段替换模板中的 {字段名} 占位符
            Iterator<String> it = data.keys();
            // Each key of the JSON replaces its "{key}" placeholder; since {DefaultPic} was
            // already replaced above, the raw DefaultPic value cannot overwrite the chosen
            // picture, and placeholders with no matching key stay as written.
            while (it.hasNext()) {
                String field = it.next();
                // fromHtml turns markup into plain text and htmlEncode escapes it again, e.g.
                // "<b>A&amp;B</b>" becomes "A&B", then "A&amp;B", so the page shows A&B unbolded.
                html = html.replace("{" + field + "}", TextUtils.htmlEncode(Html.fromHtml(data.getString(field)).toString()));
            }

        } catch (Exception e) {
            // Any failure leaves the remaining placeholders unfilled, but the partly filled page
            // is still loaded below.
            e.printStackTrace();
        }

        // The asset base URL lets the template refer to other asset files by relative path.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

    }

    /**
     * Picks the detail endpoint for the type and sets ListFields alongside it; an unknown type
     * leaves the template empty, so the result is "".
     */
    protected String getUrl() {
        String url_template = "";
        switch (SType) {
            case "ListCS":
                url_template = "http://www.realty.example/API/Android/?Module=HouseCS&HouseID={id}";
                ListFields = new ArrayList<>(Arrays.asList("HouseID", "HouseSource", "Realtor", "HouseADD", "DefaultPic", "District", "Diduan", "TotalPrice", "UnitPrice", "WuyeType", "Huxing", "BuildArea", "Floor", "SeeTime", "Decoration"));
                break;
            case "ListCZ":
                url_template = "http://www.realty.example/API/Android/?Module=HouseCZ&HouseID={id}";
                ListFields = new ArrayList<>(Arrays.asList("HouseID", "Title", "HouseADD", "Huxing", "BuildArea", "RentPrice", "Floor", "WuyeType", "Img"));
                break;
            case "CreCS":
                url_template = "http://www.realty.example/API/Android/?Module=CreCS&T=Show&ID={id}";
                ListFields = new ArrayList<>(Arrays.asList("ID", "CreName", "DefaultPic", "District", "Area", "BuildArea", "SellPrice"));
                break;
            case "CreCZ":
                url_template = "http://www.realty.example/API/Android/?Module=CreCZ&T=Show&ID={id}";
                ListFields = new ArrayList<>(Arrays.asList("ID", "CreName", "DefaultPic", "District", "Area", "BuildArea", "Rental"));
                break;
        }

        // The ID is inserted as it is, without URL encoding.
        return url_template.replace("{id}", ID);
    }
}
