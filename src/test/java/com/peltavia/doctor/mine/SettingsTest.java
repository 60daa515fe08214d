/*
 * Robolectric tests of the settings screen reached from the Me tab and of the screens it opens:
 * notification switches, password and phone changes, feedback, about and logout. Most tests start
 * from MineTest.mineTab, so the doctor's profile is loaded first; the logout test builds its user
 * through a full login instead. Results are checked through toasts after each click, the stub
 * server's request log and the SMS codes it records, and the SharedPreferences where the app keeps
 * settings and the user.
 */
package com.peltavia.doctor.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.easemob.chat.EMChat;
import com.peltavia.doctor.LoginActivity;
import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;
import com.peltavia.doctor.register.PersonalIntroduceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	/** SetActivity, opened from the Me tab's settings button. */
	static SetActivity settings(MainActivity main) {
		Screens.click(main, R.id.p_btn_setting);
		return Screens.opened(main, SetActivity.class);
	}
	@Test
	public void notificationRowsSwitchAndAreKeptOnServerAndLocally() {
		SetActivity set = settings(MineTest.mineTab().get());
		Screens.click(set, R.id.set_msg_notify);
		NotificationActivity notification = Screens.opened(set, NotificationActivity.class);
		// Each switch is mirrored in the config preferences under a key type_ followed by its
		// number.
		SharedPreferences config = notification.getSharedPreferences("config", Context.MODE_PRIVATE);

		Screens.click(notification, R.id.darao_laout);
		assertTrue(((CheckBox) notification.findViewById(R.id.darao_check)).isChecked());
		// A row click flips its checkbox at once; the stored flag and the server request for type
		// 12 are checked after waiting for the flag.
		StubServerRule.waitUntil(() -> config.getBoolean("type_12", false));
		assertTrue(server.lastRequest("doctorOperator_updateMessageSetInfo").contains("\"type\":12"));
		Screens.click(notification, R.id.bottom1);
		// bottom1 turns type 7 off; the default given here is true, so only a stored false ends
		// the wait.
		StubServerRule.waitUntil(() -> !config.getBoolean("type_7", true));

		// The master switch is stored locally as type_999 but is not sent, and while it is off the
		// rows' checkboxes are disabled; the second click enables them again.
		Screens.click(notification, R.id.notification);
		assertFalse(config.getBoolean("type_999", true));
		assertFalse(server.log().contains("\"type\":999"));
		ListView rows = (ListView) notification.findViewById(R.id.notifi_list);
		// getView with a null convertView builds a fresh row, so it reflects the adapter's current
		// state rather than a recycled view.
		assertFalse(rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_checked).isEnabled());
		Screens.click(notification, R.id.notification);
		assertTrue(rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_checked).isEnabled());
	}

	@Test
	public void editPasswordChecksThenTheServerDecides() {
		SetActivity set = settings(MineTest.mineTab().get());
		Screens.click(set, R.id.set_change_pwd);
		EditPasswordActivity edit = Screens.opened(set, EditPasswordActivity.class);
		// Each click reports only the first failing check: old password format, new password
		// format, the repeated password, then the server's answer. The old password goes into
		// reg1_phone_edit.
		Screens.toastAfterClick(edit, R.id.reg1_next, "原密码格式错误");
		Screens.type(edit, R.id.reg1_phone_edit, "abc999");
		Screens.toastAfterClick(edit, R.id.reg1_next, "新密码格式错误");
		Screens.type(edit, R.id.reg1_pwd_edit, "xyz789");
		Screens.toastAfterClick(edit, R.id.reg1_next, "两次新密码不相同");
		Screens.type(edit, R.id.reg1_pwdrepeat_edit, "xyz789");
		// abc999 passes the local format check but the server rejects it; abc123, the stored
		// password, then succeeds and the screen finishes.
		Screens.toastAfterClick(edit, R.id.reg1_next, "原密码错误");
		Screens.type(edit, R.id.reg1_phone_edit, "abc123");
		Screens.toastAfterClick(edit, R.id.reg1_next, "恭喜您修改新密码成功");
		assertTrue(edit.isFinishing());
		// Logging in with the new password shows the server kept it.
		Screens.login("13800000001", "xyz789");
	}

	@Test
	public void changePhoneChecksSendsCodeToNewPhoneThenLogsInWithIt() {
		SetActivity set = settings(MineTest.mineTab().get());
		Screens.click(set, R.id.set_change_phone);
		ChangePhoneActivity change = Screens.opened(set, ChangePhoneActivity.class);
		// The checks run in order: a valid old phone, a password, a new phone different from the
		// old one, then a code.
		Screens.toastAfterClick(change, R.id.change_phone_commit, "请输入有效手机号");
		Screens.type(change, R.id.change_phone_old_edit, "13800000001");
		Screens.toastAfterClick(change, R.id.change_phone_commit, "请输入密码");
		Screens.type(change, R.id.change_phone_pwd_edit, "abc123");
		Screens.type(change, R.id.change_phone_new_edit, "13800000001");
		Screens.toastAfterClick(change, R.id.change_phone_commit, "新旧手机号不能一样哦");
		Screens.type(change, R.id.change_phone_new_edit, "13900000077");
		Screens.toastAfterClick(change, R.id.change_phone_commit, "请输入验证码");
		Screens.click(change, R.id.change_phone_getcode);
		// The server records the code it sent to the new phone, and its log shows the SMS as type
		// 3.
		StubServerRule.waitUntil(() -> server.code("13900000077") != null);
		assertTrue(server.log().contains("SMS 13900000077 type 3"));
		Screens.type(change, R.id.change_phone_code_edit, server.code("13900000077"));
		Screens.click(change, R.id.change_phone_commit);
		// Success hides the form layout and shows the confirmation text; the new phone then logs
		// in with the unchanged password.
		StubServerRule.waitUntil(() -> change.findViewById(R.id.change_phone_defultLayout).getVisibility() == View.GONE);
		assertEquals("已修改\n您的绑定手机修改为\n13900000077", Screens.text(change, R.id.change_phone_alertText));
		Screens.login("13900000077", "abc123");
	}

	@Test
	public void feedbackIsSentAndAboutOpens() {
		SetActivity set = settings(MineTest.mineTab().get());
		Screens.click(set, R.id.set_feedback);
		// Feedback reuses PersonalIntroduceActivity under its own title, and saving posts the text
		// with type 4.
		PersonalIntroduceActivity feedback = Screens.opened(set, PersonalIntroduceActivity.class);
		assertEquals("意见反馈", Screens.text(feedback, R.id.reg3_title));
		Screens.type(feedback, R.id.edit_introduce, "希望增加夜间模式");
		Screens.clickText(feedback, "保存");
		StubServerRule.waitUntil(feedback::isFinishing);
		assertEquals("提交成功，感谢您宝贵的意见", ShadowToast.getTextOfLatestToast());
		String sent = server.lastRequest("commonQuery_feedback");
		assertTrue(sent.contains("\"type\":4") && sent.contains("希望增加夜间模式"));

		// The settings screen is still open after feedback finished, so about is opened from it.
		Screens.click(set, R.id.set_about_us);
		Screens.opened(set, AboutUsActivity.class);
	}

	@Test
	public void logoutEndsServerAndChatSessionsClearsUserAndClosesMain() {
		// Unlike the other tests, the user here comes from a full login.
		Screens.login("13800000001", "abc123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(main, R.id.main_radio_mine);
		StubServerRule.waitUntil(() -> main.findViewById(R.id.p_doctor_name) != null
				&& "张明".equals(Screens.text(main, R.id.p_doctor_name)));
		SetActivity set = settings(main);
		Screens.click(set, R.id.set_logout);
		// Confirming the dialog starts LoginActivity, finishes both settings and main, leaves the
		// chat session logged out, removes the stored token and sends the logout request.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_ok).performClick();
		assertEquals(LoginActivity.class.getName(), Screens.nextStarted(set).getComponent().getClassName());
		StubServerRule.waitUntil(main::isFinishing);
		assertTrue(set.isFinishing());
		assertFalse(EMChat.getInstance().isLoggedIn());
		assertFalse(set.getSharedPreferences("user", Context.MODE_PRIVATE).contains("token"));
		assertFalse(server.lastRequest("doctorLogin_logout").isEmpty());
	}
}
