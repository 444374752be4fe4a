/*
 * Submits a form for the item in the "CheapID" extra. The form carries the user's own name and
 * phone (sent as Eliter and EliterTel), a second person's name and phone (sent as Name and Tel), a
 * price and a remark. The four name and phone fields are required, while price and remark may be
 * empty. All six values are URL-encoded and placed into a GET URL together with the device ID and
 * fixed zero coordinates, then queued on the shared Volley queue. The reply's message is shown as
 * a long toast, and the screen closes only when "Re" is "1"; a network error shows a failure toast
 * and keeps the form.
 */
package com.tx.nanfang;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.global.GlobalConst;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CheapEliteActivity extends BaseActivity
{
	private String CheapID;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheap_elite);
        
        // Supplied by the cheapElite bridge method in CheapDetailActivity; substituted into the
        // URL without encoding.
        CheapID = getIntent().getStringExtra("CheapID");
        
        //事件绑定
        ImageView cheap_elite_btn_back = (ImageView)findViewById(R.id.cheap_elite_btn_back);
        cheap_elite_btn_back.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
        		finish();
        	}
    	});
        
        Button cheap_elite_btn_submit = (Button)findViewById(R.id.cheap_elite_btn_submit);
        cheap_elite_btn_submit.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
                TextView cheap_elite_text_myname = (TextView)findViewById(R.id.cheap_elite_text_myname);
                TextView cheap_elite_text_mytel = (TextView)findViewById(R.id.cheap_elite_text_mytel);
                TextView cheap_elite_text_fname = (TextView)findViewById(R.id.cheap_elite_text_fname);
                TextView cheap_elite_text_ftel = (TextView)findViewById(R.id.cheap_elite_text_ftel);
                TextView cheap_elite_price = (TextView)findViewById(R.id.cheap_elite_price);
                TextView cheap_elite_text_remark = (TextView)findViewById(R.id.cheap_elite_text_remark);
                
                String myname = cheap_elite_text_myname.getText().toString();
                String mytel = cheap_elite_text_mytel.getText().toString();
                String fname = cheap_elite_text_fname.getText().toString();
                String ftel = cheap_elite_text_ftel.getText().toString();
                String price = cheap_elite_price.getText().toString();
                String remark = cheap_elite_text_remark.getText().toString();
                
                try {
				// Encoded before the required-field check; empty input stays empty, so the check
				// still works, and "a b" is sent as "a+b".
				myname = URLEncoder.encode(myname,"UTF-8");
				mytel = URLEncoder.encode(mytel,"UTF-8");
				fname = URLEncoder.encode(fname,"UTF-8");
				ftel = URLEncoder.encode(ftel,"UTF-8");
				price = URLEncoder.encode(price,"UTF-8");
				remark = URLEncoder.encode(remark,"UTF-8");
                } 
                catch (Exception e) {
    				e.printStackTrace();
                }
                
                // Price and remark are not checked, so empty ones go out as empty parameters, e.g.
                // "TotalPrice=&Remark=".
                if( myname.length() != 0 && mytel.length() != 0 && fname.length() != 0 && ftel.length() != 0 ){
                    JsonObjectRequest jsonObjectRequest=null;
                    
                    //JsonObjectRequest get请求
                    RequestQueue requestQueue = GlobalConst.getRequestQueue(CheapEliteActivity.this);
                    // Encoded user values cannot contain literal braces, so no value can be
                    // mistaken for a later placeholder in the replace chain.
                    String url = "http://www.house-portal.example/API/Android/?Module=Cheap&T=Elite&ID={id}&Eliter={eliter}&EliterTel={elitertel}&Name={name}&Tel={tel}&TotalPrice={totalprice}&Remark={remark}&DevID={devid}&Long={long}&Lat={lat}"
                	    .replace("{id}", CheapID)
                	    .replace("{devid}", GlobalConst.DEVICE_ID)
                	    .replace("{eliter}", myname)
                	    .replace("{elitertel}", mytel)
                	    .replace("{name}", fname)
                	    .replace("{tel}", ftel)
                	    .replace("{totalprice}", price)
                	    .replace("{remark}", remark)
                	    .replace("{long}", "0")
                	    .replace("{lat}", "0");
                    
                    //新建一个请求
                    jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                	(new Response.Listener<JSONObject>() {
	                    @Override
	                    public void onResponse(JSONObject response) {
	                        try {
	                    	// A missing "ReMSG" throws, skipping the toast and the close check.
	                    	String ReMSG = response.getString("ReMSG");
	                    	
	                    	showLongToast(ReMSG);
	                    	
	                    	String SubmitSuc = response.getString("Re");
	                    	// Only an exact "1" closes the screen; any other reply leaves the
	                    	// entries in place for correction.
	                    	if(SubmitSuc.equals("1")) {
	                    		finish();
	                    	}
	                        } 
	                        catch (JSONException e) {
	            		e.printStackTrace();
	                        }
	                    }
	            	}), (new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                		// Fired for any Volley failure, including timeouts and non-JSON replies.
                		showToast("获取数据失败！");
                    }
                		})
                	);
                    // Callbacks arrive on the main thread, so the toast and finish calls in the
                    // listeners touch the UI directly.
                    requestQueue.add(jsonObjectRequest); 
                }
                else
                {
                	showToast("请填写完整资料！");
                }
        	}
    });
    }
}
