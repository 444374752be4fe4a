/*
 * Presents a five-tab home screen and decides what else starts when it opens. onCreate builds five
 * fragments and the five tab radio buttons and hands the fragments, the content container id and
 * the radio group to MainTabAdapter. The adapter's extra-checked-changed callback then restyles
 * the buttons for the chosen index. onCreate also opens WelcomeActivity once per app version name
 * and starts PushService when the "PUSH" preference is on. The back key needs two presses within
 * two seconds to finish the activity, and destroying the activity brings up the home screen.
 */
package com.tx.nanfang;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.tx.global.GlobalConst;
import com.tx.global.PushService;

import java.util.ArrayList;
import java.util.List;

public class MainTabActivity extends FragmentActivity {

    /**
     * Filled in the order news, project, sell, rental, cheap. The callback below styles rb0..rb4
     * by index 0..4, so this order and the button order must match.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    public MainTabAdapter tabAdapter;

    private RadioGroup rgs;
    /**
     * Kept as fields so the anonymous callback can restyle every button on each tab change, not
     * just the checked one.
     */
    private RadioButton rb0, rb1, rb2, rb3, rb4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        /* Tab页碎片 */
        fragments.add(new NewsMainActivity());
        fragments.add(new ProjectMainActivity());
        fragments.add(new SellMainActivity());
        fragments.add(new RentalMainActivity());
        fragments.add(new CheapMainActivity());

        /* Tab切换按钮 */
        rgs = (RadioGroup) findViewById(R.id.tabs_rg);
        rb0 = (RadioButton) findViewById(R.id.tab_rb_a);
        rb1 = (RadioButton) findViewById(R.id.tab_rb_b);
        rb2 = (RadioButton) findViewById(R.id.tab_rb_c);
        rb3 = (RadioButton) findViewById(R.id.tab_rb_d);
        rb4 = (RadioButton) findViewById(R.id.tab_rb_e);

        /* Tab切换控制器 */
        tabAdapter = new MainTabAdapter(MainTabActivity.this, fragments, R.id.tab_content, rgs);
        // Each call restyles all five buttons. The button whose number equals index gets its "x2"
        // icon and the blue text color. Every other button gets its "x1" icon and grey text.
        // Example: index 2 gives rb2 main_tab_22 and rgb(0,157,200), while rb0, rb1, rb3 and rb4
        // get main_tab_01, 11, 31 and 41 with rgb(146,146,146).
        tabAdapter.setOnRgsExtraCheckedChangedListener(new MainTabAdapter.OnRgsExtraCheckedChangedListener() {

            @SuppressWarnings("deprecation")
            public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index) {

                Integer color_text = Color.rgb(146, 146, 146);
                Integer color_text_selected = Color.rgb(0, 157, 200);
                // All ten drawables are loaded again on every tab change, one selected and one
                // unselected image per tab.
                Drawable drawable01 = getResources().getDrawable(R.drawable.main_tab_01);
                Drawable drawable02 = getResources().getDrawable(R.drawable.main_tab_02);
                Drawable drawable11 = getResources().getDrawable(R.drawable.main_tab_11);
                Drawable drawable12 = getResources().getDrawable(R.drawable.main_tab_12);
                Drawable drawable21 = getResources().getDrawable(R.drawable.main_tab_21);
                Drawable drawable22 = getResources().getDrawable(R.drawable.main_tab_22);
                Drawable drawable31 = getResources().getDrawable(R.drawable.main_tab_31);
                Drawable drawable32 = getResources().getDrawable(R.drawable.main_tab_32);
                Drawable drawable41 = getResources().getDrawable(R.drawable.main_tab_41);
                Drawable drawable42 = getResources().getDrawable(R.drawable.main_tab_42);

                // 图片
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rb0.setCompoundDrawablesRelativeWithIntrinsicBounds(null, (index == 0 ? drawable02 : drawable01), null, null);
                    rb1.setCompoundDrawablesRelativeWithIntrinsicBounds(null, (index == 1 ? drawable12 : drawable11), null, null);
                    rb2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, (index == 2 ? drawable22 : drawable21), null, null);
                    rb3.setCompoundDrawablesRelativeWithIntrinsicBounds(null, (index == 3 ? drawable32 : drawable31), null, null);
                    rb4.setCompoundDrawablesRelativeWithIntrinsicBounds(null, (index == 4 ? drawable42 : drawable41), null, null);
                }
                else {
                    // Below API 17, setCompoundDrawables needs bounds set on each drawable
                    // beforehand, or the drawables would have no size. Each one is therefore given
                    // its intrinsic width and height first.
                    drawable01.setBounds(0, 0, drawable01.getIntrinsicWidth(), drawable01.getIntrinsicHeight());
                    drawable02.setBounds(0, 0, drawable02.getIntrinsicWidth(), drawable02.getIntrinsicHeight());
                    drawable11.setBounds(0, 0, drawable11.getIntrinsicWidth(), drawable11.getIntrinsicHeight());
                    drawable12.setBounds(0, 0, drawable12.getIntrinsicWidth(), drawable12.getIntrinsicHeight());
                    drawable21.setBounds(0, 0, drawable21.getIntrinsicWidth(), drawable21.getIntrinsicHeight());
                    drawable22.setBounds(0, 0, drawable22.getIntrinsicWidth(), drawable22.getIntrinsicHeight());
                    drawable31.setBounds(0, 0, drawable31.getIntrinsicWidth(), drawable31.getIntrinsicHeight());
                    drawable32.setBounds(0, 0, drawable32.getIntrinsicWidth(), drawable32.getIntrinsicHeight());
                    drawable41.setBounds(0, 0, drawable41.getIntrinsicWidth(), drawable41.getIntrinsicHeight());
                    drawable42.setBounds(0, 0, drawable42.getIntrinsicWidth(), drawable42.getIntrinsicHeight());

                    rb0.setCompoundDrawables(null, (index == 0 ? drawable02 : drawable01), null, null);
                    rb1.setCompoundDrawables(null, (index == 1 ? drawable12 : drawable11), null, null);
                    rb2.setCompoundDrawables(null, (index == 2 ? drawable22 : drawable21), null, null);
                    rb3.setCompoundDrawables(null, (index == 3 ? drawable32 : drawable31), null, null);
                    rb4.setCompoundDrawables(null, (index == 4 ? drawable42 : drawable41), null, null);
                }

