/*
 * Requests a loan calculation and lists the result. The "param" query string from the settings
 * screen is appended to a GET URL, and the "ReData" object in the reply is turned into label/value
 * rows. Those rows are shown through SettingsCalcuatorDetailAdapter, where a first value of "-"
 * marks a section header.
 */
package com.tx.nanfang;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SettingsCalcuatorDetailActivity extends BaseActivity {

    private ListView mListview;
    private String param;

    /**
     * Each row holds two strings. A header row is "-" followed by its title; a data row is a label
     * followed by its value. Monthly lines are stored whole in the first slot with an empty second
     * slot.
     */
    private ArrayList<List<String>> data = new ArrayList<List<String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_calcuator_detail);
        param = this.getIntent().getStringExtra("param");

        ImageView btn_back = (ImageView)findViewById(R.id.settings_calcuator_detail_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListview = (ListView)findViewById(R.id.settings_calcuator_detail_list_view);
        loadCalcuatorData();
    }

    private void loadCalcuatorData() {
        showLoading();
        RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
        // param begins with "&", so it joins the query that already ends in "Sub=1".
        String Url = "http://www.calc-service.example/API/Android/?Module=Calculator&Type=PostData&Sub=1"+param;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject json = response.getJSONObject("ReData");

                            data.add(Arrays.asList("-", "还款信息"));
                            data.add(Arrays.asList("还款总数", json.getString("RepayAmount")));
                            data.add(Arrays.asList("支付利息", json.getString("Interest")));
                            data.add(Arrays.asList("贷款月数", json.getString("Month")));
                            data.add(Arrays.asList("贷款总额", json.getString("LoanLoan")));

                            data.add(Arrays.asList("-", "每月还款"));
                            // One row per line of MonthRepay. For example, "a\nb" yields the rows
                            // ("a", "") and ("b", "").
                            String[] MonthRepay = json.getString("MonthRepay").split("\n");
                            for(String s : MonthRepay) {
                                data.add(Arrays.asList(s, ""));
                            }

                            initView();
                            hideLoading();
                        } catch ( Exception e) {
                            e.printStackTrace();
                            showToast("计算错误，请输入正确数据！");
                            hideLoading();
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast("获取数据失败！");
                hideLoading();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    private void initView() {
        SettingsCalcuatorDetailAdapter adapter = new SettingsCalcuatorDetailAdapter(this, data);
        mListview.setAdapter(adapter);
    }
}
