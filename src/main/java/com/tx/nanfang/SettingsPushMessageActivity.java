/*
 * Shows the push message screen from its layout and wires the back image to finish the activity;
 * no other data is loaded here.
 */
package com.tx.nanfang;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class SettingsPushMessageActivity extends BaseActivity {
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_settings_push_message);
		
		ImageView btn_back;
		btn_back = (ImageView)findViewById(R.id.push_message_btn_back);
		btn_back.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsPushMessageActivity.this.finish();
			}
		});
    }
}
