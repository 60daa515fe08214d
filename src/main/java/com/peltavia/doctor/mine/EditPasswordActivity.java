/*
 * Changes the doctor's password. Both the old and new passwords must pass Util.isPassword, and the
 * new one must equal the repeat field, before doctorId with both passwords is posted. Success
 * toasts and closes the screen, and the progress is hidden in onResult.
 */
package com.peltavia.doctor.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordActivity extends BaseActivity {

	private EditText mOldPwd,mNewPwd, mRepeatPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_password);
		initView();
	}

	private void initView() {
		// The old password is read from the view with id reg1_phone_edit.
		mOldPwd =(EditText) findViewById(R.id.reg1_phone_edit);
		mNewPwd = (EditText) findViewById(R.id.reg1_pwd_edit);
		mRepeatPwd = (EditText) findViewById(R.id.reg1_pwdrepeat_edit);
		findViewById(R.id.reg1_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editPwd();
			}
		});
		findViewById(R.id.reg1_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Checks stop at the first failure: old password format, new password format, then the repeat
	 * match. No request is made unless all three pass.
	 */
	private void editPwd() {
		final String oldPwd = mOldPwd.getText().toString();
		final String pwdRepeat = mRepeatPwd.getText().toString();
		final String pwd = mNewPwd.getText().toString();
		if (!Util.isPassword(oldPwd)) {
			toast("原密码格式错误");
			return;
		}
		if (!Util.isPassword(pwd)) {
			toast("新密码格式错误");
			return;
		}
		if (!pwd.equals(pwdRepeat)) {
			toast("两次新密码不相同");
			return;
		}
		showPro();
		Map<String,Object> params =new HashMap<>();
		params.put("doctorId",app.mUser.doctorId);
		params.put("oldPassWord",oldPwd);
		params.put("newPassWord",pwd);
		HttpInterface.post(this, HttpInterface.RequestMethod.doctorOperator_changePassword, params, new HttpResponseHandler(this,HttpInterface.RequestMethod.doctorOperator_changePassword.toString(),"修改失败"){
			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				toast("恭喜您修改新密码成功");
				finish();
			}

			@Override
			public void onResult() {
				super.onResult();
				hidePro();
			}
		});
	}
}
