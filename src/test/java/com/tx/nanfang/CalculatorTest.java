/*
 * Drives the loan calculator, opened through the settings list. The first test reads the default
 * rate after one data request. It then picks 等额本金 with a combined loan over ten years at 基准利率9折
 * and checks the totals and the first and last monthly payments on the result screen. Finally it
 * reopens the calculator and checks the rates appear without another request. The second test
 * checks the toast for each missing-amount case and that no result screen starts. The third test
 * breaks one rate record, then goes offline, and checks that both visits report the failure.
 */
package com.tx.nanfang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tx.stub.PortalServer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 贷款计算器: rate data (from the server, then from ACache), the choices, the result screen, the amount checks. */
public class CalculatorTest extends AppTestBase {

	/**
	 * The request path that PortalServer.requests counts the rate-data fetches by.
	 */
	private static final String GET_DATA = "/API/Android/?Module=Calculator&Type=GetData";

	/**
	 * Kept for the whole test, so a second calculator() call opens from the same settings screen
	 * instead of restarting the app.
	 */
	private SettingsMainActivity settings;

	/** The calculator, opened from the news tab's settings button and the 贷款计算器 row. */
	private SettingsCalcuatorActivity calculator() throws Exception {
		if (settings == null) {
			MainTabActivity main = main();
			main.findViewById(R.id.news_main_btn_settings).performClick();
			settings = open(main, SettingsMainActivity.class);
		}
		ListView list = (ListView) settings.findViewById(R.id.settings_main_list_view);
		int p = 0;
		while (!"icon_calculator".equals(((Map<?, ?>) list.getAdapter().getItem(p)).get("icon"))) p++;
		list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
		return open(settings, SettingsCalcuatorActivity.class);
	}

	private static String rate(SettingsCalcuatorActivity calculator) {
		return ((TextView) calculator.findViewById(R.id.settings_calcuator_rate_selected)).getText().toString();
	}

	@Test
	public void loanIsComputedFromTheChoicesAndRatesComeFromCacheNextTime() throws Exception {
		int requests = PortalServer.requests(GET_DATA);
		final SettingsCalcuatorActivity calculator = calculator();
		// The rate label stays empty until the rate data has been applied, which makes it the
		// signal that loading has finished.
		until("rate data shown", () -> !rate(calculator).isEmpty());
		assertEquals("商业贷款(1-5年)利率4.75%", rate(calculator));
		assertEquals(requests + 1, PortalServer.requests(GET_DATA));

		calculator.findViewById(R.id.settings_calcuator_radio_button_1).performClick(); // 等额本金
		calculator.findViewById(R.id.settings_calcuator_radio_button_12).performClick(); // 组合贷款
		((Spinner) calculator.findViewById(R.id.settings_calcuator_spinner_year)).setSelection(9); // 10 years
		((Spinner) calculator.findViewById(R.id.settings_calcuator_spineer_rate)).setSelection(1); // 基准利率9折
		// One clock step lets the spinners' selection callbacks run and rewrite the rate label.
		run();
		assertEquals("商业贷款(5年以上)利率4.41%,公积金贷款(5年以上)利率3.25%", rate(calculator));
		((TextView) calculator.findViewById(R.id.settings_calcuator_text_price_1)).setText("50");
		((TextView) calculator.findViewById(R.id.settings_calcuator_text_price_2)).setText("20");
		calculator.findViewById(R.id.settings_calcuator_btn_start).performClick();

		SettingsCalcuatorDetailActivity result = open(calculator, SettingsCalcuatorDetailActivity.class);
		final ListView list = (ListView) result.findViewById(R.id.settings_calcuator_detail_list_view);
		until("result shown", () -> list.getAdapter() != null);
		run();
		// equal principal: 500,000 at 4.41% and 200,000 at 3.25% over 120 months; interest = P·r·(n+1)/2
		assertEquals("[还款总数, 支付利息, 贷款月数, 贷款总额, 第1月：8212.50元]", texts(list, R.id.comm_list_item_right_info_title).toString());
		// Each month repays 700,000 / 120 = 5,833.33 of principal. Month 1 adds 500,000 × 4.41% /
		// 12 = 1,837.50 and 200,000 × 3.25% / 12 = 541.67 of interest, which gives 8,212.50. Total
		// interest is 1,837.50 × 121 / 2 + 541.67 × 121 / 2 = 111,168.75 + 32,770.83 = 143,939.58.
		assertEquals("[843939.58元, 143939.58元, 120, 700000.00元, ]", texts(list, R.id.comm_list_item_right_info_detail).toString());
		assertEquals("[还款信息, 每月还款]", texts(list, R.id.common_list_item_tag_text).toString());
		// One 还款信息 tag row, four summary rows, one 每月还款 tag row, and one row per month.
		assertEquals(1 + 4 + 1 + 120, list.getAdapter().getCount());
		// Position 125 is the last row. Selecting it scrolls the final months on screen so that
		// texts() can see them.
		list.setSelection(125);
		run();
		List<String> last = texts(list, R.id.comm_list_item_right_info_title);
		// Month 120 adds 5,833.33 of principal to 4,166.67 × 4.41% / 12 = 15.31 and 1,666.67 ×
		// 3.25% / 12 = 4.51 of interest, which gives 5,853.16.
		assertEquals("第119月：5872.99元, 第120月：5853.16元", last.get(last.size() - 2) + ", " + last.get(last.size() - 1));

		calculator.findViewById(R.id.settings_calcuator_btn_back).performClick();
		SettingsCalcuatorActivity again = calculator();
		// Read straight after opening, without waiting, so the rate must come from the cache.
		assertEquals("商业贷款(1-5年)利率4.75%", rate(again));
		for (int i = 0; i < 10; i++) run();
		// Ten clock steps give any late request time to arrive, and the count must still be the
		// single fetch from the first visit.
		assertEquals(requests + 1, PortalServer.requests(GET_DATA));
	}

