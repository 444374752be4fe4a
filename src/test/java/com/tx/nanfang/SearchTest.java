/*
 * Drives the project search screen opened from the projects tab and checks what reaches the
 * screens it opens. A submitted word or a tapped hot key goes to the result screen as its "key"
 * extra, and the searched words come back under the history tab. The results grid names the
 * matching projects, or the result screen closes with a toast. A project kept from its detail
 * screen lands in the "favorite_project" preferences and on the favourites screen.
 */
package com.tx.nanfang;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;

import com.tx.stub.PortalServer;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The project search: hot keys, history, results, and keeping a project found. */
public class SearchTest extends AppTestBase {

	@Test
	public void hotKeysAndTheWordsSearchedAreListed() throws Exception {
		MainTabActivity main = ProjectTest.projectsTab(main());
		ProjectSearchActivity search = search(main);
		ListView list = (ListView) search.findViewById(R.id.project_search_list_view);
		// The hot keys keep the order of the server's HotKey array, and the rank column numbers
		// them from 1 in that order.
		assertEquals(Arrays.asList("江东", "华府", "高坪", "嘉陵", "北湖", "公园"), texts(list, R.id.project_search_list_item_title));
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6"), texts(list, R.id.project_search_list_item_rank));

		SearchView field = (SearchView) search.findViewById(R.id.project_search_search_view);
		field.setIconified(false); // the search icon tapped: the tabs make room
		assertEquals(View.INVISIBLE, search.findViewById(R.id.project_search_radio_group).getVisibility());
		// Passing true submits the query as the keyboard's search key would, so the result screen
		// is started at once.
		field.setQuery("嘉陵", true);
		assertEquals("嘉陵", next(search, ProjectSearchResultActivity.class).getStringExtra("key"));
		// Tapping a hot-key row searches that word without typing; row 0 is 江东.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("江东", next(search, ProjectSearchResultActivity.class).getStringExtra("key"));

		// the history tab lists both, also when the screen opens again (hot keys then not asked again)
		int hotKeys = PortalServer.requests("/API/Android/?Module=HotKey");
		// The HotKey count is read before either screen shows its history, and it counts only
		// requests with exactly this path and query; the second screen comes from search(main), so
		// it must also list its hot keys before search returns.
		for (ProjectSearchActivity screen : Arrays.asList(search, search(main))) {
			screen.findViewById(R.id.project_search_radio_button_1).performClick();
			run();
			ListView history = (ListView) screen.findViewById(R.id.project_search_list_view);
			// History lists the words in the order they were searched, 嘉陵 before 江东, on the first
			// screen and on the reopened one alike.
			assertEquals(Arrays.asList("嘉陵", "江东"), texts(history, R.id.project_search_list_item_title));
		}
		// An equal count means the reopened screen listed its hot keys without a new request.
		assertEquals(hotKeys, PortalServer.requests("/API/Android/?Module=HotKey"));
	}

	@Test
	public void withoutHotKeysASearchStillOpensAndTheirTabIsEmpty() throws Exception {
		MainTabActivity main = ProjectTest.projectsTab(main());
		// stop() shuts the server and clears the proxy properties, so the hot-key request fails;
		// open is used rather than search, since no hot-key row would ever appear.
		PortalServer.stop();
		main.findViewById(R.id.project_main_btn_search).performClick();
		ProjectSearchActivity search = open(main, ProjectSearchActivity.class);
		until("failure told", () -> "获取数据失败！".equals(ShadowToast.getTextOfLatestToast()));
		((SearchView) search.findViewById(R.id.project_search_search_view)).setQuery("嘉陵", true);
		assertEquals("嘉陵", next(search, ProjectSearchResultActivity.class).getStringExtra("key"));
		search.findViewById(R.id.project_search_radio_button_0).performClick();
		assertEquals(0, ((ListView) search.findViewById(R.id.project_search_list_view)).getCount());
	}

	@Test
	public void resultsShowTheProjectsNamedOrSayNoneFound() throws Exception {
		ProjectSearchActivity search = search(ProjectTest.projectsTab(main()));
		// The server matches a word against each project's name, district and area joined, so both
		// projects named with 嘉陵 are found.
		GridView grid = grid(results(search, "嘉陵"));
		assertEquals(Arrays.asList("嘉陵御景", "嘉陵新天地"), texts(grid, R.id.project_list_item_name));
		until("pictures shown", () -> ProjectTest.pictures(grid, R.id.project_list_item_img) == 2);

		((SearchView) search.findViewById(R.id.project_search_search_view)).setQuery("海景", true);
		// A word with no match still starts the result screen, which finishes itself and explains
		// why in a toast; results is not used, since its grid would never fill.
		ProjectSearchResultActivity none = open(search, ProjectSearchResultActivity.class);
		until("closed", none::isFinishing);
		assertEquals("没有找到任何内容，请更换关键字重新搜索！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProjectFoundCanBeKeptAndIsListedUnderFavourites() throws Exception {
		ProjectSearchActivity search = search(ProjectTest.projectsTab(main()));
		ProjectSearchResultActivity result = results(search, "北湖");
		grid(result).performItemClick(grid(result).getChildAt(0), 0, 0);
		ProjectDetailActivity detail = open(result, ProjectDetailActivity.class);
		until("detail shown", () -> ((ListView) detail.findViewById(R.id.project_detail_list_view)).getAdapter() != null);
		detail.findViewById(R.id.project_detail_btn_fav).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The detail screen stores the kept project under its project id, 107 here, as JSON
		// holding the project name.
		String kept = detail.getSharedPreferences("favorite_project", Context.MODE_PRIVATE).getString("107", null);
		assertEquals("北湖一品", new JSONObject(kept).getString("Project"));

		// The favourites screen is built directly; its tab button 1 is the project tab, whose rows
		// show project_list_item_name.
		SettingsFavoriteActivity settings = Robolectric.buildActivity(SettingsFavoriteActivity.class).setup().get();
		settings.findViewById(R.id.sell_main_radio_button_1).performClick();
		run();
		View list = settings.findViewById(R.id.settings_favorite_list_view);
		assertEquals(Arrays.asList("北湖一品"), texts(list, R.id.project_list_item_name));
	}

	/** The search screen from the projects tab, once the hot keys are listed. */
	private static ProjectSearchActivity search(MainTabActivity main) throws Exception {
		main.findViewById(R.id.project_main_btn_search).performClick();
		ProjectSearchActivity search = open(main, ProjectSearchActivity.class);
		ListView list = (ListView) search.findViewById(R.id.project_search_list_view);
		until("hot keys listed", () -> list.getChildCount() > 0);
		return search;
	}

	/** The results for the word submitted, once shown. */
	private static ProjectSearchResultActivity results(ProjectSearchActivity search, String word) throws Exception {
		((SearchView) search.findViewById(R.id.project_search_search_view)).setQuery(word, true);
		ProjectSearchResultActivity result = open(search, ProjectSearchResultActivity.class);
		// Waiting for a first grid child means this helper suits only words that find at least one
		// project.
		until("results shown", () -> grid(result).getChildCount() > 0);
		return result;
	}

	private static GridView grid(ProjectSearchResultActivity result) {
		return (GridView) result.findViewById(R.id.project_search_result_grid);
	}
}
