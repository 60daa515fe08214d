/*
 * Robolectric tests of MainActivity with a stored user and the stub server. They cover the update
 * prompt when the server reports a newer version, tab switching after the activity is recreated,
 * and logout when the same chat account logs in on another device.
 */
package com.peltavia.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.easemob.chat.EMChat;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	@Test
	public void newerVersionPromptOpensTheUrlOnConfirm() throws Exception {
		// Restarts the server with a higher latest version, so the check made on start reports an
		// update.
		server.restart("-Dstub.latestVersion=2.0.0");
		WelcomeActivityTest.storeUser("seed-token-1", "1", "张明");
		// start(1) runs WelcomeActivity and takes the intent it uses to open MainActivity, so main
		// gets the same extras it would in the app.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, WelcomeActivityTest.start(1)[0]).setup().get();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("检测到新版本，是否更新？", ((TextView) prompt.findViewById(R.id.dialog_confirm_title)).getText().toString());
		prompt.findViewById(R.id.dialog_confirm_ok).performClick();
		// Confirming the prompt starts a view of the download address the server handed back.
		assertEquals("http://api.example/download/doctor.apk", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void recreatedOnAnotherTabStillSwitchesTabs() {
		WelcomeActivityTest.storeUser("seed-token-1", "1", "张明");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.click(controller.get(), R.id.main_radio_mine);
		// Recreating after picking the mine tab checks two things: the restored tab still shows,
		// and the radio buttons still switch the pages afterwards.
		controller.recreate();
		MainActivity main = controller.get();
		// Idling the main looper lets posted work run before visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.p_num_acc).isShown());
		assertFalse(main.findViewById(R.id.ask_apply).isShown());
		Screens.click(main, R.id.main_radio_ask);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.ask_apply).isShown());
		assertFalse(main.findViewById(R.id.p_num_acc).isShown());
	}

	@Test
	public void chatLoginElsewhereClearsTheUserAndLogsChatOut() throws Exception {
		Screens.login("13800000001", "abc123");
		Robolectric.buildActivity(MainActivity.class).setup();
		// the same chat id logs in on another device
		HttpURLConnection other = (HttpURLConnection) new URL("http://im.example/im/login").openConnection();
		other.setDoOutput(true);
		other.getOutputStream().write("username=doctor1&password=hx1".getBytes("UTF-8"));
		other.getInputStream().close();
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// The app reacts on another thread, so the test waits until the in-memory token is empty.
		// Only then does it check the stored preferences and the chat login.
		StubServerRule.waitUntil(() -> app.mUser.token.isEmpty());
		assertFalse(app.getSharedPreferences("user", Context.MODE_PRIVATE).contains("token"));
		assertFalse(EMChat.getInstance().isLoggedIn());
	}
}
