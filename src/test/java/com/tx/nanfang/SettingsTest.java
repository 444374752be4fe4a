/*
 * Checks the rows of the settings screen reached from the news tab, each found by the "icon" value
 * in its adapter map, then tapped or read for its detail text. The tests read back what a choice
 * leaves behind: the "preferences" keys NEWS_FONT_SIZE and PUSH, the PushService started or
 * stopped, the forms PortalServer recorded and the activities started. Every test calls settings()
 * first, because tap, position and detail read the screen it stores. Favourites are written
 * straight into five preference files before the screen opens, so that test does not go through
 * the detail screens.
 */
package com.tx.nanfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tx.global.GlobalConst;
import com.tx.global.PushService;
import com.tx.stub.PortalServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 设置: font size, push switch, update check, about, feedback, favourites, message centre, 新功能介绍. */
public class SettingsTest extends AppTestBase {

	/**
	 * Null until settings() runs; the row helpers use it without a check.
	 */
	private SettingsMainActivity settings;

	/** The settings screen, opened from the news tab's settings button. */
	private SettingsMainActivity settings() throws Exception {
		MainTabActivity main = main();
		main.findViewById(R.id.news_main_btn_settings).performClick();
		settings = open(main, SettingsMainActivity.class);
		return settings;
	}

	/** Taps the settings row with that icon, as the user does. */
	private void tap(String icon) {
		ListView list = (ListView) settings.findViewById(R.id.settings_main_list_view);
		int p = position(icon);
		// A ListView has child views only for the rows laid out, so the row is scrolled into view
		// and run() is called before the child is looked up.
		list.setSelection(p);
		run();
		// The child index is relative to the first visible row: with p 7 and first visible row 4,
		// child 3 is tapped.
		list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
	}

	/**
	 * Returns the adapter index of the first row whose item map has that "icon" value; items must
	 * be Maps, and an unknown icon fails with its name in the message.
	 */
	private int position(String icon) {
		ListView list = (ListView) settings.findViewById(R.id.settings_main_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (icon.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("icon"))) return i;
		throw new AssertionError("no row " + icon);
	}

	/** The detail text the row with that icon shows. */
	private String detail(String icon) {
		ListView list = (ListView) settings.findViewById(R.id.settings_main_list_view);
		int p = position(icon);
		list.setSelection(p);
		run();
		// Same offset as in tap: the child index is p minus the first visible position.
		return ((TextView) list.getChildAt(p - list.getFirstVisiblePosition()).findViewById(R.id.comm_list_item_right_pic_detail_detail)).getText().toString();
	}

	private static SharedPreferences prefs(String name) {
		// The application's own preference files, so a test can read what the screens stored or
		// seed them beforehand.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static AlertDialog dialog(final String title) throws Exception {
		// The latest dialog may be one an earlier step left, so its title is checked as well as
		// its presence.
		until("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void fontSizeChosenIsStoredAndShown() throws Exception {
		settings();
		// With nothing stored the font row shows 小.
		assertEquals("小", detail("icon_font1"));
		tap("icon_font1");
		AlertDialog d = dialog("请选择文章内容字体大小");
		assertEquals("大 中 小", String.join(" ", shadowOf(d).getItems()));
		// Items are 大, 中, 小 in that order, so item 1 stores and shows 中.
		shadowOf(d).clickOnItem(1);
		assertEquals("中", prefs("preferences").getString("NEWS_FONT_SIZE", null));
		until("row shows 中", () -> detail("icon_font1").equals("中"));
	}

	@Test
	public void pushSwitchStartsAndStopsPushService() throws Exception {
		settings();
		assertEquals("关闭", detail("icon_push"));
		tap("icon_push");
		// Item 1 of the push dialog switches push on and item 0 off, as the assertions that follow
		// show.
		shadowOf(dialog("请选择是否接收推送信息")).clickOnItem(1);
		// getNextStartedService takes the oldest recorded service start, so this reads the start
		// the choice caused.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		assertTrue(prefs("preferences").getBoolean("PUSH", false));
		until("row shows 打开", () -> detail("icon_push").equals("打开"));

		tap("icon_push");
		shadowOf(dialog("请选择是否接收推送信息")).clickOnItem(0);
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(PushService.class.getName(), stopped.getComponent().getClassName());
		assertFalse(prefs("preferences").getBoolean("PUSH", true));
		until("row shows 关闭", () -> detail("icon_push").equals("关闭"));
	}

	@Test
	public void updateCheckSaysLatestOrOffersNewVersion() throws Exception {
		settings();
		// The row shows the app's version; the server answers with the data file's version unless
		// UPDATE_VERSION is set, so the first check finds nothing newer.
		assertEquals("1.0", detail("icon_check_update"));
		tap("icon_check_update");
		until("latest-version toast", () -> "您使用的已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));

		// The server reads this property on every update request, so the next check is offered
		// 1.1; finally clears it so later tests get the default.
		System.setProperty(PortalServer.UPDATE_VERSION, "1.1");
		try {
			tap("icon_check_update");
			AlertDialog d = dialog("发现新版本 1.1");
			assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("新增房贷计算器"));
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run();
			// Other activities may have been started since the screen opened, so intents are
			// skipped until the first ACTION_VIEW one.
			Intent view = shadowOf(settings).getNextStartedActivity();
			while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) view = shadowOf(settings).getNextStartedActivity();
			// Comparing the action of a possibly null intent makes a missing view intent fail as
			// an assertion, not as a NullPointerException.
			assertEquals(Intent.ACTION_VIEW, view == null ? null : view.getAction());
			// The address is the second line of the server's update text, after the version.
			assertEquals("http://updates.example/app/nanfang.apk", view.getDataString());
		} finally {
			System.clearProperty(PortalServer.UPDATE_VERSION);
		}
	}

