/*
 * Renders the settings menu rows from icon/title/detail maps. A row with icon "-" gets an empty
 * separator layout, and any other row gets an icon image, a title and a detail text.
 */
package com.tx.nanfang;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsMainAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater=null;
	
	public SettingsMainAdapter(Activity a, ArrayList<HashMap<String, String>> list) {
		activity = a;
        data = list;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
    
    /**
     * A new view is inflated on every call and convertView is ignored, so a recycled separator is
     * never reused as a menu row, or the reverse.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        
        if(data.get(position).get("icon").equals("-")) {
        	vi = inflater.inflate(R.layout.common_list_item_tag_empty, null);
        } else {
	        vi = inflater.inflate(R.layout.common_list_item_pic_right_info, null);
	        
	        ImageView comm_list_item_pic_right_detail_icon = (ImageView) vi.findViewById(R.id.comm_list_item_pic_right_detail_icon);
	        TextView comm_list_item_pic_right_detail_title = (TextView) vi.findViewById(R.id.comm_list_item_pic_right_detail_title);
	        TextView comm_list_item_right_pic_detail_detail = (TextView) vi.findViewById(R.id.comm_list_item_right_pic_detail_detail);
	        
	        comm_list_item_pic_right_detail_title.setText(data.get(position).get("title"));
	        comm_list_item_right_pic_detail_detail.setText(data.get(position).get("detail"));
	        
	        // The icon value is looked up as a drawable name in the app's package; for example,
	        // icon_cache resolves drawable/icon_cache. getIdentifier returns 0 when no drawable of
	        // that name exists.
	        int res = activity.getResources().getIdentifier(activity.getPackageName() + ":drawable/" + data.get(position).get("icon"), null, null);
	        comm_list_item_pic_right_detail_icon.setImageResource(res);
        }
        
        return vi;
	}
}
