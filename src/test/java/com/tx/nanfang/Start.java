package com.tx.nanfang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tx.extras.pulltorefresh.PullToRefreshListView;
import com.tx.stub.PortalServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start program (README: mvn -B -q test-compile exec:exec@start): runs the app from the manifest's launcher
 * entry under Robolectric against the stand-in portal server (stubs/server), follows the splash into the main
 * screen, prints what that screen shows and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private PrintStream out;

	@Test
	public void start() throws Exception {
		out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		out.println("掌上南房: 门户服务器替身 127.0.0.1:" + PortalServer.start());

		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
		launch.setClassName(launcher.packageName, launcher.name);
		out.println("启动入口: " + launcher.name);
		Activity splash = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), launch).setup().get();

		// the news classes arrive through Volley, then the splash waits 3 s before it opens the main screen
		Intent next = null;
		for (int i = 0; i < 600 && next == null; i++) {
			run();
			next = started(splash, MainTabActivity.class);
		}
		if (next == null) throw new AssertionError("the splash did not open MainTabActivity");
		Activity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();

		List<TextView> titles = new ArrayList<TextView>();
		for (int i = 0; i < 600 && titles.isEmpty(); i++) {
			run();
			started(main, null);
			ListView list = ((PullToRefreshListView) main.findViewById(R.id.news_list_view)).getRefreshableView();
			find(list, R.id.news_list_item_title, titles);
		}
		for (int i = 0; i < 30; i++) run(); // the pictures
		started(main, null);

		out.println("底部标签: " + texts(main.findViewById(R.id.tabs_rg)));
		out.println("新闻分类: " + texts(main.findViewById(R.id.tabs_radio_button_group)));
		titles.clear();
		find(((PullToRefreshListView) main.findViewById(R.id.news_list_view)).getRefreshableView(), R.id.news_list_item_title, titles);
		out.println("新闻列表:");
		for (TextView t : titles) out.println("  " + t.getText());

		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target", "start-screen.png");
		png.getParentFile().mkdirs();
		FileOutputStream file = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		file.close();
		out.println("屏幕截图: " + png.getPath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
	}

	/** Lets the app's clock run 100 ms and what Volley and the picture loader delivered reach the main looper. */
	private static void run() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		Thread.sleep(10);
	}

	/** Prints the activities the activity started; returns the intent of the one of the class wanted. */
	private Intent started(Activity activity, Class<?> wanted) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			String name = intent.getComponent() == null ? intent.toString() : intent.getComponent().getClassName();
			out.println(activity.getClass().getSimpleName() + " 打开了 " + name);
			if (wanted != null && wanted.getName().equals(name)) return intent;
		}
		return null;
	}

	private static void find(View view, int id, List<TextView> found) {
		if (view.getId() == id && view.isShown()) found.add((TextView) view);
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, found);
	}

	private static String texts(View group) {
		String s = "";
		for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
			View v = ((ViewGroup) group).getChildAt(i);
			if (v instanceof TextView) s += (s.isEmpty() ? "" : " | ") + ((TextView) v).getText();
		}
		return s;
	}
}