	@Test
	public void aboutShowsTheServersContent() throws Exception {
		settings();
		tap("icon_about");
		AboutActivity about = open(settings, AboutActivity.class);
		final WebView web = (WebView) about.findViewById(R.id.about_web_view);
		until("about page loaded", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// The page arrives through loadDataWithBaseURL, whose data is the server's About content.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.startsWith("<h3>掌上南房</h3>") && html.contains("客服电话：0817-2222888"));
	}

	@Test
	public void feedbackIsSentAndTheScreenCloses() throws Exception {
		settings();
		tap("icon_suggest");
		final FeedbackActivity feedback = open(settings, FeedbackActivity.class);
		((TextView) feedback.findViewById(R.id.feedback_text_content)).setText("希望增加地图找房 & 更多户型图");
		((TextView) feedback.findViewById(R.id.feedback_text_tel)).setText("13812345678");
		// PortalServer keeps forms in a static list that load() does not clear, so the count is
		// taken relative to what it held before.
		final int before = PortalServer.forms().size();
		feedback.findViewById(R.id.feedback_btn_submit).performClick();
		until("feedback closed", () -> feedback.isFinishing());
		// The last entry is taken as this submission, and the size check confirms exactly one was
		// added.
		Map<String, String> form = PortalServer.forms().get(PortalServer.forms().size() - 1);
		assertEquals(before + 1, PortalServer.forms().size());
		assertEquals("FeedBack", form.get("Form"));
		// The server splits the query on raw & and URL-decodes each part, so the content with its
		// & arrives whole only if the app encoded it.
		assertEquals("希望增加地图找房 & 更多户型图", form.get("Content"));
		assertEquals("13812345678", form.get("Tel"));
		assertEquals(GlobalConst.DEVICE_ID, form.get("DevID"));
		// The device id sent is the one GlobalConst holds, 32 characters long.
		assertEquals(32, form.get("DevID").length());
		assertEquals("提交成功，我们会尽快与您联系！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackWithAnEmptyFieldIsRefused() throws Exception {
		settings();
		tap("icon_suggest");
		FeedbackActivity feedback = open(settings, FeedbackActivity.class);
		TextView content = (TextView) feedback.findViewById(R.id.feedback_text_content);
		TextView tel = (TextView) feedback.findViewById(R.id.feedback_text_tel);
		int before = PortalServer.forms().size();
		// Each pair leaves one field empty, first the content, then the phone.
		for (String[] filled : new String[][] {{"", "13812345678"}, {"房价太高", ""}}) {
			content.setText(filled[0]);
			tel.setText(filled[1]);
			// The toast record is cleared so the check sees this click's toast and not one from
			// the previous pass.
			ShadowToast.reset();
			feedback.findViewById(R.id.feedback_btn_submit).performClick();
			assertEquals("请填写完整资料！", ShadowToast.getTextOfLatestToast());
		}
		// The runs give any request the clicks might have sent time to reach the server before the
		// form count is compared.
		for (int i = 0; i < 10; i++) run();
		assertEquals(before, PortalServer.forms().size());
		// A refused form leaves the screen open.
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void newFeaturesRowOpensTheGuide() throws Exception {
		settings();
		tap("icon_new_intro");
		next(settings, WelcomeActivity.class);
	}

	@Test
	public void messageCentreOpensAndBackClosesIt() throws Exception {
		settings();
		tap("icon_message");
		SettingsPushMessageActivity messages = open(settings, SettingsPushMessageActivity.class);
		// The empty message centre shows 暂无消息 somewhere in its window.
		assertTrue(shows(messages.getWindow().getDecorView(), "暂无消息"));
		messages.findViewById(R.id.push_message_btn_back).performClick();
		assertTrue(messages.isFinishing());
	}

	/**
	 * Searches the view tree depth first for a shown TextView with exactly that text; isShown is
	 * false when the view or any ancestor is hidden.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	/** Stores a favourite as the detail screens' 收藏 button does: the list row's map as GlobalConst.hashMapToJson. */
	private static void favourite(String prefsName, String id, String... kv) {
		// kv holds key and value in turn, so it needs an even length.
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
		// commit writes synchronously, so the entry is stored before the settings screen reads it.
		prefs(prefsName).edit().putString(id, GlobalConst.hashMapToJson(map)).commit();
	}

	@Test
	public void favouritesListEachKindAndOpenItsDetail() throws Exception {
		String img = "http://img.portal.example/p/";
		favourite("favorite_news", "1001", "NewsID", "1001", "NewsTitle", "江东华府首批房源加推，认筹火爆", "UpdateTime", "2026-12-17 12:00",
				"ClassID", "1", "ClassName", "要闻", "Intro", "本网讯，顺庆区楼市动态：江东华府近期备受关注。", "Img", img + "news-1001.png");
		favourite("favorite_project", "101", "ProjectID", "101", "Project", "江东华府", "Img", img + "proj-101.png");
		favourite("favorite_huxing", "1011", "HuxingID", "1011", "Huxing", "一室一厅一卫", "FloorNum", "A户型", "BuildArea", "48.6㎡",
				"Img", img + "huxing-1011.png", "Project", "江东华府", "ProjectID", "101");
		// Fields shared by the sale and rent favourites; concat adds each one's id, price and
		// picture.
		String[] house = {"Title", "滨江花苑 两室一厅 精装", "HouseADD", "顺庆区滨江中路55号", "Huxing", "两室一厅", "BuildArea", "77㎡",
				"Floor", "2/18层", "WuyeType", "住宅"};
		favourite("favorite_listcs", "5001", concat(house, "HouseID", "5001", "TotalPrice", "53.6万元", "Img", img + "listcs-5001.png"));
		favourite("favorite_listcz", "6001", concat(house, "HouseID", "6001", "RentPrice", "900元/月", "Img", img + "listcz-6001.png"));

		settings();
		tap("iocn_collect");
		SettingsFavoriteActivity favs = open(settings, SettingsFavoriteActivity.class);
		ListView list = (ListView) favs.findViewById(R.id.settings_favorite_list_view);
		int[] tabs = {R.id.sell_main_radio_button_0, R.id.sell_main_radio_button_1, R.id.sell_main_radio_button_2,
				R.id.sell_main_radio_button_3, R.id.sell_main_radio_button_4};
		int[] titles = {R.id.news_list_item_title, R.id.project_list_item_name, R.id.comm_list_item_right_detail_title,
				R.id.rs_list_item_title, R.id.rs_list_item_title};
		// The Huxing row joins Project and FloorNum with a space, so 江东华府 and A户型 show as 江东华府
		// A户型.
		String[] shown = {"江东华府首批房源加推，认筹火爆", "江东华府", "江东华府 A户型", "滨江花苑 两室一厅 精装", "滨江花苑 两室一厅 精装"};
		Class<?>[] screens = {NewsDetailActivity.class, ProjectDetailActivity.class, HuxingActivity.class, RSDetailActivity.class, RSDetailActivity.class};
		// The sale and rent houses open with their HouseID under "ID" plus an SType of ListCS or
		// ListCZ, checked for tabs 3 and 4.
		String[] idKeys = {"NewsID", "ProjectID", "HuxingID", "ID", "ID"};
		String[] ids = {"1001", "101", "1011", "5001", "6001"};
		for (int t = 0; t < 5; t++) {
			favs.findViewById(tabs[t]).performClick();
			run();
			// Each tab must show exactly one row, the one seeded for its kind.
			assertEquals(1, list.getAdapter().getCount());
			List<String> rows = texts(list, titles[t]);
			assertEquals("[" + shown[t] + "]", rows.toString());
			list.performItemClick(list.getChildAt(0), 0, 0);
			Intent intent = next(favs, screens[t]);
			assertEquals(ids[t], intent.getStringExtra(idKeys[t]));
			if (t >= 3) assertEquals(t == 3 ? "ListCS" : "ListCZ", intent.getStringExtra("SType"));
		}
		// After the loop the rent tab is still selected, so the price column shows its RentPrice,
		// 900元/月.
		List<String> prices = texts(list, R.id.rs_list_item_price);
		assertEquals("[900元/月]", prices.toString());
	}

	/**
	 * Returns a new array holding a's items followed by b's.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
