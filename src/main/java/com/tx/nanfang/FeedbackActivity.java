/*
 * On submit, reads the content and phone fields, URL-encodes both and sends them with
 * GlobalConst.DEVICE_ID as query parameters of a GET to the feedback API. An empty field stops the
 * request and shows a toast, and a network error shows a generic failure toast. The server's
 * message is shown as a long toast whatever Re is.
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

/**
 * 意见或建议: sends the content and phone number with the device id, shows the server's ReMSG and
 * closes when Re is 1.
 */
public class FeedbackActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		ImageView back = (ImageView)findViewById(R.id.feedback_btn_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btn_submit = (Button)findViewById(R.id.feedback_btn_submit);
		btn_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read at click time, so the latest text is sent.
				TextView text_content = (TextView)findViewById(R.id.feedback_text_content);
				TextView text_tel = (TextView)findViewById(R.id.feedback_text_tel);

				String content = text_content.getText().toString();
				String tel = text_tel.getText().toString();

				try {
					// Encoding before substitution keeps spaces, & and = in user text from
					// breaking the query; for example "a b&c" becomes a+b%26c.
					content = URLEncoder.encode(content,"UTF-8");
					tel = URLEncoder.encode(tel,"UTF-8");
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// Checked after encoding, but an empty field stays empty when encoded, so the test
				// matches the raw text.
				if(content.length() != 0 && tel.length() != 0) {
					RequestQueue requestQueue = GlobalConst.getRequestQueue(FeedbackActivity.this);
					// Each placeholder is replaced literally; encoded values hold no braces, so
					// one substitution cannot create another placeholder.
					String url = (GlobalConst.API_URL_FEED_BACK + "?Content={content}&Tel={tel}&DevID={devid}")
						.replace("{content}", content)
						.replace("{tel}", tel)
						.replace("{devid}", GlobalConst.DEVICE_ID);

					JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									showLongToast(response.getString("ReMSG"));
									// getString turns a numeric Re of 1 into "1" as well, so
									// either form closes the screen; any other value keeps the
									// form open for another try.
									if(response.getString("Re").equals("1")) {
										finish();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showToast("获取数据失败！");
							}
						});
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
