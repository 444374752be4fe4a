/*
 * Robolectric tests of the 二手房 and 出租 list tabs, their house detail screens, house favourites and
 * the 品新房 project grid, all run against the PortalServer stub. Each test starts the app with
 * main(), reaches a list through tab or creList, moves it with swipe or item clicks, then takes
 * the started screen with open and checks the HTML its WebView loaded through html. Paging checks
 * read PortalServer's per-URL request count before and after a swipe, so each assertion counts
 * only the requests that swipe sent. Some tests change the shared stub data or take the server
 * offline part way through.
 */
package com.tx.nanfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.tx.extras.pulltorefresh.PullToRefreshGridView;
import com.tx.extras.pulltorefresh.PullToRefreshListView;
import com.tx.stub.PortalServer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The 二手房 and 出租 tabs, their house details and favourites, and the 品新房 grid and its details. */
public class HouseTest extends AppTestBase {

	/**
	 * Matches a brace-wrapped word such as {Title}; a page that still contains one has a template
	 * slot left unfilled, which the detail checks reject.
	 */
	static final Pattern PLACEHOLDER = Pattern.compile("\\{\\w+\\}");

	@Test
	public void sellTabListsHousesAndCreListings() throws Exception {
		// The sell tab shows a total price in 万元 and the rental tab a monthly rent; apart from the
		// tab, that price is the only thing assertTab is told.
		assertTab(2, "53.6万元");
	}

	@Test
	public void rentalTabListsHousesAndCreListings() throws Exception {
		assertTab(3, "900元/月");
	}

	@Test
	public void pullingUpAppendsTheNextPageAndPullingDownReloadsPageOne() throws Exception {
		MainTabActivity main = main();
		ListView list = tab(main, 2, 0);
		String page = "/API/Android/?Module=ListCS&page=";
		// Counts are read before any swipe so each later check compares against them and counts
		// only this test's requests.
		int first = PortalServer.requests(page + 1), third = PortalServer.requests(page + 3);
		View widget = (View) list.getParent(), buttons = main.fragments.get(2).getView();
		// A negative dy pulls up, which asks for page 2 of the house list.
		swipe(widget, -300);
		buttons.findViewById(R.id.sell_main_radio_button_1).performClick(); // while page 2 is on its way
		buttons.findViewById(R.id.sell_main_radio_button_0).performClick();
		// Switching to Cre and back while page 2 is on its way must not lose it: the list ends
		// with 20 house rows, 10 per page.
		until("page 2", () -> count(list) == 20);
		swipe(widget, -300);
		// Page 3 brings only 3 rows, so the house list ends at 23.
		until("page 3", () -> count(list) == 23);
		// Exactly one page-3 request shows the pull-up asked for the next page once, with no retry
		// or skip.
		assertEquals(third + 1, PortalServer.requests(page + 3));
		ListView reopened = tab(main(), 2, 0); // from the cache
		View w = (View) reopened.getParent();
		// A pull-up on the reopened list asks for page 4, so the cached list also kept how many
		// pages it had; the widget scrolling back to 0 marks the load finished.
		int fourth = PortalServer.requests(page + 4);
		swipe(w, -300);
		until("page 4", () -> PortalServer.requests(page + 4) == fourth + 1 && w.getScrollY() == 0);
		// Page 4 adds no rows, so the count stays at the cached 23.
		assertEquals(23, count(reopened));
		// Pulling down replaces the 23 rows with page 1's 10 and sends one more page-1 request.
		swipe(widget, 300);
		until("page 1 again", () -> count(list) == 10 && PortalServer.requests(page + 1) == first + 1);
		// Removing Title from the fourth ListCS stub house makes the next page 1 fail.
		HouseTest.<Map<String, List<JSONObject>>>stub("houses").get("ListCS").get(3).remove("Title");
		swipe(widget, 300);
		until("a page 1 that fails", () -> widget.getScrollY() == 0 && PortalServer.requests(page + 1) == first + 2);
		// The failed refresh leaves the 10 rows already shown in place instead of clearing the
		// list.
		assertEquals(10, count(list));
		PortalServer.stop();
	}

