/*
 * Tests ChatActivity under Robolectric, with the EaseMob chat SDK talking to the stub server. The
 * tests cover editing input with the smiley pad, toggling the remark, sending pictures and voice,
 * resending a failed text, opening a received picture, playing voice, and loading history from the
 * consult's start time. chatWith builds the launch Intent for consult 3, and openChat logs doctor
 * 1 in and builds MainActivity before the chat. The message helpers add one to the index and
 * subtract two from the count because the chat adapter has one non-message row before the messages
 * and two in all.
 */
package com.peltavia.doctor.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.MediaScannerProvider;
import com.peltavia.doctor.MyApplication;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;
import com.peltavia.doctor.ask.askhx.ShowBigImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	/**
	 * starttime is the consult start that the chat loads history from; tests that need no history
	 * pass 0, and openChat passes a minute ago.
	 */
	static Intent chatWith(String patient, long starttime) {
		return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("consultId", "3")
				.putExtra("userHuanxinId", patient).putExtra("patinetName", "赵强").putExtra("starttime", starttime)
				.putExtra("info", "赵强|45岁|¥30").putExtra("remark", "血压偏高，头晕").putExtra("sex", 1);
	}

	/** Doctor 1 logged in, the main screen up, and the chat with patient 3 open. */
	static ChatActivity openChat() {
		Screens.login("13800000001", "abc123");
		// The main screen is built only for what its setup does; the instance is not kept.
		Robolectric.buildActivity(MainActivity.class).setup();
		return Robolectric.buildActivity(ChatActivity.class, chatWith("patient3", System.currentTimeMillis() - 60000)).setup().get();
	}

	static int messages(ListView list) {
		return list.getAdapter().getCount() - 2;
	}

	static EMMessage message(ListView list, int index) {
		return (EMMessage) list.getAdapter().getItem(index + 1);
	}

	static View row(ListView list, int index) {
		return list.getAdapter().getView(index + 1, null, list);
	}

	/**
	 * A real 30 by 20 PNG, so the code that decodes and sends pictures gets actual image bytes.
	 */
	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Picks this picture in the album. */
	static void album(ChatActivity chat, Uri picture) {
		Screens.click(chat, R.id.chat_bottom_photo);
		Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
		// Answers the album picker started by the tap with RESULT_OK and the picture's Uri as
		// data.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
	}

	static void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.chat_confirm_ok).performClick();
	}

	@Test
	public void smileyKeyAndDeleteKeyEditTheText() {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatWith("patient3", 0)).setup().get();
		// Runs pending main-looper work so the smiley pages exist before page 0's grid is read.
		shadowOf(Looper.getMainLooper()).idle();
		GridView page1 = (GridView) ((ViewPager) chat.findViewById(R.id.vPager)).getChildAt(0).findViewById(R.id.gridview);
		EditText edit = (EditText) chat.findViewById(R.id.chat_bottom_edit);
		edit.setText("ab");
		edit.setSelection(2);
		// Item 0 inserts its text tag at the cursor, and item 20 deletes: first the whole tag
		// before the cursor, then one character, so "ab" plus the tag becomes "ab", then "a".
		Screens.clickItem(page1, 0);
		assertEquals("ab[微笑]", edit.getText().toString());
		Screens.clickItem(page1, 20);
		assertEquals("ab", edit.getText().toString());
		Screens.clickItem(page1, 20);
		assertEquals("a", edit.getText().toString());
	}

	@Test
	public void remarkShowsAndHidesOnTap() {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatWith("patient3", 0)).setup().get();
		View remark = chat.findViewById(R.id.chat_top_remark);
		// The remark shows at start, and each tap on the info bar flips it.
		assertEquals(View.VISIBLE, remark.getVisibility());
		Screens.click(chat, R.id.info_layout);
		assertEquals(View.GONE, remark.getVisibility());
		Screens.click(chat, R.id.info_layout);
		assertEquals(View.VISIBLE, remark.getVisibility());
	}

	@Test
	public void sendsPicturesFromAlbumAndCameraAndHeldVoice() throws Exception {
		// lastScanned is the file the camera picture is read from below, so the test writes the
		// PNG there before it returns the camera result.
		MediaScannerProvider.install();
		ChatActivity chat = openChat();
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		File picture = new File(chat.getCacheDir(), "album.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(png());
		}
		// a picture the gallery has no row for is dropped
		album(chat, Uri.parse("content://media/external/images/media/9"));
		// No dialog stays open for the dropped picture.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		album(chat, Uri.fromFile(picture));
		// Each picture waits for this confirmation before it is sent, and the wait ends when the
		// message reports SUCCESS.
		confirmDialog();
		StubServerRule.waitUntil(() -> messages(list) == 1 && message(list, 0).status == EMMessage.Status.SUCCESS);

		Screens.click(chat, R.id.chat_bottom_photo);
		Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照");
		try (FileOutputStream out = new FileOutputStream(MediaScannerProvider.lastScanned)) {
			out.write(png());
		}
		// The camera returns no data Intent, so the picture must come from the file the test just
		// wrote.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, null);
		confirmDialog();
		StubServerRule.waitUntil(() -> messages(list) == 2 && message(list, 1).status == EMMessage.Status.SUCCESS);

		Screens.click(chat, R.id.chat_bottom_keyorvoice);
		View voice = chat.findViewById(R.id.chat_bottom_voice);
		// Holds the voice button for about 1.1 s of real time, and the sent voice message then
		// reports a length of 1.
		long t = SystemClock.uptimeMillis();
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 5, 5, 0));
		StubServerRule.waitUntil(() -> messages(list) == 3 && message(list, 2).status == EMMessage.Status.SUCCESS);
		assertEquals(1, ((VoiceMessageBody) message(list, 2).getBody()).getLength());

		String inbox = server.inbox("p3");
		// split length minus one counts the IMAGE entries, which gives 2 as long as more text
		// follows the last one.
		assertEquals(2, inbox.split("\"type\":\"IMAGE\"").length - 1);
		assertTrue(inbox.contains("\"type\":\"VOICE\""));
	}

	@Test
	public void failedMessageIsResentOnTap() throws Exception {
		ChatActivity chat = openChat();
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// With the server stopped, the send fails and the row shows its fail mark.
		server.stop();
		Screens.type(chat, R.id.chat_bottom_edit, "还在吗");
		Screens.click(chat, R.id.chat_msg_send);
		StubServerRule.waitUntil(() -> message(list, 0).status == EMMessage.Status.FAIL);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.item_chat_fail).getVisibility());

		server.restart();
		// After the restart the SDK is logged in again before the resend; the one-element array
		// lets the callback set a flag that the waiting lambda reads.
		boolean[] loggedIn = new boolean[1];
		EMChatManager.getInstance().login("doctor1", "hx1", new EMCallBack() {
			public void onSuccess() {
				loggedIn[0] = true;
			}

			public void onError(int code, String message) {
			}

			public void onProgress(int progress, String status) {
			}
		});
		StubServerRule.waitUntil(() -> loggedIn[0]);
		// Tapping the failed bubble sends it again, and the text reaches the patient's inbox.
		row(list, 0).findViewById(R.id.item_chat_text_right).performClick();
		StubServerRule.waitUntil(() -> message(list, 0).status == EMMessage.Status.SUCCESS);
		assertTrue(server.inbox("p3").contains("还在吗"));
	}

	@Test
	public void receivedPictureOpensBigImageAndVoicePlays() throws Exception {
		ChatActivity chat = openChat();
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		server.patient("send", "patientId", "p3", "doctorId", "1", "type", "IMAGE", "file",
				Base64.getEncoder().encodeToString(png()));
		StubServerRule.waitUntil(() -> messages(list) == 1);
		ImageView thumbnail = (ImageView) row(list, 0).findViewById(R.id.item_chat_img_left);
		// The thumbnail gets its click listener after the row appears, so the test waits for it
		// before tapping.
		StubServerRule.waitUntil(thumbnail::hasOnClickListeners);
		thumbnail.performClick();
		Intent big = Screens.nextStarted(chat);
		assertEquals(ShowBigImage.class.getName(), big.getComponent().getClassName());
		ShowBigImage image = Robolectric.buildActivity(ShowBigImage.class, big).setup().get();
		assertNotNull(((ImageView) image.findViewById(R.id.image)).getDrawable());

		// The voice file is written locally; Robolectric's media player shadow needs media info
		// for that path before it can play it, here 3000 ms long with no preparation delay.
		server.patient("send", "patientId", "p3", "doctorId", "1", "type", "VOICE", "length", "3", "file",
				Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3 }));
		StubServerRule.waitUntil(() -> messages(list) == 2);
		EMMessage voice = message(list, 1);
		String path = ((VoiceMessageBody) voice.getBody()).getLocalUrl();
		assertTrue(new File(path).exists());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View play = row(list, 1).findViewById(R.id.item_chat_voice_left);
		// The first tap plays the message and records its id as the application's playMsgId, and a
		// second tap on the same row stops it.
		play.performClick();
		assertTrue(VoicePlayClickListener.isPlaying);
		assertEquals(voice.getMsgId(), ((MyApplication) chat.getApplication()).playMsgId);
		play.performClick();
		assertFalse(VoicePlayClickListener.isPlaying);
	}

	@Test
	public void showsMessagesSinceTheStartAndPagesBackOnPull() throws Exception {
		Screens.login("13800000001", "abc123");
		// Sends 25 texts a few milliseconds apart so that each has its own time.
		for (int i = 1; i <= 25; i++) {
			server.patient("send", "patientId", "p3", "doctorId", "1", "text", "消息" + i);
			Thread.sleep(3);
		}
		StubServerRule.waitUntil(() -> EMChatManager.getInstance().getConversation("patient3").getUnreadMsgCount() == 25);
		// Loads the 22 messages before the last one, numbers 3 to 24; the first of them, number 3,
		// gives the start time.
		long start = EMChatManager.getInstance().getConversation("patient3").loadMoreMsgFromDB(
				EMChatManager.getInstance().getConversation("patient3").getLastMessage().getMsgId(), 22).get(0).getMsgTime();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatWith("patient3", start)).setup().get();
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// The chat first shows the latest 21 messages, 5 through 25.
		assertEquals(21, messages(list));
		assertEquals("消息5", ((com.easemob.chat.TextMessageBody) message(list, 0).getBody()).getMessage());

		// scrolled to the top, then pulled down
		list.scrollListBy(-100000);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// A touch down at y 10, a move to y 400 and a lift make a 390-pixel pull-down on the list
		// while it is at its top.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
		// the third message is the start, the two before it are left out
		assertEquals(23, messages(list));
		assertEquals("消息3", ((com.easemob.chat.TextMessageBody) message(list, 0).getBody()).getMessage());
	}
}