                // 文字颜色
                rb0.setTextColor((index == 0 ? color_text_selected : color_text));
                rb1.setTextColor((index == 1 ? color_text_selected : color_text));
                rb2.setTextColor((index == 2 ? color_text_selected : color_text));
                rb3.setTextColor((index == 3 ? color_text_selected : color_text));
                rb4.setTextColor((index == 4 ? color_text_selected : color_text));
            }
        });

        /* 首次引导判断 */
        SharedPreferences sharedPreferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The key includes the app version name, so the welcome screen shows again after a version
        // change. A missing key reads as false, which counts as a first run.
        Boolean firstRun = sharedPreferences.getBoolean("FIRST_RUN_" + GlobalConst.getAppVersionName(this.getBaseContext()), false);
        if (firstRun == false) {
            startActivity(new Intent(getApplicationContext(), WelcomeActivity.class));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("FIRST_RUN_" + GlobalConst.getAppVersionName(this.getBaseContext()), true);
            // The flag is written synchronously, so the next launch of this version sees true and
            // skips WelcomeActivity.
            editor.commit();
        }

        /* 推送开关判断 */
        SharedPreferences pushPreferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        Boolean pushStatus = pushPreferences.getBoolean("PUSH", false);
        if (pushStatus == true) {
            // pushServiceIntent is assigned only here. It stays null when push was off at
            // creation, and the back-key exit path relies on that to decide whether to stop the
            // service.
            pushServiceIntent = new Intent(this.getBaseContext(), PushService.class);
            startService(pushServiceIntent);
        }
    }

    private Intent pushServiceIntent;
    /**
     * Starting at 0 makes the first back press always fall into the toast branch, because the
     * current time minus 0 exceeds 2000 ms.
     */
    private long exitTime = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down event is handled. Returning true consumes it, so the default back
        // behaviour never finishes the activity on its own.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Example: a press at time t shows the toast and records t. A second press before
            // t+2000 ms exits. A press after that shows the toast again and records the new time.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出掌上南房", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            }
            else {
                // 判断是否开启推送
                SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                Boolean pushStatus = preferences.getBoolean("PUSH", false);
                if (pushStatus == false && pushServiceIntent != null) {
                    stopService(pushServiceIntent);
                }
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the fragment references held in the public list.
        fragments.clear();

        // 退出应用时，后台运行
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
