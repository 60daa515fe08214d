package com.peltavia.doctor.mine;

import android.os.Bundle;
import android.view.View;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;

/**
 * @Description: 我的消息
 */
public class MessageActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		findViewById(R.id.message_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
