/*
 * Turns the detail screen's row lists into list items. A row whose first value is "-" is inflated
 * as a section tag showing its second value. Every other row becomes a title/detail pair. A new
 * view is inflated on each call, and convertView is not reused.
 */
package com.tx.nanfang;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsCalcuatorDetailAdapter  extends BaseAdapter {
    private Activity activity;
    /**
     * Stored as passed in; the activity fills it before building the adapter.
     */
    private ArrayList<List<String>> data;
    /**
     * The inflater of this adapter's own activity.
     */
    private LayoutInflater inflater=null;
    public SettingsCalcuatorDetailAdapter(Activity a,ArrayList<List<String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }
    public Object getItem(int position) {
        return data.get(position);
    }
    public long getItemId(int position) {
        // Item ids are just the row positions.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // Every row must have at least two elements, because both branches read index 1 and the
        // data branch also reads index 0.
        if(data.get(position).get(0).equals("-")) {
            vi = inflater.inflate(R.layout.common_list_item_tag, null);
            TextView title = (TextView)vi.findViewById(R.id.common_list_item_tag_text);
            title.setText(data.get(position).get(1));

            return vi;
        }else {
            vi = inflater.inflate(R.layout.common_list_item_right_info, null);
            TextView title = (TextView)vi.findViewById(R.id.comm_list_item_right_info_title);
            TextView detail = (TextView)vi.findViewById(R.id.comm_list_item_right_info_detail);
            title.setText(data.get(position).get(0));
            detail.setText(data.get(position).get(1));

            return vi;
        }
    }
}
