/*
 * Shows one housing project's details. onCreate reads the project id and the caller's row map from
 * the Intent, wires the back and favorite buttons, and then starts three loaders: the project
 * record, its floor plans (huxing) and its related news. Each loader first tries ACache under a
 * key built from the project id. On a miss it sends a Volley GET and caches the reply, and in
 * every case it sets its own flag and calls initView. initView waits for all three flags, then
 * flattens the data into htmlData rows for ProjectDetailAdapter and binds the title, the phone
 * button and row clicks.
 */
package com.tx.nanfang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetailActivity extends BaseActivity {
    /**
     * Project record from the Project module; initView reads every field row, the navbar title and
     * the phone number from it.
     */
    private JSONObject Detaildata;
    /**
     * Floor-plan entries; set to an empty array when the reply's "Re" is not "1", so the section
     * then shows only its heading.
     */
    private JSONArray HuxingData;
    private JSONArray RelatedData;
    private ListView mListView;
    private String ProjectID;
    /**
     * Replaced in onCreate by the Intent extra; serialized to JSON as the stored value when the
     * project is added to favorites.
     */
    private HashMap<String, String> ProjectListData = new HashMap<String, String>();
    /**
     * Rows for the list adapter, each a list whose first string gives the row kind: "Info", "Tag"
     * plus a section title, "NewsList" or "HuxingList" plus an id and two text lines, or a
     * colon-ended label plus its value.
     */
    private ArrayList<List<String>> htmlData = new ArrayList<List<String>>();
    /**
     * String maps of the related news in the same order as RelatedData, so a position found here
     * is the item's index for NewsDetailActivity.
     */
    private ArrayList<HashMap<String, String>> RelateDataArray = new ArrayList<HashMap<String, String>>();
    private ACache cache;

    /**
     * Each flag is set by its own loader after a reply or cache hit; the related flag is also set
     * on error. initView does nothing until all three are true.
     */
    private Boolean isLoadProjectHuxingData = false;
    private Boolean isLoadProjectDetailData = false;
    private Boolean isLoadProjectRelatedData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_detail);
        Intent intent = getIntent();
        ProjectID = intent.getStringExtra("ProjectID");
        ProjectListData = (HashMap<String, String>) intent.getSerializableExtra("ProjectListData");

        cache = ACache.get(this);


        project_detail_btn_back = (ImageView) this.findViewById(R.id.project_detail_btn_back);
        project_detail_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProjectDetailActivity.this.finish();
            }
        });

        project_detail_btn_fav = (ImageView) this.findViewById(R.id.project_detail_btn_fav);
        // Favorites live in a private preferences file keyed by project id; only whether a value
        // exists decides the icon.
        sharedPreferences = getSharedPreferences("favorite_project", Context.MODE_PRIVATE);
        String inFav = sharedPreferences.getString(ProjectID, null);
        project_detail_btn_fav.setImageResource(inFav == null ? R.drawable.icon_fav1 : R.drawable.icon_fav2 );
        project_detail_btn_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // State is re-read at click time so the toggle follows what is stored. inFav is
                // the state before this click, which is why the icon and toast below test it the
                // opposite way from the initial icon: null stores the entry, shows icon_fav2 and
                // "收藏成功".
                String inFav = sharedPreferences.getString(ProjectID, null);
                if (inFav == null) {
                    editor.putString(ProjectID, GlobalConst.hashMapToJson(ProjectListData));
                } else {
                    editor.remove(ProjectID);
                }
                // commit writes synchronously, so the next click's read sees this change.
                editor.commit();
                project_detail_btn_fav.setImageResource(inFav == null ? R.drawable.icon_fav2 : R.drawable.icon_fav1 );
                showToast(inFav == null ? "收藏成功" : "取消收藏成功");
            }
        });

        // Loading is hidden by initView once all three loads finish, or by the detail or
        // floor-plan error listeners.
        this.showLoading();
        // The three loads are independent and may finish in any order; only the initView call from
        // whichever sets the last flag builds the screen.
        this.loadProjectDetailData();
        this.loadProjectHuxingData();
        this.loadProjectRelatedData(); //加载相关新闻数据
    }

    private void loadProjectDetailData() {
        // A null result is taken as a cache miss and triggers the request.
        Detaildata = cache.getAsJSONObject("PROJECT_DETAIL_"+ProjectID);
        if ( Detaildata  == null) {
            RequestQueue rq = GlobalConst.getRequestQueue(this);
            String url = "http://www.housing-portal.example/API/Android/?Module=Project&ProjectID={id}";
            // The id is substituted into the query as is, without URL encoding.
            url = url.replace("{id}",ProjectID);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    Detaildata = json;
                    // The whole reply is cached; this module's reply is not checked for a "Re"
                    // status.
                    cache.put("PROJECT_DETAIL_"+ProjectID, Detaildata);
                    isLoadProjectDetailData = true;
                    initView();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The detail flag stays false here, so initView never builds the screen and
                    // only the back and favorite buttons work.
                    showToast("获取数据失败！");
                    hideLoading();
                }
            });
            rq.add(request);
        } else {
            isLoadProjectDetailData = true;
            initView();
        }
    }

    private void loadProjectHuxingData() {
        HuxingData = cache.getAsJSONArray("PROJECT_HUXING_"+ProjectID);
        if ( HuxingData == null ) {
            RequestQueue rq = GlobalConst.getRequestQueue(this);
            String url = "http://www.housing-portal.example/API/Android/?Module=ListHuxing&ProjID={id}";
            url = url.replace("{id}",ProjectID);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject json) {
                    try {
                        // A "Re" of "1" means the list is present; any other value yields an empty
                        // list, which is cached like a real result.
                        if (json.getString("Re").equals("1")) {
                            HuxingData = json.getJSONArray("List");
                        } else {
                            HuxingData = new JSONArray();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Empty results are cached too, so later visits to this project skip the
                    // request.
                    cache.put("PROJECT_HUXING_"+ProjectID, HuxingData);
                    isLoadProjectHuxingData = true;
                    initView();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    showToast("获取户型数据失败！");
                    hideLoading();
                }
            });
            rq.add(request);
        } else {
            isLoadProjectHuxingData = true;
            initView();
        }
    }

    private void loadProjectRelatedData() {
        RelatedData = cache.getAsJSONArray("PROJECT_RELATED_"+ProjectID);
        if ( RelatedData == null) {
            RequestQueue rq = GlobalConst.getRequestQueue(this);
            String url = "http://www.housing-portal.example/API/Android/?Type=Show&Module=ProjRelated&ProjID={id}";
            url = url.replace("{id}", ProjectID);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject json) {
                            try {
                                if (json.getString("Re").equals("1")) {
                                    RelatedData = json.getJSONArray("List");
                                    // RelateDataArray is filled only on this branch; an empty
                                    // result leaves it empty, matching the empty news section.
                                    loadRelateDataArray();
                                } else {
                                    RelatedData = new JSONArray();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            cache.put("PROJECT_RELATED_"+ProjectID, RelatedData);
                            isLoadProjectRelatedData = true;
                            initView();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Unlike the other two loaders, a news failure still lets the page build: the
                    // list is empty, the flag is set and nothing is cached, so the next visit
                    // retries.
                    showToast("获取相关新闻数据失败！");
                    RelatedData = new JSONArray();
                    isLoadProjectRelatedData = true;
                    initView();
                }
            });
            rq.add(request);
        } else {
            try {
                // RelateDataArray itself is not cached, so on a hit it is rebuilt from the cached
                // array to keep click lookups working.
                loadRelateDataArray();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            isLoadProjectRelatedData = true;
            initView();
        }
    }

    /**
     * Copies seven string fields of each news object into a map so the list can go into a Bundle
     * as Serializable. getString throws if a field is missing, ending the loop with the maps added
     * so far.
     */
    private void loadRelateDataArray() throws JSONException {
        ArrayList<String> NewsListFields = new ArrayList<String>(
                Arrays.asList("NewsID", "NewsTitle", "UpdateTime", "ClassID", "ClassName", "Intro", "Img"));
        for (Integer i = 0; i <RelatedData.length(); i++){
            HashMap<String, String> hashMap = new HashMap<String, String>();
            for (String n : NewsListFields) {
                hashMap.put(n, RelatedData.getJSONObject(i).getString(n));
            }
            RelateDataArray.add(hashMap);
        }
    }

    private void initView() {
        // True only for the call made by the last loader to finish, so the rows below are added
        // once per onCreate.
        if (isLoadProjectHuxingData && isLoadProjectDetailData && isLoadProjectRelatedData ) {
            hideLoading();
            try {

                // The first row carries no text; ProjectDetailAdapter also receives Detaildata
                // directly.
                htmlData.add(Arrays.asList("Info", ""));
                // The latest-news row is added only when that field is non-empty; every other
                // detail row is always added.
                if (Detaildata.getString("LatestNews").length()>0) htmlData.add(Arrays.asList("最新消息：",Detaildata.getString("LatestNews")));
                htmlData.add(Arrays.asList("Tag", "基本资料"));
                htmlData.add(Arrays.asList("开发商：", Detaildata.getString("Developer")));
                htmlData.add(Arrays.asList("建筑结构：", Detaildata.getString("BuildFrame")));
                htmlData.add(Arrays.asList("物业类型：", Detaildata.getString("PropertySort")));
                htmlData.add(Arrays.asList("楼层状况：", Detaildata.getString("Floor")));
                htmlData.add(Arrays.asList("项目地址：", Detaildata.getString("Address")));
                htmlData.add(Arrays.asList("售楼地址：", Detaildata.getString("SellAddress")));
                htmlData.add(Arrays.asList("Tag", "辅助资料"));
                htmlData.add(Arrays.asList("设计单位：", Detaildata.getString("Design")));
                htmlData.add(Arrays.asList("施工单位：", Detaildata.getString("BuildInc")));
                htmlData.add(Arrays.asList("占地面积：", Detaildata.getString("ProjArea")));
                htmlData.add(Arrays.asList("建筑面积：", Detaildata.getString("BuildArea")));
                htmlData.add(Arrays.asList("容积率：", Detaildata.getString("Rongjilu")));
                htmlData.add(Arrays.asList("绿化率：", Detaildata.getString("Vires")));
                htmlData.add(Arrays.asList("总户数：", Detaildata.getString("DoorSum")));
                htmlData.add(Arrays.asList("停车位：", Detaildata.getString("CarsPlace")));
                htmlData.add(Arrays.asList("交通状况：", Detaildata.getString("Traffic")));
                htmlData.add(Arrays.asList("付款方式：", Detaildata.getString("Payment")));

                htmlData.add(Arrays.asList("Tag", "相关报道"));
                // One row per news item, as ["NewsList", NewsID, NewsTitle, UpdateTime]; the click
                // handler reads the id from index 1.
                for (Integer i = 0; i < RelatedData.length(); i++){
                    JSONObject json = (JSONObject) RelatedData.get(i);
                    List<String> list = Arrays.asList(
                            "NewsList",
                            json.getString("NewsID"),
                            json.getString("NewsTitle"),
                            json.getString("UpdateTime")
                    );
                    htmlData.add(list);
                }

                htmlData.add(Arrays.asList("Tag", "详细资料"));
                // Html.fromHtml then toString turns the HTML fields into plain text with the tags
                // removed.
                htmlData.add(Arrays.asList("项目介绍：", Html.fromHtml(Detaildata.getString("Readme")).toString()));
                htmlData.add(Arrays.asList("社区配套：", Html.fromHtml(Detaildata.getString("Community")).toString()));
                htmlData.add(Arrays.asList("周边配套：", Html.fromHtml(Detaildata.getString("Peripheral")).toString()));
                htmlData.add(Arrays.asList("Tag", "户型资料"));
                for (Integer i = 0; i < HuxingData.length(); i++){
                    JSONObject json = (JSONObject) HuxingData.get(i);
                    // Two values are joined per line: Project "A", FloorNum "3", Huxing "B",
                    // BuildArea "90" give ["HuxingList", id, "A 3", "B 90"].
                    List<String> list = Arrays.asList(
                        "HuxingList",
                        json.getString("HuxingID"),
                        json.getString("Project") + " " + json.getString("FloorNum"),
                        json.getString("Huxing") + " " + json.getString("BuildArea")
                    );
                    htmlData.add(list);
                }

            } catch (Exception e) {
                // Any failure stops adding rows at that point, but the views below are still bound
                // with the rows already added.
                e.printStackTrace();
                showToast("获取数据失败！");
            }


            // runOnUiThread runs the block at once when called on the UI thread, as it is from
            // onCreate on a cache hit.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Declared final so the dialog listeners below can capture it.
                        final String NetPhone = Detaildata.getString("NetPhone");

                        TextView project_detail_navbar_project_name = (TextView) findViewById(R.id.project_detail_navbar_project_name);
                        project_detail_navbar_project_name.setText(Detaildata.getString("Project"));


                        TextView project_detail_tel = (TextView) findViewById(R.id.project_detail_tel);
                        project_detail_tel.setText(NetPhone);

                        ImageView project_detail_btn_tel = (ImageView) findViewById(R.id.project_detail_btn_tel);
                        project_detail_btn_tel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AlertDialog.Builder(ProjectDetailActivity.this)
                                        .setTitle("拨打电话")
                                        .setMessage("确定要拨打电话：\r\n\r\n" + NetPhone)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialoginterface, int i) {
                                                System.out.println("make call:" + NetPhone);
                                                // ACTION_CALL dials without a further prompt, which
                                                // is why the dialog asks first. Each hyphen becomes
                                                // five commas, which dialers treat as pauses:
                                                // "12-34" becomes "tel:12,,,,,34".
                                                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + NetPhone.replace("-", ",,,,,"))));
                                            }
                                        })
                                        .setNegativeButton("取消",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).show();
                            }
                        });


                        mListView = (ListView) findViewById(R.id.project_detail_list_view);
                        ProjectDetailAdapter adapter = new ProjectDetailAdapter(ProjectDetailActivity.this, Detaildata, htmlData);
                        mListView.setAdapter(adapter);

                        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The position is used directly as an index into htmlData, so the
                                // row order built above is what maps a tap to its data.
                                if (htmlData.get(position).get(0).equals("NewsList")) {
                                    String NewsID = htmlData.get(position).get(1);
                                    // Stays 0 when the id is not in RelateDataArray, for example
                                    // when it is empty, so the first item is passed as the index.
                                    Integer NewsIndexInArray = 0;
                                    for (Integer x = 0; x < RelateDataArray.size(); x++ ) {
                                        if (NewsID.equals(RelateDataArray.get(x).get("NewsID"))) {
                                            NewsIndexInArray = x;
                                            break;
                                        }
                                    }
                                    Intent intent = new Intent(ProjectDetailActivity.this, NewsDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("NewsID", NewsID);
                                    bundle.putInt("Index", NewsIndexInArray);
                                    bundle.putSerializable("data", RelateDataArray);
                                    bundle.putInt("IndexRevise", 0);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } else if (htmlData.get(position).get(0).equals("HuxingList")) {
                                    String HuxingID = htmlData.get(position).get(1);
                                    HashMap<String, String> hashMap = new HashMap<String, String>();
                                    try {
                                        // Every entry is checked and none ends the loop early, so
                                        // with duplicate ids the last match's fields are kept.
                                        for(int i = 0; i < HuxingData.length(); i ++){
                                            JSONObject json = (JSONObject) HuxingData.get(i);
                                            if (json.getString("HuxingID").equals(HuxingID) ) {
                                                hashMap.put("HuxingID",json.getString("HuxingID"));
                                                hashMap.put("Huxing",json.getString("Huxing"));
                                                hashMap.put("FloorNum",json.getString("FloorNum"));
                                                hashMap.put("BuildArea", json.getString("BuildArea"));
                                                hashMap.put("Img",json.getString("Img"));
                                                hashMap.put("Project",json.getString("Project"));
                                                hashMap.put("ProjectID",json.getString("ProjectID"));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // An empty map means no entry matched, or a read failed before
                                    // the first field was copied; the floor-plan screen is opened
                                    // only with data.
                                    if (hashMap.size() == 0) {
                                        showToast("户型资料读取错误！");
                                    } else {
                                        Intent intent = new Intent(ProjectDetailActivity.this, HuxingActivity.class);
                                        intent.putExtra("HuxingID", HuxingID);
                                        intent.putExtra("ListData", hashMap);
                                        startActivity(intent);

                                    }
                                }
                            }
                        });





                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

    }

    /**
     * Assigned in onCreate before their listeners are set; the favorite listener reads
     * project_detail_btn_fav when clicked.
     */
    ImageView project_detail_btn_back;
    ImageView project_detail_btn_fav;
    /**
     * Opened in onCreate and shared with the favorite click listener, which reads and edits the
     * same file.
     */
    private SharedPreferences sharedPreferences;
}
