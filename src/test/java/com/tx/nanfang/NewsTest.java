/*
 * Robolectric tests of the news tab against the PortalServer stub: the category buttons and pager,
 * the pull-to-refresh list with paging and picture loading, the top carousel, the housing-index
 * row, and the news detail with its neighbours, favourites, sharing, related links and font size.
 * start() fills the main, pull and list fields that the row, label, toEnd and withoutPicture
 * helpers read, so each test calls it before using them. Request counts are read before an action
 * so each assertion measures only what that action sent.
 */
package com.tx.nanfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tx.extras.pulltorefresh.PullToRefreshListView;
import com.tx.stub.PortalServer;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The news tab: categories, the list (refresh, paging, pictures, rows), the carousel, the index and the detail. */
public class NewsTest extends AppTestBase {

	/**
	 * Path of the class-1 list; the page number is appended.
	 */
	private static final String LIST = "/API/Android/?Type=ListNews&ID=1&Page=";

	/**
	 * Set by start() and reused by the helpers below.
	 */
	private MainTabActivity main;
	private PullToRefreshListView pull;
	private ListView list;

	/** The app started and the first page of 要闻 shown: header, carousel, index row and 10 news. */
	private void start() throws Exception {
		main = main();
		pull = (PullToRefreshListView) main.findViewById(R.id.news_list_view);
		list = pull.getRefreshableView();
		until("the first page", () -> list.getCount() == 13);
	}

	@Test
	public void categoryTabsAndPagerFollowEachOther() throws Exception {
		start();
		ViewGroup classes = (ViewGroup) main.findViewById(R.id.tabs_radio_button_group);
		ViewPager pager = (ViewPager) main.findViewById(R.id.news_list_view_pager);
		// Tapping category 2 turns the pager to item 2.
		classes.getChildAt(2).performClick();
		run();
		assertEquals(2, pager.getCurrentItem());
		// a tapped category stays unchecked (RadioGroup unchecks it on its second setChecked(true); reported)
		assertCategory(classes, 2, false);
		// The pager adapter's fragment for item 2 holds its own pull-to-refresh list.
		PullToRefreshListView homePull = (PullToRefreshListView) ((NewsMainFragmentPagerAdapter) pager.getAdapter()).getItem(2).getView()
				.findViewById(R.id.news_list_view);
		final ListView home = homePull.getRefreshableView();
		until("the 家居 list", () -> home.getCount() == 9);
		assertEquals("江东华府样板间里的小户型收纳妙招", texts(home, R.id.news_list_item_title).get(0));
		// a refresh of a class other than 1 shows the server's new text
		news("3001").put("NewsTitle", "小户型收纳");
		// A 200-pixel pull down is past the refresh threshold, unlike the 40-pixel pull in the
		// next test.
		pull(homePull, 200);
		until("the new title", () -> texts(home, R.id.news_list_item_title).get(0).equals("小户型收纳"));
		// Moving the pager back to item 1 checks button 1, so the pager drives the buttons too.
		pager.setCurrentItem(1);
		run();
		assertCategory(classes, 1, true);
		PortalServer.stop();
	}

	/** Tab selected highlighted (colour, background), the others plain; checked too when asked. */
	private static void assertCategory(ViewGroup classes, int selected, boolean checked) {
		for (int i = 0; i < classes.getChildCount(); i++) {
			RadioButton c = (RadioButton) classes.getChildAt(i);
			if (checked) assertEquals(c.getText() + " checked", i == selected, c.isChecked());
			assertEquals(c.getText() + " colour", i == selected ? Color.rgb(43, 174, 195) : Color.rgb(80, 80, 80), c.getCurrentTextColor());
			assertEquals(c.getText() + " background", i == selected, shadowOf(c.getBackground()).getCreatedFromResId() == R.drawable.news_category_selected_bg);
		}
	}

	@Test
	public void pullDownRefetchesTheFirstPageAndShortOrMidListPullsDoNothing() throws Exception {
		start();
		final int asked = PortalServer.requests(LIST + 1), next = PortalServer.requests(LIST + 2);
		// A 40-pixel pull is too short to refresh, so no page-1 request is sent.
		pull(pull, 40);
		run();
		assertEquals(asked, PortalServer.requests(LIST + 1));
		pull(pull, 200);
		// The header label returning to 下拉刷新 marks the refresh as done.
		until("page 1 again", () -> PortalServer.requests(LIST + 1) == asked + 1 && label(0).equals("下拉刷新"));
		// The header layout's second child shows the last-updated text.
		TextView updated = (TextView) ((ViewGroup) pull.getChildAt(0)).getChildAt(1);
		assertTrue(updated.isShown() && updated.getText().length() > 0);
		assertEquals(13, list.getCount());
		// Mid-list, with neither the top nor the end in view, pulls in both directions must send
		// no request.
		list.setSelection(5);
		run();
		assertTrue(list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() < 12);
		pull(pull, 200);
		pull(pull, -200);
		for (int i = 0; i < 5; i++) run();
		assertEquals(asked + 1, PortalServer.requests(LIST + 1));
		assertEquals(next, PortalServer.requests(LIST + 2));
	}