	@Test
	public void aPageThatFailedIsAskedAgainByTheNextPullUp() throws Exception {
		MainTabActivity main = main();
		ListView list = tab(main, 2, 0);
		View widget = (View) list.getParent(), buttons = main.fragments.get(2).getView();
		String second = "/API/Android/?Module=ListCS&page=2", cre = "/API/Android/?Module=CreCS&T=List&Page=1";
		// With the server unreachable the pull-up for page 2 fails; the toast and the widget back
		// at scroll 0 show the failure was handled.
		offline();
		swipe(widget, -300);
		until("the failure shown", () -> "获取数据失败！".equals(ShadowToast.getTextOfLatestToast()) && widget.getScrollY() == 0);
		// A detail opened while offline must still dismiss its loading dialog when its request
		// fails.
		RSDetailActivity detail = detail(main, list, 1);
		until("its loading gone", () -> !detail.loadingDialog.isShowing());
		buttons.findViewById(R.id.sell_main_radio_button_1).performClick(); // a first page that fails
		// Switching to Cre offline has no first page to show, so the list is left empty.
		until("no rows", () -> count(list) == 0);
		// Back online, a pull-up on the empty Cre list asks for page 1, because no Cre page had
		// loaded yet.
		PortalServer.start();
		int before = PortalServer.requests(cre);
		swipe(widget, -300);
		until("Cre page 1", () -> count(list) == 10 && PortalServer.requests(cre) == before + 1);
		// The house kind kept its failed page 2: one pull-up asks for page 2 again and the list
		// reaches 20 rows.
		buttons.findViewById(R.id.sell_main_radio_button_0).performClick();
		int again = PortalServer.requests(second);
		swipe(widget, -300);
		until("page 2", () -> count(list) == 20);
		assertEquals(again + 1, PortalServer.requests(second));
		// A failed pull-down must not disturb paging: the next pull-up still brings page 3, giving
		// 23 rows.
		offline();
		swipe(widget, 300);
		until("a pull-down that fails", () -> widget.getScrollY() == 0);
		PortalServer.start();
		swipe(widget, -300);
		until("page 3", () -> count(list) == 23);
	}

	@Test
	public void tappedRowsOpenTheirFilledDetails() throws Exception {
		MainTabActivity main = main();
		// detail takes the data row index and adds one for the pull-to-refresh header; tab 3 kind
		// 1 is the rental tab's Cre list.
		assertDetail(detail(main, tab(main, 2, 0), 1), "阳光丽景 两室两厅 清水", "47.9万元");
		assertDetail(detail(main, tab(main, 3, 0), 2), "清泉小区 三室两厅 豪装", "1400元/月");
		assertDetail(detail(main, tab(main, 3, 1), 1), "阳光丽景 两室两厅", "1050元/月");
	}

	@Test
	public void callButtonAsksThenCallsTheContact() throws Exception {
		MainTabActivity main = main();
		RSDetailActivity detail = detail(main, tab(main, 2, 0), 1);
		// html waits for the page, so the detail's data, including the contact name, has arrived
		// before its views are read.
		html(detail, R.id.rs_detail_web_view);
		assertEquals("张先生", texts(detail.getWindow().getDecorView(), R.id.rs_detail_name).get(0));
		assertCalls(detail, R.id.rs_detail_btn_tel, "13808170002");
	}

	@Test
	public void favouritesAreStoredListedAndOpened() throws Exception {
		MainTabActivity main = main();
		RSDetailActivity sell = detail(main, tab(main, 2, 0), 1);
		sell.findViewById(R.id.rs_detail_btn_fav).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		RSDetailActivity rent = detail(main, tab(main, 3, 0), 0);
		rent.findViewById(R.id.rs_detail_btn_fav).performClick();
		// House favourites live in the favorite_listcs preferences, keyed by house id, with a
		// value that holds the house's fields including its title.
		SharedPreferences stored = sell.getSharedPreferences("favorite_listcs", Context.MODE_PRIVATE);
		assertTrue(stored.getString("5002", "").contains("阳光丽景 两室两厅 清水"));

		// Settings is reached from the settings button, and its menu item 1 opens the favourites
		// screen.
		main.findViewById(R.id.news_main_btn_settings).performClick();
		SettingsMainActivity settings = open(main, SettingsMainActivity.class);
		ListView menu = (ListView) settings.findViewById(R.id.settings_main_list_view);
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		SettingsFavoriteActivity favourites = open(settings, SettingsFavoriteActivity.class);
		ListView list = (ListView) favourites.findViewById(R.id.settings_favorite_list_view);
		// Radio button 4 lists rental favourites and button 3 sale favourites; each shows only the
		// house favourited from that tab.
		favourites.findViewById(R.id.sell_main_radio_button_4).performClick();
		// run lets the filtered list rebind before its row titles are read.
		run();
		assertEquals(Arrays.asList("滨江花苑 两室一厅 精装"), texts(list, R.id.rs_list_item_title));
		favourites.findViewById(R.id.sell_main_radio_button_3).performClick();
		run();
		assertEquals(Arrays.asList("阳光丽景 两室两厅 清水"), texts(list, R.id.rs_list_item_title));
		list.performItemClick(list.getChildAt(0), 0, 0);
		RSDetailActivity again = open(favourites, RSDetailActivity.class);
		assertDetail(again, "阳光丽景 两室两厅 清水", "47.9万元");

		// The star on a detail opened from favourites toggles off: the toast confirms and the
		// stored key is removed.
		again.findViewById(R.id.rs_detail_btn_fav).performClick();
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertNull(stored.getString("5002", null));
	}

