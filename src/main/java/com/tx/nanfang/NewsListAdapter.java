/*
 * Adapter for the news list that builds one of three row kinds from each row's NewsID: "-1" is the
 * index row, "0" is a carousel row, and any other value is a news row. The carousel row is made by
 * picTopNews(), which fetches the top pictures and fills a ViewPager with page-indicator dots when
 * the response arrives. Image downloads for news rows depend on the mAllowLoad and firstLoad
 * flags, which the list's scroll listener sets: lock() while scrolling, and loadImage(list) when
 * idle, which restores loading and loads the visible rows. imageViewData links data positions to
 * the ImageViews that loadImage(list) fills.
 */
package com.tx.nanfang;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tx.extras.ACache;
import com.tx.extras.ImageDownLoader;
import com.tx.extras.pulltorefresh.PullToRefreshListView;
import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private ACache cache;
	
	/**
	 * Img and NewsID end up holding the last carousel item handled in picTopNews.
	 */
	public String Img = "";
	public String NewsID = "";
	public String NewsTitle = "";
	/**
	 * Cleared and refilled on each top-picture response, then cached under "NEWS_LIST_TOP".
	 */
	public ArrayList<HashMap<String, String>> newsTopPicData = new ArrayList<HashMap<String, String>>();
	
	/**
	 * The inflater of this adapter's own activity.
	 */
	private LayoutInflater inflater = null;
	/**
	 * One dot per carousel page; the first starts focused.
	 */
	private ImageView[] tips;
	
	/**
	 * Monitor that the private loadImage waits on and that unlock() wakes.
	 */
	private Object lock = new Object(); 
	public boolean mAllowLoad = true; 
	public boolean firstLoad = true; 
	private int mStartLoadLimit = 0; 
	private int mStopLoadLimit = 0; 
	final Handler handler = new Handler(); 
	/**
	 * Holds the ImageView last bound for each data position; carousel rows are never stored.
	 */
	private HashMap<Integer, ImageView> imageViewData = new HashMap<Integer, ImageView>(); 
	
	public NewsListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cache = ACache.get(a);
		
		mImageDownLoader = new ImageDownLoader(activity);  
	}

	public int getCount() {
		return data.size();
	}
	
	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if(data.get(position).get("NewsID").equals("-1")) { // index
			// Tags 0, 1 and 2 mark the row kind, so a recycled view of another kind is inflated
			// again instead of being reused.
			if(convertView == null || Integer.parseInt(vi.getTag().toString()) != 2) {
				vi = inflater.inflate(R.layout.news_list_item_index, null);
				vi.setTag(2);
			}
		}
		else if(data.get(position).get("NewsID").equals("0")) { // pic_top_news
			if(convertView == null || Integer.parseInt(vi.getTag().toString()) != 1) {
				// Each new carousel view sends its own top-picture request.
				vi = picTopNews();
				vi.setTag(1);
			}
		}
		else {
			if(convertView == null || Integer.parseInt(vi.getTag().toString()) != 0) {
				vi = inflater.inflate(R.layout.news_list_item, null);
				vi.setTag(0);
			}
		}
		
		if(!data.get(position).get("NewsID").equals("0")) { // 非滚动图片新闻
			TextView news_list_item_title = (TextView) vi.findViewById(R.id.news_list_item_title);
			TextView news_list_item_content = (TextView) vi.findViewById(R.id.news_list_item_content);
			ImageView news_list_item_image = (ImageView) vi.findViewById(R.id.news_list_item_image);
			news_list_item_title.setText(data.get(position).get("NewsTitle"));
			news_list_item_content.setText(data.get(position).get("Intro"));
			// The index row uses a bundled icon; every other row shows the loading drawable until
			// its download finishes.
			if(data.get(position).get("Img").equals("icon_index"))
				news_list_item_image.setImageResource(R.drawable.icon_index);
			else {
				news_list_item_image.setImageResource(R.drawable.loading);
				if(firstLoad && mAllowLoad)
					loadImage(data.get(position).get("Img"), news_list_item_image);
			}
			
			imageViewData.put(position, news_list_item_image);
		}
		return vi;
	}
	
	public void  restore() { 
		mAllowLoad = true; 
	} 
	
	/**
	 * This also clears firstLoad, so getView stops starting downloads until the flag is set true
	 * again and loading is allowed.
	 */
	public void  lock() { 
		mAllowLoad = false; 
		firstLoad = false; 
		mImageDownLoader.cancelTask(); 
	} 
	
	public void  unlock() { 
		mAllowLoad = true; 
		synchronized  (lock) { 
			lock.notifyAll(); 
		} 
	} 
	
	/**
	 * Example: first visible position 0 (the header) gives start 0, and last visible position 5
	 * gives end 4, which is capped at getCount() - 1.
	 */
	public void loadImage(PullToRefreshListView mListView) {
		// The list has one header row, so data index = list position - 1.
		int start = Math.max(0, mListView.getRefreshableView().getFirstVisiblePosition() - 1);
		int end = mListView.getRefreshableView().getLastVisiblePosition() - 1;
		if(end >= getCount()){
			end = getCount() - 1;
		}
		if(start >  end){
			return;
		}
		mStartLoadLimit = start;
		mStopLoadLimit = end;
		
		// Loading is allowed again, and any thread waiting in loadImage is woken, before the
		// visible rows are requested.
		restore();
		unlock(); 
		
		for (Integer i=start; i<=end; i++){
			loadImage(data.get(i).get("Img"), imageViewData.get(i));
		}
	}
	
	private void loadImage(String mImageUrl, final ImageView imageView){
		
		// Strings shorter than 12 characters are skipped, which covers the empty Img of the
		// carousel row.
		if(mImageUrl.length() < 12)
			return;
		// While loading is paused, the caller blocks until unlock() notifies, and then returns
		// without loading this image.
		if(!mAllowLoad){
			synchronized  (lock) { 
				try  { 
					lock.wait(); 
				 }  catch  (InterruptedException e) { 
				    e.printStackTrace(); 
				 } 
			} 
		}
		else {
			// The bitmap may come back at once or later through the listener, so both paths set
			// it.
			Bitmap bitmap = mImageDownLoader.downloadImage(mImageUrl, new ImageDownLoader.onImageLoaderListener() { 
			    @Override 
			    public  void onImageLoader(Bitmap bitmap, String url) { 
				    if (imageView != null  && bitmap != null ) { 
				    	 	imageView.setImageBitmap(bitmap); 
				  } 
			    } 
			});
			if (imageView != null  && bitmap != null ) { 
			    imageView.setImageBitmap(bitmap); 
			} 
		}
	}
	
	ImageDownLoader mImageDownLoader;
	
	/**
	 * 顶部滚动图片新闻
	 * @return
	 */
	private View picTopNews() {
		final View vi = inflater.inflate(R.layout.news_list_item_top_pic, null);
		final ViewPager viewPager = (ViewPager) vi.findViewById(R.id.news_list_item_top_pic_pager);
		RequestQueue requestQueue = GlobalConst.getRequestQueue(activity);
		String url = "http://www.housing-api.example/API/Android/?Type=TopPic&Module=News";
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, 
			url, 
			null, 
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						JSONArray json = response.getJSONArray("List");
						
						newsTopPicData.clear();
						ArrayList<String> NewsListFields = new ArrayList<String>(Arrays.asList("NewsID","NewsTitle","UpdateTime","ClassID","ClassName","Intro","Img"));
						for(Integer i=0; i<json.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							for(String field: NewsListFields) {
								map.put(field, json.getJSONObject(i).getString(field));
							}
							newsTopPicData.add(map);
						}
						
						// 将顶部图片新闻存入缓存
						cache.put("NEWS_LIST_TOP", newsTopPicData);
						
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Integer totalNum = newsTopPicData.size();
								// No item, no carousel. Otherwise the number of dots and pages is the
								// item count, but never below 2; a page past the items repeats them.
								if(totalNum == 0)
									return;
								// Example: one item gives 2 pages; 650 then uses i % 1 = 0, so
								// both pages show that item.
								if(totalNum <= 1) 
									totalNum = 2;
								
								// 将点点加入到ViewGroup中
							    ViewGroup group = (ViewGroup)vi.findViewById(R.id.viewGroup);
							    tips = new ImageView[totalNum];
							    for(int i=0; i<tips.length; i++) {
							        ImageView imageView = new ImageView(activity);
							        // Each dot is 10 by 10 pixels, with margins of 5 on each side
							        // added below.
							        imageView.setLayoutParams(new ViewGroup.LayoutParams(10,10));
							        tips[i] = imageView;
							        if(i == 0) {
							            tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
							        }
							        else {
							            tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
							        }

							        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							        layoutParams.leftMargin = 5;
							        layoutParams.rightMargin = 5;
							        group.addView(imageView,layoutParams);
							    }
								
								// 将图片装载到数组中
								ImageView[] mImageViews = new ImageView[totalNum];
								TextView view = (TextView)vi.findViewById(R.id.news_list_item_top_pic_title);
								for(int i=0; i<mImageViews.length; i++) {
									ImageView imageView = new ImageView(activity);
									imageView.setScaleType(ImageView.ScaleType.FIT_XY);
									Img = newsTopPicData.get(i % newsTopPicData.size()).get("Img");
									NewsID = newsTopPicData.get(i % newsTopPicData.size()).get("NewsID");
									mImageViews[i] = imageView;
									GlobalConst.setImageViewPictureFromUrl(activity, imageView,Img, 3);
								}
								
								// 设置Adapter
								viewPager.setAdapter(new NewsTopPicAdapter(activity, mImageViews, newsTopPicData));
								viewPager.setOnPageChangeListener(new NewsTopPicListener(mImageViews, tips));
								viewPager.setCurrentItem(0);
							}
						});
					} catch (JSONException e) {
						// Items parsed before the bad one stay in newsTopPicData, but the cache is
						// not written and the carousel is not built.
						Toast.makeText(activity,"获取数据失败！",Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					System.out.println(e.networkResponse);
					Toast.makeText(activity,"获取数据失败！",Toast.LENGTH_LONG).show();
				}
			});
		requestQueue.add(jsonObjectRequest);
		// The view is returned empty; its pager and dots are filled later on the UI thread.
		return vi;
	}

}
