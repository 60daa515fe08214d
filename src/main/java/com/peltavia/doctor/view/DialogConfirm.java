/*
 * Presents a centred, title-less confirm dialog with a message, an OK button that runs the
 * caller's onConfirmClick, and a cancel button. Text given to the constructor is applied in
 * initView when the dialog is created. setText and setPositiveButton write straight to views found
 * in initView, so they need onCreate to have run, that is, the dialog to have been shown.
 */
package com.peltavia.doctor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.peltavia.doctor.R;

public class DialogConfirm extends Dialog{

	
	private Context context;
	private onConfirmClick okClick;
	private String text,textOk;
	private TextView mText,mOK;
	
	public DialogConfirm(Context context, onConfirmClick onOkClick, String text) {
		super(context, R.style.dialog);
		this.context = context;
		this.okClick = onOkClick;
		this.text = text;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_confirm);
		initView();
		initDialog();
	}

	private void initView() {
		MyListener listener = new MyListener();
		mOK = (TextView) findViewById(R.id.dialog_confirm_ok);
		mOK.setOnClickListener(listener);
		findViewById(R.id.dialog_confirm_cancle).setOnClickListener(listener);
		mText = (TextView) findViewById(R.id.dialog_confirm_title);
		// A null message keeps the layout's own text.
		if (text != null) {
			mText.setText(text);
		}
	}

	/**
	 * 设置样式
	 */
	private void initDialog() {
		LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics dm = new DisplayMetrics();// 获得屏幕尺寸
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// 80% of the screen width in pixels, e.g. 864 px on a 1080 px wide display.
		p.width = (int) (dm.widthPixels * 0.8);
		getWindow().setAttributes(p); // 设置生效
		getWindow().setGravity(Gravity.CENTER);
	}

	/**
	 * Null is ignored. Otherwise the field and the view are both updated, which requires mText to
	 * already exist.
	 */
	public void setText(String text){
		if (text != null) {
			this.text = text;
			mText.setText(text);
		}
	}
	
	public void setPositiveButton(onConfirmClick onOkClick, String text) {
		this.textOk = text;
		this.okClick = onOkClick;
		// The callback is replaced even when the label is null or empty; in that case the button
		// keeps its current text.
		if (!TextUtils.isEmpty(text)) {
			this.mOK.setText(text);
		}
	}
	
	public interface onConfirmClick{
		public void onClick();
	}
	
	private class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_confirm_ok:
				if (okClick != null) {
					okClick.onClick();
				}
				dismiss();
				break;
			case R.id.dialog_confirm_cancle:
				dismiss();
				break;
			}
		}
		
	}
}
