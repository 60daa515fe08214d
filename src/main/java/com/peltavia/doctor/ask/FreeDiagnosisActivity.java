/*
 * Lists the doctor's free-diagnosis plans, fetched from the server each time the screen resumes,
 * shows an empty view when there are none, and disables the add button once five are listed.
 * initView builds the adapter while data is still null; onResume calls getData, which posts the
 * request and refreshes the adapter in the success callback, while onResult hides the progress
 * shown at the start. The buttons open the history screen, open the add screen, or close the
 * activity.
 */
package com.peltavia.doctor.ask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.AskFreeDiagnosis;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.view.FullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeDiagnosisActivity extends BaseActivity {
	private View diagnosis_add;
	private List<AskFreeDiagnosis> data;
	private MyFreeAdapter adapter;
	private View mNodata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_diagnosis);
		initView();

	}

	private void getData() {
		showPro();
		Map<String, Object> params=new HashMap<String, Object>();
		// The request asks for the first page of at most 5 results, with states 0 and 1 sent as a
		// JSON array.
		params.put("doctorId", app.mUser.doctorId);
		params.put("firstResult", 0);
		params.put("maxResults", 5);
		List<Integer> states=new ArrayList<Integer>();
		states.add(0);
		states.add(1);
		params.put("state", JSON.toJSON(states));
		HttpInterface.post(this,
				HttpInterface.RequestMethod.consultOperate_findAskTreatmentPlans,
				params, new HttpResponseHandler(this,HttpInterface.RequestMethod.consultOperate_findAskTreatmentPlans.toString()) {
					@Override
					public void onSuccessOk(JSONObject response)
							throws JSONException {
						super.onSuccessOk(response);
						// The value field is parsed into a list of AskFreeDiagnosis objects, and
						// the adapter is refreshed with it even when it is null or empty.
						data=JSON.parseArray(response.getString("value"), AskFreeDiagnosis.class);
						adapter.refresh(data);
						if (data == null || data.isEmpty()) {
							mNodata.setVisibility(View.VISIBLE);
						}else {
							mNodata.setVisibility(View.GONE);
							// The request caps results at 5, so reaching 5 means the cap was hit:
							// 4 plans leave add enabled, 5 disable it.
							if (data.size()>=5) {
								diagnosis_add.setEnabled(false);
							}else {
								diagnosis_add.setEnabled(true);
							}
						}
					}

					@Override
					public void onResult() {
						// Hides the progress that getData showed before posting.
						super.onResult();
						hidePro();
					}

				});
	}

	private void initView() {
		mNodata = findViewById(R.id.diagnosis_no_diagnosis);
		FullListView listView = (FullListView) findViewById(R.id.diagnosis_list);
		// data is still null here; getData later replaces the adapter's list through refresh.
		adapter = new MyFreeAdapter(this, data);
		listView.setAdapter(adapter);
		MyListener listener = new MyListener();
		findViewById(R.id.diagnosis_back).setOnClickListener(listener);
		diagnosis_add = findViewById(R.id.diagnosis_add);
		diagnosis_add.setOnClickListener(listener);
		findViewById(R.id.title_btn_right).setOnClickListener(listener);
	}

	private class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_btn_right:
				startActivity(new Intent(FreeDiagnosisActivity.this,
						FreeHistoryActivity.class));
				break;
			case R.id.diagnosis_back:
				finish();
				break;
			case R.id.diagnosis_add:
				startActivity(new Intent(FreeDiagnosisActivity.this,AddAskActivity.class));
				break;
				
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means a plan added in AddAskActivity appears on return, and
		// the add button's state is recomputed.
		getData();
	}
}
