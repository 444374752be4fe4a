/*
 * Tests the projects tab end to end under Robolectric against PortalServer. The static helpers
 * form a navigation chain that PictureTest also uses: projectsTab checks the tab, list taps a tile
 * and waits for grid cells, and detail opens the first recommended project and waits for its
 * adapter. find, row, value and click locate ListView rows by the first element of each adapter
 * item, which is a List. They scroll each row into view before reading or tapping it. Several
 * tests compare PortalServer.requests before and after an action to show what comes from the
 * cache, and some stop the server to check that the loading dialog closes after a failure.
 */
package com.tx.nanfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tx.extras.ACache;
import com.tx.extras.pulltorefresh.PullToRefreshGridView;
import com.tx.stub.PortalServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The projects tab: its tiles, the project list grid, the project detail and the house type detail. */
public class ProjectTest extends AppTestBase {

	@Test
	public void tilesOpenTheDistrictListsCreAndSearch() throws Exception {
		MainTabActivity main = projectsTab(main());
		int[] tiles = {R.id.project_main_elite_proj_pic, R.id.project_main_p4, R.id.project_main_p5, R.id.project_main_p6};
		String[] titles = {"推荐新房", "顺庆新房", "高坪新房", "嘉陵新房"};
		for (int i = 0; i < tiles.length; i++) {
			main.findViewById(tiles[i]).performClick();
			ProjectListActivity list = open(main, ProjectListActivity.class);
			// ClassID is the tile's index as text, so the third tile sends "2".
			assertEquals("" + i, list.getIntent().getStringExtra("ClassID"));
			assertEquals(titles[i], text(list, R.id.project_list_text_title));
		}
		main.findViewById(R.id.project_main_biz_pic).performClick();
		// For these screens, checking the started intent's class is enough.
		next(main, CreListActivity.class);
		main.findViewById(R.id.project_main_btn_search).performClick();
		next(main, ProjectSearchActivity.class);
	}

	@Test
	public void listShowsTheDistrictPagesOnPullAndOpensTheProject() throws Exception {
		MainTabActivity main = projectsTab(main());
		ProjectListActivity list = list(main, R.id.project_main_p4);
		GridView grid = grid(list);
		assertEquals(Arrays.asList("江东华府", "五星花园壹号", "北湖一品"), texts(grid, R.id.project_list_item_name));
		until("pictures shown", () -> pictures(grid, R.id.project_list_item_img) == 3);

		// pulling up asks for page 2 (none: rows stay); pulling down asks for page 1 anew
		String page = "/API/Android/?Module=ListProject&Type=1&Page=";
		// Baseline request counts for each page; the checks below expect exactly one more.
		int page1 = PortalServer.requests(page + 1), page2 = PortalServer.requests(page + 2);
		PullToRefreshGridView pull = (PullToRefreshGridView) list.findViewById(R.id.project_list_grid);
		// A negative distance is the pull-up case, which asks for the next page.
		pull(pull, -200);
		// The wait includes the scroll returning to 0, so the next pull starts from rest.
		until("page 2 loaded", () -> PortalServer.requests(page + 2) == page2 + 1 && pull.getScrollY() == 0);
		// Page 2 has no rows, so the adapter still holds the first three.
		assertEquals(3, grid.getAdapter().getCount());
		pull(pull, 200);
		until("page 1 loaded again", () -> PortalServer.requests(page + 1) == page1 + 1 && pull.getScrollY() == 0);
		assertEquals(Arrays.asList("江东华府", "五星花园壹号", "北湖一品"), texts(grid, R.id.project_list_item_name));

		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The second cell opens the project with ProjectID "104".
		assertEquals("104", next(list, ProjectDetailActivity.class).getStringExtra("ProjectID"));

		// a second visit shows the cached rows at once, asking nothing
		main.findViewById(R.id.project_main_p4).performClick();
		GridView again = grid(open(main, ProjectListActivity.class));
		// Rows are read without waiting, which shows they come from the cache.
		assertEquals(3, texts(again, R.id.project_list_item_name).size());
		run();
		// Page 1 was asked for no more times than the pull above.
		assertEquals(page1 + 1, PortalServer.requests(page + 1));
	}

