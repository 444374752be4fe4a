/*
 * Shows a grid of images grouped by category, read from a serializable map that the launching
 * intent carries under "data". Each map key becomes a radio button in the segmented group.
 * Checking a button rebuilds the grid for that key's list. Tapping a cell opens
 * ShowImagesDetailActivity with that entry's "PicUrl".
 */
package com.tx.nanfang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.tx.extras.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ShowImagesActivity extends BaseActivity {

	private GridView mGridView;
	private SegmentedGroup segmentedGroup;
	private HashMap<String, ArrayList<HashMap<String, String>>> data;
	private String DefaultCategory = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_images);

		data = (HashMap<String, ArrayList<HashMap<String, String>>>) getIntent().getSerializableExtra("data");
		ImageView btn_back = (ImageView) findViewById(R.id.show_images_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		segmentedGroup = (SegmentedGroup) findViewById(R.id.show_images_segmented);
		mGridView = (GridView) findViewById(R.id.show_image_grid_view);
		Iterator<String> it = data.keySet().iterator();
		while (it.hasNext()) {
			final String key = it.next();
			final ArrayList<HashMap<String, String>> list = data.get(key);
			// The first key the HashMap iterator yields becomes the default category, and the
			// length check stops later keys from replacing it.
			if (DefaultCategory.length() == 0)DefaultCategory = key;
			RadioButton rb = (RadioButton) getLayoutInflater().inflate(R.layout.show_images_radio_button, null);
			rb.setText(key);
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) setImageCategory(key);
				}
			});
			segmentedGroup.addView(rb);
		}
		segmentedGroup.updateBackground();
		// The default grid is filled directly here, because no radio button has been checked yet
		// and so no checked-change listener has fired.
		setImageCategory(DefaultCategory);
	}

	private void setImageCategory(final String key) {
		// Each call replaces both the adapter and the click listener, so the key captured by the
		// listener always matches the list on screen.
		ShowImagesAdapter adapter = new ShowImagesAdapter(ShowImagesActivity.this, data.get(key));
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list that was given to the adapter, so position 2
				// reads the third map's "PicUrl".
				String PicUrl = data.get(key).get(position).get("PicUrl");
				Intent intent = new Intent(ShowImagesActivity.this, ShowImagesDetailActivity.class);
				intent.putExtra("PicUrl", PicUrl);
				startActivity(intent);
			}
		});
	}

}
