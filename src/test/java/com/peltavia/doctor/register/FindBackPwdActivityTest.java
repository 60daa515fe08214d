/*
 * Robolectric test of password recovery: the code button stays disabled until a phone is typed,
 * the stub server sends an SMS of type 2 whose code is read back, and the next button is enabled
 * only once both password fields are filled. After the reset the old password is refused at
 * LoginActivity and the new one logs in.
 */
package com.peltavia.doctor.register;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltavia.doctor.LoginActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindBackPwdActivityTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	@Test
	public void resetPasswordWithCodeThenOnlyTheNewOneLogsIn() {
		FindBackPwdActivity reset = Robolectric.buildActivity(FindBackPwdActivity.class).setup().get();
		assertFalse(reset.findViewById(R.id.reg1_code_send).isEnabled());
		Screens.type(reset, R.id.reg1_phone_edit, "13800000001");
		Screens.click(reset, R.id.reg1_code_send);
		StubServerRule.waitUntil(() -> server.code("13800000001") != null);
		assertTrue(server.log().contains("SMS 13800000001 type 2"));
		Screens.type(reset, R.id.reg1_code_edit, server.code("13800000001"));
		Screens.type(reset, R.id.reg1_pwd_edit, "new456");
		assertFalse(reset.findViewById(R.id.reg1_next).isEnabled());
		Screens.type(reset, R.id.reg1_pwdrepeat_edit, "new456");
		assertTrue(reset.findViewById(R.id.reg1_next).isEnabled());
		Screens.click(reset, R.id.reg1_next);
		// The reset is accepted when the screen finishes and a toast asks the user to log in.
		StubServerRule.waitUntil(reset::isFinishing);
		assertTrue("密码设置成功，请登录".equals(ShadowToast.getTextOfLatestToast()));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.type(login, R.id.login_phone, "13800000001");
		Screens.type(login, R.id.login_pwd, "abc123");
		Screens.click(login, R.id.login_commit);
		StubServerRule.waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		Screens.login("13800000001", "new456");
	}
}
