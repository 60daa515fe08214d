package com.peltavia.doctor.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.MyApplication;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password. Old and new passwords must both pass Util.isPassword, and the new one must
 * be typed twice identically.
 */
public class EditPasswordActivity extends BaseActivity {

	private EditText reg1_phone_edit,reg1_pwd_edit, reg1_pwdrepeat_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_password);
		initView();
	}

	private void initView() {
		reg1_phone_edit =(EditText) findViewById(R.id.reg1_phone_edit);
		reg1_pwd_edit = (EditText) findViewById(R.id.reg1_pwd_edit);
		reg1_pwdrepeat_edit = (EditText) findViewById(R.id.reg1_pwdrepeat_edit);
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

	private void editPwd() {
		// reg1_phone_edit holds the current password
		final String pwd_now = reg1_phone_edit.getText().toString();
		final String pwdrepeat_edit = reg1_pwdrepeat_edit.getText().toString();
		final String pwd = reg1_pwd_edit.getText().toString();
		// The first failing check shows its toast and returns, and no request is sent.
		if (!Util.isPassword(pwd_now)) {
			toast("原密码格式错误");
			return;
		}
		if (!Util.isPassword(pwd)) {
			toast("新密码格式错误");
			return;
		}
		// Exact string comparison, so case and spaces count.
		if (!pwd.equals(pwdrepeat_edit)) {
			toast("两次新密码不相同");
			return;
		}
		showPro();
		Map<String,Object> params =new HashMap<>();
		params.put("doctorId",((MyApplication)getApplication()).mUser.doctorId);
		params.put("oldPassWord",pwd_now);
		params.put("newPassWord",pwd);
		HttpInterface.post(this, HttpInterface.RequestMethod.doctorOperator_changePassword, params, new HttpResponseHandler(this,HttpInterface.RequestMethod.doctorOperator_changePassword.toString(),"修改失败"){
			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				toast("恭喜您修改新密码成功");
				// The screen closes only on success. A failure leaves the input so it can be
				// retried.
				finish();
			}

			@Override
			public void onResult() {
				super.onResult();
				hintPro();
			}
		});
	}
}
