/*
 * Drives a project's picture screens under Robolectric and checks them against PortalServer.
 * images() goes from the main app through the project detail to the category grid of
 * ShowImagesActivity, and the first two tests work from there: they switch categories, open one
 * picture, and drag and zoom it. shown() maps the drawable's bounds through the image matrix, and
 * event() and touch() build the pointer streams the drag and zoom checks feed in. The third test
 * calls ImageDownLoader directly and compares PortalServer.requests counts to tell cached pictures
 * from fetched ones.
 */
package com.tx.nanfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.tx.extras.DragImageView;
import com.tx.extras.FileUtils;
import com.tx.extras.ImageDownLoader;
import com.tx.extras.SegmentedGroup;
import com.tx.stub.PortalServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A project's pictures: by category, one picture dragged and zoomed, and the picture loader's rules. */
public class PictureTest extends AppTestBase {

	/**
	 * Base URL for direct loader calls; the server counts its requests under paths starting "/p/",
	 * as the request checks below use.
	 */
	private static final String IMG = "http://img.portal.example/p/";

	@Test
	public void picturesGoByCategoryAndOpenOneByOne() throws Exception {
		ShowImagesActivity images = images();
		SegmentedGroup group = (SegmentedGroup) images.findViewById(R.id.show_images_segmented);
		GridView grid = (GridView) images.findViewById(R.id.show_image_grid_view);
		List<String> categories = new ArrayList<String>();
		// Labels are kept in view order, so a label's index finds its button and the first label
		// can be matched against the grid.
		for (int i = 0; i < group.getChildCount(); i++) categories.add(((RadioButton) group.getChildAt(i)).getText().toString());
		// Compared as sets, so tab order does not matter here.
		assertEquals(new HashSet<String>(Arrays.asList("效果图", "实景图", "户型图", "区位图")), new HashSet<String>(categories));
		// The grid opens on the first tab; item names are the category plus digits, so "实景图1" with
		// digits removed gives "实景图".
		assertEquals(categories.get(0), texts(grid, R.id.show_images_grid_item_name).get(0).replaceAll("\\d", ""));

		RadioButton real = (RadioButton) group.getChildAt(categories.indexOf("实景图"));
		real.performClick();
		run();
		assertEquals(Arrays.asList("实景图1", "实景图2"), texts(grid, R.id.show_images_grid_item_name));
		// Pictures arrive asynchronously, so this polls until both cells hold a 120-pixel-wide
		// server bitmap rather than the placeholder.
		until("pictures shown", () -> ProjectTest.pictures(grid, R.id.show_images_grid_item_img) == 2);
		// Only the checked tab's text is white; each other tab shows 0xFF2D8CE0.
		for (int i = 0; i < group.getChildCount(); i++)
			assertEquals(group.getChildAt(i) == real ? Color.WHITE : 0xFF2D8CE0, ((RadioButton) group.getChildAt(i)).getCurrentTextColor());

		// Position 1 must send the PicUrl of the second "实景图" entry in the activity's own "data"
		// extra, so the detail follows the category on screen.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		List<?> sent = (List<?>) ((HashMap<?, ?>) images.getIntent().getSerializableExtra("data")).get("实景图");
		assertEquals(((HashMap<?, ?>) sent.get(1)).get("PicUrl"), next(images, ShowImagesDetailActivity.class).getStringExtra("PicUrl"));
	}

	@Test
	public void onePictureDragsAndZoomsWithinTheScreenAlsoWhenCached() throws Exception {
		ShowImagesActivity images = images();
		GridView grid = (GridView) images.findViewById(R.id.show_image_grid_view);
		// Waiting for every visible cell means no grid download is still writing when the cache is
		// cleared.
		until("pictures shown", () -> ProjectTest.pictures(grid, R.id.show_images_grid_item_img) == grid.getChildCount());
		FileUtils.deleteFile(); // 清理缓存: the picture has to come from the server again

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent intent = next(images, ShowImagesDetailActivity.class);
		// Only the path is kept, because PortalServer.requests is keyed by path.
		String path = URI.create(intent.getStringExtra("PicUrl")).getPath();
		int asked = PortalServer.requests(path);
		// next() yields only the intent, so the detail activity is built from it here.
		ShowImagesDetailActivity first = Robolectric.buildActivity(ShowImagesDetailActivity.class, intent).setup().get();
		DragImageView view = (DragImageView) first.findViewById(R.id.show_images_detail_image);
		until("picture shown", () -> view.getDrawable() != null);
		// One more request than the baseline: the cleared cache forced exactly one fetch.
		assertEquals(asked + 1, PortalServer.requests(path));
		dragAndZoom(view);

		// a second look comes from the cache at once, and still drags and zooms within the screen
		first.finish();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// No polling here: the drawable must already be set, so the second look is served from the
		// cache.
		DragImageView cached = (DragImageView) open(images, ShowImagesDetailActivity.class).findViewById(R.id.show_images_detail_image);
		assertNotNull(cached.getDrawable());
		dragAndZoom(cached);
		assertEquals(asked + 1, PortalServer.requests(path));
	}

	@Test
	public void loaderKeepsPicturesAndDropsCancelledOnes() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Synchronized because callbacks come from the loader's threads while the test thread
		// polls the list.
		List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
		// A first load returns null and hands the bitmap over later through the callback.
		assertNull(new ImageDownLoader(app).downloadImage(IMG + "t2-keep.png", (b, u) -> got.add(b)));
		until("picture fetched", () -> got.size() == 1);
		assertEquals(120, ((Bitmap) got.get(0)).getWidth());
		// A new loader returns the same Bitmap object at once, so the cache is shared between
		// instances; the callback is not run again.
		assertSame(got.get(0), new ImageDownLoader(app).downloadImage(IMG + "t2-keep.png", (b, u) -> got.add(b)));
		run();
		assertEquals(1, got.size());
		assertEquals(1, PortalServer.requests("/p/t2-keep.png"));

