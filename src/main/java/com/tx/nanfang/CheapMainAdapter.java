/*
 * Adapter that turns each map in the given list into a row showing its Title, Price and DefaultPic
 * image. It holds the same list object the caller passes in, so rows follow whatever is added to
 * or removed from that list once notifyDataSetChanged is called.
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

import com.tx.extras.ACache;
import com.tx.global.GlobalConst;

import java.util.ArrayList;
import java.util.HashMap;

public class CheapMainAdapter extends BaseAdapter {
 
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater=null;
    public String Img = "";
    public String NewsID = "";
    public String NewsTitle = "";

    public ArrayList<HashMap<String, String>> newsTopPicData = new ArrayList<HashMap<String, String>>();
    
    private ACache cache;
    private ImageView[] tips;
 
    public CheapMainAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cache = ACache.get(a);
    }
 
    public int getCount() {
        return data.size();
    }
 
    public Object getItem(int position) {
        return data.get(position);
    }
 
    /**
     * The row position doubles as its ID.
     */
    public long getItemId(int position) {
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled row is reused as is; the title, price and image are all set again below, so
        // none of them keeps a value from its previous item.
        if(convertView==null)
            vi = inflater.inflate(R.layout.cheap_list_item, null);
 
        TextView cheap_list_item_title = (TextView)vi.findViewById(R.id.cheap_list_item_title);
        ImageView cheap_list_item_image = (ImageView)vi.findViewById(R.id.cheap_list_item_image);
        TextView cheap_list_item_price = (TextView)vi.findViewById(R.id.cheap_list_item_price);
        
        cheap_list_item_title.setText(data.get(position).get("Title"));
        cheap_list_item_price.setText(data.get(position).get("Price"));
        String DefaultPic = data.get(position).get("DefaultPic");
        // 相对路径补全为完整地址
        if(!DefaultPic.startsWith("http://")){
        	DefaultPic = "http://www.cityportal.example"+DefaultPic;
        }
        GlobalConst.setImageViewPictureFromUrl(activity,cheap_list_item_image,DefaultPic,3);
        return vi;
    }
}
