/*
 * Turns a list of string maps into item views: each position puts its map's "Project" value in the
 * name text and hands its "Img" URL to GlobalConst's picture loader for the image view. The public
 * constructor fixes the project grid cell layout, while the protected one lets a subclass supply
 * any layout that holds the same two view ids.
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
 * One grid cell per project: its picture (Img) and name (Project); given another layout with the
 * same ids, one row per project.
 */
public class ProjectListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
    private int layout;

    public ProjectListAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        this(a, d, R.layout.project_list_item);
    }

    /**
     * The inflater is fetched once here from the activity, so a null activity fails at
     * construction. The list is kept by reference, so later changes to it show once the list view
     * is notified.
     */
    protected ProjectListAdapter(Activity a, ArrayList<HashMap<String, String>> d, int layout) {
        activity = a;
        data=d;
        this.layout = layout;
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
     * A recycled convertView is reused without inflating again. Its two views are still looked up
     * and written on every call, so a reused cell shows this position's name rather than the
     * previous one.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(layout, null);

        ImageView project_list_item_img = (ImageView)vi.findViewById(R.id.project_list_item_img);
        TextView project_list_item_name = (TextView)vi.findViewById(R.id.project_list_item_name);

        project_list_item_name.setText(data.get(position).get("Project"));
        GlobalConst.setImageViewPictureFromUrl(activity,project_list_item_img,data.get(position).get("Img"),3);
        return vi;
    }
}
