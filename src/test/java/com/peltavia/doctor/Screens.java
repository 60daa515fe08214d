package com.peltavia.doctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.easemob.chat.EMChat;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Steps a doctor takes on the screens, shared by the tests. */
public class Screens {

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The next screen the activity starts, waiting for the server's answer. */
	public static Intent nextStarted(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		Intent[] next = new Intent[1];
		StubServerRule.waitUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
		return next[0];
	}

	/** Logs in on LoginActivity and waits until the main screen opens and chat is logged in. */
	public static void login(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_phone, phone);
		type(login, R.id.login_pwd, password);
		click(login, R.id.login_commit);
		assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		StubServerRule.waitUntil(() -> EMChat.getInstance().isLoggedIn());
	}
}
