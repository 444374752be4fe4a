/*
 * Turns a JSONArray of objects holding a "KeyWord" string into list rows that show a 1-based rank
 * and the keyword. The array reference is kept, so entries appended to it later appear after
 * notifyDataSetChanged.
 */
package com.tx.nanfang;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSearchAdapter extends BaseAdapter {

    private Activity activity;
    private JSONArray data;
    /**
     * The inflater of this adapter's own activity.
     */
    private LayoutInflater inflater=null;

    public ProjectSearchAdapter(Activity a, JSONArray d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length();
    }

    /**
     * Returns null when the index has no element, because the JSONException is caught.
     */
    public Object getItem(int position) {
        JSONObject json = null;
        try {
            json = (JSONObject)data.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused, and only inflated when none is given.
        if(vi==null) vi = inflater.inflate(R.layout.project_search_list_item, null);
        TextView rank = (TextView)vi.findViewById(R.id.project_search_list_item_rank);
        TextView title = (TextView)vi.findViewById(R.id.project_search_list_item_title);
        // Rank is position plus one, so the first row shows "1".
        rank.setText(String.valueOf(position + 1));
        try {
            title.setText(((JSONObject)data.get(position)).getString("KeyWord"));
        }catch (JSONException e){
            e.printStackTrace();
        }

        // Ranks 1 to 3 get the pink highlight and the rest grey. Both branches set a colour so
        // that a recycled row does not keep its previous one.
        if(position < 3){
            rank.setBackgroundColor(Color.rgb(255, 114, 170));
        }else {
            rank.setBackgroundColor(Color.rgb(170, 170, 170));
        }

        return vi;
    }
}
