/*
 * Draws each map in a list it shares with its caller as a grid cell with a picture, a name and a
 * price. Because it keeps the caller's list rather than a copy, additions and clears the caller
 * makes show up after notifyDataSetChanged.
 */
package com.tx.nanfang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.HashMap;

public class CreListAdapter extends BaseAdapter {
    private Context context;

    ArrayList<HashMap<String,String>> data ;
    /**
     * The inflater of this adapter's own activity.
     */
    private LayoutInflater inflater=null;
    public CreListAdapter(Context context, ArrayList<HashMap<String,String>> list){
        this.data = list;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        // The count follows the shared list, so it grows and shrinks with the activity's data.
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled cell is reused and only a fresh one is inflated; the three views are set
        // again below, so no values from a previous item remain.
        if(convertView==null) vi = inflater.inflate(R.layout.cre_grid_item, null);

        ImageView image = (ImageView) vi.findViewById(R.id.cre_grid_item_image);
        TextView name = (TextView) vi.findViewById(R.id.cre_grid_item_name);
        TextView price = (TextView) vi.findViewById(R.id.cre_grid_item_price);

        // The picture comes from the item's DefaultPic URL, and the price shown is the raw inPrice
        // string.
        GlobalConst.setImageViewPictureFromUrl(context,image,data.get(position).get("DefaultPic"),3);
        name.setText(data.get(position).get("CreName"));
        price.setText(data.get(position).get("inPrice"));

        return vi;
    }
}
