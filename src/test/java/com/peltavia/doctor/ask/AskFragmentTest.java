/*
 * Drives the consult tab of the main screen under Robolectric. The tab has a list of pending
 * requests (ask_apply) and a list of ongoing consults (ask_ing), both filled from the stub server
 * that StubServerRule runs. Each test logs a doctor in through main() and waits for the lists to
 * reach the counts in that doctor's stub data. It then acts through rows, dialogs or patient calls
 * on the rule, and checks list contents, empty-state views and the last request body the server
 * received.
 */
package com.peltavia.doctor.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AskFragmentTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * Asks the adapter for a new view with nothing to reuse, so the view shows the adapter's data
	 * at this moment and carries the click listeners the adapter sets, with no layout pass needed.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Both lists are read through this cast, so both adapters must hold ApplyListItem objects.
	 */
	static ApplyListItem item(ListView list, int position) {
		return (ApplyListItem) list.getAdapter().getItem(position);
	}

	/**
	 * A list with no adapter yet counts as empty, so waitUntil can poll it before the first server
	 * answer arrives instead of throwing.
	 */
	static int count(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** The app passes chat messages and commands on to its own receivers only. */
	static void assertPassedOnWithinApp(MainActivity main) {
		// Checks every broadcast the application has sent so far, but only the new-message and
		// command actions; each of these must name this app's package, and the action is the
		// failure message so a failure says which one.
		for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
			if (sent.getAction().startsWith("cmd_new_message_action_") || sent.getAction().equals("apply_ask_new_message")) {
				assertEquals(sent.getAction(), main.getPackageName(), sent.getPackage());
			}
		}
	}

	/**
	 * The phone number picks the stub doctor: the number ending in 1 has requests and an ongoing
	 * consult, and the one ending in 2 starts with consults switched off; setup takes the activity
	 * through create, start and resume.
	 */
	static MainActivity main(String phone) {
		Screens.login(phone, "abc123");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void listsRequestsAndOngoingAndAcceptOnRowOpensChat() {
		MainActivity main = main("13800000001");
		ListView apply = (ListView) main.findViewById(R.id.ask_apply);
		ListView ing = (ListView) main.findViewById(R.id.ask_ing);
		StubServerRule.waitUntil(() -> count(apply) == 2 && count(ing) == 1);
		assertEquals("李红", item(apply, 0).patinetName);
		assertEquals(View.GONE, main.findViewById(R.id.ask_apply_noApply).getVisibility());

		// Accepting moves the request to the top of the ongoing list: requests go from 2 to 1 and
		// ongoing from 1 to 2 with consult 2 first, and the chat is started with that consult's
		// id, the patient's chat id and the remark.
		row(apply, 0).findViewById(R.id.item_ask_apply_accept).performClick();
		Intent chat = Screens.nextStarted(main);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", chat.getStringExtra("consultId"));
		assertEquals("patient2", chat.getStringExtra("userHuanxinId"));
		assertEquals("孩子发烧38度", chat.getStringExtra("remark"));
		assertEquals(1, count(apply));
		assertEquals(2, count(ing));
		assertEquals("2", item(ing, 0).id);
	}

	@Test
	public void denyInDetailDialogRemovesRequest() {
		MainActivity main = main("13800000001");
		ListView apply = (ListView) main.findViewById(R.id.ask_apply);
		StubServerRule.waitUntil(() -> count(apply) == 2);
		// Row 1 opens the detail dialog for that request; deny sends isAccept 2, closes the dialog
		// and leaves only consult 2.
		Screens.clickItem(apply, 1);
		ApplyDetailDialog dialog = (ApplyDetailDialog) ShadowDialog.getLatestDialog();
		assertEquals("头痛三天，伴有恶心", ((TextView) dialog.findViewById(R.id.dialog_apply_content)).getText().toString());
		dialog.findViewById(R.id.dialog_apply_deny).performClick();
		StubServerRule.waitUntil(() -> count(apply) == 1 && !dialog.isShowing());
		assertEquals("2", item(apply, 0).id);
		assertTrue(server.lastRequest("consultOperate_updateConsultIsAccept").contains("\"isAccept\":2"));
	}

	@Test
	public void receiveSwitchAndPatientCommandsUpdateTheLists() throws Exception {
		MainActivity main = main("13800000002");
		ListView apply = (ListView) main.findViewById(R.id.ask_apply);
		ListView ing = (ListView) main.findViewById(R.id.ask_ing);
		// Doctor 2 takes no consults: the gray cover shows, and a patient's apply gets the
		// server's refusal text back.
		StubServerRule.waitUntil(() -> main.findViewById(R.id.ask_noIng).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.ask_gray).getVisibility());
		assertTrue(server.patient("apply", "patientId", "p1", "doctorId", "2").contains("医生暂不接受咨询"));

		Screens.click(main, R.id.ask_check);
		// switching on reloads the requests; let that answer land before a patient applies
		StubServerRule.waitUntil(() -> server.log().split("consultQuery_findConsultByDoctor").length == 4);
		StubServerRule.settle();
		// After the switch the server holds isReceiveConsult 1, the cover is gone, the
		// empty-request view shows and the flag is saved as 1 in the user preferences.
		assertTrue(server.lastRequest("consultOperate_updateDoctorIsReceive").contains("\"isReceiveConsult\":1"));
		assertEquals(View.GONE, main.findViewById(R.id.ask_gray).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ask_apply_noApply).getVisibility());
		assertEquals(1, main.getSharedPreferences("user", Context.MODE_PRIVATE).getInt("isReceiveConsult", 0));

		String applied = server.patient("apply", "patientId", "p1", "doctorId", "2", "remark", "咳嗽");
		StubServerRule.waitUntil(() -> count(apply) == 1);
		assertEquals("咳嗽", item(apply, 0).profile.remark);
		assertEquals(View.GONE, main.findViewById(R.id.ask_apply_noApply).getVisibility());
		// Takes the digits of the last "id":"…" in the one-line answer, for example 7 from
		// {"code":0,"id":"7"}, so that the patient withdraws the consult just made.
		String consultId = applied.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
		server.patient("withdraw", "consultId", consultId);
		StubServerRule.waitUntil(() -> count(apply) == 0);

		// Start puts a consult straight into the ongoing list; its profile text joins name, age
		// and a fee with two decimals, using the separator given.
		server.patient("start", "patientId", "p3", "doctorId", "2", "remark", "复查");
		StubServerRule.waitUntil(() -> count(ing) == 1);
		assertEquals("赵强|45岁|¥20.00", item(ing, 0).getProfileInfo("|"));
		assertEquals(View.GONE, main.findViewById(R.id.ask_noIng).getVisibility());
		assertPassedOnWithinApp(main);
	}

	@Test
	public void ongoingRowShowsLastMessageAndUnreadAndLeavesWhenChatEnds() throws Exception {
		MainActivity main = main("13800000001");
		ListView ing = (ListView) main.findViewById(R.id.ask_ing);
		StubServerRule.waitUntil(() -> count(ing) == 1);
		// A new ongoing row shows a fixed prompt until a message arrives, then the latest text and
		// the unread count, which is 2 after two messages.
		assertEquals("您已同意患者的申请，快开始聊天吧。", text(row(ing, 0), R.id.item_ask_apply_content));
		// one message at a time: Robolectric can't keep two queued ordered broadcasts to one receiver apart
		server.patient("send", "patientId", "p3", "doctorId", "1", "text", "第一条");
		StubServerRule.waitUntil(() -> "第一条".equals(text(row(ing, 0), R.id.item_ask_apply_content)));
		server.patient("send", "patientId", "p3", "doctorId", "1", "text", "第二条");
		StubServerRule.waitUntil(() -> "2".equals(text(row(ing, 0), R.id.item_ask_msg_num)));
		assertEquals("第二条", text(row(ing, 0), R.id.item_ask_apply_content));

		// Opening the chat from the row hides the unread count.
		Screens.clickItem(ing, 0);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, Screens.nextStarted(main)).setup().get();
		assertEquals(View.GONE, row(ing, 0).findViewById(R.id.item_ask_msg_num).getVisibility());
		// Ending with the first preset reason sends that reason as finishmemo for consult 3,
		// finishes the chat and takes the row off the ongoing list.
		Screens.click(chat, R.id.chat_title_end);
		View end = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		end.findViewById(R.id.dialog_chatEnd_radio1).performClick();
		end.findViewById(R.id.dialog_chatEnd_ok).performClick();
		StubServerRule.waitUntil(chat::isFinishing);
		assertEquals(0, count(ing));
		String close = server.lastRequest("consultOperate_updateConsultClose");
		assertTrue(close.contains("\"finishmemo\":\"患者超过3个小时没回复\""));
		assertTrue(close.contains("\"consultId\":\"3\""));
		assertPassedOnWithinApp(main);
	}
}
