/*
 * Two tests of the app's file cache. The first writes a string, a JSON object, a JSON array and a
 * list of maps through one ACache handle, reads them back through a second handle, and expects
 * null from every getter for a missing key. The second starts the app and waits until the storage
 * folder stops growing. It then checks that the settings row shows that folder's byte count in KB
 * or MB, that confirming the 清理缓存 dialog empties the folder, and that the next start requests the
 * news classes from the server again.
 */
package com.tx.nanfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.tx.extras.ACache;
import com.tx.extras.FileUtils;
import com.tx.extras.pulltorefresh.PullToRefreshListView;
import com.tx.stub.PortalServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's file cache: ACache's round trips, and 清理缓存 in the settings (size shown, folder emptied, data fetched again). */
public class CacheTest extends AppTestBase {

	/**
	 * The path and query that PortalServer.requests counts the news-class fetches by.
	 */
	private static final String NEWS_CLASSES = "/API/Android/?Type=GetNewsClass";

	@Test
	public void aCacheGivesBackWhatWasPutAndNullForMissingKeys() throws Exception {
		ACache cache = ACache.get(RuntimeEnvironment.getApplication());
		cache.put("S", "南充 房产");
		cache.put("O", new JSONObject("{\"ID\":\"1\",\"Value\":\"要闻\"}"));
		cache.put("A", new JSONArray("[{\"ID\":\"1\"},{\"ID\":\"2\"}]"));
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("NewsID", "1001");
		row.put("NewsTitle", "江东华府首批房源加推");
		rows.add(row);
		cache.put("L", rows);

		// A second ACache.get call, so the reads go through what get returns for the application
		// and not through the handle the values were written with.
		ACache later = ACache.get(RuntimeEnvironment.getApplication());
		assertEquals("南充 房产", later.getAsString("S"));
		assertEquals("要闻", later.getAsJSONObject("O").getString("Value"));
		assertEquals("2", later.getAsJSONArray("A").getJSONObject(1).getString("ID"));
		assertEquals(rows, later.getAsObject("L"));
		assertTrue(new File(FileUtils.getStorageDirectory(), "ACache").isDirectory());

		assertNull(later.getAsString("missing"));
		assertNull(later.getAsJSONObject("missing"));
		assertNull(later.getAsJSONArray("missing"));
		assertNull(later.getAsObject("missing"));
	}

	@Test
	public void clearingTheCacheEmptiesTheFolderAndDataIsFetchedAgain() throws Exception {
		MainTabActivity main = main();
		final Path dir = Paths.get(FileUtils.getStorageDirectory());
		final ListView news = ((PullToRefreshListView) main.findViewById(R.id.news_list_view)).getRefreshableView();
		until("news listed", () -> !texts(news, R.id.news_list_item_title).isEmpty());
		// The folder counts as settled when its byte count is non-zero and is still the same after
		// five more 100 ms clock steps, meaning the picture downloads have stopped writing.
		until("pictures saved", () -> {
			long size = bytes(dir);
			for (int i = 0; i < 5; i++) run();
			return size > 0 && size == bytes(dir);
		});
		// For example, 2048 bytes shows as 2.0KB, and 1,572,864 bytes (1.5 × 1024 × 1024) shows as
		// 1.5MB. Locale.US keeps the decimal mark a dot.
		long size = bytes(dir);
		final String shown = size < 1024 * 1024 ? String.format(Locale.US, "%.1fKB", size / 1024.0)
				: String.format(Locale.US, "%.1fMB", size / 1024.0 / 1024);

		main.findViewById(R.id.news_main_btn_settings).performClick();
		final SettingsMainActivity settings = open(main, SettingsMainActivity.class);
		until("size shown " + shown, () -> shown.equals(cacheRow(settings)));
		ListView list = (ListView) settings.findViewById(R.id.settings_main_list_view);
		int p = cachePosition(list);
		// The clicked view is the child at p minus the first visible position, because a ListView
		// only holds children for the rows on screen.
		list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否清理系统缓存？", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("size shown 0.0KB", () -> "0.0KB".equals(cacheRow(settings)));
		assertEquals(0, bytes(dir));

		// The count is taken just before the restart, so the assertion checks exactly one new
		// news-class request from that start.
		int before = PortalServer.requests(NEWS_CLASSES);
		main();
		assertEquals(before + 1, PortalServer.requests(NEWS_CLASSES));
	}

	/** Bytes in the regular files under dir (0 when it is gone). */
	private static long bytes(Path dir) throws Exception {
		// Gives 0 instead of failing when the folder does not exist.
		if (!Files.exists(dir)) return 0;
		// Try-with-resources closes the directory stream that Files.walk keeps open.
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
		}
	}

	/**
	 * The row is found by the "icon" value in its adapter map, not by a fixed position, so
	 * reordering the settings rows does not break the lookup.
	 */
	private static int cachePosition(ListView list) {
		int p = 0;
		while (!"icon_cache".equals(((Map<?, ?>) list.getAdapter().getItem(p)).get("icon"))) p++;
		return p;
	}

	private static String cacheRow(SettingsMainActivity settings) {
		ListView list = (ListView) settings.findViewById(R.id.settings_main_list_view);
		int p = cachePosition(list);
		// Returns null while the row is scrolled out of view, so the until loop keeps polling
		// instead of failing on a missing child.
		if (p > list.getLastVisiblePosition()) return null;
		TextView detail = (TextView) list.getChildAt(p - list.getFirstVisiblePosition()).findViewById(R.id.comm_list_item_right_pic_detail_detail);
		return detail.getText().toString();
	}
}
