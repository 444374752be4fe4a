/*
 * Shows a back button and a WebView, fetches the about JSON with Volley on the shared queue and
 * loads its Content field as HTML. The loading indicator is shown before the request and hidden in
 * both the success and error callbacks, which Volley runs on the main thread.
 */
package com.tx.nanfang;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.global.GlobalConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于我们: shows the Content (HTML) that the server gives for the about request.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ImageView btn_back = (ImageView) findViewById(R.id.about_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final WebView webView = (WebView) findViewById(R.id.about_web_view);
		// Sets the charset used for pages that declare none.
		webView.getSettings().setDefaultTextEncodingName("utf-8");

		showLoading();
		RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, GlobalConst.API_URL_ABOUT, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						hideLoading();
						try {
							// A response without Content only prints the exception, leaving the
							// page empty with the indicator already hidden.
							webView.loadDataWithBaseURL(null, response.getString("Content"), "text/html", "utf-8", null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						showToast("获取数据失败！");
					}
				});
		requestQueue.add(jsonObjectRequest);
	}
}