	@Test
	public void photosOpenTheGalleryWhenTheHouseHasSome() throws Exception {
		MainTabActivity main = main();
		ListView list = tab(main, 2, 0);
		RSDetailActivity two = detail(main, list, 1);
		html(two, R.id.rs_detail_web_view);
		// House row 1 has two photos, so the gallery grid shows two pictures.
		assertGallery(two, R.id.rs_detail_web_view, 2);
		RSDetailActivity none = detail(main, list, 3);
		html(none, R.id.rs_detail_web_view);
		// Row 3 has no photos: showImages must start no gallery, so every started intent is
		// drained and none may be ShowImagesActivity.
		js(none, R.id.rs_detail_web_view, "showImages");
		for (Intent i; (i = shadowOf(none).getNextStartedActivity()) != null; )
			assertFalse(i.getComponent().getClassName().equals(ShowImagesActivity.class.getName()));
	}

	@Test
	public void creGridListsPagesAndOpensTheTappedProject() throws Exception {
		CreListActivity cre = creList(main());
		GridView grid = ((PullToRefreshGridView) cre.findViewById(R.id.cre_list_grid)).getRefreshableView();
		// The grid has no header row, so getCount is the number of project cells: 8 on page 1.
		assertEquals(8, grid.getCount());
		assertEquals(Arrays.asList("江东华府", "嘉陵御景"), texts(grid, R.id.cre_grid_item_name).subList(0, 2));
		assertEquals("6800元/㎡", texts(grid, R.id.cre_grid_item_price).get(0));
		String page = "/API/Android/?Module=CreNew&T=List&Page=";
		int first = PortalServer.requests(page + 1), second = PortalServer.requests(page + 2);
		View widget = (View) grid.getParent();
		swipe(widget, -300);
		// The wait is on the page-2 request and the widget settling rather than on a cell count.
		until("page 2", () -> PortalServer.requests(page + 2) == second + 1 && widget.getScrollY() == 0);
		swipe(widget, 300);
		until("page 1 again", () -> PortalServer.requests(page + 1) == first + 1 && widget.getScrollY() == 0);
		// The pull-down reloads page 1, and the grid holds 8 cells again.
		assertEquals(8, grid.getCount());
		// Cell 1 must open the second project, whose name appears as the page's h1.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		String html = html(open(cre, CreDetailActivity.class), R.id.cre_detail_web_view);
		assertTrue(html, html.contains(">嘉陵御景</h1>"));
	}

	@Test
	public void creDetailFillsItsTemplate() throws Exception {
		// Angle brackets in Guard check that field values are HTML-escaped: the page must show
		// &lt; and &gt;, not raw tags.
		HouseTest.<List<JSONObject>>stub("creNew").get(0).put("Guard", "门禁<24小时>");
		CreDetailActivity detail = creDetail();
		String html = html(detail, R.id.cre_detail_web_view);
		assertTrue(html, html.contains(">江东华府</h1>") && html.contains(">6800元/㎡<") && html.contains("showRelated("));
		assertFalse(html, PLACEHOLDER.matcher(html).find());
		assertTrue(html, html.contains(">门禁&lt;24小时&gt;<"));
		PortalServer.stop();
	}

	@Test
	public void creGridGoesOnAfterTheCachedOrAFailedPage() throws Exception {
		List<JSONObject> cre = stub("creNew");
		cre.addAll(cre.subList(0, 5)); // two pages
		GridView first = ((PullToRefreshGridView) creList(main()).findViewById(R.id.cre_list_grid)).getRefreshableView();
		swipe((View) first.getParent(), -300);
		// With the 5 copied projects the stub holds 13: page 1 shows 8 and page 2 appends 5.
		until("page 2", () -> first.getCount() == 13);
		CreListActivity again = creList(main()); // from the cache
		GridView grid = ((PullToRefreshGridView) again.findViewById(R.id.cre_list_grid)).getRefreshableView();
		View widget = (View) grid.getParent();
		// Offline, the project detail's request fails, yet its loading dialog must still go away.
		offline();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		CreDetailActivity detail = open(again, CreDetailActivity.class);
		until("its loading gone", () -> !detail.loadingDialog.isShowing());
		// A pull-up and then a pull-down both fail offline; each must end with the widget back at
		// rest.
		for (int dy : new int[] {-300, 300}) {
			swipe(widget, dy);
			until("the failure shown", () -> widget.getScrollY() == 0);
		}
		PortalServer.start();
		// Five more projects give the stub a third page.
		cre.addAll(cre.subList(0, 5));
		String third = "/API/Android/?Module=CreNew&T=List&Page=3";
		// Exactly one page-3 request shows the next pull-up goes on after the two cached pages,
		// even though both offline pulls failed.
		int before = PortalServer.requests(third);
		swipe(widget, -300);
		until("page 3", () -> PortalServer.requests(third) == before + 1 && widget.getScrollY() == 0);
		assertEquals(13, grid.getCount());
		PortalServer.stop();
	}

