/*
 * Drives the history tab of the main screen: a paged list of ended consults, a search by patient
 * name through SearchActivity, and deletion of chosen records. history() opens the tab and waits
 * for the first page. Each test then pages with the footer button (Screens.more), checks the
 * firstResult sent in the last listing request, and reads rows through the adapter.
 */
package com.peltavia.doctor.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;
import com.peltavia.doctor.WelcomeActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AskHistoryFragmentTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	/** The main screen on its history tab, the first page loaded. */
	static ListView history(MainActivity main) {
		Screens.click(main, R.id.main_radio_right);
		// The tab's list exists only once the click has been handled, so the wait comes before the
		// lookup.
		StubServerRule.waitUntil(() -> main.findViewById(R.id.ask_history_list) != null);
		ListView list = (ListView) main.findViewById(R.id.ask_history_list);
		// 17 rows are a page of 15 records plus two rows that are not records; the next page is
		// asked for with firstResult 15 and brings the count to 19.
		Screens.waitForRows(list, 17);
		return list;
	}

	static ApplyListItem item(ListView list, int position) {
		return (ApplyListItem) list.getAdapter().getItem(position);
	}

	@Test
	public void endedListPagesAndOpensChatReadOnly() throws Exception {
		MainActivity main = AskFragmentTest.main("13800000001");
		ListView list = history(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_trash).getVisibility());
		assertEquals("陈静", item(list, 1).patinetName);
		// a 查看更多 that fails is asked for again by the next one
		server.stop();
		// With the server down, the footer goes back to its idle label; the login is stored again
		// after the restart, and the retry still asks from firstResult 15, so the failed page is
		// not skipped.
		Screens.more(list).performClick();
		StubServerRule.waitUntil(() -> "查看更多".equals(Screens.more(list).getText().toString()));
		server.restart();
		WelcomeActivityTest.storeUser("seed-token-1", "1", "张明");
		Screens.more(list).performClick();
		Screens.waitForRows(list, 19);
		assertTrue(server.lastRequest("consultQuery_findConsultByDoctor").contains("\"firstResult\":15"));

		// An ended record opens the chat with consultStatus 3, and there the input bar and the end
		// button are hidden.
		Screens.clickItem(list, 1);
		Intent intent = Screens.nextStarted(main);
		assertEquals(3, intent.getIntExtra("consultStatus", 0));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		assertEquals(View.GONE, chat.findViewById(R.id.chat_bottom_layout).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.chat_title_end).getVisibility());
	}

	@Test
	public void searchFiltersByPatientNameAndKeepsKeywords() {
		MainActivity main = AskFragmentTest.main("13800000001");
		ListView list = history(main);
		// a search after 查看更多 starts again from the first page
		Screens.more(list).performClick();
		Screens.waitForRows(list, 19);
		Screens.click(main, R.id.edit_search);
		SearchActivity search = Screens.open(main, SearchActivity.class);
		Screens.type(search, R.id.search_edit, "王小明");
		Screens.clickText(search, "搜索");
		Screens.returnResult(main, search);
		// 3 rows means one matching record plus the two extra rows, loaded again from firstResult
		// 0.
		StubServerRule.waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("王小明", item(list, 1).patinetName);
		assertTrue(server.lastRequest("consultQuery_findConsultByDoctor").contains("\"patinetName\":\"王小明\""));
		assertTrue(server.lastRequest("consultQuery_findConsultByDoctor").contains("\"firstResult\":0"));

		// The search screen lists the saved keyword; clear empties that list, hides its bottom bar
		// and leaves the search-history preferences empty.
		Screens.click(main, R.id.edit_search);
		search = Screens.open(main, SearchActivity.class);
		ListView keywords = (ListView) search.findViewById(R.id.search_text_list);
		assertEquals(1, keywords.getAdapter().getCount());
		assertEquals("王小明", keywords.getAdapter().getItem(0));
		Screens.click(search, R.id.search_clear);
		assertEquals(0, keywords.getAdapter().getCount());
		assertEquals(View.GONE, search.findViewById(R.id.search_bottom_layout).getVisibility());
		assertTrue(search.getSharedPreferences("ask_search_history", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void trashDeletesTheSelectedRecordsAfterConfirm() {
		MainActivity main = AskFragmentTest.main("13800000001");
		ListView list = history(main);
		// 查看更多 leaves delete mode: a tap opens the record again
		Screens.click(main, R.id.main_trash);
		Screens.more(list).performClick();
		Screens.waitForRows(list, 19);
		Screens.clickItem(list, 1);
		assertEquals(ChatActivity.class.getName(), Screens.nextStarted(main).getComponent().getClassName());
		Screens.click(main, R.id.main_trash);
		Screens.clickItem(list, 1);
		Screens.clickItem(list, 2);
		Screens.click(main, R.id.main_trash);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ok).performClick();
		StubServerRule.waitUntil(() -> "6".equals(item(list, 1).id));
		// The chosen ids are sent as one comma-joined string, and afterwards row 1 holds the
		// following record, 6.
		assertTrue(server.lastRequest("consultOperate_updateConsultDeleteByDoctor").contains("\"consultId\":\"4,5\""));
	}
}
