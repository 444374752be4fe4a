/*
 * Tests the 便宜好房 tab, starting from a full app launch, and borrows HouseTest's helpers for reading
 * the web page's html, calling its JavaScript, swiping and checking phone calls. cheapList opens
 * the tab and waits for the four offers and the extra first row. detail taps an offer and waits
 * for its page to load. submit and refused fill form fields from id and text pairs, then watch
 * PortalServer's recorded forms and the latest toast. The tests cover the ad and list, paging by
 * pulls, teardown while loading, the countdown text, the call button, the three forms, the map
 * hand-off and DateUtil.formatDuring.
 */
package com.tx.nanfang;

import static com.tx.nanfang.HouseTest.assertCalls;
import static com.tx.nanfang.HouseTest.html;
import static com.tx.nanfang.HouseTest.js;
import static com.tx.nanfang.HouseTest.swipe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tx.extras.DateUtil;
import com.tx.extras.pulltorefresh.PullToRefreshListView;
import com.tx.global.GlobalConst;
import com.tx.stub.PortalServer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The 便宜好房 tab, its offers' details and the three forms sent from them. */
public class CheapTest extends AppTestBase {

	/**
	 * Set by every cheapList call, so detail() and the assertions open screens from the main
	 * screen that was built most recently.
	 */
	private MainTabActivity main;

	@Test
	public void tabShowsTheAdAndTheOffersAndOpensThem() throws Exception {
		ListView list = cheapList();
		ImageView ad = (ImageView) main.findViewById(R.id.cheap_main_ad);
		// The ad picture loads on its own, so the test waits for any drawable before it reads the
		// list.
		until("the ad picture", () -> ad.getDrawable() != null);
		assertEquals("江东华府 三室两厅特价房", texts(list, R.id.cheap_list_item_title).get(0));
		assertEquals("68万元", texts(list, R.id.cheap_list_item_price).get(0));
		// Selecting position 4 scrolls the last offer's row on screen. The row is then read as the
		// child at that position minus the first visible one, and may be null until the scroll has
		// happened.
		list.setSelection(4);
		until("the last offer's picture, a path on the portal's host", () -> {
			View row = list.getChildAt(4 - list.getFirstVisiblePosition());
			Drawable d = row == null ? null : ((ImageView) row.findViewById(R.id.cheap_list_item_image)).getDrawable();
			// The check needs a decoded bitmap 120 pixels wide, not just any drawable, so a
			// default or loading image does not pass.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 120;
		});

		ad.performClick();
		// next() returns the intent that the ad tap started, and the ad must point at news item
		// 1003.
		assertEquals("1003", next(main, NewsDetailActivity.class).getStringExtra("NewsID"));
		// Position 4 holds the fourth and last offer, because position 0 is not an offer.
		list.performItemClick(list.getChildAt(4 - list.getFirstVisiblePosition()), 4, 4);
		assertEquals("304", next(main, CheapDetailActivity.class).getStringExtra("CheapID"));
	}

	@Test
	public void pullingUpAsksTheNextPageAndPullingDownReplacesTheOffers() throws Exception {
		ListView list = cheapList();
		// The pull-to-refresh widget is the list's parent. Swipes go to it, and its scrollY coming
		// back to 0 is used as the sign that the refresh has settled.
		View widget = (View) list.getParent();
		String page = "/API/Android/?Module=Cheap&T=List&Page=";
		// Both page counts are taken first, so each wait looks for exactly one new request for its
		// page.
		int first = PortalServer.requests(page + 1), second = PortalServer.requests(page + 2);
		// A swipe of -300 is followed by a request for page 2, and a swipe of +300 by a request
		// for page 1.
		swipe(widget, -300);
		until("page 2", () -> PortalServer.requests(page + 2) == second + 1 && widget.getScrollY() == 0);
		swipe(widget, 300);
		until("page 1 again", () -> PortalServer.requests(page + 1) == first + 1 && widget.getScrollY() == 0);
		// After pulling down, the list again holds four offers plus the first row, so page 1
		// replaced the loaded pages instead of being appended.
		assertEquals(4 + 1, list.getCount());

		// Drops "Area" from the third offer record in the server's list. The next refresh gets a
		// record that fails, and the list must keep the four offers it already shows.
		CheapTest.<List<JSONObject>>stub("cheap").get(2).remove("Area");
		swipe(widget, 300);
		until("page 1 with an offer lacking its area", () -> PortalServer.requests(page + 1) == first + 2 && widget.getScrollY() == 0);
		assertEquals("the offers shown stay", 4 + 1, list.getCount());
		PortalServer.stop();
	}

