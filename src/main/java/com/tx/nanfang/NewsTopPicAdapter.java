package com.tx.nanfang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Endless carousel over a fixed set of image views. Data rows are picked modulo the row count, so
 * with fewer rows than image views (one row on two views) a row serves more than one view.
 */
public class NewsTopPicAdapter extends PagerAdapter {
    private Activity activity;
    public ArrayList<HashMap<String, String>> newsTopPicData;//数据
    ImageView[] mImageViews;
    public NewsTopPicAdapter(Activity a, ImageView[] imageViews, ArrayList<HashMap<String, String>> d) {
        activity = a;
        newsTopPicData = d;
        mImageViews = imageViews;
    }
    @Override
    public int getCount() {
        // effectively endless paging; positions wrap around the image views
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page objects are the image views themselves.
        return view == object;
    }
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(mImageViews[position % mImageViews.length]);
    }

    @Override
    public Object instantiateItem(View container, final int position) {
        try {
            ((ViewPager) container).addView(mImageViews[position % mImageViews.length], 0);
            // Data row of this page. For example, position 7 with 3 rows gives row 1.
            final Integer currentPage = position % newsTopPicData.size();
            mImageViews[position % mImageViews.length].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String NewsID = newsTopPicData.get(currentPage).get("NewsID");
                    Intent intent = new Intent(activity, NewsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("NewsID",NewsID);
                    // The whole list is passed along with a 0-based Index, so the detail screen
                    // knows which item was opened.
                    bundle.putSerializable("data",newsTopPicData);
                    bundle.putInt("Index",currentPage);
                    bundle.putInt("IndexRevise",0);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    return;
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The view is returned even if setup threw an exception.
        return mImageViews[position % mImageViews.length];
    }

    @Override
    public void setPrimaryItem(View container,int position,Object object){
        // The title view is looked up in the pager's parent, which must be a FrameLayout
        // containing news_list_item_top_pic_title.
        TextView tv = (TextView)((FrameLayout)container.getParent()).findViewById(R.id.news_list_item_top_pic_title);
        tv.setText(newsTopPicData.get(position % newsTopPicData.size()).get("NewsTitle"));
    }
}
