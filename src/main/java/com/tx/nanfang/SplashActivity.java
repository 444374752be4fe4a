/*
 * Starts the app behind a full-screen splash. It derives a device id, creates the cache folder,
 * configures analytics and loads the news class list into GlobalConst. The list comes from the
 * ACache entry "NEWS_CLASS"; when that entry is absent, a Volley request fetches it and caches its
 * "ArrDate" array. Every outcome, including failures, ends in startMainActivity, which opens
 * MainTabActivity after a delay and finishes this screen. Separately, onStart schedules the splash
 * image, which is either read from the cache under "SPLASH_IMAGE" or requested with the screen
 * size.
 */
package com.tx.nanfang;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.extras.ACache;
import com.tx.extras.DeviceUuidFactory;
import com.tx.global.GlobalConst;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

	private ImageView splash_img;
	ACache cache;
	String splashImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		splash_img = (ImageView) findViewById(R.id.splash_img);

		//生成设备UUID，用于后续调取
		DeviceUuidFactory uuidFactory = new DeviceUuidFactory(this);
		String uuid = uuidFactory.getDeviceUuid().toString();
		// The global device id holds the MD5 helper's output for the UUID string, not the UUID
		// itself.
		GlobalConst.DEVICE_ID = GlobalConst.MD5(uuid);

		//创建缓存目录
		GlobalConst.cacheFolderCreate();

		//获取ACache缓存实例
		cache = ACache.get(this);

		//友盟统计设置
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.enableEncrypt(true);

		// A cached array skips the network entirely, so the classes are not fetched again while
		// the cache entry exists.
		JSONArray json = cache.getAsJSONArray("NEWS_CLASS");
		if (json == null) {
			RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
					"http://www.portal.example/API/Android/?Type=GetNewsClass", null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								JSONArray json = response.getJSONArray("ArrDate");
								cache.put("NEWS_CLASS", json);
								GlobalConst.NEWS_CLASS = json;
								// startMainActivity creates a Handler on the current thread's
								// looper, so it is routed through the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startMainActivity();
									}
								});

							} catch (JSONException e) {
								showLongToast(e.getMessage());
								e.printStackTrace();
								// A malformed response still moves on, with an empty class list in
								// place of the missing one.
								GlobalConst.NEWS_CLASS = new JSONArray();
								startMainActivity();
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showToast("获取数据失败！");
					// Without classes the main screen still opens, its news tab empty.
					GlobalConst.NEWS_CLASS = new JSONArray();
					startMainActivity();
				}
			});
			requestQueue.add(jsonObjectRequest);
		} else {
			GlobalConst.NEWS_CLASS = json;
			startMainActivity();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Handler is bound to the main looper because onStart runs there. The image load
		// starts SPLASH_DISPLAY_BASE_LENGHT milliseconds later, and it is scheduled again on every
		// onStart.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				loadSplashImage();
			}
		}, GlobalConst.SPLASH_DISPLAY_BASE_LENGHT);
	}

	private void loadSplashImage() {
		splashImage = cache.getAsString("SPLASH_IMAGE");
		// A cached value shorter than 10 characters is treated as absent and triggers a fresh
		// request.
		if (splashImage == null || splashImage.length() < 10) {
			Integer widthPixels = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			Integer heightPixels = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
			RequestQueue requestQueue = GlobalConst.getRequestQueue(this);
			// The placeholders are filled with the display size in pixels, so a 1080 by 1920
			// screen sends Width=1080&Height=1920.
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
					"http://www.portal.example/API/Android/?Type=Start&Width={width}&Height={height}&DeviceId=Android&Line1Number=&Model=&r=R111111".
					replace("{width}", widthPixels.toString()).
					replace("{height}", heightPixels.toString())
					, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// The "Img" string is cached as given and later passed to the
								// helper that loads a picture from a URL.
								splashImage = response.getString("Img");
								cache.put("SPLASH_IMAGE", splashImage);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setSplashImage();
									}
								});
							} catch (JSONException e) {
								showLongToast("获取启动图片失败！");
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure the splash keeps the image from its layout, and the separate
					// timer still opens the main screen.
					showToast("获取数据失败！");

				}
			});
			requestQueue.add(jsonObjectRequest);
		} else {
			setSplashImage();
		}
	}

	private void setSplashImage() {
		GlobalConst.setImageViewPictureFromUrl(this, splash_img, splashImage);
	}

	private void startMainActivity() {
		// The SPLASH_DISPLAY_LENGHT delay keeps the splash on screen. Finishing the activity
		// removes it from the back stack, so Back does not return here.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent mainIntent = new Intent(SplashActivity.this, MainTabActivity.class);
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
			}
		}, GlobalConst.SPLASH_DISPLAY_LENGHT);
	}
}
