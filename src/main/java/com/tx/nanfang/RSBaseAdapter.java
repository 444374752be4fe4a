/*
 * Backs a list with one row per map in the given list, filling an inflated row layout from map
 * keys chosen by the type string. getView reuses a recycled row when one is offered, looks up its
 * image and five text views, then reads one of two key sets: listing keys for "ListCZ" and
 * "ListCS", and a second set for any other type.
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

public class RSBaseAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Fixed at construction and decides which map keys every row reads, so each map in the list
     * must carry the keys of the matching branch.
     */
    private String SType;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;

    public RSBaseAdapter(Activity a, String s, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        SType = s;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The row id is just the index, so an id moves to another item when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {

            // Inflated only when no recycled row is passed in; every field below is set on each
            // call, so a reused row never keeps a previous item's text or image.
            vi = inflater.inflate(R.layout.rs_list_item, null);
        }
        ImageView rs_list_item_img = (ImageView) vi
                .findViewById(R.id.rs_list_item_img);
        TextView rs_list_item_title = (TextView) vi
                .findViewById(R.id.rs_list_item_title); // 标题
        TextView rs_list_item_price = (TextView) vi
                .findViewById(R.id.rs_list_item_price);
        TextView rs_list_item_text1 = (TextView) vi
                .findViewById(R.id.rs_list_item_text1);
        TextView rs_list_item_text2 = (TextView) vi
                .findViewById(R.id.rs_list_item_text2);
        TextView rs_list_item_text3 = (TextView) vi
                .findViewById(R.id.rs_list_item_text3);


        if (SType.equals("ListCZ") || SType.equals("ListCS")) {
            GlobalConst.setImageViewPictureFromUrl(activity, rs_list_item_img, data.get(position).get("Img"), 3);
            rs_list_item_title.setText(data.get(position).get("Title"));
            rs_list_item_text1.setText(data.get(position).get("Huxing"));
            rs_list_item_text2.setText(data.get(position).get("BuildArea"));
            rs_list_item_text3.setText(data.get(position).get("Floor"));
            // Within the listing branch, "ListCS" shows "TotalPrice" and "ListCZ" shows
            // "RentPrice".
            if (SType.equals("ListCS")) {
                rs_list_item_price.setText(data.get(position).get("TotalPrice"));
            } else {
                rs_list_item_price.setText(data.get(position).get("RentPrice"));
            }
        } else {
            GlobalConst.setImageViewPictureFromUrl(activity, rs_list_item_img, data.get(position).get("DefaultPic"), 8);
            rs_list_item_title.setText(data.get(position).get("CreName"));
            rs_list_item_text1.setText(data.get(position).get("District"));
            rs_list_item_text2.setText(data.get(position).get("Area"));
            rs_list_item_text3.setText(data.get(position).get("BuildArea"));
            // Any type other than "CreCS" reaching this branch shows "Rental", e.g. "CreCZ".
            if (SType.equals("CreCS")) {
                rs_list_item_price.setText(data.get(position).get("SellPrice"));
            } else {
                rs_list_item_price.setText(data.get(position).get("Rental"));
            }
        }

        return vi;

    }
}
