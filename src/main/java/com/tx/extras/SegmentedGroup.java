package com.tx.extras;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A horizontal row of radio buttons drawn as one segmented control: the first rounded on the left,
 * the last on the right; the checked one filled with the tint and white text, the others white with
 * tint text and a tint border.
 */
public class SegmentedGroup extends RadioGroup {

	private static final int TINT = 0xFF2D8CE0;

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Call after the buttons are added.
	 */
	public void updateBackground() {
		float density = getResources().getDisplayMetrics().density;
		float r = 5 * density;
		int stroke = Math.max(1, (int) density);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			RadioButton rb = (RadioButton) getChildAt(i);
			float left = i == 0 ? r : 0, right = i == count - 1 ? r : 0;
			float[] radii = { left, left, right, right, right, right, left, left };
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_checked }, shape(radii, TINT, stroke));
			bg.addState(new int[0], shape(radii, Color.WHITE, stroke));
			rb.setBackgroundDrawable(bg);
			rb.setButtonDrawable(null);
			rb.setGravity(Gravity.CENTER);
			rb.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_checked }, {} }, new int[] { Color.WHITE, TINT }));
		}
	}

	private static GradientDrawable shape(float[] radii, int fill, int stroke) {
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadii(radii);
		d.setColor(fill);
		d.setStroke(stroke, TINT);
		return d;
	}
}