		// loads of one picture at the same time each get it
		got.clear();
		// 20 URLs times 3 loads each gives 60 callbacks; a null bitmap is recorded as width 0, so
		// a failed load lowers the count of 120s.
		for (int k = 0; k < 20; k++)
			for (int j = 0; j < 3; j++) new ImageDownLoader(app).downloadImage(IMG + "t2-same-" + k + ".png", (b, u) -> got.add(b == null ? 0 : b.getWidth()));
		until("pictures fetched", () -> got.size() == 60);
		assertEquals("loads that got the picture", 60, Collections.frequency(got, 120));

		// the three loading threads busy, a download not yet started is dropped by cancelTask
		got.clear();
		ImageDownLoader loader = new ImageDownLoader(app);
		// This socket accepts connections but never answers, which keeps the loading threads
		// blocked; the 20000 ms timeout bounds each accept().
		try (ServerSocket busy = new ServerSocket(0)) {
			busy.setSoTimeout(20000);
			List<Socket> held = new ArrayList<Socket>();
			for (int i = 0; i < 3; i++) loader.downloadImage("http://127.0.0.1:" + busy.getLocalPort() + "/busy" + i + ".png", (b, u) -> got.add(u));
			// Three accepted connections show that all three downloads have started and are
			// holding their threads.
			for (int i = 0; i < 3; i++) held.add(busy.accept());
			// This request has to queue behind the blocked threads, so cancelTask() removes it
			// before it starts.
			loader.downloadImage(IMG + "t2-dropped.png", (b, u) -> got.add(u));
			loader.cancelTask();
			// Closing the held connections frees the threads; those three downloads then end
			// without a picture.
			for (Socket s : held) s.close();
		}
		// The later download serves as a marker: once it is done, the dropped one would have run
		// by then.
		new ImageDownLoader(app).downloadImage(IMG + "t2-after.png", (b, u) -> got.add(u));
		until("the later download done", () -> got.contains(IMG + "t2-after.png"));
		assertFalse(got.contains(IMG + "t2-dropped.png"));
		assertEquals(0, PortalServer.requests("/p/t2-dropped.png"));
	}

	/** The picture categories of 江东华府, opened from its detail's top picture. */
	private ShowImagesActivity images() throws Exception {
		ProjectDetailActivity detail = ProjectTest.detail(main());
		ProjectTest.row((ListView) detail.findViewById(R.id.project_detail_list_view), 0).findViewById(R.id.project_detail_list_item_img).performClick();
		return open(detail, ShowImagesActivity.class);
	}

	/** One finger moves the picture and stops at the edge; two fingers apart enlarge it, at most 4 times, to cover the screen. */
	private static void dragAndZoom(DragImageView view) {
		// The starting picture is as wide as the view, with at least 20 px free above it, so it
		// can move down.
		run();
		int w = view.getWidth(), h = view.getHeight();
		RectF start = shown(view);
		assertTrue("room: " + start, start.width() == w && start.top >= 20);
		// A 20-pixel drag (200 to 220) moves the picture's top by the same 20.
		touch(view, 200, 220);
		assertEquals(start.top + 20, shown(view).top, 0.5);
		// A 1000-pixel drag would push it past the view; it has to stop with its bottom on the
		// view's bottom edge.
		touch(view, 100, 1100);
		assertEquals(h, shown(view).bottom, 0.5);

		long t = SystemClock.uptimeMillis();
		// Pointer index 1 is encoded in the action bits for the second finger's POINTER_DOWN and
		// POINTER_UP.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 160, 200));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | second, 160, 200, 160, 250));
		// The fingers go from 50 px apart (200 to 250) to 250 px apart (100 to 350), a fivefold
		// spread, yet the width expected below is 4 times the view width.
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 160, 100, 160, 350));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | second, 160, 100, 160, 350));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 160, 100));
		RectF zoomed = shown(view);
		assertEquals(4 * w, zoomed.width(), 0.5);
		assertTrue("covers: " + zoomed, zoomed.left <= 0 && zoomed.right >= w && zoomed.top <= 0 && zoomed.bottom >= h);
	}

	/** Where the picture is drawn in the view. */
	private static RectF shown(DragImageView view) {
		// The drawable's intrinsic bounds, mapped through the image matrix, give the rectangle it
		// occupies in view coordinates.
		RectF r = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
		new Matrix(view.getImageMatrix()).mapRect(r);
		return r;
	}

	/** One finger moved straight down from y0 to y1. */
	private static void touch(DragImageView view, float y0, float y1) {
		// x stays at 160 and all three events share one timestamp, so only the vertical move
		// counts.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 160, y0));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, 160, y1));
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 160, y1));
	}

	/** An event with one pointer per (x, y) pair. */
	private static MotionEvent event(long t, int action, float... xy) {
		// Two floats per pointer; integer division ignores a trailing odd value.
		MotionEvent.PointerProperties[] ps = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] cs = new MotionEvent.PointerCoords[ps.length];
		for (int i = 0; i < ps.length; i++) {
			(ps[i] = new MotionEvent.PointerProperties()).id = i;
			(cs[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
			cs[i].y = xy[2 * i + 1];
		}
		// No meta or button state, precision 1, and device, edge flags, source and flags all 0.
		return MotionEvent.obtain(t, t, action, ps.length, ps, cs, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