	@Test
	public void creDetailCallButtonAsksThenCalls() throws Exception {
		CreDetailActivity detail = creDetail();
		assertCalls(detail, R.id.cre_detail_btn_tel, "0817-2210188");
	}

	@Test
	public void creDetailPhotosOpenTheGallery() throws Exception {
		CreDetailActivity detail = creDetail();
		assertGallery(detail, R.id.cre_detail_web_view, 8);
	}

	@Test
	public void creDetailRelatedNewsOpensThatNews() throws Exception {
		CreDetailActivity detail = creDetail();
		Matcher related = Pattern.compile("showRelated\\((\\d+)\\)").matcher(html(detail, R.id.cre_detail_web_view));
		// The first showRelated match is skipped; the second match's id is passed to the page's
		// interface.
		assertTrue(related.find() && related.find());
		js(detail, R.id.cre_detail_web_view, "showRelated", related.group(1));
		Intent news = next(detail, NewsDetailActivity.class);
		// The news detail gets that id, and Index 1 as its position.
		assertEquals(related.group(1), news.getStringExtra("NewsID"));
		assertEquals(1, news.getIntExtra("Index", -1));
	}

	/** The list of tab 2 (二手房) or 3 (出租) showing kind 0 (houses) or 1 (Cre listings). */
	private static ListView tab(MainTabActivity main, int tab, int kind) throws Exception {
		// Only 2 picks tab_rb_c; any other tab value clicks tab_rb_d.
		main.findViewById(tab == 2 ? R.id.tab_rb_c : R.id.tab_rb_d).performClick();
		// The fragment's view may not exist right after the click, so it is waited for before the
		// list is looked up.
		until("the tab's list", () -> main.fragments.get(tab).getView() != null);
		ListView list = ((PullToRefreshListView) main.fragments.get(tab).getView().findViewById(R.id.sell_main_list_view)).getRefreshableView();
		// For kind 1 the adapter on show is remembered, so the wait ends only once the Cre adapter
		// has replaced it and not on the house rows already there.
		Object shown = list.getAdapter();
		if (kind == 1) main.fragments.get(tab).getView().findViewById(R.id.sell_main_radio_button_1).performClick();
		until("rows", () -> (kind == 0 || list.getAdapter() != shown) && !texts(list, R.id.rs_list_item_title).isEmpty());
		return list;
	}

	/** The tab's first house row, then its first Cre row (button 1): the same place and price. */
	private void assertTab(int tab, String price) throws Exception {
		MainTabActivity main = main();
		ListView list = tab(main, tab, 0);
		assertEquals(10, count(list));
		assertRow(list, "滨江花苑 两室一厅 精装", price, "两室一厅", "77㎡", "2/18层");
		// The same list object now shows the Cre rows chosen by button 1.
		tab(main, tab, 1);
		assertEquals(10, count(list));
		// Cre rows fill their three text views with district, road and area instead of layout,
		// area and floor.
		assertRow(list, "滨江花苑 两室一厅", price, "顺庆", "滨江路", "77㎡");
	}

