/*
 * Turns a list of string maps into grid cells: each position puts "PicName" in the text view and
 * passes "PicUrl" to GlobalConst's picture loader for the image view. It has the same shape as the
 * project adapter, but its layout is fixed.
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

import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One grid cell per picture (PicUrl) with its PicName below; lists without PicName leave the
 * name empty.
 */
public class ShowImagesAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;

    /**
     * The inflater is looked up once from the activity. The list is kept, not copied, so the count
     * and the cells follow later changes to it once the grid is notified.
     */
    public ShowImagesAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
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
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.show_images_grid_item, null);

        ImageView show_images_grid_item_img = (ImageView)vi.findViewById(R.id.show_images_grid_item_img);
        TextView show_images_grid_item_name = (TextView)vi.findViewById(R.id.show_images_grid_item_name);

        // The name is set on reused cells too, so an entry without "PicName" clears the text left
        // there by an earlier picture.
        show_images_grid_item_name.setText(data.get(position).get("PicName"));
        GlobalConst.setImageViewPictureFromUrl(activity,show_images_grid_item_img,data.get(position).get("PicUrl"),3);
        return vi;
    }
}
