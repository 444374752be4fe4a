/*
 * Robolectric tests of start-up: the splash screen's news-class request and its hand-off to the
 * main screen after three seconds, the five bottom tabs and their styling, the first-run guide,
 * the push switch, and the MD5 and map-to-JSON helpers. Request counts on PortalServer are read
 * before start-up so each check measures only the requests that start sent. One test sets the
 * stub's update-version property and clears it in a finally block; others stop the server or write
 * preferences.
 */
package com.tx.nanfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.tx.extras.ACache;
import com.tx.extras.DeviceUuidFactory;
import com.tx.extras.FileUtils;
import com.tx.global.GlobalConst;
import com.tx.global.PushService;
import com.tx.stub.PortalServer;

import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: splash, the bottom tabs, the first-run guide and the push switch. */
public class MainTest extends AppTestBase {

	/**
	 * Request path the splash uses to fetch the news categories.
	 */
	private static final String NEWS_CLASS = "/API/Android/?Type=GetNewsClass";

	@Test
	public void newsTabOffersANewerVersionAtStart() throws Exception {
		// Setting this property makes the stub report version 1.1, as the dialog title then shows;
		// finally clears it so later tests see no update.
		System.setProperty(PortalServer.UPDATE_VERSION, "1.1");
		try {
			main();
			until("new-version dialog", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("发现新版本 1.1", String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		} finally {
			System.clearProperty(PortalServer.UPDATE_VERSION);
		}
	}

	@Test
	public void splashLoadsNewsClassesOnceAndOpensMainTabsAfterThreeSeconds() throws Exception {
		int asked = PortalServer.requests(NEWS_CLASS);
		MainTabActivity main = main();
		// main() goes through the splash, which asks for the classes exactly once.
		assertEquals(asked + 1, PortalServer.requests(NEWS_CLASS));
		ViewGroup classes = (ViewGroup) main.findViewById(R.id.tabs_radio_button_group);
		// The four classes become four category buttons, the fourth being 政策, and are cached as
		// NEWS_CLASS.
		assertEquals(4, classes.getChildCount());
		assertEquals("政策", ((RadioButton) classes.getChildAt(3)).getText().toString());
		assertEquals(4, ACache.get(main).getAsJSONArray("NEWS_CLASS").length());
		String uuid = new DeviceUuidFactory(main).getDeviceUuid().toString(), id = GlobalConst.DEVICE_ID;
		// The device id is the MD5 of the device UUID.
		assertEquals(GlobalConst.MD5(uuid), id);

		// second launch: the cached classes, no request; the main screen 3 s later; the same device id
		GlobalConst.DEVICE_ID = "";
		// Earlier started activities are cleared, so the next one read is the new splash's.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// At 2900 ms nothing has started; 200 ms more passes 3000 ms, and only then is
		// MainTabActivity started and the splash finished.
		shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		assertEquals(MainTabActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals(asked + 1, PortalServer.requests(NEWS_CLASS));
		// DEVICE_ID was cleared above and comes back as the same value.
		assertEquals(id, GlobalConst.DEVICE_ID);

		// no classes cached and none to be had: the main screen still opens, its news tab empty
		FileUtils.deleteFile();
		PortalServer.stop();
		// open follows the splash's start to MainTabActivity; with no cached classes and the
		// server stopped, it shows zero category buttons.
		main = open(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainTabActivity.class);
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.tabs_radio_button_group)).getChildCount());
	}