	@Test
	public void leavingTheAppWhileTheTabLoadsCrashesNothing() throws Exception {
		// The splash runs only to get the intent it sends. The main screen is then built from that
		// intent through a controller, so the test can drive its lifecycle.
		Intent start = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainTabActivity.class);
		ActivityController<MainTabActivity> app = Robolectric.buildActivity(MainTabActivity.class, start).setup();
		int offers = PortalServer.requests("/API/Android/?Module=Cheap&T=List&Page=1");
		app.get().findViewById(R.id.tab_rb_e).performClick();
		// Runs the tab switch's fragment transaction now, so the tab's fragment exists before the
		// activity is torn down.
		app.get().getSupportFragmentManager().executePendingTransactions();
		app.pause().stop().destroy();
		// The offers request reaches the server after the destroy, and fifty more clock steps let
		// its answer arrive at the destroyed screen. Passing means nothing throws.
		until("the offers sent", () -> PortalServer.requests("/API/Android/?Module=Cheap&T=List&Page=1") > offers);
		for (int i = 0; i < 50; i++) run();
	}

	@Test
	public void countdownShowsDaysAndHoursLeftOrNotStartedOrExpired() throws Exception {
		// Offer 0 must read as 19 whole days left, with any two-digit hour count.
		assertTrue(Pattern.compile("剩余时间：<span>19</span>天<span>\\d\\d</span>小时").matcher(html(detail(0), R.id.cheap_detail_web_view)).find());
		assertTrue(html(detail(1), R.id.cheap_detail_web_view).contains("剩余时间：未开始"));
		String expired = html(detail(2), R.id.cheap_detail_web_view);
		assertTrue(expired.contains("剩余时间：已过期"));
		// HouseTest.PLACEHOLDER must find nothing in the expired offer's page. The html is the
		// assertion message, so a failure prints the page.
		assertFalse(expired, HouseTest.PLACEHOLDER.matcher(expired).find());
	}

	@Test
	public void callButtonAsksThenCalls() throws Exception {
		CheapDetailActivity detail = detail(0);
		assertEquals("0817-2210188", ((TextView) detail.findViewById(R.id.cheap_detail_tel)).getText().toString());
		assertCalls(detail, R.id.cheap_detail_btn_tel, "0817-2210188");
	}

	@Test
	public void consultFormIsSent() throws Exception {
		CheapDetailActivity detail = detail(0);
		detail.findViewById(R.id.cheap_detail_btn_question).performClick();
		CheapConsultActivity form = open(detail, CheapConsultActivity.class);
		// The arguments are the form name expected in "Form", the submit button, and then id and
		// text pairs for the fields.
		Map<String, String> sent = submit(form, "Consult", R.id.cheap_consult_btn_submit, R.id.cheap_consult_text_name, "王小明",
				R.id.cheap_consult_text_tel, "13900000001", R.id.cheap_consult_text_content, "还有三楼吗？");
		// All three forms send offer 0's id as "301", together with the fields as typed.
		assertEquals(Arrays.asList("301", "王小明", "13900000001", "还有三楼吗？"),
				Arrays.asList(sent.get("ID"), sent.get("Name"), sent.get("Tel"), sent.get("Content")));
	}

	@Test
	public void recommendFormIsSent() throws Exception {
		CheapDetailActivity detail = detail(0);
		// Calls the page's cheapElite function, which should start the recommend form.
		js(detail, R.id.cheap_detail_web_view, "cheapElite");
		CheapEliteActivity form = open(detail, CheapEliteActivity.class);
		Map<String, String> sent = submit(form, "Elite", R.id.cheap_elite_btn_submit, R.id.cheap_elite_text_myname, "王小明",
				R.id.cheap_elite_text_mytel, "13900000001", R.id.cheap_elite_text_fname, "李四", R.id.cheap_elite_text_ftel, "13900000002",
				R.id.cheap_elite_price, "65", R.id.cheap_elite_text_remark, "周末看房");
		// The user's own name and phone go out as Eliter and EliterTel, and the friend's name and
		// phone go out as Name and Tel.
		assertEquals(Arrays.asList("301", "王小明", "13900000001", "李四", "13900000002", "65", "周末看房"), Arrays.asList(sent.get("ID"),
				sent.get("Eliter"), sent.get("EliterTel"), sent.get("Name"), sent.get("Tel"), sent.get("TotalPrice"), sent.get("Remark")));
	}

	@Test
	public void signUpFormIsSent() throws Exception {
		CheapDetailActivity detail = detail(0);
		js(detail, R.id.cheap_detail_web_view, "cheapPost");
		CheapPostActivity form = open(detail, CheapPostActivity.class);
		Map<String, String> sent = submit(form, "Post", R.id.cheap_post_btn_submit, R.id.cheap_post_text_name, "王小明",
				R.id.cheap_post_text_tel, "13900000001", R.id.cheap_post_text_remark, "两人");
		assertEquals(Arrays.asList("301", "王小明", "13900000001", "两人"),
				Arrays.asList(sent.get("ID"), sent.get("Name"), sent.get("Tel"), sent.get("Remark")));
	}

	@Test
	public void formsWithAnEmptyOrBlankFieldAreRefused() throws Exception {
		CheapDetailActivity detail = detail(0);
		detail.findViewById(R.id.cheap_detail_btn_question).performClick();
		// Each refused() call names one field to leave out. Here the consult content is left empty
		// while name and phone are filled.
		refused(open(detail, CheapConsultActivity.class), R.id.cheap_consult_btn_submit, R.id.cheap_consult_text_content,
				R.id.cheap_consult_text_name, "王小明", R.id.cheap_consult_text_tel, "13900000001");
		js(detail, R.id.cheap_detail_web_view, "cheapElite");
		// The friend's phone is left out of the recommend form.
		refused(open(detail, CheapEliteActivity.class), R.id.cheap_elite_btn_submit, R.id.cheap_elite_text_ftel, R.id.cheap_elite_text_myname,
				"王小明", R.id.cheap_elite_text_mytel, "13900000001", R.id.cheap_elite_text_fname, "李四", R.id.cheap_elite_price, "65");
		js(detail, R.id.cheap_detail_web_view, "cheapPost");
		// The phone is left out of the sign-up form.
		refused(open(detail, CheapPostActivity.class), R.id.cheap_post_btn_submit, R.id.cheap_post_text_tel,
				R.id.cheap_post_text_name, "王小明", R.id.cheap_post_text_remark, "两人");
	}

	@Test
	public void mapHandsThePlaceToTheMapApp() throws Exception {
		CheapDetailActivity detail = detail(0);
		js(detail, R.id.cheap_detail_web_view, "showMap");
		ShowMapActivity map = open(detail, ShowMapActivity.class);
		Intent view = HouseTest.started(map, Intent.ACTION_VIEW);
		// The geo URI is decoded before comparing, so the label's spaces and Chinese text can be
		// matched as written.
		assertEquals("geo:30.8000,106.0800?q=30.8000,106.0800(江东华府 三室两厅特价房 顺庆区江东中路88号)", Uri.decode(view.getDataString()));
		assertTrue(map.isFinishing());
	}

	@Test
	public void formatDuringGivesWholeDaysAndHoursOrNull() {
		// Any fixed epoch time works as the start, because only the differences matter.
		Date begin = new Date(1000000000000L);
		// 53 hours 30 minutes is 2 whole days and 5 hours; the remaining 30 minutes are dropped.
		assertArrayEquals(new String[] {"2", "5"}, DateUtil.formatDuring(begin, new Date(begin.getTime() + (53 * 60 + 30) * 60000L)));
		// An end 1 ms before the start gives null, while an equal end gives zero days and zero
		// hours.
		assertNull(DateUtil.formatDuring(begin, new Date(begin.getTime() - 1)));
		assertArrayEquals(new String[] {"0", "0"}, DateUtil.formatDuring(begin, begin));
	}

	/** The 便宜好房 tab's list, from the app's start, once it has offers. */
	private ListView cheapList() throws Exception {
		main = main();
		main.findViewById(R.id.tab_rb_e).performClick();
		// Index 4 of the main screen's fragment list is this tab's fragment, and its view stays
		// null until the fragment has been created.
		until("the tab", () -> main.fragments.get(4).getView() != null);
		ListView list = ((PullToRefreshListView) main.fragments.get(4).getView().findViewById(R.id.cheap_main_list_view)).getRefreshableView();
		// Waits for four offers plus the extra first row, and for at least one title to be on
		// screen.
		until("offers", () -> list.getCount() == 4 + 1 && !texts(list, R.id.cheap_list_item_title).isEmpty());
		return list;
	}

	/** The detail of offer i of the list (list position i + 1), tapped, once its page is loaded. */
	private CheapDetailActivity detail(int i) throws Exception {
		ListView list = cheapList();
		// Offer i sits at list position i + 1, and its view is the child at that position minus
		// the first visible one.
		list.performItemClick(list.getChildAt(i + 1 - list.getFirstVisiblePosition()), i + 1, i + 1);
		CheapDetailActivity detail = open(main, CheapDetailActivity.class);
		// Called only to wait until the detail page has loaded; the html it returns is not used.
		html(detail, R.id.cheap_detail_web_view);
		return detail;
	}

	/** Fills the fields (id, text, …), submits, and returns the form the portal got; the answer shows and the form closes. */
	private static Map<String, String> submit(Activity form, String name, int button, Object... fields) throws Exception {
		// The form count is taken before the click, so growth shows that this submission was
		// recorded.
		int before = PortalServer.forms().size();
		fill(form, fields);
		form.findViewById(button).performClick();
		// Waits both for the portal to record the form and for the form screen to start finishing.
		until("the form sent", () -> PortalServer.forms().size() > before && form.isFinishing());
		Map<String, String> sent = PortalServer.forms().get(PortalServer.forms().size() - 1);
		// The form must name itself, and must carry the app's device id, which cannot be empty.
		assertEquals(name, sent.get("Form"));
		assertEquals(GlobalConst.DEVICE_ID, sent.get("DevID"));
		assertFalse(GlobalConst.DEVICE_ID.isEmpty());
		assertEquals("提交成功，我们会尽快与您联系！", ShadowToast.getTextOfLatestToast());
		return sent;
	}

	/**
	 * With the field left empty, submitting asks for the rest and sends nothing; with it blank, the portal's refusal (Re 0)
	 * shows and the screen stays.
	 */
	private static void refused(Activity form, int button, int empty, Object... fields) throws Exception {
		int before = PortalServer.forms().size();
		fill(form, fields);
		// Reset so that the toast count covers only the two submissions below.
		ShadowToast.reset();
		form.findViewById(button).performClick();
		assertEquals("请填写完整资料！", ShadowToast.getTextOfLatestToast());
		// A single space is not empty, so it passes the screen's own check and only the portal's
		// answer stops the form.
		fill(form, empty, " ");
		form.findViewById(button).performClick();
		until("the portal's refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("资料不完整，请填写："));
		// Exactly two toasts: the screen's own refusal and then the portal's.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(before, PortalServer.forms().size());
		assertFalse(form.isFinishing());
	}

	private static void fill(Activity form, Object... fields) {
		// Even indexes hold view ids and odd indexes hold their texts, so the fields come in
		// pairs.
		for (int i = 0; i < fields.length; i += 2) ((TextView) form.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
	}
}
