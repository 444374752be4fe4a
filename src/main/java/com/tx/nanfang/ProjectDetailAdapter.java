/*
 * Turns a list of string rows plus one JSON object of project details into the views of a list.
 * Each row's first string picks the layout. An "Info" row builds a header from the JSON object,
 * "Tag", "NewsList" and "HuxingList" rows fill their text from later row positions, and any other
 * row shows positions 0 and 1 as a title and content pair. When the JSON holds photos, tapping the
 * header image opens ShowImagesActivity with the photos grouped by their PicType.
 */
package com.tx.nanfang;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetailAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * The inflater of this adapter's own activity.
	 */
	private LayoutInflater inflater = null;
	
	/**
	 * One entry per list row. Element 0 is either a row kind ("Info", "Tag", "NewsList",
	 * "HuxingList") or the title text of a plain row, so every row needs at least two elements,
	 * and four for the NewsList and HuxingList kinds.
	 */
	private ArrayList<List<String>> data;
	/**
	 * Project record read only by the "Info" header row; it must hold the keys read in getView, or
	 * the header stays partly filled.
	 */
	private JSONObject DetailData;
	
	public ProjectDetailAdapter (Activity a, JSONObject DetailData, ArrayList<List<String>> d){
		data = new ArrayList<List<String>>();
		
		activity = a;
		data = d;
		
		this.DetailData = DetailData;
		
		// Obtained once from the activity and reused by every getView call.
		inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no ids of their own, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int index, View contentView, ViewGroup parent) {
		View v = null;
		// Every call inflates a fresh view for this row and never reads contentView.
		List<String> row = data.get(index);
		
		if(row.get(0).equals("Info")){
			v = inflater.inflate(R.layout.project_detail_list_item_top, null);
			
			// Any missing key or wrong JSON type jumps to the catch below, so the header fields
			// after the failing call keep their layout defaults and the view is still returned.
			try {
				
			//项目图片
			ImageView img = (ImageView) v.findViewById(R.id.project_detail_list_item_img);
			GlobalConst.setImageViewPictureFromUrl(activity,img, DetailData.getString("DefaultPic"));
			
			//图片统计数据
			JSONArray photos = DetailData.getJSONArray("AllProjPhoto");
			TextView imgInfo = (TextView)v.findViewById(R.id.project_detail_list_item_img_num_info_text);
			// The count shown is the length of AllProjPhoto, for example 5 entries gives "共5张图片".
			imgInfo.setText("共" + photos.length() + "张图片");
			
			//获取项目信息
			TextView area = (TextView)v.findViewById(R.id.project_detail_list_item_project_area_text);
			// Area is read with get rather than getString, so a numeric value is also joined into
			// the bracketed text.
			area.setText("[" + DetailData.getString("District") + " " + DetailData.get("Area") + "]");
			
			TextView state = (TextView)v.findViewById(R.id.project_detail_list_item_project_state_text);
			state.setText(DetailData.getString("State"));
			
			TextView tel = (TextView)v.findViewById(R.id.project_detail_list_item_project_tel_text);
			tel.setText(DetailData.getString("NetPhone"));
			
			TextView price = (TextView)v.findViewById(R.id.project_detail_list_item_project_price_text);
			price.setText("30天平均成交价：" + DetailData.getString("SalesPrice"));
			 
			
			//添加点击事件
			if (photos.length() > 0) {
				
				// The listener is set only when at least one photo exists, so with an empty
				// AllProjPhoto the image cannot be tapped.
				img.setOnClickListener(new View.OnClickListener () {
					@Override
					public void onClick(View v) {
						try {
							// Maps each PicType to its photos in array order; for example types A,
							// B, A give A with photos 0 and 2, and B with photo 1.
							HashMap<String,ArrayList<HashMap<String,String>>> PhotoData = new HashMap<String,ArrayList<HashMap<String,String>>>();
							
							// The array is read again from DetailData when tapped, so the grouping
							// reflects the object at click time.
							JSONArray AllProjPhoto = DetailData.getJSONArray("AllProjPhoto");
							for (Integer i = 0; i < AllProjPhoto.length(); i++) {
								JSONObject json = AllProjPhoto.getJSONObject(i);
								ArrayList<HashMap<String,String>> list = PhotoData.get(json.getString("PicType"));
								if (list == null) {
									list = new ArrayList<HashMap<String,String>>();
								}
								
								HashMap<String,String> map = new HashMap<String,String>();
								map.put("PicUrl", json.getString("PicUrl"));
								map.put("PicName", json.getString("PicName"));
								list.add(map);
								
								PhotoData.put(json.getString("PicType"), list);
							}
							
							Intent intent = new Intent(activity, ShowImagesActivity.class);
							// A HashMap of ArrayLists of HashMaps is Serializable, which lets the
							// whole grouping travel as one intent extra.
							intent.putExtra("data", PhotoData);
							activity.startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				});
			}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (row.get(0).equals("Tag")) {
			v = inflater.inflate(R.layout.common_list_item_tag, null);
			TextView text = (TextView)v.findViewById(R.id.common_list_item_tag_text);
			text.setText(row.get(1));
		}else if (row.get(0).equals("NewsList")){
			v = inflater.inflate(R.layout.common_list_item_right_detail, null);
			TextView title = (TextView)v.findViewById(R.id.comm_list_item_right_detail_title);
			TextView detail = (TextView)v.findViewById(R.id.comm_list_item_right_detail_detail);
			
			title.setText(row.get(2));
			detail.setText(row.get(3));
		} else if (row.get(0).equals("HuxingList")) {
			v = inflater.inflate(R.layout.common_list_item_basic1, null);
			TextView title = (TextView)v.findViewById(R.id.comm_list_item_right_detail_title);
			TextView detail = (TextView)v.findViewById(R.id.comm_list_item_right_detail_detail);
			
			title.setText(row.get(2));
			detail.setText(row.get(3));
		} else{
			// These four section headings use the basic2 layout; any other title falls back to the
			// basic layout below.
			if (row.get(0).equals("项目介绍：") || row.get(0).equals("社区配套：") 
					|| row.get(0).equals("周边配套：") || row.get(0).equals("最新消息：")) {
				v = inflater.inflate(R.layout.common_list_item_basic2, null);
			}else {
				v = inflater.inflate(R.layout.common_list_item_basic, null);
			}
			TextView title = (TextView)v.findViewById(R.id.comm_list_item_basic_title);
			TextView content = (TextView)v.findViewById(R.id.comm_list_item_basic_content);
			title.setText(row.get(0));
			content.setText(row.get(1));
		}
		
		return v;
	}

}
