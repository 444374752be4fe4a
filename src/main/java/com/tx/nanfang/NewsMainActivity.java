/*
 * Shows a news screen with a row of category tabs above a paged list, and checks once for a newer
 * app version. onActivityCreated builds one tab and one NewsListActivity page for each
 * GlobalConst.NEWS_CLASS entry, so tab x and page x come from the same entry. A tab click restyles
 * the tabs and moves the pager through setNewsListIndex. setNewsTypeIndex restyles the tabs for a
 * given index and scrolls the tab strip. checkUpdate fetches a text file over the network and may
 * offer a download dialog.
 */
package com.tx.nanfang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tx.global.GlobalConst;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsMainActivity extends Fragment {
    private LayoutInflater inflater;
    private ViewPager newsListViewPager = null;
    private HorizontalScrollView news_main_type_scroll;
    private PagerAdapter newsListAdapter = null;
    /**
     * Pages for the pager, in NEWS_CLASS order; the list is filled once in onActivityCreated and
     * handed to the adapter.
     */
    private ArrayList<Fragment> NewsListFragments = new ArrayList<Fragment>();
    /**
     * Index of the tab last styled by setNewsTypeIndex; it starts at -1 so the first call, with 0,
     * always restyles the tabs.
     */
    private Integer currentIndex = -1;
    private RadioGroup tabs_radio_button_group;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.activity_news_main,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is only available after onCreateView has returned, which is why lookups happen
        // here and not in onCreateView.
        ImageView btn_settings = (ImageView)getView().findViewById(R.id.news_main_btn_settings);
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SettingsMainActivity.class));
            }
        });

        news_main_type_scroll = (HorizontalScrollView) getActivity().findViewById(R.id.news_main_type_scroll);

        tabs_radio_button_group = (RadioGroup)getActivity().findViewById(R.id.tabs_radio_button_group);

        // Each NEWS_CLASS entry becomes one tab; an entry without a name gets an empty one.
        for(Integer i=0;i<GlobalConst.NEWS_CLASS.length();i++) {
            try {
                final JSONObject k = (JSONObject)GlobalConst.NEWS_CLASS.get(i);
                RadioButton btn = new RadioButton(getActivity().getBaseContext());
                // The padding is 12dp left and right and 7dp top and bottom, converted to pixels
                // for the current screen by dip2px.
                btn.setPadding(GlobalConst.dip2px(getActivity().getBaseContext(),12),
                        GlobalConst.dip2px(getActivity().getBaseContext(),7),
                        GlobalConst.dip2px(getActivity().getBaseContext(),12),
                        GlobalConst.dip2px(getActivity().getBaseContext(),7));
                btn.setText(k.optString("Value"));
                btn.setTextSize(14);
                btn.setTextColor(Color.rgb(91,91,91));
                // A transparent button drawable hides the radio circle, so each tab shows only its
                // text.
                btn.setButtonDrawable(android.R.color.transparent);
                // The first tab starts highlighted; setNewsTypeIndex(0) at the end of setup then
                // applies the full selected style.
                if(i==0) {
                    btn.setSelected(true);
                    btn.setTextColor(Color.rgb(43,174,195));
                }
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener works from the clicked view's parent, so it resets every
                        // sibling tab and finds the clicked one's position by identity.
                        RadioGroup rg = (RadioGroup)view.getParent();
                        for(Integer x=0;x<rg.getChildCount();x++) {
                            RadioButton btn = (RadioButton)rg.getChildAt(x);
                            btn.setTextColor(Color.rgb(80,80,80));
                            btn.setChecked(false);
                            btn.setBackgroundResource(android.R.color.transparent);
                            if(btn==view){
                                // The child position doubles as the page position, since tabs and
                                // pages are built in the same NEWS_CLASS order.
                                setNewsListIndex(x);
                            }
                        }
                        ((RadioButton)view).setTextColor(Color.rgb(43,174,195));
                        ((RadioButton)view).setChecked(true);
                        ((RadioButton)view).setBackgroundResource(R.drawable.news_category_selected_bg);

                    }
                });
                tabs_radio_button_group.addView(btn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        newsListViewPager = (ViewPager)getActivity().findViewById(R.id.news_list_view_pager);
        try {
            // Each entry gets a page, as it gets a tab; an entry without a usable ID gets class 0.
            for(Integer i=0;i<GlobalConst.NEWS_CLASS.length();i++) {
                JSONObject k =  (JSONObject)GlobalConst.NEWS_CLASS.get(i);
                NewsListActivity act = new NewsListActivity();
                act.ClassID = k.optInt("ID");
                NewsListFragments.add(act);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter is handed this fragment along with the page list and the fragment manager.
        NewsMainFragmentPagerAdapter pagerAdapter = new NewsMainFragmentPagerAdapter(this.getFragmentManager(),NewsListFragments,this);
        newsListViewPager.setOffscreenPageLimit(0);
        newsListViewPager.setAdapter(pagerAdapter);
        // The page is selected by the pager, and the tab style by this separate call; only the tab
        // click handler moves the pager.
        setNewsTypeIndex(0);
        // The update check runs each time this method runs, that is, on every new view.
        checkUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tab views are cleared on destroy, so a later onActivityCreated starts from an empty
        // tab group.
        news_main_type_scroll.removeAllViews();
        tabs_radio_button_group.removeAllViews();
        newsListViewPager.removeAllViews();
    }

    public void setNewsTypeIndex(Integer index){

        // Repeating the current index does nothing, which avoids a restyle and an extra scroll.
        if(index!=currentIndex){
            currentIndex = index;

            for(Integer x=0;x<tabs_radio_button_group.getChildCount();x++) {
                RadioButton btn = (RadioButton)tabs_radio_button_group.getChildAt(x);
                btn.setChecked(x==index);
                btn.setTextColor(x==index?Color.rgb(43,174,195):Color.rgb(80,80,80));
                btn.setBackgroundResource(x==index?R.drawable.news_category_selected_bg:android.R.color.transparent);
            }
            // later tabs sit off-screen, so scroll the tab strip to its end
            if(index>=4) {
                // Passing the full width scrolls the strip as far right as it goes; for example,
                // index 5 shows the last tabs, while index 2 scrolls back to the start.
                news_main_type_scroll.smoothScrollTo(news_main_type_scroll.getWidth(), 0);
            }else {
                news_main_type_scroll.smoothScrollTo(0, 0);
            }
        }
    }
    public void setNewsListIndex(Integer index){
        // This only moves the pager; tab styling is left to the caller.
        newsListViewPager.setCurrentItem(index);
    }

    private void checkUpdate(){
        RequestQueue requestQueue = GlobalConst.getRequestQueue(getActivity());
        String url ="http://update.example/app/update/nanfang.txt";

        // response lines: version, download url, then release notes
        StringRequest StringObjectRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // The fragment may be detached by the time the network reply arrives;
                        // without an activity there is no context for a toast or dialog, so the
                        // reply is dropped.
                        if (getActivity() == null) return;
                        final String [] updateInfo = response.split("\n");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Fewer than three lines means there is no version, link and note,
                                // so the reply is treated as unusable.
                                if(updateInfo.length<3) {
                                    Toast.makeText(getActivity(), "获取升级信息失败！", Toast.LENGTH_LONG).show();
                                }else{
                                    final String ver = updateInfo[0];
                                    final String url = updateInfo[1];
                                    String content = "";
                                    // Every line from the third on is joined back into the dialog
                                    // text, each followed by a newline; "1.2\nlink\nA\nB" gives
                                    // "A\nB\n".
                                    for(int i=2;i<updateInfo.length;i++){
                                        content = content+updateInfo[i]+"\n";
                                    }
                                    try {
                                        // Versions are compared part by part as whole numbers, so
                                        // "1.10" is above "1.9". A version name that is not
                                        // numeric throws and shows the error toast.
                                        if(GlobalConst.isNewerVersion(ver, GlobalConst.getAppVersionName(getActivity()))) {
                                            // The dialog appears only when the fetched version is
                                            // newer; an equal or older one shows nothing.
                                            new AlertDialog
                                                    .Builder(getActivity())
                                                    .setTitle("发现新版本 "+ver)
                                                    .setMessage(content)
                                                    .setPositiveButton("立即升级",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // ACTION_VIEW with the fetched URL hands the
                                                                    // download link to whatever app handles it, usually
                                                                    // a browser.
                                                                    Intent intent = new Intent();
                                                                    intent .setAction(Intent.ACTION_VIEW);
                                                                    Uri content_url = Uri.parse(url);
                                                                    intent .setData(content_url);
                                                                    startActivity(intent );
                                                                }
                                                    })
                                                    .setNegativeButton("取消",
                                                            new DialogInterface.OnClickListener() {
                                                                // Cancel needs no work, since the builder's buttons
                                                                // dismiss the dialog on their own.
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                    })
                                                    .show();
                                        }
                                    }catch (Exception ex){
                                        // Any exception from the version check or from building
                                        // the dialog ends here, and the user sees a generic error
                                        // toast.
                                        Toast.makeText(getActivity(), "获取更新信息出错！", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                            // The same detachment guard as in the success path, since errors also
                            // arrive late.
                            if (getActivity() == null) return;
                            // The raw VolleyError text is shown, for example a timeout or
                            // no-connection error.
                            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_LONG).show();
                    }

                });
        // Queuing starts the request in the background; the listeners above run when it finishes,
        // after this method has returned.
        requestQueue.add(StringObjectRequest);
    }
}
