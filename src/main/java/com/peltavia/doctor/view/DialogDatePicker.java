/*
 * Shows a full-width, bottom-anchored date picker dialog that reports the chosen date as a string.
 * mYear, mMonthOfYear and mDayOfMonth start at today, or at the values given to the second
 * constructor. They seed the DatePicker in initView and are then kept in step by its change
 * listener. OK joins them with sym and passes the result to onClickOk; cancel calls onClickCancel.
 * setTitleText uses a view found in initView, so it works only after the dialog has been created.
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
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TextView;

import com.peltavia.doctor.R;

import java.util.Calendar;

public class DialogDatePicker extends Dialog implements View.OnClickListener {

	private Context mContext;
	private DatePicker mPicker;
	private OnConfirmClickListener onConfirmClick;
	private int mYear;
	/**
	 * Zero-based month, as used by Calendar and DatePicker. One is added only when the result
	 * string is built.
	 */
	private int mMonthOfYear;
	private int mDayOfMonth;

	private TextView titleText;
	private String sym = "-";

	public DialogDatePicker(Context context,
			OnConfirmClickListener onConfirmClick) {
		super(context, R.style.dialog_23);
		this.mContext = context;
		this.onConfirmClick = onConfirmClick;
		Calendar calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonthOfYear = calendar.get(Calendar.MONTH);
		mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
	}

	public DialogDatePicker(Context context,
			OnConfirmClickListener onConfirmClick, int year, int monthOfYear,
			int dayOfMonth) {
		// This constructor calls super without the dialog_23 style, so the window takes the
		// context's default dialog theme.
		super(context);
		this.mContext = context;
		this.mYear = year;
		this.mMonthOfYear = monthOfYear;
		this.mDayOfMonth = dayOfMonth;
		this.onConfirmClick = onConfirmClick;
	}
	
	/**
	 * Returns this for chaining. It takes effect as long as it is called before OK is pressed,
	 * because the string is built at click time.
	 */
	public DialogDatePicker setFormatSymbol(String s) {
		this.sym = s;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_date_picker_layout);
		initDialog();
		initView();
	}

	private void initView() {
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.title_text);
		mPicker = (DatePicker) findViewById(R.id.date_picker);
		mPicker.init(mYear, mMonthOfYear, mDayOfMonth,
				new OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						mYear = year;
						mMonthOfYear = monthOfYear;
						mDayOfMonth = dayOfMonth;
					}
				});
	}
	public DialogDatePicker setTitleText(String t){
		titleText.setText(t);
		return this;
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
		// Full screen width plus bottom gravity make a sheet along the bottom edge. The animation
		// style applies when the dialog shows and hides.
		p.width = dm.widthPixels;
		getWindow().setAttributes(p); // 设置生效
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			if (onConfirmClick != null) {
				onConfirmClick.onClickCancel();
			}
			break;
		case R.id.btn_ok:
			if (onConfirmClick != null) {
				// Parts are not zero-padded: month index 0 and day 5 with the default symbol end
				// the string in -1-5.
				String date = mYear + sym + (mMonthOfYear + 1) + sym + mDayOfMonth;
				onConfirmClick.onClickOk(date);
			}
			break;
		}
		// Runs after any callback, for both buttons.
		dismiss();
	}
}