	@Test
	public void detailShowsTheServerRowsAndOpensRelatedNews() throws Exception {
		MainTabActivity main = main();
		ProjectDetailActivity detail = detail(main);
		assertEquals("江东华府", text(detail, R.id.project_detail_navbar_project_name));
		assertEquals("0817-2210188", text(detail, R.id.project_detail_tel));
		ListView rows = (ListView) detail.findViewById(R.id.project_detail_list_view);
		View top = row(rows, 0);
		assertEquals("共8张图片", text(top, R.id.project_detail_list_item_img_num_info_text));
		assertEquals("[顺庆 江东片区]", text(top, R.id.project_detail_list_item_project_area_text));
		assertEquals("三期8号楼本周六开盘", value(rows, "最新消息："));
		assertEquals("南充江东置业有限公司", value(rows, "开发商："));

		// The first row whose key is "NewsList"; the next position holds the second news row.
		int news = find(rows, "NewsList");
		assertTrue(text(row(rows, news), R.id.comm_list_item_right_detail_title).contains("江东华府"));
		click(rows, news);
		// An adapter item is a List whose second element is the news id sent as NewsID.
		assertEquals(((List<?>) rows.getAdapter().getItem(news)).get(1), next(detail, NewsDetailActivity.class).getStringExtra("NewsID"));

		assertEquals("江东华府 A户型", text(row(rows, find(rows, "HuxingList")), R.id.comm_list_item_right_detail_title));

		// a second visit reads the related news from the cache and hands them on as the first did
		String related = "/API/Android/?Type=Show&Module=ProjRelated&ProjID=101";
		int asked = PortalServer.requests(related);
		ListView again = (ListView) detail(main).findViewById(R.id.project_detail_list_view);
		// An unchanged count shows the related news came from the cache.
		assertEquals(asked, PortalServer.requests(related));
		click(again, news + 1);
		Intent intent = next((Activity) again.getContext(), NewsDetailActivity.class);
		// The detail gets the tapped row's Index along with the whole news list in "data".
		assertEquals(1, intent.getIntExtra("Index", -1));
		String id = ((List<?>) again.getAdapter().getItem(news + 1)).get(1).toString();
		assertEquals(id, ((List<HashMap<String, String>>) intent.getSerializableExtra("data")).get(1).get("NewsID"));
		NewsDetailActivity shown = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		shown.findViewById(R.id.news_detail_btn_fav).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// Favourites from this detail are stored as JSON under the NewsID key in "favorite_news".
		assertEquals(id, new JSONObject(shown.getSharedPreferences("favorite_news", 0).getString(id, null)).getString("NewsID"));
	}

	@Test
	public void loadingLastsTillTheThreeLoadsAreInAndFailedNewsDropNoRows() throws Exception {
		MainTabActivity main = main();
		detail(main);
		// again with the detail and house types cached: the related news wait on a silent server, then fail
		ACache.get(main).put("PROJECT_RELATED_101", "");
		ProjectListActivity list = list(projectsTab(main), R.id.project_main_elite_proj_pic);
		ServerSocket mute = new ServerSocket(0);
		// http.proxyPort points at the silent socket, so the related-news request waits.
		System.setProperty("http.proxyPort", "" + mute.getLocalPort());
		grid(list).performItemClick(grid(list).getChildAt(0), 0, 0);
		ProjectDetailActivity again = open(list, ProjectDetailActivity.class);
		// The dialog stays open while that one load waits, even though the other two are cached.
		assertTrue(again.loadingDialog.isShowing());
		// Closing the socket makes the waiting request fail; the detail must still show its
		// house-type rows.
		mute.close();
		ListView rows = (ListView) again.findViewById(R.id.project_detail_list_view);
		until("detail shown", () -> rows.getAdapter() != null);
		assertEquals("江东华府 A户型", text(row(rows, find(rows, "HuxingList")), R.id.comm_list_item_right_detail_title));

		// nothing answers: the loading closes
		PortalServer.stop();
		grid(list).performItemClick(grid(list).getChildAt(1), 1, 1);
		ProjectDetailActivity failed = open(list, ProjectDetailActivity.class);
		// With every load failing, the dialog still has to close.
		until("loading closed", () -> !failed.loadingDialog.isShowing());
	}

