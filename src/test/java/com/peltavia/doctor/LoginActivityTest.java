/*
 * Robolectric tests of LoginActivity against a stub server started fresh for each test. They check
 * where a login goes by the server's answer for the account, and where the register and
 * forgot-password links lead.
 */
package com.peltavia.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.peltavia.doctor.register.FindBackPwdActivity;
import com.peltavia.doctor.register.Register1Activity;
import com.peltavia.doctor.register.RegisterCompleteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	@Test
	public void doctorWithoutFullProfileGoesOnWithRegistration() {
		// submitLogin types the fields and submits them; nextStarted runs the main looper until
		// the reply starts a screen. This account lacks doctor details, so registration resumes at
		// the complete screen with result 3.
		Intent next = Screens.nextStarted(Screens.submitLogin("13800000004", "abc123").get());
		assertEquals(RegisterCompleteActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("result", 0));
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStays() {
		LoginActivity login = Screens.submitLogin("13800000001", "wrong1").get();
		// The toast appears only after the server's reply, so the test waits for it before
		// checking that no screen started and the activity is still open.
		StubServerRule.waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void leadsToRegistrationAndPasswordReset() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.click(login, R.id.login_register);
		assertEquals(Register1Activity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		Screens.click(login, R.id.login_forget);
		assertEquals(FindBackPwdActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
