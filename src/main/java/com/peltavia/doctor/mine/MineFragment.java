/*
 * Profile tab that shows the doctor's name, avatar and counters, and links to settings, profile
 * editing, income, fans, messages and service details. Views are looked up in the host activity in
 * onActivityCreated. onResume then refetches the profile while logged in, or resets it to
 * placeholders when logged out. A successful fetch caches the raw value JSON in doctorInfo, which
 * the edit button passes on. Login is judged only by a non-empty token.
 */
package com.peltavia.doctor.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.LoginActivity;
import com.peltavia.doctor.MyApplication;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.FullListView;
import com.peltavia.doctor.view.RoundImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment {

	private TextView mDoctorName;
	private BaseActivity mActivity;
	private MyApplication app;
	private RoundImageView mIcon;
	private TextView mFans, mService, mFree, p_num_acc, p_num_publish;
	private String doctorInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mine, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are found through the activity's findViewById. That only works once this
		// fragment's view is part of the activity's hierarchy, which is why the lookup waits for
		// onActivityCreated.
		mActivity = (BaseActivity) getActivity();
		app = (MyApplication) mActivity.getApplication();
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.e("MineFragment onResume");
		// This runs on every resume, so the counters refresh after the user returns from login,
		// editing or any other screen opened here.
		if (isLogin()) {
			getData();
		} else {
			mDoctorName.setText("医生");
			mIcon.setImageResource(R.drawable.icon_doctor_defult);
			setView(0, 0, 0, 0, 0);
		}
	}

	public void getData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorId", app.mUser.doctorId);
		params.put("userid", "");
		HttpInterface.post(mActivity, HttpInterface.RequestMethod.treatQuery_doctorInfo, params, new HttpResponseHandler(mActivity, HttpInterface.RequestMethod.treatQuery_doctorInfo.toString()) {

			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				JSONObject jsonObject = response.getJSONObject("value");
				mDoctorName.setText(jsonObject.getString("name"));
				ImgUtil.displayDoctorIcon(jsonObject.getString("snapshot"), mIcon);
				// Server fields map to setView in the order service, fans, clinic, publish and
				// amount. The publish count is always passed as 0.
				setView(jsonObject.getInt("serNum"), jsonObject.getInt("fansCount"), jsonObject.getInt("clinicNum"), 0, jsonObject.getInt("totalAmount"));

				// The raw value text is cached only on success. onFail does not clear it, so a
				// value from an earlier fetch can remain.
				doctorInfo = response.getString("value");
			}

			@Override
			public void onFail(int errorcode) {
				super.onFail(errorcode);
				mDoctorName.setText("医生");
				mIcon.setImageResource(R.drawable.icon_doctor_defult);
				setView(0, 0, 0, 0, 0);
			}

			@Override
			public void onResult() {
				super.onResult();
			}
		});
	}

	/**
	 * amount is in hundredths and is divided as a float, so 5000 shows as "结算 ¥50.00". Each
	 * counter shows its number above a label, split by a line break.
	 */
	private void setView(int serviceCount, int fansCount, int clinicCount, int publishCount, int amount) {
		mService.setText(serviceCount + "\n服务人数");
		mFans.setText(fansCount + "\n粉丝");
		mFree.setText(clinicCount + "\n义诊");
		p_num_publish.setText("发布 " + publishCount);
		p_num_acc.setText(String.format("结算 ¥%.2f", (float) amount / 100));
	}

	private void initView() {
		mFans = (TextView) mActivity.findViewById(R.id.p_num_fans);
		mFree = (TextView) mActivity.findViewById(R.id.p_num_free);
		mService = (TextView) mActivity.findViewById(R.id.p_num_service);
		p_num_acc = (TextView) mActivity.findViewById(R.id.p_num_acc);
		p_num_publish = (TextView) mActivity.findViewById(R.id.p_num_publish);
		mDoctorName = (TextView) mActivity.findViewById(R.id.p_doctor_name);
		mIcon = (RoundImageView) mActivity.findViewById(R.id.p_doctor_head);
		MyListener listener = new MyListener();
		mActivity.findViewById(R.id.p_btn_setting).setOnClickListener(listener);
		mActivity.findViewById(R.id.p_doctor_head).setOnClickListener(listener);
		mActivity.findViewById(R.id.p_btn_update).setOnClickListener(listener);
		mActivity.findViewById(R.id.mine_income).setOnClickListener(listener);
		mFans.setOnClickListener(listener);

		FullListView mList = (FullListView) mActivity.findViewById(R.id.p_my_list);
		String[] names = new String[] { "我的消息", "服务详情" };

		mList.setAdapter(new MineAdapter(getActivity(), names, new int[] { R.drawable.icon_my_message, R.drawable.icon_service_info, R.drawable.icon_my_message }));
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions follow the order of the names array: 0 opens messages and 1 opens
				// service details.
				switch (position) {
				case 0:
					startActivity(new Intent(getActivity(), MessageActivity.class));
					break;
				case 1:
					startActivity(new Intent(getActivity(), SeverDetailActivity.class));
					break;
				default:
					break;
				}
			}
		});
	}

	private boolean isLogin() {
		return !TextUtils.isEmpty(app.mUser.token);
	}

	private class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.p_doctor_head:
				// Tapping the avatar opens login only when logged out. When logged in it does
				// nothing.
				if (!isLogin()) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				break;
			case R.id.p_btn_setting:
				if (isLogin()) {
					startActivity(new Intent(mActivity, SetActivity.class));
				}
				break;
			case R.id.p_btn_update:
				if (!isLogin()) {
					mActivity.toast("登陆后才可以继续哦");
				} else if (!TextUtils.isEmpty(doctorInfo)) {
					Intent intent = new Intent(mActivity, ChangeInfoActivity.class);
					intent.putExtra("doctorInfo", doctorInfo);
					startActivity(intent);
				} else {
					mActivity.toast("获取个人资料失败，请稍后再试");
				}
				break;
			case R.id.mine_income:
				if (isLogin()) {
					startActivity(new Intent(mActivity, IncomeActivity.class));
				}
				break;
			case R.id.p_num_fans:
				if (isLogin()) {
					startActivity(new Intent(mActivity, FansListActivity.class));
				}
				break;
			default:
				break;
			}
		}
	}

}
