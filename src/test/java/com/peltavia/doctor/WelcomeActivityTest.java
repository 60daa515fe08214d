/*
 * Robolectric tests of where WelcomeActivity sends the app, based on the stored user and the stub
 * server's answers. storeUser writes a user into the "user" preferences and loads it through
 * DataUtil.initUser. start runs WelcomeActivity and collects the intents it starts. Each test then
 * checks the screen classes and extras, and some also check preferences, toasts and the request
 * params the server logged.
 */
package com.peltavia.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.peltavia.doctor.register.Register2Activity;
import com.peltavia.doctor.register.RegisterCompleteActivity;
import com.peltavia.doctor.util.DataUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	/** A user stored by an earlier run, loaded as MyApplication does at start. */
	public static MyApplication storeUser(String token, String doctorId, String name) {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// commit writes before DataUtil.initUser fills app.mUser, as MyApplication does at start.
		app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("token", token).putString("id", doctorId)
				.putString("name", name).commit();
		DataUtil.initUser(app.mUser);
		return app;
	}

	/** Starts WelcomeActivity and returns the screens it opens, in order. */
	static Intent[] start(int count) {
		ShadowActivity welcome = shadowOf(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
		Intent[] started = new Intent[count];
		// the shadow hands back the latest first; the screens are started together
		for (int i = count - 1; i >= 0; i--) {
			final int n = i;
			StubServerRule.waitUntil(() -> (started[n] = welcome.getNextStartedActivity()) != null);
		}
		return started;
	}

	static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void firstStartLoginStoresUserAndLaterStartSendTheBoundPushIdsAndOpenMain() {
		assertEquals(LoginActivity.class.getName(), screen(start(1)[0]));
		Screens.login("13800000001", "abc123");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertEquals("1", app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("id", ""));
		SharedPreferences push = app.getSharedPreferences("push", Context.MODE_PRIVATE);
		// Each id is shaped as a JSON key and value so it can be found in the logged params. The
		// endsWith check makes sure a non-empty value was stored.
		String[] ids = { "\"pushChannelId\":\"" + push.getString("channelId", "") + "\"",
				"\"pushUserId\":\"" + push.getString("userId", "") + "\"", "\"pushAppId\":\"" + push.getString("appid", "") + "\"" };
		for (String id : ids) {
			assertFalse(id.endsWith("\"\""));
			// lastRequest reads the last logged line for that method, so this checks the most
			// recent login.
			assertTrue(server.lastRequest("doctorLogin_loginWithPush").contains(id));
		}
		// a later start binds again and the stand-in hands the same ids
		push.edit().clear().commit();
		Intent main = start(1)[0];
		assertEquals(MainActivity.class.getName(), screen(main));
		assertNull(main.getStringExtra("url"));
		SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The getBoolean defaults are the opposite of the expected values, so these pass only if
		// the start stored type_7 as true and type_12 as false.
		assertTrue(config.getBoolean("type_7", false));
		assertFalse(config.getBoolean("type_12", true));
		// The bind request is logged after main opens, so the test waits for it before checking
		// its params.
		StubServerRule.waitUntil(() -> !server.lastRequest("doctorOperator_bindPush").isEmpty());
		for (String id : ids) {
			assertTrue(server.lastRequest("doctorOperator_bindPush").contains(id));
		}
	}

	@Test
	public void missingBasicInfoOpensRegisterStepTwoOverLogin() {
		// This account lacks basic info, so two screens start: login first, then register step two
		// over it.
		storeUser("seed-token-3", "3", "");
		Intent[] started = start(2);
		assertEquals(LoginActivity.class.getName(), screen(started[0]));
		assertEquals(Register2Activity.class.getName(), screen(started[1]));
	}

	@Test
	public void missingDoctorInfoOpensCompleteScreenWithResultThree() {
		storeUser("seed-token-4", "4", "周伟");
		// Account 4 lacks doctor details and gets result 3; account 5 is not approved and gets 2.
		Intent complete = start(2)[1];
		assertEquals(RegisterCompleteActivity.class.getName(), screen(complete));
		assertEquals(3, complete.getIntExtra("result", 0));
	}

	@Test
	public void unapprovedDoctorOpensCompleteScreenWithState() {
		storeUser("seed-token-5", "5", "吴刚");
		Intent complete = start(2)[1];
		assertEquals(RegisterCompleteActivity.class.getName(), screen(complete));
		assertEquals(2, complete.getIntExtra("result", 0));
	}

	@Test
	public void unknownTokenOpensLoginAndClearsUser() {
		MyApplication app = storeUser("no-such-token", "1", "张明");
		assertEquals(LoginActivity.class.getName(), screen(start(1)[0]));
		// An unknown token brings a toast and clears the user both in memory and in the stored
		// preferences.
		assertEquals("您的账号已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("", app.mUser.token);
		assertFalse(app.getSharedPreferences("user", Context.MODE_PRIVATE).contains("token"));
	}

	@Test
	public void failedRequestOpensLogin() {
		// With the server stopped, the start's request fails, so the welcome screen falls back to
		// login with the network toast.
		server.stop();
		storeUser("seed-token-1", "1", "张明");
		assertEquals(LoginActivity.class.getName(), screen(start(1)[0]));
		assertEquals("获取信息失败，请检查网络", ShadowToast.getTextOfLatestToast());
	}
}
