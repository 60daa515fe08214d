package com.peltavia.doctor.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatRelayTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	static EMMessage last(ListView list) {
		// the list's header and footer rows are not messages
		return (EMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 2);
	}

	@Test
	public void patientTextReachesOpenChatAndReplyReachesPatient() throws Exception {
		Screens.login("13800000001", "abc123");
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra("consultId", "3");
		intent.putExtra("userHuanxinId", "patient3");
		intent.putExtra("patinetName", "赵强");
		intent.putExtra("starttime", System.currentTimeMillis() - 60000);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.chat_list);

		server.patient("send", "patientId", "p3", "doctorId", "1", "text", "医生您好");
		StubServerRule.waitUntil(() -> list.getAdapter().getCount() > 2);
		assertEquals("医生您好", ((TextMessageBody) last(list).getBody()).getMessage());

		Screens.type(chat, R.id.chat_bottom_edit, "请按时服药");
		Screens.click(chat, R.id.chat_msg_send);
		StubServerRule.waitUntil(() -> last(list).status == EMMessage.Status.SUCCESS);
		assertTrue(server.inbox("p3").contains("请按时服药"));
	}
}