	@Test
	public void missingAmountsAreRefusedForEachLoanType() throws Exception {
		final SettingsCalcuatorActivity calculator = calculator();
		until("rate data shown", () -> !rate(calculator).isEmpty());
		TextView amount1 = (TextView) calculator.findViewById(R.id.settings_calcuator_text_price_1);
		TextView amount2 = (TextView) calculator.findViewById(R.id.settings_calcuator_text_price_2);
		// Each case holds a loan-type radio id, the first amount, the second amount, and the toast
		// expected.
		Object[][] cases = {
				{R.id.settings_calcuator_radio_button_10, "", "20", "商业贷款金额没有填写！"},
				{R.id.settings_calcuator_radio_button_11, "50", "", "公积金贷款金额没有填写！"},
				{R.id.settings_calcuator_radio_button_12, "50", "", "请填写完整的商业贷款金额和公积金贷款金额！"},
				{R.id.settings_calcuator_radio_button_12, "", "20", "请填写完整的商业贷款金额和公积金贷款金额！"}};
		for (Object[] c : cases) {
			calculator.findViewById((Integer) c[0]).performClick();
			amount1.setText((String) c[1]);
			amount2.setText((String) c[2]);
			// Reset so that the latest toast is the one caused by this click.
			ShadowToast.reset();
			calculator.findViewById(R.id.settings_calcuator_btn_start).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		boolean started = false;
		Intent i;
		// Drains every intent the calculator started during the four cases and records whether any
		// of them was for the result screen.
		while ((i = shadowOf(calculator).getNextStartedActivity()) != null)
			started |= i.getComponent() != null && i.getComponent().getClassName().equals(SettingsCalcuatorDetailActivity.class.getName());
		assertFalse(started);
	}

	@Test
	public void rateDataThatFailsHidesTheLoadingAndSaysSo() throws Exception {
		// Removes ccTips2 from the second rate record in the server's list, so the first visit
		// gets an answer that fails to parse.
		CalculatorTest.<List<JSONObject>>stub("rates").get(1).remove("ccTips2");
		for (int visit = 0; visit < 2; visit++) { // a record lacking a field, then no answer
			ShadowToast.reset();
			final SettingsCalcuatorActivity calculator = calculator();
			until("failure shown", () -> "获取数据失败！".equals(ShadowToast.getTextOfLatestToast()));
			// The failure path must also dismiss the loading dialog.
			assertFalse(calculator.loadingDialog.isShowing());
			ShadowToast.reset();
			// Without rate data, starting a combined-loan calculation repeats the failure toast
			// instead of computing.
			calculator.findViewById(R.id.settings_calcuator_radio_button_12).performClick();
			calculator.findViewById(R.id.settings_calcuator_btn_start).performClick();
			assertEquals("获取数据失败！", ShadowToast.getTextOfLatestToast());
			// Going offline after the first visit makes the second visit, which reuses the kept
			// settings screen, get no answer at all.
			offline();
		}
	}
}
