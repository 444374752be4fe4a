/*
 * Lets the user set up a loan calculation and hands the choices to
 * SettingsCalcuatorDetailActivity. Rate and installment data come from the cache under
 * "CALCULATOR_DATA", or from a GET request that is parsed and then cached. initView then binds a
 * fixed 30-entry term spinner and a rate spinner built from RateData. The radio buttons, spinners
 * and changeRateCurrent share the selectYear, selectRate and selectCategory fields, which decide
 * the rate label shown and the query string the start button builds. RateData must be loaded
 * before the label or the query string can be produced, so both are guarded by null checks on it.
 */
package com.tx.nanfang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.extras.ACache;
import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCalcuatorActivity extends BaseActivity {

    /**
     * Holds the parsed server data across launches under the key "CALCULATOR_DATA"; while the
     * cache returns it, getCalculatorData makes no network request.
     */
    private ACache cache;

    /**
     * Maps "InstallmentData" and "RateData" to lists of string maps. It starts empty so that the
     * null checks on "RateData" fail until loading finishes; getCalculatorData replaces the whole
     * map.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> CalculatorData = new HashMap<String, ArrayList<HashMap<String, String>>>();

    /**
     * list_6 is visible for categories 1 and 3 and list_7 for categories 2 and 3, matching the
     * category radio buttons below.
     */
    LinearLayout settings_calcuator_list_6;
    LinearLayout settings_calcuator_list_7;
    /**
     * Button 0 checked sends ReType=1, otherwise ReType=2; buttons 10, 11 and 12 set
     * selectCategory to 1, 2 and 3.
     */
    RadioButton settings_calcuator_radio_button_0;
    RadioButton settings_calcuator_radio_button_1;
    RadioButton settings_calcuator_radio_button_10;
    RadioButton settings_calcuator_radio_button_11;
    RadioButton settings_calcuator_radio_button_12;
    Button settings_calcuator_btn_start;
    TextView settings_calcuator_rate_selected;
    EditText settings_calcuator_text_price_1;
    EditText settings_calcuator_text_price_2;

    /**
     * Index i holds the label for i+1 years, so a term spinner position plus one gives selectYear.
     */
    ArrayList<String> YearArray = new ArrayList<>();
    /**
     * One "Alert" text per RateData entry, in RateData order, so a rate spinner position is also a
     * RateData index.
     */
    ArrayList<String> RateArray = new ArrayList<>();

    /**
     * selectYear ranges from 1 to 30 and picks the "1" or "2" rate fields; selectRate indexes
     * RateData; selectCategory is 1, 2 or 3.
     */
    private Integer selectYear = 1;
    private Integer selectRate = 0;
    private Integer selectCategory = 1;
    /**
     * Set by changeRateCurrent from the current rate entry. selectLoanAmount2 is only written for
     * category 3 and otherwise keeps its earlier value.
     */
    private String selectLoanAmount1 = "";
    private String selectLoanAmount2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_calcuator);

        cache = ACache.get(this);

        ImageView btn_back = (ImageView)findViewById(R.id.settings_calcuator_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        settings_calcuator_rate_selected = (TextView)findViewById(R.id.settings_calcuator_rate_selected);

        settings_calcuator_list_6 = (LinearLayout)findViewById(R.id.settings_calcuator_list_6);
        settings_calcuator_list_7 = (LinearLayout)findViewById(R.id.settings_calcuator_list_7);
        // Hidden at start to match the default category 1, where only list_6 is shown.
        settings_calcuator_list_7.setVisibility(View.GONE);

        settings_calcuator_radio_button_0 = (RadioButton)findViewById(R.id.settings_calcuator_radio_button_0);
        settings_calcuator_radio_button_1 = (RadioButton)findViewById(R.id.settings_calcuator_radio_button_1);
        settings_calcuator_radio_button_10 = (RadioButton)findViewById(R.id.settings_calcuator_radio_button_10);
        settings_calcuator_text_price_1 = (EditText)findViewById(R.id.settings_calcuator_text_price_1);
        settings_calcuator_text_price_2 = (EditText)findViewById(R.id.settings_calcuator_text_price_2);
        settings_calcuator_radio_button_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings_calcuator_list_6.setVisibility(View.VISIBLE);
                settings_calcuator_list_7.setVisibility(View.GONE);
                selectCategory = 1;
                // Refreshes the label for the new category; it returns early if the data has not
                // arrived yet.
                changeRateCurrent();
            }
        });


        settings_calcuator_radio_button_11 = (RadioButton)findViewById(R.id.settings_calcuator_radio_button_11);
        settings_calcuator_radio_button_11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings_calcuator_list_6.setVisibility(View.GONE);
                settings_calcuator_list_7.setVisibility(View.VISIBLE);
                selectCategory = 2;
                changeRateCurrent();
            }
        });

        settings_calcuator_radio_button_12 = (RadioButton)findViewById(R.id.settings_calcuator_radio_button_12);
        settings_calcuator_radio_button_12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings_calcuator_list_6.setVisibility(View.VISIBLE);
                settings_calcuator_list_7.setVisibility(View.VISIBLE);
                selectCategory = 3;
                changeRateCurrent();
            }
        });

        settings_calcuator_btn_start = (Button)findViewById(R.id.settings_calcuator_btn_start);
        settings_calcuator_btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No rate data (its request failed or has not answered): nothing to send.
                if(CalculatorData.get("RateData") == null) {
                    showToast("获取数据失败！");
                    return;
                }
                // The string starts with "&" because the detail screen appends it to a URL that
                // already has a query. For example, with button 0 checked, category 1, a 10-year
                // term and an amount of 100 typed, it becomes
                // "&ReType=1&LoanType=1&Installment=10&LoanRate=" + RateID + "&LoanAmount1=100".
                // Values are appended as typed, without URL encoding.
                String param = "&ReType=" + (settings_calcuator_radio_button_0.isChecked() ? "1" : "2");
                param+="&LoanType="+String.valueOf(selectCategory);
                param+="&Installment="+String.valueOf(selectYear);
                // selectRate comes straight from the rate spinner position, which lines up with
                // RateData because RateArray was built in the same order.
                param+="&LoanRate="+ CalculatorData.get("RateData").get(selectRate).get("RateID");

                // The category decides which amount fields must be non-empty. Category 2 sends
                // field 2 as LoanAmount1, and category 3 sends both fields as LoanAmount1 and
                // LoanAmount2.
                if(selectCategory == 1) {
                    if(settings_calcuator_text_price_1.getText().toString().length() == 0) {
                        showToast("商业贷款金额没有填写！");
                        return;
                    }else{
                        param+="&LoanAmount1="+settings_calcuator_text_price_1.getText().toString();
                    }
                }else if(selectCategory == 2) {
                    if(settings_calcuator_text_price_2.getText().toString().length() == 0) {
                        showToast("公积金贷款金额没有填写！");
                        return;
                    }else{
                        param+="&LoanAmount1="+settings_calcuator_text_price_2.getText().toString();
                    }
                }else{
                    if(settings_calcuator_text_price_1.getText().toString().length() == 0 || settings_calcuator_text_price_2.getText().toString().length() == 0) {
                        showToast("请填写完整的商业贷款金额和公积金贷款金额！");
                        return;
                    }else{
                        param+="&LoanAmount1="+settings_calcuator_text_price_1.getText().toString();
                        param+="&LoanAmount2="+settings_calcuator_text_price_2.getText().toString();
                    }
                }

                Intent intent = new Intent(SettingsCalcuatorActivity.this,SettingsCalcuatorDetailActivity.class);
                intent.putExtra("param",param);
                startActivity(intent);
            }
        });

        // Builds the 30 term labels. For example, i = 20 gives "20年 （240期）". This runs before
        // getCalculatorData because the cached path calls initView at once, and initView binds
        // YearArray.
        for(Integer i=1;i<=30;i++) {
            YearArray.add(i + "年 （"+i*12+"期）");
        }

        getCalculatorData();
    }

    /**
     * Shows the loading indicator, then either uses the cached map or fetches and parses the
     * server data. Both paths end in initView on success; the indicator is hidden in initView or
     * in the failure branches.
     */
    private void getCalculatorData() {
        showLoading();

        // The cache returns null when nothing is stored, which selects the request path; the
        // stored object is cast back to the same map type it was put in as.
        CalculatorData = (HashMap<String, ArrayList<HashMap<String, String>>>)cache.getAsObject("CALCULATOR_DATA");
        if(CalculatorData==null) {
            // A fresh empty map keeps "RateData" absent until the response fills it, so the start
            // button and changeRateCurrent stay inert while the request is pending.
            CalculatorData = new HashMap<String, ArrayList<HashMap<String, String>>>();
            RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
            String Url = "http://www.calc-service.example/API/Android/?Module=Calculator&Type=GetData";
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Any missing field makes getString throw. The partial map is then
                            // neither cached nor shown, initView does not run, and the failure is
                            // shown as for a failed request.
                            try {
                                // Each installment entry keeps its ID, Year and Name as strings
                                // under "InstallmentData".
                                JSONArray InstallmentData = response.getJSONArray("InstallmentData");
                                ArrayList<HashMap<String, String>> installmentList = new ArrayList<HashMap<String, String>>();
                                for(Integer i=0;i<InstallmentData.length();i++) {
                                    HashMap<String, String> m = new HashMap<String, String>();
                                    JSONObject json = (JSONObject) InstallmentData.get(i);
                                    m.put("ID",json.getString("ID"));
                                    m.put("Year",json.getString("Year"));
                                    m.put("Name",json.getString("Name"));
                                    installmentList.add(m);
                                }
                                CalculatorData.put("InstallmentData",installmentList);

                                // The order of this array becomes the order of the rate spinner
                                // and of RateArray.
                                JSONArray RateData = response.getJSONArray("RateData");
                                ArrayList<HashMap<String, String>> rateList = new ArrayList<HashMap<String, String>>();
                                for(Integer i=0;i<RateData.length();i++) {
                                    HashMap<String, String> m = new HashMap<String, String>();
                                    JSONObject json = (JSONObject) RateData.get(i);
                                    m.put("ccTips2",json.getString("ccTips2"));
                                    m.put("PAFTips1",json.getString("PAFTips1"));
                                    m.put("PAF2",json.getString("PAF2"));
                                    m.put("PAF1",json.getString("PAF1"));
                                    m.put("CommercialCredit1",json.getString("CommercialCredit1"));
                                    m.put("CommercialCredit2",json.getString("CommercialCredit2"));
                                    m.put("ccTips1",json.getString("ccTips1"));
                                    m.put("RateID",json.getString("RateID"));
                                    m.put("PAFTips2",json.getString("PAFTips2"));
                                    m.put("Alert",json.getString("Alert"));
                                    rateList.add(m);
                                }
                                CalculatorData.put("RateData",rateList);

                                // Only a fully parsed map reaches the cache, so later launches
                                // skip the request and go straight to initView.
                                cache.put("CALCULATOR_DATA",CalculatorData);
                                initView();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hideLoading();
                                showToast("获取数据失败！");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // CalculatorData stays without "RateData", so pressing start shows the same
                    // failure toast instead of building a request.
                    hideLoading();
                    showToast("获取数据失败！");
                }
            });
            requestQueue.add(jsonObjectRequest);
        }else{
            initView();
        }
    }

    /**
     * Updates the rate label for the current term, category and rate. Terms of 5 years or less use
     * the "1" fields and longer terms use the "2" fields. Category 3 joins both tips with a comma.
     * Does nothing until RateData is loaded; selectRate must be in range.
     */
    private void changeRateCurrent() {
        if(CalculatorData.get("RateData") == null) return;
        // Stays empty when selectCategory is none of 1, 2 or 3, which would clear the label.
        String RateString = ""; //显示的文字
        // For example, selectYear 5 reads ccTips1 and CommercialCredit1 for category 1, while
        // selectYear 6 reads ccTips2 and CommercialCredit2.
        if(selectYear <= 5) {
            if(selectCategory==1) {
                RateString = CalculatorData.get("RateData").get(selectRate).get("ccTips1");
                selectLoanAmount1 = CalculatorData.get("RateData").get(selectRate).get("CommercialCredit1");
            }
            if(selectCategory==2) {
                RateString = CalculatorData.get("RateData").get(selectRate).get("PAFTips1");
                selectLoanAmount1 = CalculatorData.get("RateData").get(selectRate).get("PAF1");
            }
            if(selectCategory==3) {
                RateString = CalculatorData.get("RateData").get(selectRate).get("ccTips1")+","+CalculatorData.get("RateData").get(selectRate).get("PAFTips1");
                selectLoanAmount1 = CalculatorData.get("RateData").get(selectRate).get("CommercialCredit1");
                selectLoanAmount2 = CalculatorData.get("RateData").get(selectRate).get("PAF1");
            }
        }else {
            if(selectCategory==1) {
                RateString = CalculatorData.get("RateData").get(selectRate).get("ccTips2");
                selectLoanAmount1 = CalculatorData.get("RateData").get(selectRate).get("CommercialCredit2");
            }
            if(selectCategory==2) {
                RateString = CalculatorData.get("RateData").get(selectRate).get("PAFTips2");
                selectLoanAmount1 = CalculatorData.get("RateData").get(selectRate).get("PAF2");
            }
            if(selectCategory==3) {
                RateString = CalculatorData.get("RateData").get(selectRate).get("ccTips2")+","+CalculatorData.get("RateData").get(selectRate).get("PAFTips2");
                selectLoanAmount1 = CalculatorData.get("RateData").get(selectRate).get("CommercialCredit2");
                selectLoanAmount2 = CalculatorData.get("RateData").get(selectRate).get("PAF2");
            }
        }
        settings_calcuator_rate_selected.setText(RateString);
    }

    /**
     * Requires "RateData" to be present. RateArray is appended to, not cleared, and each
     * getCalculatorData call reaches this method at most once.
     */
    private void initView() {
        for(Integer i=0;i< CalculatorData.get("RateData").size();i++) {
            RateArray.add(CalculatorData.get("RateData").get(i).get("Alert"));
        }
        // The loading indicator is hidden here once the data is available, or where loading failed.
        hideLoading();

        Spinner spinner_year = (Spinner)findViewById(R.id.settings_calcuator_spinner_year);
        ArrayAdapter<String> adapter_spinner_year = new ArrayAdapter<String>(this,R.layout.settings_calcuator_spinner_item, YearArray);
        adapter_spinner_year.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_year.setAdapter(adapter_spinner_year);
        spinner_year.setVisibility(View.VISIBLE);
        // The spinner also reports its initial selection, position 0, which sets selectYear to 1
        // and refreshes the label.
        spinner_year.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                // For example, position 9 is the "10年 （120期）" entry, so selectYear becomes 10.
                selectYear = position+1;
                changeRateCurrent();
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner spineer_rate = (Spinner)findViewById(R.id.settings_calcuator_spineer_rate);
        ArrayAdapter<String> adapter_spinner_rate = new ArrayAdapter<String>(this,R.layout.settings_calcuator_spinner_item, RateArray);
        adapter_spinner_rate.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spineer_rate.setAdapter(adapter_spinner_rate);
        spineer_rate.setVisibility(View.VISIBLE);
        spineer_rate.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                // No offset is needed because RateArray position i is RateData entry i.
                selectRate = position;
                changeRateCurrent();
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Shows the label for the defaults (year 1, rate 0, category 1) without waiting for a
        // spinner callback.
        changeRateCurrent();
    }
}
