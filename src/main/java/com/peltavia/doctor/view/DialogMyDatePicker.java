/*
 * Shows a bottom-sheet dialog with two scrolling pickers filled from caller-supplied string lists.
 * OK hands both selected texts to OnConfirmClickListener. The constructor only stores the lists;
 * they reach the pickers in initView when the dialog is created. Any click on either registered
 * button dismisses the dialog.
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

import com.peltavia.doctor.R;

import java.util.ArrayList;
import java.util.Calendar;

public class DialogMyDatePicker extends Dialog implements View.OnClickListener {

	private Context mContext;
	private ScrollerNumberPicker mLeftPicker;
	private ScrollerNumberPicker mRightPicker;

	private ArrayList<String> leftData;
	private ArrayList<String> rightData;

	private OnConfirmClickListener onConfirmClick;

	public DialogMyDatePicker(Context context, ArrayList<String> leftData,
			ArrayList<String> rightData, OnConfirmClickListener onConfirmClick) {
		super(context, R.style.dialog);
		this.mContext = context;
		this.leftData = leftData;
		this.rightData = rightData;
		this.onConfirmClick = onConfirmClick;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_date_picker);
		initDialog();
		initView();
	}

	private void initView() {
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		mLeftPicker = (ScrollerNumberPicker) findViewById(R.id.date_picker_year);
		mRightPicker = (ScrollerNumberPicker) findViewById(R.id.date_picker_month);
		mLeftPicker.setData(leftData);
		mRightPicker.setData(rightData);
		Calendar ca = Calendar.getInstance();
		int month = ca.get(Calendar.MONTH);
		// Preselects index 1 on the left. On the right it selects the current zero-based month,
		// e.g. 4 in May, which lines up only if rightData lists months starting from January.
		mLeftPicker.setDefault(1);
		mRightPicker.setDefault(month);
	}

	/**
	 * 设置样式
	 */
	private void initDialog() {
		LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics dm = new DisplayMetrics();// 获得屏幕尺寸
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// Full width with bottom gravity places the dialog as a sheet along the lower edge.
		p.width = dm.widthPixels;
		getWindow().setAttributes(p); // 设置生效
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}

	@Override
	public void onClick(View v) {
		// Cancel has no case here, so it falls through to dismiss without a callback.
		switch (v.getId()) {
		case R.id.btn_ok:
			if (onConfirmClick != null) {
				onConfirmClick.onClick(mLeftPicker.getSelectedText(),
						mRightPicker.getSelectedText());
			}
			break;
		}
		dismiss();
	}

	public interface OnConfirmClickListener {
		public void onClick(String left, String right);
	}
}
