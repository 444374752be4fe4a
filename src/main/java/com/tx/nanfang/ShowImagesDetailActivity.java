/*
 * Shows one picture in a draggable image view. The URL from the intent has "_S" removed, and then
 * ImageDownLoader either returns a bitmap at once or delivers it later to its listener. On either
 * path the bitmap is set and initView registers a layout listener. On the first layout, that
 * listener passes the view the window size less the status bar height.
 */
package com.tx.nanfang;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tx.extras.DragImageView;
import com.tx.extras.ImageDownLoader;

public class ShowImagesDetailActivity extends BaseActivity {
	
	/**
	 * Holds the top of the visible display frame. It is zero until the first layout pass measures
	 * it.
	 */
	private int state_height;
	private int window_width;
	private int window_height;
	private ViewTreeObserver viewTreeObserver;
	
	private DragImageView dragImageView;
	private String PicUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_images_detail);
		// The launching intent must carry "PicUrl". Every "_S" in the string is removed, not only
		// one at the end.
		PicUrl=getIntent().getStringExtra("PicUrl").replace("_S", "");
		System.out.println("开始处理："+PicUrl);
		ImageView btn_back = (ImageView) findViewById(R.id.show_images_detail_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		dragImageView = (DragImageView) findViewById(R.id.show_images_detail_image);
	    WindowManager manager = getWindowManager();
	    window_width =  manager.getDefaultDisplay().getWidth();
	    window_height =  manager.getDefaultDisplay().getHeight();
		ImageDownLoader mImageDownLoader = new ImageDownLoader(this);
		// A bitmap may come back at once or later through the listener. initView runs on both
		// paths.
		Bitmap bitmap= mImageDownLoader.downloadImage(PicUrl, new ImageDownLoader.onImageLoaderListener(){
			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				if (dragImageView != null && bitmap != null) {
					dragImageView.setImageBitmap(bitmap);
					initView();
				}
			}
		});
		if (bitmap != null) {
			dragImageView.setImageBitmap(bitmap);
			initView();
		}
	}

	private void initView() {
		dragImageView.setmActivity(this);
		viewTreeObserver = dragImageView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The global layout listener runs on every layout pass and is never removed, so
				// this check makes the measurement happen once. For example, a window height of
				// 1920 with frame.top 72 gives a screen height of 1848.
				if (state_height == 0) {
					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					state_height = frame.top;
					dragImageView.setScreen_H(window_height - state_height);
					dragImageView.setScreen_W(window_width);
				}
			}
		});
	}
}
