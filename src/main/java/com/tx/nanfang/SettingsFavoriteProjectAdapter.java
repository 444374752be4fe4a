package com.tx.nanfang;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per favourite project (the ProjectListData map that ProjectDetailActivity keeps):
 * picture and name.
 */
public class SettingsFavoriteProjectAdapter extends ProjectListAdapter {

    public SettingsFavoriteProjectAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        super(a, d, R.layout.settings_favorite_project_item);
    }
}
