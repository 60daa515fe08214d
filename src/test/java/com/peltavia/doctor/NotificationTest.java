/*
 * Robolectric tests of chat notifications and of DataUtil.startNotification. Patients' messages go
 * through the stub server's patient endpoint. send waits until the unread counts of the two
 * patients' conversations reach the expected total, and then the latest posted notification is
 * read back. notifyWith writes the sound, vibration and night preferences, then counts media
 * players created and reads the vibrator. The night test shifts the default time zone so that now
 * falls at a chosen hour.
 */
package com.peltavia.doctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.easemob.chat.EMChatManager;
import com.peltavia.doctor.util.DataUtil;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	static Notification latest() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Returns null when nothing was posted; otherwise the last one in the order the shadow
		// keeps them.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	static String text(Notification notification) {
		// String.valueOf turns a missing text into "null" rather than throwing, so a failed
		// assertion shows what was there.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	void send(String patient, String text, int unread) throws Exception {
		server.patient("send", "patientId", patient, "doctorId", "1", "text", text);
		StubServerRule.waitUntil(() -> {
			int count = 0;
			for (String chatId : new String[] { "patient3", "patient4" }) {
				// Sums unread counts over both patients' chat ids, so after messages from two
				// patients a total of 3 covers both.
				count += EMChatManager.getInstance().getConversation(chatId).getUnreadMsgCount();
			}
			return count == unread;
		});
	}

	@Test
	public void chatNotificationTextsForOneAndSeveralMessagesAndSenders() throws Exception {
		Screens.login("13800000001", "abc123");
		send("p3", "你好", 1);
		// One message shows the sender's name and the text, and tickerText shows the same.
		assertEquals("赵强:你好", text(latest()));
		assertEquals("赵强:你好", String.valueOf(latest().tickerText));
		Intent click = shadowOf(latest().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
		// Masking the flags checks that CLEAR_TOP is set, whatever other flags the intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, click.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		send("p3", "在吗", 2);
		// A second message from the same sender turns the text into a message count. A second
		// sender switches it to a count of contacts and messages.
		assertEquals("赵强:发来2条消息", text(latest()));
		send("p4", "医生好", 3);
		assertEquals("2个联系人发来3条消息", text(latest()));
	}

	/** Runs startNotification with these settings; returns {sound players made, vibrated ms}. */
	static long[] notifyWith(Boolean sound, Boolean vibrate, Boolean night) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The notification sound points at a ringtone Uri registered with ShadowMediaPlayer at 500
		// ms, so a player can be prepared from it. The create listener counts each player made.
		Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
		Settings.System.putString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND, ringtone.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone), new ShadowMediaPlayer.MediaInfo(500, 0));
		AtomicInteger players = new AtomicInteger();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
		// clear() drops earlier settings, so a null argument leaves that key unset and the app's
		// default applies.
		android.content.SharedPreferences.Editor config = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear();
		if (sound != null) {
			config.putBoolean("type_7", sound);
		}
		if (vibrate != null) {
			config.putBoolean("type_8", vibrate);
		}
		if (night != null) {
			config.putBoolean("type_12", night);
		}
		config.commit();
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Cancelling first keeps a vibration from the previous call from being counted.
		vibrator.cancel();
		DataUtil.startNotification();
		// The pause lets anything startNotification set going finish before the results are read.
		Thread.sleep(300);
		// Vibration counts only while the shadow still reports it; otherwise 0, so settings that
		// turn both off sum to 0.
		return new long[] { players.get(), shadowOf(vibrator).isVibrating() ? shadowOf(vibrator).getMilliseconds() : 0 };
	}

	@Test
	public void startNotificationFollowsSoundVibrationAndNightSettings() throws Exception {
		long[] defaults = notifyWith(null, null, null);
		// With no settings stored, one player is made and the vibration lasts 300 ms.
		assertEquals(1, defaults[0]);
		assertEquals(300, defaults[1]);
		long[] off = notifyWith(false, false, null);
		assertEquals(0, off[0] + off[1]);
		long[] onlyVibrate = notifyWith(false, true, null);
		assertEquals(0, onlyVibrate[0]);
		assertEquals(300, onlyVibrate[1]);
		// the night setting silences 0:00 to 8:00: the zone puts now at 4:00, then at 12:00
		TimeZone zone = TimeZone.getDefault();
		// An offset of (h - current UTC hour) hours puts local time at hour h. For example, at
		// 22:00 UTC, 4 - 22 = -18 hours gives local 4:00.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		try {
			TimeZone.setDefault(new SimpleTimeZone((4 - hour) * 3600000, "night"));
			long[] nightOn = notifyWith(true, true, true);
			assertEquals(0, nightOn[0] + nightOn[1]);
			assertEquals(300, notifyWith(true, true, false)[1]);
			TimeZone.setDefault(new SimpleTimeZone((12 - hour) * 3600000, "day"));
			// At 12:00 the night setting no longer silences anything.
			assertEquals(300, notifyWith(true, true, true)[1]);
		} finally {
			// Restores the zone so later tests see the usual local time.
			TimeZone.setDefault(zone);
		}
	}
}
