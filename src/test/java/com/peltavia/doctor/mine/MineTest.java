/*
 * Robolectric tests of the Me tab and the screens reached from it, each run against the stub
 * server's seeded data for doctor 1. mineTab stores that user, sets up MainActivity, switches to
 * the tab and waits until the doctor's name has arrived, so the counters the tests assert are
 * loaded. It returns the controller rather than the activity so a test can pause and resume it.
 * Screens helpers drive clicks, typing and list paging, and the server's log and last request per
 * method show what was sent. monthIncome recomputes the seeded income so the income checks hold
 * for whatever the current date is.
 */
package com.peltavia.doctor.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltavia.doctor.LoginActivity;
import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.MediaScannerProvider;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;
import com.peltavia.doctor.WelcomeActivityTest;
import com.peltavia.doctor.register.AddSpecialityActivity;
import com.peltavia.doctor.register.PersonalIntroduceActivity;
import com.peltavia.doctor.register.SelectCityActivity;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.view.ScrollerNumberPicker;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MineTest {
	@Rule
	public StubServerRule server = new StubServerRule();
	/** The main screen on the Me tab, the doctor's figures loaded. */
	static ActivityController<MainActivity> mineTab() {
		WelcomeActivityTest.storeUser("seed-token-1", "1", "张明");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Screens.click(main, R.id.main_radio_mine);
		// Waiting for the seeded name, not just for the view, makes sure the profile request has
		// returned before any counter is read.
		StubServerRule.waitUntil(() -> main.findViewById(R.id.p_doctor_name) != null && "张明".equals(Screens.text(main, R.id.p_doctor_name)));
		return controller;
	}
	/**
	 * Clicks the list footer's load-more view, which asks the server for the next page; callers
	 * then wait for the larger row count.
	 */
	static void loadMore(ListView list) {
		Screens.more(list).performClick();
	}

	@Test
	public void showsDoctorAndCountersAndFansCounterOpensPagedFans() {
		MainActivity main = mineTab().get();
		// Each counter shows its number and its label on two lines.
		assertEquals("18\n服务人数", Screens.text(main, R.id.p_num_service));
		assertEquals("20\n粉丝", Screens.text(main, R.id.p_num_fans));
		assertEquals("5\n义诊", Screens.text(main, R.id.p_num_free));
		assertEquals("结算 ¥650.00", Screens.text(main, R.id.p_num_acc));
		Screens.click(main, R.id.p_num_fans);
		FansListActivity fans = Screens.opened(main, FansListActivity.class);
		ListView list = (ListView) fans.findViewById(R.id.fans_list_list);
		// The first page gives 17 rows and one load-more gives 22; the request for that second
		// page starts at offset 15.
		Screens.waitForRows(list, 17);
		loadMore(list);
		Screens.waitForRows(list, 22);
		assertTrue(server.lastRequest("userRelation_findFansList").contains("\"firstResult\":15"));
	}

	@Test
	public void loggedOutShowsPlaceholdersAndHeadLeadsToLogin() {
		// With the server stopped and no user stored, the tab falls back to placeholders: a
		// generic title instead of a name and zero fans.
		server.stop();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(main, R.id.main_radio_mine);
		StubServerRule.waitUntil(() -> main.findViewById(R.id.p_doctor_name) != null);
		assertEquals("医生", Screens.text(main, R.id.p_doctor_name));
		assertEquals("0\n粉丝", Screens.text(main, R.id.p_num_fans));
		Screens.click(main, R.id.p_num_fans);
		Screens.click(main, R.id.p_btn_setting);
		// Neither the fans counter nor the settings button started a screen while logged out; only
		// the head click does, and it starts LoginActivity.
		assertNull(shadowOf(main).getNextStartedActivity());
		Screens.click(main, R.id.p_doctor_head);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeInfoUploadsPictureAndSavesHospitalSpecialitiesAndIntroduction() throws Exception {
		ActivityController<MainActivity> controller = mineTab();
		MainActivity main = controller.get();
		Screens.click(main, R.id.p_btn_update);
		ChangeInfoActivity info = Screens.opened(main, ChangeInfoActivity.class);
		assertEquals("广州市第一人民医院", Screens.text(info, R.id.change_info_hospital));
		assertEquals("高血压,糖尿病", Screens.text(info, R.id.change_info_speciality));

		MediaScannerProvider.install();
		Screens.click(info, R.id.change_info_icon);
		Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
		// The picture takes two answered steps: the gallery result makes the screen start a crop
		// intent, and the bitmap returned from the crop is what the save later uploads as a
		// snapshot.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, Screens.picture("me.png"));
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, Screens.bitmapResult());

		Screens.click(info, R.id.change_info_hospital);
		SelectCityActivity city = Screens.open(info, SelectCityActivity.class);
		ListView hospitals = (ListView) city.findViewById(R.id.reg3_city_list);
		Screens.waitForRows(hospitals, 22);
		// Row 2 is the hospital that the reloaded profile later shows.
		Screens.clickItem(hospitals, 2);
		Screens.returnResult(info, city);

		Screens.click(info, R.id.change_info_speciality);
		AddSpecialityActivity speciality = Screens.open(info, AddSpecialityActivity.class);
		ListView specialities = (ListView) speciality.findViewById(R.id.reg3_speciality_list);
		Screens.waitForRows(specialities, 7);
		// Picking rows 2 and 3 replaces the earlier pair of specialities, as the text check below
		// shows.
		Screens.clickItem(specialities, 2);
		Screens.clickItem(specialities, 3);
		Screens.click(speciality, R.id.reg3_speciality_commit);
		Screens.returnResult(info, speciality);
		assertEquals("冠心病,胃炎", Screens.text(info, R.id.change_info_speciality));

		Screens.click(info, R.id.change_info_introduce);
		PersonalIntroduceActivity introduce = Screens.open(info, PersonalIntroduceActivity.class);
		assertEquals("从事临床工作多年。", Screens.text(introduce, R.id.edit_introduce));
		Screens.type(introduce, R.id.edit_introduce, "擅长高血压的诊治");
		Screens.clickText(introduce, "保存");
		Screens.returnResult(info, introduce);

		Screens.click(info, R.id.change_info_save);
		// Saving finishes the screen once the server answers, and the log then shows the picture
		// stored under doctor 1's snapshot path with a numeric file name.
		StubServerRule.waitUntil(info::isFinishing);
		assertTrue(server.log().matches("(?s).*stored doctor/1/data/snapshot/\\d+\\.png.*"));

		// back on the Me tab the profile is loaded again: the edit button then hands on the new one
		controller.pause().resume();
		// A one-element array carries the last extra out of the lambda, which may only capture
		// effectively final locals.
		String[] shown = new String[1];
		StubServerRule.waitUntil(() -> {
			Screens.click(main, R.id.p_btn_update);
			Intent next = shadowOf(main).getNextStartedActivity();
			// Each pass clicks edit again because the extra is built from whatever profile is
			// loaded at that moment; escaped slashes in the JSON text are undone so the snapshot
			// URL can be matched. A click that starts nothing yields an empty string and another
			// pass.
			shown[0] = next == null ? "" : next.getStringExtra("doctorInfo").replace("\\/", "/");
			return shown[0].contains("\"hospital\":\"广州市第二人民医院\"");
		});
		assertTrue(shown[0].contains("\"specialitys\":\"冠心病,胃炎\""));
		assertTrue(shown[0].contains("\"description\":\"擅长高血压的诊治\""));
		assertTrue(shown[0].matches(".*\"snapshot\":\"http://img.example/doctor/1/data/snapshot/\\d+\\.png\".*"));
	}

	@Test
	public void incomeShowsMonthTotalsOtherMonthsPagedDetailsAndRules() {
		MainActivity main = mineTab().get();
		Screens.click(main, R.id.mine_income);
		IncomeActivity income = Screens.opened(main, IncomeActivity.class);
		// The title starts on the current month, shown as Calendar's zero-based month plus one.
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", Screens.text(income, R.id.income_title));
		ListView list = (ListView) income.findViewById(R.id.income_list);
		StubServerRule.waitUntil(() -> "¥650.00".equals(Screens.text(income, R.id.income_count)));
		assertEquals("¥50.00", Screens.text(income, R.id.income_withdraw));
		// monthIncome returns cents, so it is divided by 100 and formatted to two places before
		// comparing with the shown yuan amount.
		assertEquals(String.format("¥%.2f", monthIncome(now) / 100f), Screens.text(income, R.id.income_income));
		// The detail list gives 23 rows first and 28 after one load-more.
		Screens.waitForRows(list, 23);
		loadMore(list);
		Screens.waitForRows(list, 28);

		// last is a clone, so moving it back a month leaves now unchanged for the picker
		// arithmetic below.
		Calendar last = (Calendar) now.clone();
		last.add(Calendar.MONTH, -1);
		Screens.click(income, R.id.income_title);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The year picker is moved by the year's distance from 2016 and the month picker by the
		// month difference, which is -1 in most months and 11 when now is January.
		Screens.scrollPicker((ScrollerNumberPicker) dialog.findViewById(R.id.date_picker_year), last.get(Calendar.YEAR) - 2016);
		Screens.scrollPicker((ScrollerNumberPicker) dialog.findViewById(R.id.date_picker_month), last.get(Calendar.MONTH) - now.get(Calendar.MONTH));
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals(last.get(Calendar.YEAR) + "年" + (last.get(Calendar.MONTH) + 1) + "月", Screens.text(income, R.id.income_title));
		String month = String.format("¥%.2f", monthIncome(last) / 100f);
		StubServerRule.waitUntil(() -> month.equals(Screens.text(income, R.id.income_income)));

		Screens.click(income, R.id.income_alert_icon);
		ClauseActivity rules = Screens.opened(income, ClauseActivity.class);
		// The rules screen's web view must have loaded the URL that HttpInterface gives for the
		// income_rule method.
		assertEquals(HttpInterface.RequestMethod.income_rule.getMethod(),
				shadowOf((WebView) rules.findViewById(R.id.clause_web)).getLastLoadedUrl());
	}

	/** The seeded income of a month: one record a day, 50.00 every fifth day, else 20.00. */
	static int monthIncome(Calendar month) {
		// Amounts are summed in cents; record i is dated i days and one hour before now, so the 25
		// records reach back 24 days.
		int sum = 0;
		Calendar day = Calendar.getInstance();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 25; i++) {
			// The offset is i * 1440 + 60 minutes turned into milliseconds: for i = 2 that is 2940
			// minutes, two days and one hour back.
			day.setTimeInMillis(now - (i * 1440L + 60) * 60000);
			// Only records in the asked month count. With today the 10th at noon, i 0 to 9 fall in
			// this month and i 10 to 24 in the last one: i 10, 15 and 20 give 5000 each and the
			// other twelve 2000, so the last month sums to 39000 cents, ¥390.00.
			if (day.get(Calendar.YEAR) == month.get(Calendar.YEAR) && day.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
				// i % 5 == 0 picks i 0, 5, 10, 15 and 20, so a month holding all 25 records gets 5
				// × 5000 + 20 × 2000 = 65000 cents.
				sum += i % 5 == 0 ? 5000 : 2000;
			}
		}
		return sum;
	}

	@Test
	public void messagesOpenAndServiceDetailChangesThePriceInStepsOfTen() {
		MainActivity main = mineTab().get();
		// Row 0 of the entry list opens messages and row 1 the service detail.
		ListView entries = (ListView) main.findViewById(R.id.p_my_list);
		Screens.clickItem(entries, 0);
		Screens.opened(main, MessageActivity.class);
		Screens.clickItem(entries, 1);
		SeverDetailActivity detail = Screens.opened(main, SeverDetailActivity.class);
		// The price text only begins with the amount, so startsWith is used; the counts and
		// ratings that follow come from the server's data.
		StubServerRule.waitUntil(() -> Screens.text(detail, R.id.sever_detail_price).startsWith("¥20.00"));
		assertEquals("收费问答　11人次", Screens.text(detail, R.id.sever_detail_ask_person));
		assertEquals("免费义诊　6人次", Screens.text(detail, R.id.sever_detail_free_person));
		assertEquals("诊所诊疗　5人次", Screens.text(detail, R.id.sever_detail_clinic_person));
		assertEquals(4, ((RatingBar) detail.findViewById(R.id.sever_detail_ask_score)).getRating(), 0);
		assertEquals(3, ((RatingBar) detail.findViewById(R.id.sever_detail_clinic_score)).getRating(), 0);

		Screens.click(detail, R.id.sever_detail_priceEdit);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Each minus takes 10 off: 20 to 10 to 0, and the third click leaves it at 0.
		for (int i = 0; i < 3; i++) {
			dialog.findViewById(R.id.edit_price_minus).performClick();
		}
		assertEquals("0", ((TextView) dialog.findViewById(R.id.edit_price_price)).getText().toString());
		dialog.findViewById(R.id.edit_price_plus).performClick();
		dialog.findViewById(R.id.edit_price_ok).performClick();
		StubServerRule.waitUntil(() -> Screens.text(detail, R.id.sever_detail_price).startsWith("¥10.00"));
		// The dialog's 10 is sent in cents as 1000, and the detail shows ¥10.00 once the server
		// has accepted it.
		assertTrue(server.lastRequest("consultOperate_updateDoctorOnlineaskPrice").contains("\"onlineaskPrice\":1000"));
	}
}