	@Test
	public void callAsksFirstThenDials() throws Exception {
		ProjectDetailActivity detail = detail(main());
		detail.findViewById(R.id.project_detail_btn_tel).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation dialog quotes the number before anything is dialled.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("0817-2210188"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		Intent call = shadowOf(detail).getNextStartedActivity();
		while (!Intent.ACTION_CALL.equals(call.getAction())) call = shadowOf(detail).getNextStartedActivity();
		// The hyphen in "0817-2210188" becomes ",,,,,", giving "tel:0817,,,,,2210188".
		assertEquals("tel:0817,,,,,2210188", call.getDataString());
	}

	@Test
	public void favouriteIsKeptListedAndOpensTheProjectWhichCanDropIt() throws Exception {
		ProjectDetailActivity detail = detail(main());
		detail.findViewById(R.id.project_detail_btn_fav).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		SharedPreferences favourites = detail.getSharedPreferences("favorite_project", Context.MODE_PRIVATE);
		// Stored under the project id "101", with the name in the JSON field "Project".
		assertEquals("江东华府", new JSONObject(favourites.getString("101", null)).getString("Project"));

		SettingsFavoriteActivity settings = Robolectric.buildActivity(SettingsFavoriteActivity.class).setup().get();
		// This radio button shows the project favourites list.
		settings.findViewById(R.id.sell_main_radio_button_1).performClick();
		ListView list = (ListView) settings.findViewById(R.id.settings_favorite_list_view);
		run();
		assertEquals(Arrays.asList("江东华府"), texts(list, R.id.project_list_item_name));
		click(list, 0);
		ProjectDetailActivity again = open(settings, ProjectDetailActivity.class);
		// Opened from the favourites, the button shows the filled icon_fav2, and tapping it again
		// removes the "101" entry.
		assertEquals(R.drawable.icon_fav2, resource(again, R.id.project_detail_btn_fav));
		again.findViewById(R.id.project_detail_btn_fav).performClick();
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertNull(favourites.getString("101", null));
	}

	@Test
	public void houseTypeOpensFromTheDetailShowsItsFieldsAndIsKept() throws Exception {
		ProjectDetailActivity detail = detail(main());
		ListView rows = (ListView) detail.findViewById(R.id.project_detail_list_view);
		click(rows, find(rows, "HuxingList"));
		HuxingActivity huxing = open(detail, HuxingActivity.class);
		ListView fields = (ListView) huxing.findViewById(R.id.huxing_detail_list_view);
		// The fields load asynchronously; an adapter is set only once they are in.
		until("fields shown", () -> fields.getAdapter() != null);
		assertEquals("A户型", value(fields, "盘内编号："));
		assertEquals("48.6㎡", value(fields, "面积："));
		assertEquals("总价低，适合首次置业", value(fields, "户型特点："));

		huxing.findViewById(R.id.huxing_detail_btn_fav).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The house type is stored under "1011" in "favorite_huxing".
		String kept = huxing.getSharedPreferences("favorite_huxing", Context.MODE_PRIVATE).getString("1011", null);
		assertEquals("一室一厅一卫", new JSONObject(kept).getString("Huxing"));
		assertEquals(R.drawable.icon_fav2, resource(huxing, R.id.huxing_detail_btn_fav));

		// another while nothing answers: the loading closes
		PortalServer.stop();
		// The next house-type row, opened while nothing answers.
		click(rows, find(rows, "HuxingList") + 1);
		HuxingActivity failed = open(detail, HuxingActivity.class);
		until("loading closed", () -> !failed.loadingDialog.isShowing());
	}

	/** The app (from main()) with the projects tab checked. */
	static MainTabActivity projectsTab(MainTabActivity main) throws Exception {
		((RadioButton) main.findViewById(R.id.tab_rb_b)).performClick();
		// run() is called so the tab switch takes effect before its tiles are used.
		run();
		return main;
	}

	/** The list the tile opens, once its rows are shown. */
	static ProjectListActivity list(MainTabActivity main, int tile) throws Exception {
		main.findViewById(tile).performClick();
		ProjectListActivity list = open(main, ProjectListActivity.class);
		// A child in the grid means rows have arrived from the server or the cache.
		until("projects listed", () -> grid(list).getChildCount() > 0);
		return list;
	}

	/** 江东华府, the first recommended project, opened from its list and shown. */
	static ProjectDetailActivity detail(MainTabActivity main) throws Exception {
		ProjectListActivity list = list(projectsTab(main), R.id.project_main_elite_proj_pic);
		grid(list).performItemClick(grid(list).getChildAt(0), 0, 0);
		ProjectDetailActivity detail = open(list, ProjectDetailActivity.class);
		// The adapter is set only once the detail data have arrived.
		until("detail shown", () -> ((ListView) detail.findViewById(R.id.project_detail_list_view)).getAdapter() != null);
		return detail;
	}

	static GridView grid(ProjectListActivity list) {
		// The pull-to-refresh wrapper holds the GridView that has the cells.
		return ((PullToRefreshGridView) list.findViewById(R.id.project_list_grid)).getRefreshableView();
	}

	/** How many shown pictures with that id are the server's (120x90), not the placeholder. */
	static int pictures(GridView grid, int id) {
		int n = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			Drawable d = ((ImageView) grid.getChildAt(i).findViewById(id)).getDrawable();
			// Only a bitmap 120 pixels wide counts; other drawables or widths are taken as the
			// placeholder.
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 120) n++;
		}
		return n;
	}

	/** The position of the first row whose first field is that. */
	static int find(ListView rows, String first) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((List<?>) rows.getAdapter().getItem(i)).get(0).equals(first)) return i;
		// A missing row fails the test and names the key it looked for.
		throw new AssertionError("no row " + first);
	}

	/** The row's view as the list shows it, scrolled to. */
	static View row(ListView rows, int position) {
		// The row is scrolled into view so it is laid out before it is read.
		rows.setSelection(position);
		run();
		// ListView holds only visible children, so the child index is the position minus the first
		// visible position.
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	/** The value shown in the row with that label. */
	static String value(ListView rows, String label) {
		// Returns the content text of the row whose first element is the label.
		return text(row(rows, find(rows, label)), R.id.comm_list_item_basic_content);
	}

	static void click(ListView rows, int position) {
		// The laid-out row view is passed, with the position also used as the id.
		rows.performItemClick(row(rows, position), position, position);
	}

	static String text(Object root, int id) {
		// The root may be a View or an Activity; for an Activity, the search starts at its decor
		// view.
		return ((TextView) (root instanceof View ? (View) root : ((Activity) root).getWindow().getDecorView()).findViewById(id)).getText().toString();
	}

	/** The drawable resource the image shows. */
	static int resource(Activity activity, int id) {
		// The Robolectric shadow reports the resource id the drawable was created from.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