	@Test
	public void bottomTabsShowTheirScreensAndTheCheapTileSwitchesToTabFive() throws Exception {
		MainTabActivity main = main();
		int[] tabs = {R.id.tab_rb_a, R.id.tab_rb_b, R.id.tab_rb_c, R.id.tab_rb_d, R.id.tab_rb_e};
		int[] on = {R.drawable.main_tab_02, R.drawable.main_tab_12, R.drawable.main_tab_22, R.drawable.main_tab_32, R.drawable.main_tab_42};
		int[] off = {R.drawable.main_tab_01, R.drawable.main_tab_11, R.drawable.main_tab_21, R.drawable.main_tab_31, R.drawable.main_tab_41};
		// Tabs 1 to 4 are visited and then 0, so each tab is checked after another one was
		// selected, the first included.
		for (int i : new int[] {1, 2, 3, 4, 0}) {
			main.findViewById(tabs[i]).performClick();
			run();
			for (int j = 0; j < 5; j++) {
				RadioButton tab = (RadioButton) main.findViewById(tabs[j]);
				assertEquals("tab " + i + ", screen " + j, i == j, main.fragments.get(j).isVisible());
				assertEquals(i == j, tab.isChecked());
				assertEquals(i == j ? Color.rgb(0, 157, 200) : Color.rgb(146, 146, 146), tab.getCurrentTextColor());
				// Index 1 of the relative compound drawables is the top icon: the x2 resource when
				// selected and the x1 resource otherwise.
				assertEquals(i == j ? on[j] : off[j], shadowOf(tab.getCompoundDrawablesRelative()[1]).getCreatedFromResId());
			}
		}
		main.findViewById(R.id.tab_rb_b).performClick();
		run();
		// The cheap picture on the projects screen switches to the fifth tab, which then shows as
		// selected.
		main.fragments.get(1).getView().findViewById(R.id.project_main_cheap_pic).performClick();
		run();
		assertSame(main.fragments.get(4), main.tabAdapter.getCurrentFragment());
		assertTrue(main.fragments.get(4).isVisible());
		assertFalse(main.fragments.get(1).isVisible());
		assertTrue(((RadioButton) main.findViewById(R.id.tab_rb_e)).isChecked());
		assertEquals(Color.rgb(0, 157, 200), ((RadioButton) main.findViewById(R.id.tab_rb_e)).getCurrentTextColor());
		// every screen's requests went through one queue: its four network threads, no more
		int dispatchers = 0;
		// Volley starts one NetworkDispatcher thread per pool slot, four by default, so exactly
		// four means all screens shared a single request queue.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof com.android.volley.NetworkDispatcher) dispatchers++;
		assertEquals(4, dispatchers);
	}

	@Test
	public void guideOpensOncePerVersionPageByPageAndPushStartsWhenSwitchedOn() throws Exception {
		MainTabActivity main = main();
		// A first run starts the guide and records FIRST_RUN_1.0; push is off until switched on,
		// so no service is started.
		Intent guide = next(main, WelcomeActivity.class);
		SharedPreferences prefs = main.getSharedPreferences("preferences", 0);
		assertTrue(prefs.getBoolean("FIRST_RUN_1.0", false));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, guide).setup().get();
		final ViewPager pager = (ViewPager) welcome.findViewById(R.id.welcome_view_pager);
		// The guide pages load their pictures asynchronously; a BitmapDrawable on the shown page
		// means its picture has arrived.
		until("the guide pages", () -> pager.getAdapter() != null && shown(pager).getDrawable() instanceof BitmapDrawable);
		assertEquals(3, pager.getAdapter().getCount());
		// Tapping a page moves to the next; a tap on the last page, page 2, finishes the guide.
		for (int page = 1; page < 3; page++) {
			shown(pager).performClick();
			run();
			assertEquals(page, pager.getCurrentItem());
			final ViewPager p = pager;
			until("picture " + page, () -> shown(p).getDrawable() instanceof BitmapDrawable);
		}
		assertFalse(welcome.isFinishing());
		shown(pager).performClick();
		assertTrue(welcome.isFinishing());

		// With PUSH stored as true and FIRST_RUN_1.0 already set, a second start must show no
		// guide and must start PushService.
		prefs.edit().putBoolean("PUSH", true).commit();
		MainTabActivity again = main();
		run();
		Intent started;
		while ((started = shadowOf(again).getNextStartedActivity()) != null)
			assertFalse(started.getComponent() != null && started.getComponent().getClassName().equals(WelcomeActivity.class.getName()));
		assertEquals(PushService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void md5AndHashMapToJsonAsFavouritesAndDeviceIdUseThem() {
		// The digest is lowercase hexadecimal, matching standard MD5.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", GlobalConst.MD5("123456"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", GlobalConst.MD5(""));
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		// hashMapToJson keeps insertion order and uses single quotes with no spaces; an empty map
		// gives {}.
		assertEquals("{}", GlobalConst.hashMapToJson(map));
		map.put("NewsID", "1001");
		assertEquals("{'NewsID':'1001'}", GlobalConst.hashMapToJson(map));
		map.put("NewsTitle", "要闻");
		assertEquals("{'NewsID':'1001','NewsTitle':'要闻'}", GlobalConst.hashMapToJson(map));
	}

	/** The page of the pager's current item. */
	private static ImageView shown(ViewPager pager) {
		// ViewPager places each page at its item index times the pager width, so the child whose
		// left edge equals currentItem times width is the one on screen; item 1 of a 480-wide
		// pager has left 480.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) return (ImageView) pager.getChildAt(i);
		throw new AssertionError("no page on screen");
	}
}