	/** Data rows in the list (the pull-to-refresh header row left out). */
	private static int count(AbsListView list) {
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter; the wrapped
		// adapter's count leaves out the header row, and a list not yet bound counts 0.
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static void assertRow(ListView list, String title, String price, String... texts) {
		assertEquals(title, texts(list, R.id.rs_list_item_title).get(0));
		assertEquals(price, texts(list, R.id.rs_list_item_price).get(0));
		int[] ids = {R.id.rs_list_item_text1, R.id.rs_list_item_text2, R.id.rs_list_item_text3};
		// Only the first row is checked; texts needs at least three values, one for each text
		// view.
		for (int i = 0; i < 3; i++) assertEquals(texts[i], texts(list, ids[i]).get(0));
	}

	/** Taps data row i (list position i + 1) and opens the detail it starts. */
	private static RSDetailActivity detail(Activity from, ListView list, int i) throws Exception {
		// getChildAt takes an on-screen index, so the first visible position is subtracted; data
		// row 1 is list position 2 and, unscrolled, child 2.
		list.performItemClick(list.getChildAt(i + 1 - list.getFirstVisiblePosition()), i + 1, i + 1);
		return open(from, RSDetailActivity.class);
	}

	private static void assertDetail(RSDetailActivity detail, String title, String price) throws Exception {
		String html = html(detail, R.id.rs_detail_web_view);
		// The title must sit inside h1 and the price must be a whole element's text, such as
		// >47.9万元<, so a match elsewhere in the page does not pass.
		assertTrue(html, html.contains("<h1>" + title + "</h1>") && html.contains(">" + price + "<"));
		assertFalse(html, PLACEHOLDER.matcher(html).find());
	}

	static String html(Activity a, int id) throws Exception {
		WebView web = (WebView) a.findViewById(id);
		// Robolectric's WebView shadow records the last loadDataWithBaseURL call; while that is
		// null the page has not been loaded, and its data field is the HTML string.
		until("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The call button asks with the number; 确定 dials it. */
	static void assertCalls(Activity a, int button, String tel) {
		a.findViewById(button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要拨打电话：" + tel, shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// run lets the button's handler start the call before started searches for it.
		run();
		assertEquals("tel:" + tel, started(a, Intent.ACTION_CALL).getDataString());
	}

	/** Calls the page's javascript interface as the page's link would. */
	static void js(Activity a, int web, String method, String... args) throws Exception {
		// The object registered under the name android is fetched from the shadow, and every
		// public method with the given name is invoked reflectively with args as its parameters.
		Object android = shadowOf((WebView) a.findViewById(web)).getJavascriptInterface("android");
		for (Method m : android.getClass().getMethods()) if (m.getName().equals(method)) {
			// setAccessible lets the reflective call succeed even when the interface's class is
			// not public.
			m.setAccessible(true);
			m.invoke(android, (Object[]) args);
		}
	}

	/** The page's photos link opens the gallery with that many pictures. */
	private static void assertGallery(Activity a, int web, int pictures) throws Exception {
		js(a, web, "showImages");
		ShowImagesActivity gallery = open(a, ShowImagesActivity.class);
		assertEquals(pictures, ((GridView) gallery.findViewById(R.id.show_image_grid_view)).getAdapter().getCount());
	}

	/** 品新房 from the projects tab, once its grid has cells. */
	private CreListActivity creList(MainTabActivity main) throws Exception {
		main.findViewById(R.id.tab_rb_b).performClick();
		// The projects screen's view must exist before its 品新房 picture can be clicked.
		until("the projects tab", () -> main.findViewById(R.id.project_main_biz_pic) != null);
		main.findViewById(R.id.project_main_biz_pic).performClick();
		CreListActivity cre = open(main, CreListActivity.class);
		// The grid is ready once at least one cell shows a project name.
		until("cells", () -> !texts(cre.findViewById(R.id.cre_list_grid), R.id.cre_grid_item_name).isEmpty());
		return cre;
	}

	/** The first project of the grid, tapped, once its page is loaded. */
	private CreDetailActivity creDetail() throws Exception {
		CreListActivity cre = creList(main());
		GridView grid = ((PullToRefreshGridView) cre.findViewById(R.id.cre_list_grid)).getRefreshableView();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		CreDetailActivity detail = open(cre, CreDetailActivity.class);
		html(detail, R.id.cre_detail_web_view);
		return detail;
	}

	/** The intent with that action among those started so far. */
	static Intent started(Activity a, String action) {
		Intent i;
		// Started intents are consumed in order; those with another action, such as activity
		// starts, are skipped and dropped.
		do i = shadowOf(a).getNextStartedActivity(); while (i != null && !action.equals(i.getAction()));
		// Reaching null means no intent with that action was started.
		assertNotNull(action + " was not started", i);
		return i;
	}

	/** Swipes the list's widget (dy < 0: up) until it refreshes, as a finger does until the list's end is in view. */
	static void swipe(View widget, int dy) {
		// Each try pulls once; a non-zero scroll means the widget went into refreshing and stays
		// offset until the load ends. Otherwise run lets pending layout finish before the next
		// pull, and after 20 tries without a refresh the test fails.
		for (int i = 0; i < 20; i++) {
			pull(widget, dy);
			if (widget.getScrollY() != 0) return;
			run();
		}
		fail("the list never refreshed");
	}
}
