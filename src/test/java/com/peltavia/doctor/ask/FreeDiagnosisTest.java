/*
 * Tests the free-clinic slots. FreeDiagnosisActivity lists the doctor's current and coming slots,
 * and AddAskActivity adds or edits one through date and hour pickers. FreeHistoryActivity pages
 * through past slots, filters them by a date and deletes chosen ones. The @Before method stores
 * doctor 1's login so that each screen can call the stub server. pick and addSlot drive
 * AddAskActivity as a user would, and each test checks list rows and the body of the last request
 * of a given kind.
 */
package com.peltavia.doctor.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.MyApplication;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;
import com.peltavia.doctor.WelcomeActivityTest;
import com.peltavia.doctor.entity.AskFreeDiagnosis;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.view.ScrollerNumberPicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FreeDiagnosisTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	@Before
	public void doctor() {
		WelcomeActivityTest.storeUser("seed-token-1", "1", "张明");
	}
	/** Picks the date (days from today) and the hours on AddAskActivity's pickers. */
	static void pick(AddAskActivity add, int day, int from, int to) {
		Screens.click(add, R.id.add_ask_addDate);
		Screens.scrollPicker((ScrollerNumberPicker) add.findViewById(R.id.add_ask_picker), day);
		Screens.click(add, R.id.add_ask_ok);
		Screens.click(add, R.id.add_ask_addTime);
		ScrollerNumberPicker left = (ScrollerNumberPicker) add.findViewById(R.id.add_ask_picker_left);
		ScrollerNumberPicker right = (ScrollerNumberPicker) add.findViewById(R.id.add_ask_picker_right);
		// The hour pickers scroll by the gap between the wanted hour and the two-digit hour that
		// starts the shown text: with 08 shown and 9 wanted, they scroll 1.
		Screens.scrollPicker(left, from - Integer.parseInt(left.getSelectedText().substring(0, 2)));
		Screens.scrollPicker(right, to - Integer.parseInt(right.getSelectedText().substring(0, 2)));
		Screens.click(add, R.id.add_ask_ok);
	}

	/**
	 * Adds a 9 to 11 slot on the given day and waits until the screen finishes.
	 */
	static void addSlot(int day) {
		AddAskActivity add = Robolectric.buildActivity(AddAskActivity.class).setup().get();
		pick(add, day, 9, 11);
		Screens.click(add, R.id.add_ask_commit);
		StubServerRule.waitUntil(add::isFinishing);
	}

	@Test
	public void mainTitleOpensSlotsAndAddingStopsAtFive() {
		// No Screens.login here: the login stored before each test is enough for the main screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(main, R.id.main_title_text);
		Intent open = Screens.nextStarted(main);
		ActivityController<FreeDiagnosisActivity> controller = Robolectric.buildActivity(FreeDiagnosisActivity.class, open).setup();
		FreeDiagnosisActivity slots = controller.get();
		ListView list = (ListView) slots.findViewById(R.id.diagnosis_list);
		// 2 rows: the first is running and shows its in-progress mark, and the second is coming
		// and shows an edit button.
		Screens.waitForRows(list, 2);
		View running = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, running.findViewById(R.id.item_free_diagnosis_ing).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.item_free_diagnosis_edit).getVisibility());

		Screens.click(slots, R.id.diagnosis_add);
		assertEquals(AddAskActivity.class.getName(), Screens.nextStarted(slots).getComponent().getClassName());
		addSlot(1);
		// The slot is sent with its start at 09:00:00.
		assertTrue(server.lastRequest("consultOperate_addAskTreatmentPlan").contains(" 09:00:00\""));
		addSlot(2);
		addSlot(3);
		// Pausing and resuming makes the list load again, and with five slots the add button is
		// disabled.
		controller.pause().resume();
		Screens.waitForRows(list, 5);
		assertFalse(slots.findViewById(R.id.diagnosis_add).isEnabled());
	}

	@Test
	public void addRefusesMissingPastAndBackwardTimes() {
		AddAskActivity add = Robolectric.buildActivity(AddAskActivity.class).setup().get();
		Screens.click(add, R.id.add_ask_commit);
		// Committing with no date only shows a toast.
		assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
		// this hour today has begun (before 23:00, so an hour after it is still today)
		int hour = Math.min(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 22);
		// Equal start and end hours are refused, and the time label goes back to its placeholder.
		// One hour later on the end picker passes that check, but the start hour today has begun,
		// so the commit is refused and the screen stays open.
		pick(add, 0, hour, hour);
		assertEquals("结束时间要晚于开始时间哦", ShadowToast.getTextOfLatestToast());
		assertEquals("　添加时间", Screens.text(add, R.id.add_ask_addTime));
		Screens.scrollPicker((ScrollerNumberPicker) add.findViewById(R.id.add_ask_picker_right), 1);
		Screens.click(add, R.id.add_ask_ok);
		Screens.click(add, R.id.add_ask_commit);
		assertEquals("您选的时间已经过了哦", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void editChangesTheHoursOfAComingSlot() {
		FreeDiagnosisActivity slots = Robolectric.buildActivity(FreeDiagnosisActivity.class).setup().get();
		ListView list = (ListView) slots.findViewById(R.id.diagnosis_list);
		Screens.waitForRows(list, 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.item_free_diagnosis_edit).performClick();
		Intent edit = Screens.nextStarted(slots);
		// The coming slot's edit button passes its id, 11, and AddAskActivity then shows its edit
		// title and commit text.
		assertEquals("11", edit.getStringExtra("id"));
		AddAskActivity add = Robolectric.buildActivity(AddAskActivity.class, edit).setup().get();
		assertEquals("修改门诊", Screens.text(add, R.id.add_ask_title));
		assertEquals("确认修改", Screens.text(add, R.id.add_ask_commit));
		pick(add, 1, 14, 16);
		// hours scrolled to and cancelled are not sent
		Screens.click(add, R.id.add_ask_addTime);
		Screens.scrollPicker((ScrollerNumberPicker) add.findViewById(R.id.add_ask_picker_right), 2);
		Screens.click(add, R.id.add_ask_cancle);
		Screens.click(add, R.id.add_ask_commit);
		StubServerRule.waitUntil(add::isFinishing);
		String modify = server.lastRequest("consultOperate_modifyAskTreatmentPlan");
		assertTrue(modify.contains("\"askTreatmentPlanId\":\"11\"") && modify.contains(" 14:00:00\"") && modify.contains(" 16:00:00\""));
	}

	@Test
	public void historyLoadsTheNextPageOnPullUp() {
		// 13 more past slots, 16 in all: a page of 15, then one more
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// Adds 13 past slots one at a time through HttpInterface, on days 11 to 23 of one month
		// and each from 9 to 10, waiting for each answer.
		for (int i = 1; i <= 13; i++) {
			Map<String, Object> slot = new HashMap<String, Object>();
			slot.put("doctorId", "1");
			slot.put("starttime", "2020-01-" + (10 + i) + " 09:00:00");
			slot.put("endtime", "2020-01-" + (10 + i) + " 10:00:00");
			boolean[] done = new boolean[1];
			// The handler sets the flag in onResult; the one-element array lets the anonymous
			// class write a value that the waiting lambda reads.
			HttpInterface.post(app, HttpInterface.RequestMethod.consultOperate_addAskTreatmentPlan, slot, new HttpResponseHandler(app, "") {
				@Override
				public void onResult() {
					done[0] = true;
				}
			});
			StubServerRule.waitUntil(() -> done[0]);
		}
		FreeHistoryActivity history = Robolectric.buildActivity(FreeHistoryActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.free_history_list);
		// 17 rows are the first 15 of 16 past slots plus two other rows; the footer tap adds the
		// last slot from firstResult 15, for 18 rows.
		Screens.waitForRows(list, 17);
		Screens.more(list).performClick();
		StubServerRule.waitUntil(() -> list.getAdapter().getCount() == 18);
		assertTrue(server.lastRequest("consultOperate_findAskTreatmentPlans").contains("\"firstResult\":15"));
		// a date search after that starts again from the first page
		Screens.click(history, R.id.edit_search);
		// Cancelling the date dialog reloads from firstResult 0 and goes back to one page.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		StubServerRule.waitUntil(() -> server.lastRequest("consultOperate_findAskTreatmentPlans").contains("\"firstResult\":0"));
		StubServerRule.waitUntil(() -> list.getAdapter().getCount() == 17);
	}

	@Test
	public void historyFiltersByChosenDateAndDeletesSelected() {
		FreeHistoryActivity history = Robolectric.buildActivity(FreeHistoryActivity.class).setup().get();
		ListView list = (ListView) history.findViewById(R.id.free_history_list);
		// 5 rows are 3 past slots plus two other rows, and sameDay counts the slots on the newest
		// slot's day.
		Screens.waitForRows(list, 5);
		AskFreeDiagnosis newest = (AskFreeDiagnosis) list.getAdapter().getItem(1);
		int sameDay = 0;
		for (int i = 1; i <= 3; i++) {
			sameDay += ((AskFreeDiagnosis) list.getAdapter().getItem(i)).getDate().equals(newest.getDate()) ? 1 : 0;
		}
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(newest.starttime);

		Screens.click(history, R.id.edit_search);
		DatePicker picker = (DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// Filtering by that day leaves the sameDay slots plus the two other rows.
		int rows = sameDay + 2;
		StubServerRule.waitUntil(() -> list.getAdapter().getCount() == rows);
		// The date is sent as year-month-day without zero padding; Calendar months count from 0,
		// so 1 is added.
		assertTrue(server.lastRequest("consultOperate_findAskTreatmentPlans").contains(
				"\"date\":\"" + day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH) + "\""));

		Screens.click(history, R.id.edit_search);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		StubServerRule.waitUntil(() -> list.getAdapter().getCount() == 5);
		// Cancel clears the filter: all 5 rows return and the search field is empty.
		assertEquals("", Screens.text(history, R.id.edit_search));

		// The right title button enters delete mode, a tap selects the newest slot, and a second
		// press asks to confirm; the id is sent in a JSON array and 4 rows remain.
		Screens.click(history, R.id.title_btn_right);
		Screens.clickItem(list, 1);
		Screens.click(history, R.id.title_btn_right);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ok).performClick();
		StubServerRule.waitUntil(() -> list.getAdapter().getCount() == 4);
		assertTrue(server.lastRequest("consultOperate_deleteAskTreatmentPlans").contains("\"askTreatmentPlanId\":[\"" + newest.id + "\"]"));
	}
}
