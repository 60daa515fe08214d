/*
 * Edits a free-text introduction, or a feedback message when the launching intent sets
 * "isFeedback". An "introduceText" extra prefills the field, and a watcher keeps an "n/300"
 * character counter in sync. saveIntroduce rejects empty text. In feedback mode it posts the text
 * for the current doctor and finishes on success; otherwise it returns the text as the "introduce"
 * extra with RESULT_OK. saveIntroduce and back take a View like onClick handlers, and nothing in
 * this class registers them.
 */
package com.peltavia.doctor.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人介绍
 * 
 */
public class PersonalIntroduceActivity extends BaseActivity {

	private EditText edit_introduce;
	private TextView text_number;
	/**
	 * Stays false when the intent lacks the extra, so the page then works as introduction editing.
	 */
	private boolean isFeedback = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_introduce);
		initView();
	}

	private void initView() {
		edit_introduce = (EditText) findViewById(R.id.edit_introduce);
		text_number = (TextView) findViewById(R.id.text_number);
		Intent intent = getIntent();
		if (intent != null) {
			isFeedback = intent.getBooleanExtra("isFeedback", false);
			if (isFeedback) {
				((TextView) findViewById(R.id.reg3_title)).setText("意见反馈");
			}
			String introduceText = intent.getStringExtra("introduceText");
			if (!TextUtils.isEmpty(introduceText)) {
				edit_introduce.setText(introduceText);
				// The counter is set only for non-empty prefilled text; 300 is a displayed figure,
				// and this class does not cap the length.
				text_number.setText(introduceText.length() + "/300");
			}
		}
		edit_introduce.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reads the field's current text, so typing 12 characters shows "12/300".
				text_number
						.setText(edit_introduce.getText().length() + "/300");
			}
		});
	}

	public void saveIntroduce(View v) {
		String introduce = edit_introduce.getText().toString();
		// Null or empty text shows a toast and leaves the page open.
		if (TextUtils.isEmpty(introduce)) {
			toast("您还什么都没有填写呢");
		} else if (isFeedback) {
			commit(introduce);
		} else {
			Intent intent = new Intent();
			intent.putExtra("introduce", introduce);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void commit(String introduce) {
		showPro();
		Map<String, Object> params = new HashMap<String, Object>();
		// doctorId is read from app.mUser, so it must be set before feedback is sent.
		params.put("doctorId", app.mUser.doctorId);
		params.put("type", 4);
		params.put("content", introduce);
		HttpInterface.post(this,
				HttpInterface.RequestMethod.commonQuery_feedback, params,
				new HttpResponseHandler(this,
						HttpInterface.RequestMethod.commonQuery_feedback
								.toString(), "提交失败") {

					@Override
					public void onSuccessOk(JSONObject response)
							throws JSONException {
						super.onSuccessOk(response);
						toast("提交成功，感谢您宝贵的意见");
						// The feedback page closes only after a successful post; the progress
						// dialog is hidden in onResult.
						finish();
					}

					@Override
					public void onResult() {
						super.onResult();
						hidePro();
					}
				});
	}

	public void back(View v) {
		finish();
	}

}
