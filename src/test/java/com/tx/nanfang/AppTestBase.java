package com.tx.nanfang;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.tx.global.GlobalConst;
import com.tx.stub.PortalServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the tests share: the stand-in portal server behind the proxy setting, the app's clock, and the ways the
 * app goes from one screen to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void portal() throws Exception {
		PortalServer.start();
	}

	/**
	 * Each test starts as a new process would: without the request queue of an earlier test, whose answers the
	 * reset main looper may have dropped (Volley would hold later requests for the same URL behind them).
	 */
	@Before
	public void newRequestQueue() throws Exception {
		Field queue = GlobalConst.class.getDeclaredField("requestQueue");
		queue.setAccessible(true);
		if (queue.get(null) != null) ((RequestQueue) queue.get(null)).stop();
		queue.set(null, null);
	}

	/** Stops the stand-in server; then nothing answers on the proxy's port. */
	protected static void offline() {
		String port = System.getProperty("http.proxyPort");
		PortalServer.stop();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	/** A field of the stand-in server, changed by a test until the server starts again. */
	@SuppressWarnings("unchecked")
	protected static <T> T stub(String name) throws Exception {
		Field f = PortalServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(null);
	}

	/** Lets the app's clock run 100 ms and what Volley and the picture loader delivered reach the main looper. */
	protected static void run() {
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the clock until the condition holds (at most 60 s of app time). */
	protected static void until(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			if (condition.call()) return;
			run();
		}
		throw new AssertionError("never happened: " + what);
	}

	/** The app from its start: the splash loads the news classes and opens the main screen. */
	protected MainTabActivity main() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return open(splash, MainTabActivity.class);
	}

	/** The activity of that class that the screen started, built from the intent the screen sent. */
	protected static <T extends Activity> T open(Activity from, Class<T> wanted) throws Exception {
		Intent intent = next(from, wanted);
		return Robolectric.buildActivity(wanted, intent).setup().get();
	}

	/** The intent the screen started for that class (waiting for it), skipping others. */
	protected static Intent next(Activity from, Class<?> wanted) throws Exception {
		for (int i = 0; i < 600; i++) {
			Intent intent;
			while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(wanted.getName()))
					return intent;
			}
			run();
		}
		assertNotNull(wanted.getSimpleName() + " was not started", null);
		return null;
	}

	/** A finger pulled from the middle of the view by dy pixels (down when positive) and let go. */
	protected static void pull(View view, int dy) {
		float x = view.getWidth() / 2f, y = dy > 0 ? 10 : view.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** The texts of the shown views with that id under root, in order. */
	protected static List<String> texts(View root, int id) {
		List<String> found = new ArrayList<String>();
		collect(root, id, found);
		return found;
	}

	private static void collect(View view, int id, List<String> found) {
		if (view.getId() == id && view.isShown()) found.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
	}
}
