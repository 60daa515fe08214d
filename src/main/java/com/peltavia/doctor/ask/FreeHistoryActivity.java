/*
 * Shows the doctor's consultation plans in state 2 as a paged, pull-to-refresh list, with an
 * optional date filter and a multi-select delete mode. getData posts the page offset, date and
 * doctor id, then fills datas, the same list object the adapter renders. Pull-down resets page to
 * 0 and pull-up increments it. The title button toggles delete mode, item clicks collect ids into
 * deleteList, and confirming posts those ids and reloads the first page. Each successful load also
 * leaves delete mode, both here and in the adapter.
 */
package com.peltavia.doctor.ask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.AskFreeDiagnosis;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.view.DialogConfirm;
import com.peltavia.doctor.view.DialogDatePicker;
import com.peltavia.doctor.view.OnConfirmClickListener;
import com.peltavia.doctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeHistoryActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText editText;
	private XListView mList;
	private MyFreeAdapter adapter;
	private List<AskFreeDiagnosis> datas;
	/**
	 * Ids of items ticked in delete mode; an id is added when its item's isDel turns true and
	 * removed when it turns false, so the list mirrors those flags.
	 */
	private List<String> deleteList;
	private ImageView btnDelete;
	/**
	 * Zero-based page index; each request asks for 15 rows starting at page * 15.
	 */
	private int page = 0;
	private boolean isLoadMore = false;
	/**
	 * True only until the first getData call, so only the initial load shows the progress
	 * indicator from getData.
	 */
	private boolean isSearch = true;
	private boolean isDelete = false;
	/**
	 * Sent as the date parameter on every load; the date picker sets it and empties it on cancel.
	 */
	private String dateSearch = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_free_history);
		initView();
		getData();
	}
	
	private void initView(){
		findViewById(R.id.title_btn_back).setOnClickListener(this);
		btnDelete = (ImageView)findViewById(R.id.title_btn_right);
		btnDelete.setOnClickListener(this);
		editText = (EditText)findViewById(R.id.edit_search);
		// Not focusable, so a tap only fires the click listener, which opens the date picker
		// instead of the keyboard.
		editText.setFocusable(false);
		editText.setOnClickListener(this);
		datas = new ArrayList<AskFreeDiagnosis>();
		deleteList = new ArrayList<String>();
		mList = (XListView)findViewById(R.id.free_history_list);
		// Loading more stays off until a page comes back full.
		mList.setPullLoadEnable(false);
		adapter = new MyFreeAdapter(this, datas);
		mList.setAdapter(adapter);
		mList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Pull-down drops pending selections and restarts at page 0; pull-up asks for the
				// next page, which is appended because datas is cleared only when page is 0.
				deleteList.clear();
				isLoadMore = false;
				page = 0;
				getData();
			}

			@Override
			public void onLoadMore() {
				isLoadMore = true;
				page++;
				getData();
			}
		});
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list has a header row, so item positions are shifted by one
				AskFreeDiagnosis askFreeDiagnosis = adapter.getItem(position -1);
				MyFreeAdapter.ViewHolder holder = (MyFreeAdapter.ViewHolder)view.getTag();
				// Clicks do nothing outside delete mode; the clicked row's box is updated directly
				// through its view holder, so no full adapter refresh is needed.
				if(isDelete){
					askFreeDiagnosis.isDel = !askFreeDiagnosis.isDel;
					if(askFreeDiagnosis.isDel){
						holder.checkBox.setSelected(true);
						deleteList.add(askFreeDiagnosis.id);
					}else {
						holder.checkBox.setSelected(false);
						deleteList.remove(askFreeDiagnosis.id);
					}
				}
			}
		});
	}
	
	@SuppressLint("SimpleDateFormat")
	private ArrayList<String> getDates(){
		ArrayList<String> dates = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		dateSearch = sdf.format(calendar.getTime());
		dates.add(dateSearch);
		for (int i = 0; i < 6; i++) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			dates.add(sdf.format(calendar.getTime()));
		}
		return dates;
	}
	
	private void getData(){
		if(isSearch){
			isSearch = false;
			showPro();
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("date", dateSearch);
		map.put("doctorId", app.mUser.doctorId);
		// Offset for the current page: page 2, for example, asks for rows 30 to 44.
		map.put("firstResult", page * 15);
		map.put("maxResults", 15);
		// Only plans in state 2 are requested, and those are the only rows the adapter can give a
		// delete box.
		map.put("state", new int[]{2});
		HttpInterface.post(this, HttpInterface.RequestMethod.consultOperate_findAskTreatmentPlans, map, new HttpResponseHandler(this, HttpInterface.RequestMethod.consultOperate_findAskTreatmentPlans.toString(), "操作失败") {
			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				// A first-page result replaces the list; any later page is appended.
				if(page == 0) datas.clear();
				String value = response.getString("value");
				List<AskFreeDiagnosis> list = JSON.parseArray(value, AskFreeDiagnosis.class);
				if(list != null && !list.isEmpty()){
					datas.addAll(list);
					// A full page of 15 means more may follow, so pull-up loading is enabled; a
					// shorter or empty page turns it off.
					if(list.size() >= 15){
						mList.setPullLoadEnable(true);
					}else {
						mList.setPullLoadEnable(false);
					}
				}else {
					mList.setPullLoadEnable(false);
				}
				// Leaves delete mode here and, through refresh(datas), in the adapter as well.
				isDelete = false;
				adapter.refresh(datas);
			}
			@Override
			public void onFail(int errorcode) {
				super.onFail(errorcode);
				// a failed later page is asked for again by the next pull-up
				if (page > 0) page--;
			}
			@Override
			public void onResult() {
				super.onResult();
				// Runs after both success and failure, so the pull animations and the progress
				// indicator always end.
				mList.stopRefresh();
				mList.stopLoadMore();
				hidePro();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_right:
			// The first tap enters delete mode. The second tap either asks to confirm deleting the
			// ticked items or, with nothing ticked, warns and leaves delete mode.
			if(isDelete){
				if(deleteList != null && !deleteList.isEmpty()){
					DialogConfirm confirm = new DialogConfirm(this, new DialogConfirm.onConfirmClick() {
						@Override
						public void onClick() {
							delete(deleteList);
						}
					}, "删除选中历史义诊记录？"){};
					confirm.show();
				}else {
					toast("您还一条都没有选择哦");
					isDelete = false;
					adapter.refresh(false);
				}
			}else {
				isDelete = true;
				// Boxes are shown only if there are rows, but the flag is set regardless, so the
				// next tap with nothing ticked exits the mode.
				if(adapter.getCount() > 0){
					adapter.refresh(true);
				}
			}
			break;
		case R.id.title_btn_back:
			finish();
			break;
		case R.id.edit_search:
			new DialogDatePicker(this, new OnConfirmClickListener() {
				
				@Override
				public void onClickOk(String date) {
					// A chosen date filters the list; cancel sets the date to "" and reloads. Either
					// starts again from the first page.
					dateSearch = date;
					editText.setText(dateSearch);
					page = 0;
					getData();
				}
				@Override
				public void onClickCancel() {
					super.onClickCancel();
					dateSearch = "";
					editText.setText(dateSearch);
					page = 0;
					getData();
				}
			}).show();
			break;
		}
	}
	
	private void delete(List<String> ids){
		showPro();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("doctorId", app.mUser.doctorId);
		// The selected ids go out as one JSON array.
		map.put("askTreatmentPlanId", JSON.toJSON(ids));
		HttpInterface.post(this, HttpInterface.RequestMethod.consultOperate_deleteAskTreatmentPlans, map, new HttpResponseHandler(this, HttpInterface.RequestMethod.consultOperate_deleteAskTreatmentPlans.toString(), "删除失败") {
			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				toast("删除成功");
				deleteList.clear();
				// Reloads from the first page after a successful delete, then leaves delete mode.
				page = 0;
				getData();
				isDelete = false;
				adapter.refresh(false);
			}
			@Override
			public void onResult() {
				super.onResult();
				hidePro();
			}
		});
	}
	
	/**
	 * Hides the soft keyboard attached to the window of the given view.
	 */
	public void hideSoftInputFromWindow(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
