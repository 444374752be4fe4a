/*
 * Gathers the app's server endpoints and shared process-wide helpers in static members. Each
 * endpoint string is the base API URL plus a query, and brace placeholders such as {id} or {page}
 * are left in for callers to fill. Mutable statics hold device, session and push-token strings
 * along with one lazily created Volley queue that all callers share. The remaining static methods
 * are independent utilities: hashing, phone-number and version checks, map-to-text conversion,
 * image loading, cache folder setup, dp/px conversion and a running-service check.
 */
package com.tx.global;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tx.extras.FileUtils;
import com.tx.extras.ImageDownLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class GlobalConst {

	/**
	 * Starts null, and no method in this class assigns it.
	 */
	public static JSONArray NEWS_CLASS;
	public static final String API_URL = "http://www.realty-portal.example/API/Android/";

	/**
	 * Every URL below shares this prefix, so changing API_URL moves all of them together.
	 */
	public static final String API_URL_WELCOME = API_URL
			+ "?Module=ProgramDesc&PicRatio=1";
	public static final String API_URL_NEWS_TOP_PIC = API_URL
			+ "?Type=TopPic&Module=News";
	/**
	 * The text is not a usable URL until {id} and {page} are replaced.
	 */
	public static final String API_URL_NEWS_LIST = API_URL
			+ "?Type=ListNews&ID={id}&Page={page}";
	public static final String API_URL_NEWS_DETAIL = API_URL
			+ "?Type=Show&Module=News&NewsID={id}";

	public static final String API_URL_NEWS_RELATED = API_URL
			+ "?Type=Related&Modile=News&newsID={id}&Num=5";

	/**
	 * Unlike its siblings, this adds a path segment rather than a query string.
	 */
	public static final String API_URL_FEED_BACK = API_URL + "FeedBack/";

	public static final String API_URL_PROJECT_DISTRICT = API_URL
			+ "?Type=ProjDistrict";

	public static final String API_URL_PROJECT_LIST = API_URL
			+ "?Module=ListProject&Type={type}&Page={page}";

	public static final String API_URL_PROJECT_DETAIL = API_URL
			+ "?Module=Project&ProjectID={id}";

	public static final String API_URL_PROJECT_HUXING = API_URL
			+ "?Module=ListHuxing&ProjID={id}";

	public static final String API_URL_PROJECT_HUXING_DETAIL = API_URL
			+ "?Module=Huxing&HuxingID={id}";

	public static final String API_URL_PROJECT_RELATE = API_URL
			+ "?Type=Show&Module=ProjRelated&ProjID={id}";

	/**
	 * Only {width} and {height} are placeholders; the remaining parameters are fixed.
	 */
	public static final String API_URL_START_PIC = API_URL
			+ "?Type=Start&Width={width}&Height={height}&DeviceId=Android"
			+ "&Line1Number=&Model=&r=R111111";

	public static final String UPDATE_URL = "http://www.realty-portal.example/app/update/app.txt";

	// 项目搜索
	public static final String API_URL_PROJECT_SEARCH = API_URL
			+ "?Module=ProjectSearch&SearchWord={word}";

	// 关于
	public static final String API_URL_ABOUT = API_URL + "?Type=About&OS=1";

	// 直播列表
	public static final String API_URL_LIVE = API_URL + "?Module=Live";

	// 直播详情
	public static final String API_URL_LIVE_DETAIL = API_URL
			+ "?Module=LiveContent&LiveID={id}";

	// 便宜好房列表
	public static final String API_URL_CHEAP_LIST = API_URL
			+ "?Module=Cheap&T=List&Page={page}";
	// 便宜好房详细页
	public static final String API_URL_CHEAP_DETAIL = API_URL
			+ "?Module=Cheap&T=Show&ID={id}";
	// 便宜好房信息提交
	public static final String API_URL_CHEAP_POST = API_URL
			+ "?Module=Cheap&T=Post&SubType=1&ID={id}&Name={name}&Tel={tel}&Remark={remark}&DevID={devid}&Long={long}&lat={lat}";
	// 房源咨询
	public static final String API_URL_CHEAP_CONSULT = API_URL
			+ "?Module=Cheap&T=Consult&ID={id}&Name={name}&Tel={tel}&DevID={devid}&Content={content}&from=iphone";
	// 便宜好房委托
	public static final String API_URL_CHEAP_ELITE = API_URL
			+ "?Module=Cheap&T=Elite&ID={id}&Eliter={eliter}&EliterTel={elitertel}&Name={name}&Tel={tel}&TotalPrice={totalprice}&Remark={remark}&DevID={devid}&Long={long}&Lat={lat}";
	// 便宜好房活动
	public static final String API_URL_CHEAP_AD = API_URL
			+ "?Module=Cheap&T=GetAD";
	// 便宜好房价格区间
	public static final String API_URL_CHEAP_PRICE_RANGE = API_URL
			+ "?Module=Cheap&T=GetPriceRange";

	public static final String API_URL_NFINDEX = API_URL + "?Module=NfIndex";
	// 新房接盘列表
	public static final String API_URL_NFH = API_URL + "?Module=NFH";
	// 新房接盘提交
	public static final String API_URL_NFH_POST = API_URL
			+ "?Module=NFH&T=Post&UserName={username}&Tel={tel}&DevID={devid}";
	// 点点客列表
	public static final String API_URL_CS_LIST = API_URL + "?Module=ListCS&page={page}";
	// 点点客详细页
	public static final String API_URL_CS_DETAIL = API_URL
			+ "?Module=HouseCS&HouseID={id}";
	// 点点客列表条件参数
	public static final String API_URL_CS_LIST_COMM_DATA = API_URL
			+ "?Module=ListCS&T=GetCommData";

	// 列表检索
	public static final String API_URL_CC_SEARCH = API_URL
			+ "?Module={type}&T=Search&Page={page}&{param}";

	// 品好房列表
	public static final String API_URL_CS_CRE_LIST = API_URL
			+ "?Module=CreCS&T=List&Page={page}";
	// 品好房列表参数
	public static final String API_URL_CS_CRE_COMM_DATA = API_URL
			+ "?Module=CreCS&T=GetCommData";
	// 品好房详细页
	public static final String API_URL_CS_CER_SHOW = API_URL
			+ "?Module=CreCS&T=Show&ID={id}";
	// 点点租列表
	public static final String API_URL_CZ_LIST = API_URL + "?Module=ListCZ&page={page}";
	// 点点租详细页
	public static final String API_URL_CZ_DETAIL = API_URL
			+ "?Module=HouseCZ&HouseID={id}";
	// 点点租参数
	public static final String API_URL_CZ_LIST_COMM_DATA = API_URL
			+ "?Module=ListCZ&T=GetCommData";
	// 点点租品好列表
	public static final String API_URL_CZ_CRE_LIST = API_URL
			+ "?Module=CreCZ&T=List&Page={page}";
	// 点点租品好列表条件参数
	public static final String API_URL_CZ_CRE_COMM_DATA = API_URL
			+ "?Module=CreCZ&T=GetCommData";
	// 点点租品好详细页
	public static final String API_URL_CZ_CRE_SHOW = API_URL
			+ "?Module=CreCZ&T=Show&ID={id}";
	// 品新房列表
	public static final String API_URL_CRE_LIST = API_URL
			+ "?Module=CreNew&T=List&Page={page}";
	// 品新房详细页
	public static final String API_URL_CRE_DETAIL = API_URL
			+ "?Module=CreNew&T=Show&ID={id}";
	public static final String API_URL_HOT_KEY = API_URL + "?Module=HotKey";

	public static final String API_URL_NEWS_CLASS = API_URL
			+ "?Type=GetNewsClass";
	// 计算器数据
	public static final String API_URL_CALCULATOR = API_URL
			+ "?Module=Calculator&Type=GetData";

	// 计算器提交
	public static final String API_URL_CALCULATOR_POST = API_URL
			+ "?Module=Calculator&Type=PostData&Sub=1";

	/**
	 * Starts empty and is public and mutable, so whatever code sets it is visible everywhere in
	 * the process.
	 */
	public static String DEVICE_ID = "";
	public static String SESSION_KEY = "";

	public static final int SPLASH_DISPLAY_LENGHT = 3000; // 闪屏在屏幕中央时长
	public static final int SPLASH_DISPLAY_BASE_LENGHT = 500; // 闪屏默认时长；

	public static String deviceToken = "";

	/**
	 * Null until the first getRequestQueue call, then kept for the life of the process.
	 */
	private static RequestQueue requestQueue;

	/**
	 * The app's one Volley request queue, made on first use from the application context; its
	 * dispatcher threads serve every screen for the life of the process.
	 */
	public static RequestQueue getRequestQueue(Context context) {
		// Once the queue exists, later calls return it no matter which context they pass.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		return requestQueue;
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes of value as 32 lowercase hex characters, or null
	 * if either checked exception is caught.
	 */
	public static String MD5(String value) {
		String s = null;
		try {
			char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'a', 'b', 'c', 'd', 'e', 'f' };
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte tmp[] = md.digest(value.getBytes("UTF-8"));
			char str[] = new char[16 * 2];
			int k = 0;
			// An MD5 digest is always 16 bytes, and each byte becomes two characters, filling all
			// 32 slots.
			for (int i = 0; i < 16; i++) {
				byte byte0 = tmp[i];
				// The byte widens to an int with sign extension, so the mask is required: 0xA7
				// becomes 0xFFFFFFA7, >>>4 gives 0x0FFFFFFA, and &0xf leaves 0xA, which maps to
				// 'a'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			s = new String(str);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * True only for exactly 11 digits that start with 1 followed by 3, 4, 5, 7 or 8, so
	 * "13800000000" passes and "16800000000" fails.
	 */
	public static boolean isMobileNo(String mobiles) {
		String telRegex = "[1][34578]\\d{9}";
		// Null and "" return false here instead of reaching matches, which would throw on null.
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	/**
	 * Builds text such as {'a':'1','b':'2'} in the map's iteration order, inserting each key and
	 * value through string concatenation and wrapping it in single quotes.
	 */
	public static String hashMapToJson(HashMap hmap) {
		String jsonRequest = "{";
		Iterator iterator = hmap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			jsonRequest += "'" + entry.getKey() + "':";

			jsonRequest += "'" + entry.getValue() + "',";

		}
		// drop the trailing comma after the last entry
		int lastComma = jsonRequest.lastIndexOf(",");
		// With no entries, no comma exists, so this is skipped and an empty map yields "{}".
		if (lastComma >= 0) {
			// The last comma is always the one added after the final value, because every entry
			// ends with ','.
			jsonRequest = jsonRequest.substring(0, lastComma);
		}
		jsonRequest += "}";
		return jsonRequest;
	}

	/**
	 * 检测应用版本
	 * 
	 * @param con
	 * @return
	 */
	public static String getAppVersionName(Context con) {
		// Stays "" when getPackageInfo throws, so the caller gets "" on both failure and a missing
		// versionName.
		String version = "";
		try {
			// ---get the package info---
			PackageManager pm = con.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(con.getPackageName(), 0);
			version = pi.versionName;
			if (version == null || version.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Compares version names part by part as whole numbers: "1.10" is newer than "1.9" and "1.0.1"
	 * newer than "1.0". A part that is not a number throws NumberFormatException.
	 */
	public static boolean isNewerVersion(String remote, String current) {
		// Only remote is trimmed, so leading or trailing spaces in current make parseInt throw.
		String[] r = remote.trim().split("\\."), c = current.split("\\.");
		int newer = 0;
		// The loop stops at the first part that differs, and a missing part counts as 0: for
		// "1.10" vs "1.9", 1 equals 1 and 10 beats 9, giving true; for "1.0" vs "1.0.0", all parts
		// compare equal, giving false.
		for (int i = 0; newer == 0 && i < Math.max(r.length, c.length); i++)
			newer = Integer.compare(i < r.length ? Integer.parseInt(r[i]) : 0, i < c.length ? Integer.parseInt(c[i]) : 0);
		return newer > 0;
	}

	public static void setImageViewPictureFromUrl(final Context context,
			final ImageView image, String url, final Integer reSize) {
		ImageDownLoader mImageDownLoader = new ImageDownLoader(context);

		// A bitmap returned directly is set at once below, and any bitmap delivered to the
		// listener is also set, unless the bitmap or view is null.
		Bitmap bmp = mImageDownLoader.downloadImage(url,
				new ImageDownLoader.onImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						if (image != null) {
							if (bitmap != null) {
								image.setImageBitmap(bitmap);
							}
						}
					}
				});
		if (bmp != null) {
			image.setImageBitmap(bmp);
		}
	}

	public static void setImageViewPictureFromUrl(final Context context,
			final ImageView image, String url) {
		// Passes 1 as reSize.
		setImageViewPictureFromUrl(context, image, url, 1);
	}

	/**
	 * Returns true if the path already exists or mkdir creates it; mkdir makes only the last
	 * segment, so a missing parent gives false.
	 */
	public static boolean isFolderExists(String strFolder) {
		File file = new File(strFolder);

		if (!file.exists()) {
			if (file.mkdir()) {
				System.out.println("Create Folder:" + strFolder);
				return true;
			} else
				return false;
		}
		return true;
	}

	public static void cacheFolderCreate() {
		String dir = FileUtils.getStorageDirectory();
		// The base directory has to be created first, or the three subfolder mkdir calls below
		// would have no parent and fail.
		isFolderExists(dir);
		isFolderExists(dir + "/Images");
		isFolderExists(dir + "/News");
		isFolderExists(dir + "/Project");
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative results to the nearest pixel: 3dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// The inverse rounding: 5px at density 1.5 gives 3.33 + 0.5 = 3.83, which truncates to 3.
		return (int) (pxValue / scale + 0.5f);
	}

	
	/**
	 * Check whether Service running
	 * @param mContext
	 * @return
	 */
	public static Boolean isPushServiceRun(Context mContext) {
		// Only the first 30 running services the system reports are checked, so a match beyond
		// them is missed.
		ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) ((ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningServices(30);

		for (int i = 0; i < serviceList.size(); i++) {
			// Matches on the exact fully qualified class name string, so renaming or moving that
			// class makes this always return false.
			if (serviceList.get(i).service.getClassName()
					.equals("com.tx.global.BootBroadcastReceiver")) {
				return true;
			}
		}
		return false;

	}
	
}
