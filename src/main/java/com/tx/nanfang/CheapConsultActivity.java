/*
 * Collects a name, a phone number and a question about the item whose ID arrives in the "CheapID"
 * intent extra, and sends them to the server as a GET request. On submit, the three fields are
 * read, URL-encoded and checked for emptiness. If any field is empty, a prompt toast appears and
 * nothing is sent. Otherwise the values and the device ID are substituted into a URL template and
 * queued on the shared Volley queue. The JSON reply supplies a message shown as a long toast, and
 * the screen closes only when the reply's "Re" field is "1". Network errors show a short failure
 * toast and keep the form open for another attempt.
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

public class CheapConsultActivity extends BaseActivity
{
	private String CheapID;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheap_consult);
        
        // Set by CheapDetailActivity's consult button and inserted into the request URL as given,
        // without encoding.
        CheapID = getIntent().getStringExtra("CheapID");
        
        //事件绑定
        ImageView back = (ImageView)findViewById(R.id.cheap_consult_btn_back);
        back.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
        		finish();
        	}
    });
	        
        Button btn_submit = (Button)findViewById(R.id.cheap_consult_btn_submit);
        btn_submit.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
                TextView btn_submit_text_name = (TextView)findViewById(R.id.cheap_consult_text_name);
                TextView btn_submit_text_tel = (TextView)findViewById(R.id.cheap_consult_text_tel);
                TextView btn_submit_text_content = (TextView)findViewById(R.id.cheap_consult_text_content);
                
                String name = btn_submit_text_name.getText().toString();
                String tel = btn_submit_text_tel.getText().toString();
                String content = btn_submit_text_content.getText().toString();
                
                try {
				// Encoding runs before the emptiness check; an empty field stays empty after
				// encoding, so the check below still catches it, while for example "a b" becomes
				// "a+b".
				name = URLEncoder.encode(name,"UTF-8");
				tel = URLEncoder.encode(tel,"UTF-8");
				content = URLEncoder.encode(content,"UTF-8");
                } 
                catch (Exception e) {
				e.printStackTrace();
                }
                
                // All three fields are required; a blank form never reaches the network.
                if(name.length() != 0 && tel.length() != 0 && content.length() != 0 ){
                    JsonObjectRequest jsonObjectRequest=null;
                    
                    //JsonObjectRequest get请求
                    RequestQueue requestQueue = GlobalConst.getRequestQueue(CheapConsultActivity.this);
                    // The user values are already encoded, so any literal braces in them become
                    // %7B and %7D and cannot match a later placeholder during the chained
                    // replaces.
                    String url = "http://www.house-portal.example/API/Android/?Module=Cheap&T=Consult&ID={id}&Name={name}&Tel={tel}&DevID={devid}&Content={content}&from=iphone"
            	    .replace("{id}", CheapID)
            	    .replace("{devid}", GlobalConst.DEVICE_ID)
            	    .replace("{name}", name)
            	    .replace("{tel}", tel)
            	    .replace("{content}", content);
                    
                    //新建一个请求
                    jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                	(new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                        	// getString throws JSONException if "ReMSG" is absent, which skips
                        	// both the toast and the close check below.
                        	String ReMSG = response.getString("ReMSG");
                        	
                        	showLongToast(ReMSG);
                        	String SubmitSuc = response.getString("Re");
                        	// Compared as a string, so "Re" must be exactly "1"; any other value
                        	// leaves the form open.
                        	if(SubmitSuc.equals("1")) {
                        		finish();
                        	}
                            } catch (JSONException e) {
                		e.printStackTrace();
                            }
                        }
                	}), (new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                	// Any Volley failure lands here; the typed fields are kept so the user can
                	// resubmit.
                	showToast("获取数据失败！");
                    }
                		})
                	);
                    // Volley delivers both listeners on the main thread, which is why they can
                    // show toasts and call finish directly.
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
