/*
 * Shows the registration status screen and picks its title, background and message from the
 * "result" extra. Result 2 shows a rejection with a button to edit the images, -1 shows a ban, and
 * 3 shows success with the same button. Any other value, including the default 1 and the 0 sent
 * after image submission, keeps the layout's defaults. A receiver registered in onCreate and
 * removed in onDestroy closes the screen when the submit-complete broadcast arrives, so a screen
 * left behind by an earlier submission does not stay open.
 */
package com.peltavia.doctor.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.Util;

public class RegisterCompleteActivity extends BaseActivity {
	
	private BroadcastReceiver receiver;//监听提交完成的广播

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_complete);

		initView();
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Util.Action.COMPLETE_FINISH.equals(intent.getAction())) {
					finish();
				}
			}
		};
		IntentFilter filter = new IntentFilter(Util.Action.COMPLETE_FINISH);
		registerReceiver(receiver, filter );
	}

	private void initView() {
		Intent intent = getIntent();
		int result = 1;
		// Without an intent, the result stays 1 and falls through to the layout defaults.
		if (intent != null)
			result = intent.getIntExtra("result", 1);
		
		TextView mTitle = (TextView) findViewById(R.id.reg_complete_title);
		ImageView mTopBg = (ImageView) findViewById(R.id.reg_complete_topBg);
		View mTopBtn = findViewById(R.id.reg_complete_topBtn);
		TextView mTopAlert = (TextView) findViewById(R.id.register_unapprove);
		
		if (result == 2) {
			//审核未通过
			mTitle.setText("审核未通过");
			mTopBg.setImageResource(R.drawable.unapprove_bg);
			mTopAlert.setText("审核未通过。请您进一步修改和\n完善信息，再次提交审核。");
			// The button is shown only for a rejection or a new registration; in the other cases
			// it keeps the layout's visibility.
			mTopBtn.setVisibility(View.VISIBLE);
		}else if (result == -1) {
			//账号被封禁
			mTitle.setText("账号被封禁");
			mTopBg.setImageResource(R.drawable.unapprove_bg);
			mTopAlert.setText("很抱歉，您的账号已被封禁。");
		}else if (result == 3) {
			//注册成功
			mTitle.setText("注册成功");
			mTopAlert.setText("恭喜你注册成功！\n点击按钮完善资料能更快的通过审核哦。");
			mTopBtn.setVisibility(View.VISIBLE);
		}
		
		TextView mQQ = (TextView) findViewById(R.id.reg_contactUs_qq);
		TextView mPhone = (TextView) findViewById(R.id.reg_contactUs_phone);
		mQQ.setText(Html.fromHtml("<font color=\"#afafaf\">医生QQ群：</font><font color=\"#373737\">"+getString(R.string.qq_group)+"</font>"));
		mPhone.setText(Html.fromHtml("<font color=\"#afafaf\">客服电话：</font><font color=\"#373737\">"+getString(R.string.service_tel)+"</font>"));
		
		MyListener listener = new MyListener();
		findViewById(R.id.reg_complete_back).setOnClickListener(listener);
		mTopBtn.setOnClickListener(listener);
	}
	
	private class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.reg_complete_back) {
				finish();
			} else if (id == R.id.reg_complete_topBtn) {
				// This screen stays open; the image screen's broadcast closes it once the images
				// are submitted.
				startActivity(new Intent(RegisterCompleteActivity.this, Register4Activity.class));
			}
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering here matches the registration in onCreate, so the receiver does not
		// outlive the activity.
		unregisterReceiver(receiver );
		super.onDestroy();
	}
}
