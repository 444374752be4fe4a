package com.tx.extras;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A picture that one finger drags and two fingers zoom (by the distance between them), from the size
 * it first shows at up to 4 times that, through the image matrix. The picture stays inside the view
 * and the screen size given; once larger it keeps covering them.
 */
public class DragImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private Activity mActivity;
	private int screen_W, screen_H;
	private float baseScale;
	private int mode; // 0 none, 1 drag, 2 zoom
	private float lastX, lastY, startDist, midX, midY;
	private Matrix startMatrix = new Matrix();

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) return true;
		if (getScaleType() != ScaleType.MATRIX) {
			// From here on the matrix the layout's scale type gave is moved and scaled.
			Matrix m = new Matrix(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(m);
			baseScale = scaleOf(m);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mode = 1;
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mode = 2;
			startDist = distance(event);
			startMatrix.set(getImageMatrix());
			midX = (event.getX(0) + event.getX(1)) / 2;
			midY = (event.getY(0) + event.getY(1)) / 2;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				Matrix m = new Matrix(getImageMatrix());
				m.postTranslate(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
				show(m);
			} else if (mode == 2 && startDist > 10 && event.getPointerCount() >= 2) {
				float from = scaleOf(startMatrix);
				float to = Math.max(baseScale, Math.min(baseScale * MAX_SCALE, from * distance(event) / startDist));
				Matrix m = new Matrix(startMatrix);
				m.postScale(to / from, to / from, midX, midY);
				show(m);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			mode = 0;
			break;
		}
		return true;
	}

	/**
	 * Shifts the picture back so that, along each side, one no larger than the box stays inside it
	 * and a larger one leaves no gap at its edges; then shows it.
	 */
	private void show(Matrix m) {
		RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		m.mapRect(r);
		m.postTranslate(shift(r.left, r.right, Math.min(getWidth(), screen_W)), shift(r.top, r.bottom, Math.min(getHeight(), screen_H)));
		setImageMatrix(m);
	}

	private static float shift(float start, float end, int box) {
		if (end - start <= box) return start < 0 ? -start : end > box ? box - end : 0;
		return start > 0 ? -start : end < box ? box - end : 0;
	}

	private static float scaleOf(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	private static float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1), y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
