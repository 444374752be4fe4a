/*
 * Form that sends a name, phone number and remark for the item whose ID arrives in the CheapID
 * intent extra. On submit the three inputs are URL-encoded, checked for emptiness, and placed into
 * a GET request to the city portal API along with the device ID and a fixed location of 0,0. The
 * server's ReMSG text is shown to the user, and a Re value of 1 closes the screen.
 */
package com.tx.nanfang;

import android.os.Bundle;
import android.view.View;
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

public class CheapPostActivity extends BaseActivity {
	
	private String CheapID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cheap_post);
		
		CheapID = getIntent().getStringExtra("CheapID");

        ImageView cheap_post_btn_back = (ImageView) findViewById(R.id.cheap_post_btn_back);
        cheap_post_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CheapPostActivity.this.finish();
            }
        });
        
        Button cheap_post_btn_submit = (Button) findViewById(R.id.cheap_post_btn_submit);
        cheap_post_btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    			TextView btn_submit_text_name = (TextView) findViewById(R.id.cheap_post_text_name);
    			TextView btn_submit_text_tel = (TextView) findViewById(R.id.cheap_post_text_tel);
    			TextView cheap_post_text_remark = (TextView) findViewById(R.id.cheap_post_text_remark);
    			
    			String name = btn_submit_text_name.getText().toString();
    			String tel = btn_submit_text_tel.getText().toString();
    			String remark = cheap_post_text_remark.getText().toString();
    			
    			// If encoding throws, the values keep their raw text and the request is still
    			// built from them.
    			try {  
    				name = URLEncoder.encode(name, "UTF-8");  
    				tel = URLEncoder.encode(tel, "UTF-8");  
    				remark = URLEncoder.encode(remark, "UTF-8");  
    			} catch (Exception e) {
    				e.printStackTrace();  
    			}
    			
    			// Encoding leaves an empty string empty, so this check after encoding still
    			// rejects any blank field.
    			if(name.length() != 0 && tel.length() != 0 && remark.length() !=0){
	    			RequestQueue requestQueue = GlobalConst.getRequestQueue(CheapPostActivity.this);
	    	        // Because the user values are encoded first, a brace in them becomes %7B, so
	    	        // text typed into one field cannot be taken for a later placeholder such as
	    	        // {tel}.
	    	        String url = "http://www.cityportal.example/API/Android/?Module=Cheap&T=Post&SubType=1&ID={id}&Name={name}&Tel={tel}&Remark={remark}&DevID={devid}&Long={long}&lat={lat}".
	    	        		replace("{id}", CheapID).
	    	        		replace("{devid}", GlobalConst.DEVICE_ID).
	    	        		replace("{name}", name).
	    	        		replace("{tel}", tel).
	    	        		replace("{remark}", remark).
	    	        		replace("{long}", "0").
	    	        		replace("{lat}", "0");
					JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										showLongToast(response.getString("ReMSG"));
										// Any other Re value keeps the form open so the user can
										// correct it after reading ReMSG.
										if(response.getString("Re").equals("1")){
											CheapPostActivity.this.finish();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError e) {
									showToast("获取数据失败！");
								}
							});
					requestQueue.add(jsonObjectRequest);
    			}else{
    				showToast("请填写完整资料！");
    			}
            }
        });
	}
}
