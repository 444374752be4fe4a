/*
 * Shows the user's saved favorites in one list and switches among five categories with radio
 * buttons. Each category index maps through FavoriteType to its own private SharedPreferences
 * file, whose values are JSON object strings. LoadFavoriteData parses every value into a flat
 * string map in the shared data list. It then installs a category-specific adapter and a click
 * listener that opens the matching detail screen. The news category loads when the screen is
 * created.
 */
package com.tx.nanfang;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFavoriteActivity extends BaseActivity {
	
	private RadioButton sell_main_radio_button_0;
	private RadioButton sell_main_radio_button_1;
	private RadioButton sell_main_radio_button_2;
	private RadioButton sell_main_radio_button_3;
	private RadioButton sell_main_radio_button_4;
	
	private ListView mListView;

	/**
	 * Maps a category index to its preferences file name. Indexes 0 to 4 match the five radio
	 * buttons and the branches in LoadFavoriteData, so a new category needs an entry in all three
	 * places.
	 */
	private HashMap<Integer, String> FavoriteType = new HashMap<Integer, String>();

	private SharedPreferences sharedPreferences;
	
	/**
	 * Holds the rows of the current category, one map per stored favorite. Both the adapter and
	 * the click listeners read this list by position.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_settings_favorite);
		
		ImageView btn_back;
		btn_back = (ImageView)findViewById(R.id.settings_favorite_btn_back);
		btn_back.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsFavoriteActivity.this.finish();
			}
		});
		
		FavoriteType.put(0, "favorite_news");
		FavoriteType.put(1, "favorite_project");
		FavoriteType.put(2, "favorite_huxing");
		FavoriteType.put(3, "favorite_listcs");
		FavoriteType.put(4, "favorite_listcz");
		
		sell_main_radio_button_0 = (RadioButton)findViewById(R.id.sell_main_radio_button_0);
		sell_main_radio_button_1 = (RadioButton)findViewById(R.id.sell_main_radio_button_1);
		sell_main_radio_button_2 = (RadioButton)findViewById(R.id.sell_main_radio_button_2);
		sell_main_radio_button_3 = (RadioButton)findViewById(R.id.sell_main_radio_button_3);
		sell_main_radio_button_4 = (RadioButton)findViewById(R.id.sell_main_radio_button_4);
		
		mListView = (ListView)findViewById(R.id.settings_favorite_list_view);
		
		sell_main_radio_button_0.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadFavoriteData(0);
			}
		});
		
		sell_main_radio_button_1.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadFavoriteData(1);
			}
		});
		
		sell_main_radio_button_2.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadFavoriteData(2);
			}
		});
		
		sell_main_radio_button_3.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadFavoriteData(3);
			}
		});
		
		sell_main_radio_button_4.setOnClickListener(new RadioButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadFavoriteData(4);
			}
		});
		
		// Loads category 0 on open so the list is filled before any button is tapped.
		LoadFavoriteData(0);
    }
	
	private void LoadFavoriteData(Integer FavoriteTypeIndex) {
		showLoading();
		// Emptied in place so rows from the previous category never mix with the new ones.
		data.clear();
		
		sharedPreferences = getSharedPreferences(FavoriteType.get(FavoriteTypeIndex), Context.MODE_PRIVATE);
		// getAll returns every entry of the file. Only the JSON values are used, not their keys,
		// and rows appear in whatever order the map iterates.
		HashMap<String, String> prefsMap = (HashMap<String, String>) sharedPreferences.getAll();
		try {
			// A JSONException from any value ends the whole loop. Rows added before it stay, later
			// values are not read, and the adapter below is still set.
			for (String jsonString : prefsMap.values()) {
				JSONObject json = new JSONObject(jsonString);
				Iterator<String> it=json.keys();
				
				HashMap<String, String> map = new HashMap<String, String>();
				// Every key is copied with getString, which turns numbers and booleans into their
				// string form; for example {"NewsID":12} becomes NewsID -> "12".
				while(it.hasNext()) {
					String key=it.next();
					String val = json.getString(key);
					map.put(key, val);
				}
				data.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(FavoriteTypeIndex == 0) {
			NewsListAdapter adapter = new NewsListAdapter(SettingsFavoriteActivity.this, data);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Sends the tapped row's NewsID, its position as Index and the whole list as a
					// Serializable; tapping the third row sends Index 2 together with all rows.
					String NewsID = data.get(position).get("NewsID");
					Intent intent = new Intent(SettingsFavoriteActivity.this, NewsDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString( "NewsID", NewsID );
					bundle.putInt("Index", position);
					bundle.putSerializable( "data", data );
					bundle.putInt("IndexRevise", 0);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		} else if(FavoriteTypeIndex == 1) {
			SettingsFavoriteProjectAdapter adapter = new SettingsFavoriteProjectAdapter(SettingsFavoriteActivity.this, data);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// A row without a ProjectID key sends null as that extra. The row's full map
					// goes along as ProjectListData.
					String ProjectID = data.get(position).get("ProjectID");
					Intent intent = new Intent(SettingsFavoriteActivity.this, ProjectDetailActivity.class);
					intent.putExtra("ProjectID", ProjectID);
					intent.putExtra("ProjectListData", data.get(position));
					startActivity(intent);
				}
			});
		} else if(FavoriteTypeIndex == 2) {
			SettingsFavoriteHuxingAdapter adapter = new SettingsFavoriteHuxingAdapter(SettingsFavoriteActivity.this, data);
	        mListView.setAdapter(adapter);
	        mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					String HuxingID = data.get(position).get("HuxingID");
					Intent intent = new Intent(SettingsFavoriteActivity.this, HuxingActivity.class);
					intent.putExtra("HuxingID", HuxingID);
					intent.putExtra("ListData", data.get(position));
					startActivity(intent);
				}
			});
		} else if(FavoriteTypeIndex == 3) {
			// Categories 3 and 4 share RSBaseAdapter and RSDetailActivity. They differ only in the
			// type string, ListCS or ListCZ, which is passed to the adapter and as the SType
			// extra.
			RSBaseAdapter adapter = new RSBaseAdapter(SettingsFavoriteActivity.this, "ListCS", data);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// House rows are keyed by HouseID, which is forwarded under the generic ID
					// extra.
					String ID = data.get(position).get("HouseID");
					Intent intent = new Intent(SettingsFavoriteActivity.this, RSDetailActivity.class);
					intent.putExtra("ID", ID);
					intent.putExtra("SType", "ListCS");
					intent.putExtra("ListData", data.get(position));
					startActivity(intent);
				}
			});
		} else if(FavoriteTypeIndex == 4) {
			RSBaseAdapter adapter = new RSBaseAdapter(SettingsFavoriteActivity.this, "ListCZ", data);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					String ID = data.get(position).get("HouseID");
					Intent intent = new Intent(SettingsFavoriteActivity.this, RSDetailActivity.class);
					intent.putExtra("ID", ID);
					intent.putExtra("SType", "ListCZ");
					intent.putExtra("ListData", data.get(position));
					startActivity(intent);
				}
			});
		}
		
		// The parse and the adapter setup both run synchronously between showLoading and this
		// call.
		hideLoading();
	}
}
