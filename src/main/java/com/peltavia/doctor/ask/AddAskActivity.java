/*
 * Lets a doctor pick a clinic date (today plus six days) and a whole-hour start and end, then
 * posts them as a new plan or, when started with a non-empty "id" extra, as a change to that plan.
 * Three scroll pickers share one sliding panel. endSelect copies each scroll result into top, left
 * and right, and OK checks them and writes them into the date and time labels. commit parses those
 * labels back, refuses a start that is not in the future, and sends the request.
 */
package com.peltavia.doctor.ask;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.ScrollerNumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 添加或修改门诊时间段<br>
 *	*doctorId<br>
 * *starttime<br>
 * *endtime<br>
 * */
public class AddAskActivity extends BaseActivity
{
	private View pickerLayout,pickerLayoutBottom;
	private ScrollerNumberPicker mPicker,pickerLeft,pickerRight;
	private Animation animationDown,animationUp;
	private TextView mAddDate,mAddTime,mPickerAlert,mCommit;
	/**
	 * top holds a "yyyy-MM-dd" date, and left and right hold "HH:00" hours. id is non-empty only
	 * in edit mode.
	 */
	private String top,left,right,id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_ask);
		// initView must run first because initData fills the pickers found there. When editing,
		// the current-hour defaults from initData are replaced below.
		initView();
		initData();
		Intent intent = getIntent();
		if (intent!=null) {
			id = intent.getStringExtra("id");
			if (!TextUtils.isEmpty(id)) {
				TextView titleView = (TextView) findViewById(R.id.add_ask_title);
				titleView.setText("修改门诊");
				mCommit.setText("确认修改");
				top = intent.getStringExtra("date");
				mAddDate.setText("　"+top);
				String time = intent.getStringExtra("time");
				if (!TextUtils.isEmpty(time)) {
					// The time extra is split on "-", so "09:00-11:00" gives left "09:00" and
					// right "11:00". The hours 9 and 11 are also the picker indexes, because
					// getHours puts hour h at index h.
					String timeArray[] = time.split("-");
					if (timeArray!=null&&timeArray.length>=2) {
						left = timeArray[0];
						right = timeArray[1];
						pickerLeft.setDefault(Integer.parseInt(left.split(":")[0]));
						pickerRight.setDefault(Integer.parseInt(right.split(":")[0]));
						// The spaced " - " format is what commit splits on later.
						mAddTime.setText("　"+left+" - "+right);
					}
				}
			}
		}
	}
	
	private void initData()
	{
		animationUp = AnimationUtils.loadAnimation(this, R.anim.toup_show);
		animationDown = AnimationUtils.loadAnimation(this, R.anim.todown_gone);
		
		// getDates also sets top to today, which matches the default index 0 chosen here.
		mPicker.setData(getDates());
		mPicker.setDefault(0);
		ArrayList<String> mhours = getHours();
		pickerLeft.setData(mhours);
		pickerRight.setData(mhours);
		Calendar mCalendar = Calendar.getInstance();
		int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		// 23点之后没有下一个整点，结束时间停在最后一项
		int nextHour = hour < mhours.size() - 1 ? hour + 1 : hour;
		// At 14 o'clock the pickers start at "14:00" and "15:00". At 23 both stay on "23:00",
		// which the OK check refuses until an earlier start is chosen.
		pickerLeft.setDefault(hour);
		pickerRight.setDefault(nextHour);
		left = mhours.get(hour);
		right = mhours.get(nextHour);
	}
	
	private void initView()
	{
		pickerLayout = findViewById(R.id.add_ask_pickerLayout);
		pickerLayoutBottom = findViewById(R.id.add_ask_pickerLayout_bottom);
		mPicker = (ScrollerNumberPicker) findViewById(R.id.add_ask_picker);
		pickerLeft = (ScrollerNumberPicker) findViewById(R.id.add_ask_picker_left);
		pickerRight = (ScrollerNumberPicker) findViewById(R.id.add_ask_picker_right);
		mAddDate = (TextView) findViewById(R.id.add_ask_addDate);
		mAddTime = (TextView) findViewById(R.id.add_ask_addTime);
		mPickerAlert = (TextView) findViewById(R.id.add_ask_pickerAlert);
		mCommit = (TextView) findViewById(R.id.add_ask_commit);
		MyListener myListener = new MyListener();
		mAddDate.setOnClickListener(myListener);
		mAddTime.setOnClickListener(myListener);
		mCommit.setOnClickListener(myListener);
		findViewById(R.id.add_ask_ok).setOnClickListener(myListener);
		findViewById(R.id.add_ask_cancle).setOnClickListener(myListener);
		findViewById(R.id.add_ask_back).setOnClickListener(myListener);
		MyPickerListener myPickerListener = new MyPickerListener();
		mPicker.setOnSelectListener(myPickerListener);
		pickerLeft.setOnSelectListener(myPickerListener);
		pickerRight.setOnSelectListener(myPickerListener);
	}
	
	private class MyListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.add_ask_back:
				finish();
				break;
			case R.id.add_ask_addDate:
				// Date and time share pickerLayout. Whether mPicker is visible decides what OK
				// applies, so the two branches toggle mPicker and the bottom pair in opposite
				// ways.
				mPickerAlert.setText("义诊日期");
				pickerLayoutBottom.setVisibility(View.GONE);
				mPicker.setVisibility(View.VISIBLE);
				pickerLayout.setVisibility(View.VISIBLE);
				pickerLayout.startAnimation(animationUp);
				break;
			case R.id.add_ask_addTime:
				mPickerAlert.setText("义诊时间段");
				pickerLayoutBottom.setVisibility(View.VISIBLE);
				mPicker.setVisibility(View.GONE);
				pickerLayout.setVisibility(View.VISIBLE);
				pickerLayout.startAnimation(animationUp);
				break;
			case R.id.add_ask_commit:
				// Commit is ignored while the panel is open, so half-picked values are never sent.
				if (pickerLayout.getVisibility()!=View.VISIBLE) {
					commit();
				}
				break;
			case R.id.add_ask_cancle:
				// top, left and right were already updated by endSelect while scrolling.
				// Cancelling hides the panel without restoring them; commit() takes the
				// labels that OK set, not them.
				pickerLayout.startAnimation(animationDown);
				pickerLayout.setVisibility(View.GONE);
				break;
			case R.id.add_ask_ok:
				if (mPicker.getVisibility()==View.VISIBLE) {
					// The date comes from the picker's current selection rather than from top.
					top = mPicker.getSelectedText();
					mAddDate.setText("　"+top);
					pickerLayout.startAnimation(animationDown);
					pickerLayout.setVisibility(View.GONE);
				}else{
					// The hour is the text before ":", so "09:00" gives 9. With a start and end of
					// 9, the request is refused and the panel stays open.
					int startHour = Integer.parseInt(left.split(":")[0]);
					int endHour = Integer.parseInt(right.split(":")[0]);
					Util.e("from："+startHour+", to："+endHour);
					if (endHour<=startHour) {
						toast("结束时间要晚于开始时间哦");
						return;
					}
					mAddTime.setText("　"+left+" - "+right);
					pickerLayout.startAnimation(animationDown);
					pickerLayout.setVisibility(View.GONE);
				}
				break;
			}
		}
	}
	
	private class MyPickerListener implements ScrollerNumberPicker.OnSelectListener
	{

		@Override
		public void endSelect(ScrollerNumberPicker picker, int id, String text)
		{
			// Pickers are told apart by identity. selecting below ignores intermediate positions.
			if (picker==mPicker) {
				top = text;
			}else if (picker==pickerLeft) {
				left = text;
			}else if (picker==pickerRight) {
				right = text;
			}
		}

		@Override
		public void selecting(ScrollerNumberPicker picker, int id, String text)
		{
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void commit()
	{
		String date = mAddDate.getText().toString();
		final String time = mAddTime.getText().toString();
		// The placeholders carry the same leading full-width space as the set labels, so an
		// untouched label matches exactly and blocks the request.
		if ("　添加日期".equals(date)) {
			toast("请选择日期");
		}else if("　添加时间".equals(time)){
			toast("请选择时间");
		}else{
			// the labels read "　<date>" and "　HH:mm - HH:mm"
			String[] times = time.substring(1).split(" - ");
			// substring(1) drops that leading space.
			top = date.substring(1);
			left = times[0];
			right = times[1];
			// startDate looks like "yyyy-MM-dd 09:00:00". parse(String) reads only as far as the
			// "yyyy-MM-dd HH:mm" pattern needs and ignores the trailing ":00". A start equal to or
			// before now is refused.
			String startDate = top+" "+left+":00";
			SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try
			{
				Date from = sFormat.parse(startDate);
				Date now = new Date();
				if (!from.after(now)) {
					toast("您选的时间已经过了哦");
					return;
				}
			} catch (ParseException e)
			{
				Util.printStackTrace(e);
				toast("请重新选择时间");
				return;
			}
			// The progress shown here is hidden in the handler's onResult hook.
			showPro();
			String key = "";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("starttime", top+" "+left+":00");
			params.put("endtime", top+" "+right+":00");
			params.put("doctorId", app.mUser.doctorId);
			key = HttpInterface.RequestMethod.consultOperate_addAskTreatmentPlan.toString();
			HttpInterface.RequestMethod requestMethod = HttpInterface.RequestMethod.consultOperate_addAskTreatmentPlan;
			// A non-empty id switches both the handler key and the request method to the modify
			// call and adds the plan id. Otherwise the add call is used.
			if (!TextUtils.isEmpty(id)) {
				params.put("askTreatmentPlanId", id);
				key = HttpInterface.RequestMethod.consultOperate_modifyAskTreatmentPlan.toString();
				requestMethod = HttpInterface.RequestMethod.consultOperate_modifyAskTreatmentPlan;
			}
			HttpInterface.post(this, requestMethod, params, new HttpResponseHandler(this,key,"操作失败")
			{
				@Override
				public void onSuccessOk(JSONObject response) throws JSONException
				{
					super.onSuccessOk(response);
					AddAskActivity.this.toast("操作成功");
					AddAskActivity.this.finish();
				}
				
				@Override
				public void onResult()
				{
					super.onResult();
					AddAskActivity.this.hidePro();
				}
			});
		}
	}

	@SuppressLint("SimpleDateFormat")
	private ArrayList<String> getDates()
	{
		ArrayList<String> mDates = new ArrayList<String>();
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Calendar mCalendar = Calendar.getInstance();
		top = mSimpleDateFormat.format(mCalendar.getTime());
		mDates.add(top);
		for (int i = 0; i < 6; i++)
		{
			mCalendar.add(Calendar.DAY_OF_YEAR, 1);
			mDates.add(mSimpleDateFormat.format(mCalendar.getTime()));
		}
		return mDates;
	}
	
	private ArrayList<String> getHours(){
		// Pads single digits, so 7 becomes "07:00". The list index equals the hour.
		ArrayList<String> mhours = new ArrayList<String>();
		for (int i = 0; i < 24; i++)
		{
			String value = String.valueOf(i);
			if (value.length()==1) {
				value = "0"+value;
			}
			mhours.add(value+":00");
		}
		return mhours;
	}
}
