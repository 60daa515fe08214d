package com.peltavia.doctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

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
	static MyApplication storeUser(String token, String doctorId) {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("token", token).putString("id", doctorId)
				.commit();
		DataUtil.initUser(app.mUser);
		return app;
	}

	/** Starts WelcomeActivity and returns the screens it opens, in order. */
	static Intent[] start(int count) {
		ShadowActivity welcome = shadowOf(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
		Intent[] started = new Intent[count];
		for (int i = 0; i < count; i++) {
			final int n = i;
			StubServerRule.waitUntil(() -> (started[n] = welcome.getNextStartedActivity()) != null);
		}
		return started;
	}

	@Test
	public void storedTokenOfReviewedDoctorOpensMainScreen() {
		storeUser("seed-token-1", "1");
		assertEquals(MainActivity.class.getName(), start(1)[0].getComponent().getClassName());
	}

	@Test
	public void unknownTokenOpensLogin() {
		storeUser("no-such-token", "1");
		assertEquals(LoginActivity.class.getName(), start(1)[0].getComponent().getClassName());
		assertEquals("您的账号已失效，请重新登录", ShadowToast.getTextOfLatestToast());
	}
}
