package com.tx.nanfang;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Hands the place (extras Longitude, Latitude, Title, ProjADD) to the device's map app as a geo:
 * URI and closes.
 */
public class ShowMapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String latlng = intent.getStringExtra("Latitude") + "," + intent.getStringExtra("Longitude");
		String label = intent.getStringExtra("Title") + " " + intent.getStringExtra("ProjADD");
		// geo:lat,lng?q=lat,lng(label) marks the place with its name and address
		Uri uri = Uri.parse("geo:" + latlng + "?q=" + Uri.encode(latlng + "(" + label + ")"));
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
		finish();
	}
}
