/*
 * Shows a checkable list of specialities fetched from the server for the department id passed in
 * the launching intent, and returns the ones the user picks. onCreate wires the back and commit
 * buttons and starts the request. The success callback replaces list, copies isSelect from the
 * caller's "speciality" extra by matching id, and only then builds the ListView. Row clicks toggle
 * isSelect on items of that same list, and commit returns one to six selected items as the "data"
 * extra with RESULT_OK.
 */
package com.peltavia.doctor.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.IdAndName;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加专长页面
 *
 */
public class AddSpecialityActivity extends BaseActivity {
	/**
	 * Empty until the speciality request succeeds, then replaced by the parsed server list. Items
	 * are toggled in place by the click listener.
	 */
	private List<IdAndName> list = new ArrayList<IdAndName>();// 需要显示的list

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_speciality);
		MyListener listener = new MyListener();
		findViewById(R.id.reg3_speciality_back).setOnClickListener(listener);
		findViewById(R.id.reg3_speciality_commit)
				.setOnClickListener(listener);
		getData();
	}

	private void getData() {

		Map<String, Object> params = new HashMap<String, Object>();
		Intent intent = getIntent();
		if (intent != null) {
			// A missing "id" extra is sent as departmentId -1; with no intent at all the parameter
			// is left out.
			params.put("departmentId", intent.getIntExtra("id", -1));
		}
		HttpInterface.post(this,
				HttpInterface.RequestMethod.commonQuery_findDeptSpeciality,
				params, new HttpResponseHandler(this,
						HttpInterface.RequestMethod.commonQuery_findDeptSpeciality
								.toString()) {
					@Override
					public void onSuccessOk(JSONObject response)
							throws JSONException {
						super.onSuccessOk(response);
						// The "value" field is parsed with fastjson into new IdAndName objects,
						// and list is reassigned, so the adapter must be built after this line to
						// see the server data.
						list = JSON.parseArray(response.getString("value"),
								IdAndName.class);
						Intent intent = getIntent();
						if (intent != null) {
							@SuppressWarnings("unchecked")
							List<IdAndName> speciality = (List<IdAndName>) intent
									.getSerializableExtra("speciality");
							// Preselection matches on id with a nested loop: if the server returns
							// ids 3 and 5 and the caller passed id 5 as selected, only item 5
							// shows checked. For duplicate ids in the passed list, the last one
							// wins.
							if (speciality != null && !speciality.isEmpty()) {
								for (IdAndName idAndName : list) {
									for (IdAndName idAndName2 : speciality) {
										if (idAndName2.id == idAndName.id)
											idAndName.isSelect = idAndName2.isSelect;
									}
								}
							}
						}
						// The list view gets its adapter and click listener only from this
						// callback.
						initView();
					}
				});
	}

	private void initView() {
		ListView mList = (ListView) findViewById(R.id.reg3_speciality_list);
		final CheckAdapter adapter = new CheckAdapter(this, list);
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter holds this same list instance, so flipping the flag on the item and
				// notifying is enough to redraw its check.
				IdAndName item = list.get(position);
				item.isSelect = !item.isSelect;
				adapter.notifyDataSetChanged();
			}
		});
	}

	private class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reg3_speciality_back:
				finish();
				break;
			case R.id.reg3_speciality_commit:
				List<IdAndName> data = new ArrayList<IdAndName>();
				for (IdAndName idAndName : list) {
					if (idAndName.isSelect) {
						data.add(idAndName);
					}
				}
				// Selection must hold between 1 and 6 items: 0 or 7 selected shows a toast and
				// keeps the page open.
				if (data.isEmpty()) {
					toast("要先选择专长哦");
				} else if (data.size() > 6) {
					toast("专长最多只有6个哦");
				} else {
					Intent intent = new Intent();
					// ArrayList implements Serializable, so the cast holds for the list container.
					intent.putExtra("data", (Serializable) data);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			}

		}
	}
}
