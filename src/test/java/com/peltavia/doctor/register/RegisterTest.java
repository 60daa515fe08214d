/*
 * Robolectric tests of the four registration steps and the completion screen, each step built
 * directly with the extras or stored user it needs rather than reached through the one before.
 * Step one's field checks and SMS code, step two's sex choice passed on as an extra, step three's
 * pickers and the saved profile request, and step four's photo uploads are checked through toasts,
 * started intents and the stub server's log. choose and pick answer a child screen and hand its
 * result back to the step.
 */
package com.peltavia.doctor.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peltavia.doctor.MediaScannerProvider;
import com.peltavia.doctor.MyApplication;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;
import com.peltavia.doctor.WelcomeActivityTest;
import com.peltavia.doctor.entity.IdAndName;
import com.peltavia.doctor.entity.IdAndNameSelect;
import com.peltavia.doctor.view.ScrollerNumberPicker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Rule
	public StubServerRule server = new StubServerRule();
	@Test
	public void stepOneChecksFieldsInOrderThenRegistersWithTheSentCode() {
		Register1Activity step1 = Robolectric.buildActivity(Register1Activity.class).setup().get();
		// Each click reports only the first failing check, so the fields are filled in the order
		// the toasts ask for them.
		Screens.toastAfterClick(step1, R.id.reg1_next, "请输入有效手机号");
		Screens.type(step1, R.id.reg1_phone_edit, "13900000009");
		Screens.toastAfterClick(step1, R.id.reg1_next, "请输入验证码");
		// 000000 is typed before any code has been sent, so once the real code exists it is
		// refused with a wrong-code toast.
		Screens.type(step1, R.id.reg1_code_edit, "000000");
		Screens.toastAfterClick(step1, R.id.reg1_next, "密码必须包含字母和数字，6~20个字符哦");
		Screens.type(step1, R.id.reg1_pwd_edit, "abc123");
		Screens.toastAfterClick(step1, R.id.reg1_next, "请再次输入密码");
		Screens.type(step1, R.id.reg1_pwdrepeat_edit, "abc124");
		Screens.toastAfterClick(step1, R.id.reg1_next, "两次输入的密码不一致");
		Screens.type(step1, R.id.reg1_pwdrepeat_edit, "abc123");

		Screens.click(step1, R.id.reg1_code_send);
		StubServerRule.waitUntil(() -> server.code("13900000009") != null);
		Screens.toastAfterClick(step1, R.id.reg1_next, "验证码错误");
		Screens.type(step1, R.id.reg1_code_edit, server.code("13900000009"));
		Screens.click(step1, R.id.reg1_next);
		assertEquals(Register2Activity.class.getName(), Screens.nextStarted(step1).getComponent().getClassName());
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// A successful registration sets the user on the application and stores the same token in
		// the user preferences.
		assertEquals(app.mUser.token, app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", null));

		Register2Activity step2 = Robolectric.buildActivity(Register2Activity.class).setup().get();
		Screens.click(step2, R.id.reg2_woman);
		Intent step3 = shadowOf(step2).getNextStartedActivity();
		assertEquals(Register3Activity.class.getName(), step3.getComponent().getClassName());
		// The woman button goes straight to step three with sex 2.
		assertEquals(2, step3.getIntExtra("sex", 0));
	}

	/** Opens SelectHospitalActivity from a row, picks an entry; returns how many it showed. */
	static int choose(Register3Activity step3, ListView rows, int row, int entry) {
		Screens.clickItem(rows, row);
		SelectHospitalActivity select = Screens.open(step3, SelectHospitalActivity.class);
		ListView list = (ListView) select.findViewById(R.id.reg3_hos_list);
		// Waiting for one row only means the list has loaded; callers assert the count this
		// returns.
		Screens.waitForRows(list, 1);
		Screens.clickItem(list, entry);
		Screens.returnResult(step3, select);
		return list.getAdapter().getCount();
	}

	@Test
	public void stepThreeChoosesHospitalTitleDepartmentSpecialitiesAndSaves() throws Exception {
		WelcomeActivityTest.storeUser("seed-token-3", "3", "");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Register3Activity.class).putExtra("sex", 2);
		Register3Activity step3 = Robolectric.buildActivity(Register3Activity.class, start).setup().get();
		ListView rows = (ListView) step3.findViewById(R.id.reg3_list);
		// Row 2 needs a hospital first, so clicking it now only raises a toast.
		Screens.clickItem(rows, 2);
		assertEquals("请先选择医院哦", ShadowToast.getTextOfLatestToast());

		// hospital: 20 a page, then the rest; then only Guangzhou's
		Screens.clickItem(rows, 0);
		SelectCityActivity city = Screens.open(step3, SelectCityActivity.class);
		ListView hospitals = (ListView) city.findViewById(R.id.reg3_city_list);
		Screens.waitForRows(hospitals, 22);
		assertEquals(22, hospitals.getAdapter().getCount());
		// the footer's "查看更多" loads the next page, the same one again after a failure
		TextView more = Screens.more(hospitals);
		// Stopping the server makes the footer's load fail; its label coming back to 查看更多 shows it
		// can be clicked again.
		server.stop();
		more.performClick();
		StubServerRule.waitUntil(() -> "查看更多".equals(more.getText().toString()));
		server.restart();
		more.performClick();
		Screens.waitForRows(hospitals, 27);
		// The retry asks for offset 20 again, the page that failed.
		assertTrue(server.lastRequest("hospitalQuery_findHospitalByLocation").contains("\"firstResult\":20"));
		Screens.click(city, R.id.reg3_city);
		ListView provinces = (ListView) city.findViewById(R.id.reg3_city_listLeft);
		// Four provinces; the second is expanded, and its second city is 广州, which narrows the
		// hospitals to 9.
		Screens.waitForRows(provinces, 4);
		Screens.clickItem(provinces, 1);
		ListView cities = (ListView) city.findViewById(R.id.reg3_city_listRight);
		assertEquals("广州", ((IdAndNameSelect) cities.getAdapter().getItem(1)).data.name);
		Screens.clickItem(cities, 1);
		StubServerRule.waitUntil(() -> hospitals.getAdapter().getCount() == 9);
		Screens.clickItem(hospitals, 2);
		// Clicking a hospital puts an IdAndName in the result extra data; row 2 here is saved
		// later as hospitalId 2.
		assertEquals("广州市第二人民医院", ((IdAndName) shadowOf(city).getResultIntent().getSerializableExtra("data")).name);
		Screens.returnResult(step3, city);

		// titles without the "不限" entry, then the hospital's departments
		assertEquals(4, choose(step3, rows, 1, 0));
		assertEquals(4, choose(step3, rows, 2, 0));

		// committed while the list can't come
		server.stop();
		Screens.clickItem(rows, 3);
		AddSpecialityActivity speciality = Screens.open(step3, AddSpecialityActivity.class);
		// Committing when the list could not load gives the same toast as committing with nothing
		// chosen.
		Screens.click(speciality, R.id.reg3_speciality_commit);
		assertEquals("要先选择专长哦", ShadowToast.getTextOfLatestToast());
		Screens.returnResult(step3, speciality);
		server.restart();
		Screens.clickItem(rows, 3);
		speciality = Screens.open(step3, AddSpecialityActivity.class);
		ListView specialities = (ListView) speciality.findViewById(R.id.reg3_speciality_list);
		Screens.waitForRows(specialities, 7);
		Screens.click(speciality, R.id.reg3_speciality_commit);
		assertEquals("要先选择专长哦", ShadowToast.getTextOfLatestToast());
		// Selecting all seven goes over the limit of six; unselecting row 6 leaves six, sent as
		// specialityId 1 to 6.
		for (int i = 0; i < 7; i++) {
			Screens.clickItem(specialities, i);
		}
		Screens.click(speciality, R.id.reg3_speciality_commit);
		assertEquals("专长最多只有6个哦", ShadowToast.getTextOfLatestToast());
		Screens.clickItem(specialities, 6);
		Screens.click(speciality, R.id.reg3_speciality_commit);
		Screens.returnResult(step3, speciality);

		Screens.click(step3, R.id.reg3_introduce);
		PersonalIntroduceActivity introduce = Screens.open(step3, PersonalIntroduceActivity.class);
		Screens.type(introduce, R.id.edit_introduce, "擅长心血管疾病");
		Screens.clickText(introduce, "保存");
		Screens.returnResult(step3, introduce);

		Screens.click(step3, R.id.reg3_year);
		// Picker position 3 shows 3年 once confirmed, and experience 3 is what the saved request
		// carries.
		Screens.scrollPicker((ScrollerNumberPicker) step3.findViewById(R.id.reg3_picker), 3);
		Screens.click(step3, R.id.reg3_ok);
		assertEquals("3年", ((TextView) step3.findViewById(R.id.reg3_year)).getText().toString());
		// a year scrolled to and cancelled is not sent
		Screens.click(step3, R.id.reg3_year);
		Screens.scrollPicker((ScrollerNumberPicker) step3.findViewById(R.id.reg3_picker), 2);
		Screens.click(step3, R.id.reg3_cancle);

		// Finishing without a name only toasts; with a name it starts the next screen with result
		// 3 and posts updateInfo carrying every chosen field.
		Screens.click(step3, R.id.reg3_finish);
		assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());
		Screens.type(step3, R.id.reg3_name, "陈明");
		Screens.click(step3, R.id.reg3_finish);
		Intent complete = Screens.nextStarted(step3);
		assertEquals(3, complete.getIntExtra("result", 0));
		String saved = server.lastRequest("doctorOperator_updateInfo");
		for (String field : new String[] { "\"name\":\"陈明\"", "\"hospitalId\":2", "\"titleId\":1", "\"departmentId\":1",
				"\"sex\":2", "\"experience\":3", "\"specialityId\":[1,2,3,4,5,6]", "擅长心血管疾病" }) {
			// The field string is the assertion message, so a failure names the missing part.
			assertTrue(field, saved.contains(field));
		}
		// another department's specialities are chosen again
		choose(step3, rows, 2, 1);
		// After entry 1 is chosen as department, finishing asks for specialities again.
		Screens.click(step3, R.id.reg3_finish);
		assertEquals("请选择专长", ShadowToast.getTextOfLatestToast());
	}

	/** Chooses album (0) or camera (1) in the photo dialog and answers the screen it opens. */
	static void pick(Register4Activity step4, int slot, String choice, Intent result) {
		// choice is the dialog text clicked, 拍照 for the camera or 从相册选择 for the album; the started
		// intent is then answered with RESULT_OK and the given data, which may be null.
		Screens.click(step4, slot);
		Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice);
		shadowOf(step4).receiveResult(shadowOf(step4).getNextStartedActivity(), Activity.RESULT_OK, result);
	}

	@Test
	public void stepFourUploadsPicturesWithTokensAndSubmitsThem() throws Exception {
		WelcomeActivityTest.storeUser("seed-token-4", "4", "周伟");
		MediaScannerProvider.install();
		Register4Activity step4 = Robolectric.buildActivity(Register4Activity.class).setup().get();
		// The test waits for the doctor info request before picking any photo.
		StubServerRule.waitUntil(() -> server.log().contains("treatQuery_doctorInfo"));
		// a photo that comes back with no picture is left out
		pick(step4, R.id.reg4_upload_2, "拍照", null);
		pick(step4, R.id.reg4_upload_1, "从相册选择", Screens.picture("badge.png"));
		Screens.click(step4, R.id.reg4_commit);
		// Only the badge picture is present, so commit refuses with the toast asking for a head
		// picture and at least one proof picture.
		assertEquals("至少要上传头像及一张证明图片哦", ShadowToast.getTextOfLatestToast());

		pick(step4, R.id.reg4_upload_icon, "拍照", Screens.bitmapResult());
		// The camera result for the head is not uploaded as is: the screen starts a crop, and the
		// cropped bitmap is stored as the snapshot.
		Intent crop = shadowOf(step4).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(step4).receiveResult(crop, Activity.RESULT_OK, Screens.bitmapResult());

		Screens.click(step4, R.id.reg4_commit);
		Intent complete = Screens.nextStarted(step4);
		assertEquals(RegisterCompleteActivity.class.getName(), complete.getComponent().getClassName());
		// Result 0 is passed on to the completion screen, which maps it to 审核中.
		assertEquals(0, complete.getIntExtra("result", -9));
		String log = server.log();
		assertTrue(log.matches("(?s).*stored doctor/4/data/badgeImage/\\d+\\.png.*"));
		assertTrue(log.matches("(?s).*stored doctor/4/data/snapshot/\\d+\\.png.*"));
		assertTrue(server.lastRequest("doctorOperator_updateImageInfo").contains("\"badgeImage\":\"doctor/4/data/badgeImage/"));
	}

	@Test
	public void completeScreenShowsEachResult() {
		// Each case holds the result code, the expected title and whether the top button is
		// visible; -1 shows a banned account with no button.
		String[][] cases = { { "0", "审核中", "false" }, { "2", "审核未通过", "true" }, { "3", "注册成功", "true" },
				{ "-1", "账号被封禁", "false" } };
		for (String[] c : cases) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterCompleteActivity.class)
					.putExtra("result", Integer.parseInt(c[0]));
			RegisterCompleteActivity complete = Robolectric.buildActivity(RegisterCompleteActivity.class, intent).setup().get();
			assertEquals(c[1], ((TextView) complete.findViewById(R.id.reg_complete_title)).getText().toString());
			// The code is the assertion message, so a failing case names itself.
			assertEquals(c[0], Boolean.parseBoolean(c[2]), complete.findViewById(R.id.reg_complete_topBtn).getVisibility() == View.VISIBLE);
		}
	}
}
