/*
 * Renders the favorite rows of category 2 as two text lines built from each row's string map, and
 * reuses recycled views.
 */
package com.tx.nanfang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFavoriteHuxingAdapter extends BaseAdapter {
	private Context context;
	ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater=null;
	
    public SettingsFavoriteHuxingAdapter(Context mcontext, ArrayList<HashMap<String, String>> list) {
        data = list;
        context = mcontext;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Only a null convertView is inflated. A recycled view already has the right layout,
        // because this adapter uses just one.
        if (convertView == null) {
        	vi = inflater.inflate(R.layout.common_list_item_basic1, null);
        }
        
        TextView title = (TextView) vi.findViewById(R.id.comm_list_item_right_detail_title);
        TextView detail = (TextView) vi.findViewById(R.id.comm_list_item_right_detail_detail);

        // String concatenation turns a missing key into the text null, so a row with Project "A"
        // and no FloorNum shows "A null".
        title.setText(data.get(position).get("Project") + " " + data.get(position).get("FloorNum"));
        detail.setText(data.get(position).get("Huxing") + " " + data.get(position).get("BuildArea"));
        
        return vi;
    }
}
