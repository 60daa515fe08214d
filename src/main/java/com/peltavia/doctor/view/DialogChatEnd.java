/*
 * Shows a centred, title-less dialog where the user picks one of four radio reasons and confirms.
 * The chosen reason's text is passed to the caller's onConfirmClick. The radio listener rewrites
 * msg on each change and the OK handler reads it. If OK is pressed with no change, the initial
 * text in msg is sent. Both buttons close the dialog.
 */
package com.peltavia.doctor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.peltavia.doctor.R;

public class DialogChatEnd extends Dialog{

	
	private Context context;
	private RadioGroup group;
	private String msg = "问题已解决，诊疗结束";
	private onConfirmClick okClick;
	
	public DialogChatEnd(Context context, onConfirmClick onOkClick) {
		super(context, R.style.dialog);
		this.context = context;
		this.okClick = onOkClick;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_chat_end);
		// initDialog reads display metrics through the context stored by the constructor.
		initDialog();
		initView();
	}
	
	private void initView(){
		group = (RadioGroup) findViewById(R.id.dialog_chatEnd_group);
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id that matches none of the four leaves msg as it was.
				if (checkedId == R.id.dialog_chatEnd_radio0) {
					msg = "问题已解决，诊疗结束";
				}else if (checkedId == R.id.dialog_chatEnd_radio1) {
					msg = "患者超过3个小时没回复";
				}else if (checkedId == R.id.dialog_chatEnd_radio2) {
					msg = "举报对方违规，结束对话";
				}else if (checkedId == R.id.dialog_chatEnd_radio3) {
					msg = "其他";
				}
			}
		});
		MyListener listener = new MyListener();
		findViewById(R.id.dialog_chatEnd_ok).setOnClickListener(listener);
		findViewById(R.id.dialog_chatEnd_cancle).setOnClickListener(listener);
	}
	
	
	/**
	 * 设置样式
	 */
	private void initDialog(){
		LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics dm = new DisplayMetrics();// 获得屏幕尺寸
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// The width is 350 dp converted to pixels, e.g. 1050 px at density 3.0, and is not capped
		// by the screen width.
		p.width = (int) (350 * density);
		getWindow().setAttributes(p); // 设置生效
		getWindow().setGravity(Gravity.CENTER);
	}
	
	public interface onConfirmClick{
		public void onClick(String msg);
	}
	
	private class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_chatEnd_ok:
				// A null callback is skipped, but the dialog still closes.
				if (okClick != null) {
					okClick.onClick(msg);
				}
				dismiss();
				break;
			case R.id.dialog_chatEnd_cancle:
				dismiss();
				break;
			}
		}
		
	}
}