	/** The label of the header (0) or footer (2) loading layout. */
	private String label(int which) {
		// Child 0 of the widget is the header layout and child 2 the footer, and each one's first
		// child is its label.
		return ((TextView) ((ViewGroup) pull.getChildAt(which)).getChildAt(0)).getText().toString();
	}

	@Test
	public void pullUpAtTheEndAppendsTheNextPageAndAFailedPageIsAskedAgain() throws Exception {
		start();
		final int page2 = PortalServer.requests(LIST + 2), page3 = PortalServer.requests(LIST + 3);
		toEnd();
		// Pointing the HTTP proxy port at a port just freed makes the page-2 request fail with
		// nothing listening; the old port is restored in finally.
		String port = System.getProperty("http.proxyPort");
		ServerSocket socket = new ServerSocket(0);
		System.setProperty("http.proxyPort", "" + socket.getLocalPort());
		socket.close();
		try {
			pull(pull, -200);
			// The footer label returning to 上拉加载更多 marks the failure as handled.
			until("the failure", () -> "获取新闻数据失败！".equals(ShadowToast.getTextOfLatestToast()) && label(2).equals("上拉加载更多"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// The failure added no rows, and the next pull asks for page 2 again, not page 3: 13 + 10
		// gives 23.
		assertEquals(13, list.getCount());
		pull(pull, -200);
		until("page 2", () -> list.getCount() == 23);
		assertEquals(page2 + 1, PortalServer.requests(LIST + 2));
		assertEquals(page3, PortalServer.requests(LIST + 3));
		toEnd();
		pull(pull, -200);
		// Page 3 adds 3 rows, giving 26.
		until("page 3", () -> list.getCount() == 26);
		assertEquals(page3 + 1, PortalServer.requests(LIST + 3));
	}

	private void toEnd() {
		// Selecting the last position brings the list's end into view so that a pull-up loads
		// more.
		list.setSelection(list.getCount() - 1);
		run();
	}

	@Test
	public void tappingARowOpensItsNewsAndAfterAFlingEveryShownRowGetsItsPicture() throws Exception {
		start();
		// Position 3 is the first news, after the header, carousel and index rows.
		list.performItemClick(row(3), 3, 3);
		NewsDetailActivity detail = open(main, NewsDetailActivity.class);
		assertEquals("1001", detail.getIntent().getStringExtra("NewsID"));
		assertEquals("1/10", text(detail.findViewById(R.id.news_detail_text_index)));
		assertTrue(html(detail, R.id.news_detail_web_view).contains("<h1>江东华府首批房源加推，认筹火爆</h1>"));
		shadowOf(detail.getApplication()).clearNextStartedActivities();
		// Prev on the first news only shows a toast and starts nothing.
		detail.findViewById(R.id.news_detail_btn_perv).performClick();
		assertEquals("已经到第一条", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());

		// the first page, asked again, arrives during the fling (a wait on the main thread would hang: the dog ends it)
		final Thread me = Thread.currentThread();
		final boolean[] bit = {false};
		Timer dog = new Timer(true);
		// After 20 s, and then every 50 ms, the timer sets the flag and interrupts the test
		// thread, so a blocked main thread cannot hang the run.
		dog.schedule(new TimerTask() { public void run() { bit[0] = true; me.interrupt(); } }, 20000, 50);
		pull(pull, 200);
		// The sleep lets the refresh request be in flight when the fling starts.
		Thread.sleep(300);
		list.fling(5000);
		// The fling has ended once row 12, the last, is fully on screen.
		until("the fling's end", () -> list.getLastVisiblePosition() == 12 && row(12).getBottom() <= list.getHeight());
		dog.cancel();
		assertFalse("the main thread waited", bit[0]);
		// The fling scrolled past the first news, so the rows now on screen were bound during it.
		assertTrue(list.getFirstVisiblePosition() > 3);
		try {
			until("every shown row's picture", () -> withoutPicture().isEmpty());
		} catch (AssertionError e) {
			// On timeout the message lists the rows that still have no picture.
			throw new AssertionError("rows still loading: " + withoutPicture());
		}
	}

	/** The rows on screen showing the loading placeholder, not a downloaded picture. */
	private List<Integer> withoutPicture() {
		List<Integer> rows = new ArrayList<Integer>();
		for (int p = list.getFirstVisiblePosition(); p <= list.getLastVisiblePosition(); p++) {
			Drawable picture = ((ImageView) row(p).findViewById(R.id.news_list_item_image)).getDrawable();
			// A row counts as missing when its image is not a bitmap or is the loading
			// placeholder.
			if (!(picture instanceof BitmapDrawable) || shadowOf(picture).getCreatedFromResId() == R.drawable.loading) rows.add(p);
		}
		return rows;
	}

	@Test
	public void carouselDotsFollowThePictureAndATapOpensThatNews() throws Exception {
		start();
		final ViewGroup top = (ViewGroup) row(1), dots = (ViewGroup) top.findViewById(R.id.viewGroup);
		ViewPager pager = (ViewPager) top.findViewById(R.id.news_list_item_top_pic_pager);
		// Four dots, one for each top news.
		until("the carousel", () -> dots.getChildCount() == 4);
		shown(pager).performClick();
		NewsDetailActivity detail = open(main, NewsDetailActivity.class);
		assertEquals("1001", detail.getIntent().getStringExtra("NewsID"));
		assertEquals("1/4", text(detail.findViewById(R.id.news_detail_text_index)));
		// Moving to picture 1 focuses dot 1 only and shows that news's title.
		pager.setCurrentItem(1);
		run();
		for (int i = 0; i < 4; i++)
			assertEquals("dot " + i, i == 1 ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused,
					shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
		assertEquals("南充楼市周报：嘉陵区成交量环比上涨", text(top.findViewById(R.id.news_list_item_top_pic_title)));
		shown(pager).performClick();
		assertEquals("1002", next(main, NewsDetailActivity.class).getStringExtra("NewsID"));

		// one top news: two pages show it
		((JSONObject) stub("data")).put("topNews", new JSONArray().put("1001"));
		start();
		final ViewGroup one = (ViewGroup) ((ViewGroup) row(1)).findViewById(R.id.viewGroup);
		// With a single top news the carousel still has two pages and two dots, and the second
		// page opens it as 1/1.
		until("the carousel of one", () -> one.getChildCount() == 2);
		pager = (ViewPager) row(1).findViewById(R.id.news_list_item_top_pic_pager);
		pager.setCurrentItem(1);
		run();
		shown(pager).performClick();
		assertEquals("1/1", text(open(main, NewsDetailActivity.class).findViewById(R.id.news_detail_text_index)));
		PortalServer.stop();
	}

	@Test
	public void leavingWhileTheNewsLoadsDoesNotCrash() throws Exception {
		Intent intent = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainTabActivity.class);
		// A socket that listens but never answers makes requests hang, so the main screen is
		// destroyed with its news load still pending; the later runs must not throw.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("http.proxyPort", "" + silent.getLocalPort());
		Robolectric.buildActivity(MainTabActivity.class, intent).setup().pause().stop().destroy();
		silent.close();
		for (int i = 0; i < 20; i++) run();
	}

	@Test
	public void indexRowOpensTheHousingIndexWithItsDataAndRefreshReloads() throws Exception {
		start();
		list.performItemClick(row(2), 2, 2);
		NewsIndexActivity index = open(main, NewsIndexActivity.class);
		String html = html(index, R.id.news_index_web_view), nfIndex = "/API/Android/?Module=NfIndex";
		assertTrue(html.contains("<td>顺庆</td><td>675套</td>"));
		assertTrue(html.contains("<td>江东华府</td>"));
		// No slot of the form {Word_N_Word} may be left unfilled in the index page.
		assertFalse(html, Pattern.compile("\\{[A-Za-z]+_\\d+_[A-Za-z]+\\}").matcher(html).find());
		final int asked = PortalServer.requests(nfIndex);
		final WebView web = (WebView) index.findViewById(R.id.news_index_web_view);
		final Object shown = shadowOf(web).getLastLoadDataWithBaseURL();
		index.findViewById(R.id.news_index_btn_refresh).performClick();
		// Compared by reference: the refresh must lead to a new load call, whose HTML equals the
		// first page's.
		until("the reload", () -> shadowOf(web).getLastLoadDataWithBaseURL() != shown);
		assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertEquals(asked + 1, PortalServer.requests(nfIndex));
	}

	@Test
	public void detailMovesToItsNeighboursStoresTheFavouriteAndShares() throws Exception {
		start();
		list.performItemClick(row(4), 4, 4);
		NewsDetailActivity detail = open(main, NewsDetailActivity.class);
		// Position 4 is the second news, so it shows as 2/10.
		assertEquals("2/10", text(detail.findViewById(R.id.news_detail_text_index)));
		html(detail, R.id.news_detail_web_view);
		ImageView fav = (ImageView) detail.findViewById(R.id.news_detail_btn_fav);
		SharedPreferences favourites = detail.getSharedPreferences("favorite_news", 0);
		assertEquals(R.drawable.icon_fav1, shadowOf(fav.getDrawable()).getCreatedFromResId());
		fav.performClick();
		// Stored under the news id, with the fields in single-quoted JSON.
		assertTrue(favourites.getString("1002", "").contains("'NewsTitle':'南充楼市周报：嘉陵区成交量环比上涨'"));
		assertEquals(R.drawable.icon_fav2, shadowOf(fav.getDrawable()).getCreatedFromResId());
		// A second tap removes the key and restores the empty star.
		fav.performClick();
		assertNull(favourites.getString("1002", null));
		assertEquals(R.drawable.icon_fav1, shadowOf(fav.getDrawable()).getCreatedFromResId());

		shadowOf(detail.getApplication()).clearNextStartedActivities();
		detail.findViewById(R.id.news_detail_btn_share).performClick();
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://www.portal.example/news/1002.html", share.getStringExtra(Intent.EXTRA_TEXT));

		// Next opens neighbour 1003 as 3/10, and prev from there starts 1002 again.
		detail.findViewById(R.id.news_detail_btn_next).performClick();
		NewsDetailActivity after = open(detail, NewsDetailActivity.class);
		assertEquals("1003", after.getIntent().getStringExtra("NewsID"));
		assertEquals("3/10", text(after.findViewById(R.id.news_detail_text_index)));
		after.findViewById(R.id.news_detail_btn_perv).performClick();
		assertEquals("1002", next(after, NewsDetailActivity.class).getStringExtra("NewsID"));
	}

	@Test
	public void relatedLinkOpensThatNewsAndTheBigFontSettingEnlargesTheText() throws Exception {
		// A < in the title checks that the related link and the heading escape it.
		news("1002").put("NewsTitle", "均价<6000元");
		start();
		list.performItemClick(row(3), 3, 3);
		NewsDetailActivity detail = open(main, NewsDetailActivity.class);
		String html = html(detail, R.id.news_detail_web_view);
		assertTrue(html.contains("font-size: 16px"));
		// Groups: the related news id, the second argument gotoRelated takes, and the link text.
		Matcher link = Pattern.compile("gotoRelated\\((\\d+), (\\d+)\\)'>([^<]+)<").matcher(html);
		assertTrue(link.find());
		assertEquals("1002", link.group(1));
		assertEquals("均价&lt;6000元", link.group(3));
		// The font setting is read when the related detail renders, so only that page changes:
		// 16px at first, 20px after 大.
		main.getSharedPreferences("preferences", 0).edit().putString("NEWS_FONT_SIZE", "大").commit();
		Object android = shadowOf((WebView) detail.findViewById(R.id.news_detail_web_view)).getJavascriptInterface("android");
		Method gotoRelated = android.getClass().getMethod("gotoRelated", String.class, String.class);
		gotoRelated.setAccessible(true);
		gotoRelated.invoke(android, link.group(1), link.group(2));
		NewsDetailActivity related = open(detail, NewsDetailActivity.class);
		assertEquals("1/5", text(related.findViewById(R.id.news_detail_text_index)));
		html = html(related, R.id.news_detail_web_view);
		assertTrue(html.contains("<h1>" + link.group(3) + "</h1>"));
		assertTrue(html.contains("font-size: 20px"));
		PortalServer.stop();
	}

	/** The list's row at that position (on screen). */
	private View row(int position) {
		// getChildAt works by on-screen index, so a row that is off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The HTML the screen's WebView loaded (waiting for it). */
	private static String html(Activity screen, int id) throws Exception {
		final WebView web = (WebView) screen.findViewById(id);
		until("the page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject news(String id) throws Exception {
		// Finds the stub news by id so that a test can change it before the app asks for it; an
		// unknown id fails with that id.
		for (JSONObject n : (List<JSONObject>) stub("news")) if (n.getString("NewsID").equals(id)) return n;
		throw new AssertionError(id);
	}

	/** The page of the pager's current item. */
	private static ImageView shown(ViewPager pager) {
		// The child whose left edge equals currentItem times width is the page on screen.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) return (ImageView) pager.getChildAt(i);
		throw new AssertionError("no page on screen");
	}
}
