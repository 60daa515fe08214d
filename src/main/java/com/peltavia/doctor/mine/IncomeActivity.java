/*
 * Shows a doctor's income: a header with summary amounts for one month, above a paged list of
 * income entries. onCreate titles the screen with the current year and month, fetches that month's
 * summary and then the first page of entries. The entry requests carry no date, so the month
 * picker opened from the title reloads only the summary and the title. Refresh and load-more drive
 * getData through page in steps of 20, and each new page is added to the data list that the
 * adapter reads.
 */
package com.peltavia.doctor.mine;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.Income;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.DialogMyDatePicker;
import com.peltavia.doctor.view.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomeActivity extends BaseActivity {

	private TextView mTitle;
	private TextView mIncome;
	private TextView mIncomeCount;
	private TextView mWithdraw;
	private XListView mList;
	private List<Income> data;
	private MyAdapter adapter;
	private int page = 0;
	private DialogMyDatePicker datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_income);
		initView();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1. The month is not zero-padded, so March
		// yields the date text "<year>-3".
		int month = calendar.get(Calendar.MONTH) + 1;
		mTitle.setText(year + "年" + month + "月");
		getIncome(year + "-" + month);
		getData();
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.income_title);
		mList = (XListView) findViewById(R.id.income_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The summary header is inflated with no parent and added as a list header, so it scrolls
		// with the entries.
		View headView = inflater.inflate(R.layout.activity_income_head, null);
		mIncome = (TextView) headView.findViewById(R.id.income_income);
		mIncomeCount = (TextView) headView.findViewById(R.id.income_count);
		mWithdraw = (TextView) headView.findViewById(R.id.income_withdraw);
		mList.addHeaderView(headView);
		data = new ArrayList<Income>();
		// This adapter holds no list of its own. It reads the activity's data field, so changes
		// made in getData show after notifyDataSetChanged.
		adapter = new MyAdapter(inflater);
		mList.setAdapter(adapter);
		MyListener listener = new MyListener();
		mTitle.setOnClickListener(listener);
		findViewById(R.id.income_back).setOnClickListener(listener);
		headView.findViewById(R.id.income_alert_icon).setOnClickListener(listener);
		mList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				page = 0;
				getData();
			}

			@Override
			public void onLoadMore() {
				page++;
				getData();
			}
		});
	}

	private void getIncome(String date) {
		// The progress shown here is hidden again in onResult.
		showPro();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorId", app.mUser.doctorId);
		params.put("date", date);

		HttpInterface.post(this, HttpInterface.RequestMethod.treatQuery_findDoctorIncomeInfo, params, new HttpResponseHandler(this, HttpInterface.RequestMethod.treatQuery_findDoctorIncomeInfo.toString()) {

			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				JSONObject value = response.getJSONObject("value");
				// Amounts arrive as integers in hundredths. The float cast stops integer division,
				// so 12345 shows as ¥123.45 and not ¥123.00.
				mIncome.setText(String.format("¥%.2f", (float) value.getInt("amount") / 100));
				mIncomeCount.setText(String.format("¥%.2f", (float) value.getInt("totalAmount") / 100));
				mWithdraw.setText(String.format("¥%.2f", (float) value.getInt("cashAmount") / 100));
			}

			@Override
			public void onFail(int errorcode) {
				super.onFail(errorcode);
				mIncome.setText("¥0.00");
				mIncomeCount.setText("¥0.00");
				mWithdraw.setText("¥0.00");
			}

			@Override
			public void onResult() {
				super.onResult();
				hidePro();
			}
		});
	}

	private void getData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorId", app.mUser.doctorId);
		// The offset is page times 20. For example, page 3 requests rows 60 to 79.
		params.put("firstResult", page * 20);
		params.put("maxResults", 20);

		HttpInterface.post(this, HttpInterface.RequestMethod.treatQuery_findDoctorIncomeDetail, params, new HttpResponseHandler(this, HttpInterface.RequestMethod.treatQuery_findDoctorIncomeDetail.toString()) {

			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				String entity = response.getString("value");
				if (!TextUtils.isEmpty(entity) && !"null".equals(entity)) {
					List<Income> incomes = JSON.parseArray(entity, Income.class);
					if (page == 0) {
						data.clear();
					}
					data.addAll(incomes);
					adapter.notifyDataSetChanged();
					// Fewer than 20 entries means the end of the data. A full page keeps load-more
					// available.
					if (incomes.size() < 20) {
						mList.setPullLoadEnable(false);
					} else {
						mList.setPullLoadEnable(true);
					}
				} else {
					mList.setPullLoadEnable(false);
				}
			}

			@Override
			public void onResult() {
				super.onResult();
				mList.stopRefresh();
				mList.stopLoadMore();
				mList.setRefreshTime(Util.millisecond2String(System.currentTimeMillis()));
			}

		});
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter(LayoutInflater inflater) {
			super();
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data == null ? position : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_income, parent, false);
				holder = new ViewHolder();
				holder.mType = (TextView) convertView.findViewById(R.id.income_type);
				holder.mTime = (TextView) convertView.findViewById(R.id.income_time);
				holder.mMoney = (TextView) convertView.findViewById(R.id.income_money);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Income income = data.get(position);
			holder.mType.setText(income.getType());
			holder.mTime.setText(Util.millisecond2String(income.time));
			// The amount text comes from Income.getAmount, and every entry gets a plus sign in
			// front of it.
			holder.mMoney.setText("+" + income.getAmount());
			return convertView;
		}

		private class ViewHolder {
			TextView mType;
			TextView mTime;
			TextView mMoney;
		}
	}

	private class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.income_back:
				finish();
				break;
			case R.id.income_title:

				// The picker is built on the first tap and reused on later taps, so the year and
				// month lists are created only once.
				if (datePicker == null) {
					ArrayList<String> years = new ArrayList<String>();
					// The year list runs 2015 to 2065 inclusive, which is 51 entries. The month
					// list runs 1 to 12 with no padding.
					for (int i = 2015; i <= 2065; i++) {
						years.add(String.valueOf(i));
					}
					ArrayList<String> months = new ArrayList<String>();
					for (int i = 1; i <= 12; i++) {
						months.add(String.valueOf(i));
					}
					datePicker = new DialogMyDatePicker(IncomeActivity.this, years, months, new DialogMyDatePicker.OnConfirmClickListener() {

						@Override
						public void onClick(String leftSelect, String rightSelect) {
							// The two selections are joined as "year-month", the same format
							// onCreate sends. The title is updated to match.
							getIncome(leftSelect + "-" + rightSelect);
							mTitle.setText(leftSelect + "年" + rightSelect + "月");
						}
					});
				}
				datePicker.show();
				break;
			case R.id.income_alert_icon:
				startActivity(new Intent(IncomeActivity.this, ClauseActivity.class));
				break;
			default:
				break;
			}
		}

	}

}
