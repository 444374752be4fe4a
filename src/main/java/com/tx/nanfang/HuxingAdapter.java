/*
 * Turns one JSON record into a fixed list of rows, each a two-string list whose first string picks
 * how the row is drawn. The constructor builds the rows once, in display order. getView draws
 * "Images" as a picture loaded from the record's DefaultPic, "Tag" as a tag row, and any other row
 * as a label with its value.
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
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class HuxingAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<List<String>> data = new ArrayList<List<String>>();
    private LayoutInflater inflater=null;
    private JSONObject jsonData;
    public HuxingAdapter(Activity a,JSONObject json) {
        activity = a;
        jsonData = json;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Nine rows result when every key is present. A missing key throws, and the rows added
        // before it are kept, so the list ends just before the first missing field.
        try{
            // The second string of this row is unused; the image URL is read from jsonData when
            // the row is drawn.
            data.add(Arrays.asList("Images",""));
            data.add(Arrays.asList("Tag",json.getString("Huxing")));
            data.add(Arrays.asList("盘内编号：",json.getString("FloorNum")));
            data.add(Arrays.asList("面积：",json.getString("BuildArea")));
            data.add(Arrays.asList("实得面积：",json.getString("TakeArea")));
            data.add(Arrays.asList("单价：",json.getString("Price")));
            data.add(Arrays.asList("类型：",json.getString("HuxingType")));
            data.add(Arrays.asList("装修程序：",json.getString("Decoration")));
            data.add(Arrays.asList("户型特点：",json.getString("Feature")));
        }catch (Exception e){e.printStackTrace();}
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // Each branch inflates a new layout of its own row kind, because the three kinds use
        // different layouts.
        List<String> item = data.get(position);

        //照片
        if(item.get(0).equals("Images")){
            try{
                vi = inflater.inflate(R.layout.huxing_list_item_images,null);
                ImageView img = (ImageView)vi.findViewById(R.id.huxing_list_item_btn_images);
                // A missing DefaultPic is caught here and leaves the inflated row with no picture
                // set.
                GlobalConst.setImageViewPictureFromUrl(activity,img,jsonData.getString("DefaultPic"));
            }catch (Exception e){e.printStackTrace();}
        }
        //标签式
        else if (item.get(0).equals("Tag")) {
            vi = inflater.inflate(R.layout.common_list_item_tag,null);
            TextView text = (TextView)vi.findViewById(R.id.common_list_item_tag_text);
            text.setText(item.get(1));
        }
        //一般内容
        else{
            // Only the 户型特点： row uses the basic2 layout; both layouts must provide the same title
            // and content view ids.
            if(item.get(0).equals("户型特点：")){
                vi = inflater.inflate(R.layout.common_list_item_basic2,null);
            }else
                vi = inflater.inflate(R.layout.common_list_item_basic,null);
            TextView title = (TextView)vi.findViewById(R.id.comm_list_item_basic_title);
            TextView content = (TextView)vi.findViewById(R.id.comm_list_item_basic_content);
            title.setText(item.get(0));
            content.setText(item.get(1));
        }
        return vi;
    }
}
