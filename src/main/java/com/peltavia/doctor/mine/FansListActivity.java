/*
 * Shows the logged-in doctor's fans as a paged list with pull-to-refresh. onCreate builds the list
 * and adapter, then asks for the first page. Refresh sets page to 0 and load-more increments it,
 * and both then call getData. Each response is parsed into Fans objects and added to the shared
 * fanses list, which the adapter reads directly, so a notifyDataSetChanged call is enough to
 * redraw. Load-more stays enabled only while the server returns a full page of 15.
 */
package com.peltavia.doctor.mine;

import android.content.Context;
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
import com.peltavia.doctor.entity.Fans;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.RoundImageView;
import com.peltavia.doctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FansListActivity extends BaseActivity {

	/**
	 * Zero-based page index. The request offset is page times 15, so page 2 asks for rows starting
	 * at 30.
	 */
	private int page = 0;
	private XListView mList;
	private MyAdapter adapter;
	/**
	 * The same list instance is handed to the adapter in initView and changed in place by getData.
	 * Reassigning it would leave the adapter showing the old list.
	 */
	private List<Fans> fanses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fans_list);
		initView();
		getData();
	}

	private void getData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", app.mUser.doctorId);
		params.put("firstResult", page * 15);
		params.put("maxResults", 15);

		HttpInterface.post(this, HttpInterface.RequestMethod.userRelation_findFansList, params, new HttpResponseHandler(this, HttpInterface.RequestMethod.userRelation_findFansList.toString()) {

			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				String entity = response.getString("value");
				// The value field can be empty or the literal text "null" when nothing is left.
				// Both cases only disable load-more and leave the rows already shown.
				if (!TextUtils.isEmpty(entity) && !"null".equals(entity)) {
					List<Fans> fans = JSON.parseArray(entity, Fans.class);
					// Page 0 comes from the first load or a refresh, so it replaces the contents.
					// Later pages append.
					if (page == 0) {
						fanses.clear();
					}
					fanses.addAll(fans);
					adapter.notifyDataSetChanged();
					// A short page marks the end, for example 7 rows on page 1 hides load-more.
					// Exactly 15 rows keeps it enabled, and the next load-more then gets an empty
					// value and disables it.
					if (fans.size() < 15) {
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

	private void initView() {
		mList = (XListView) findViewById(R.id.fans_list_list);
		fanses = new ArrayList<Fans>();
		adapter = new MyAdapter(this, fanses);
		mList.setAdapter(adapter);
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

		findViewById(R.id.fans_list_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Fans> data;

		public MyAdapter(Context context, List<Fans> data) {
			super();
			this.data = data;
			this.inflater = LayoutInflater.from(context);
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
			// The row views are looked up once per inflated row and kept in the tag, so recycled
			// rows skip the findViewById calls.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_ask_apply, parent, false);
				holder.mIcon = (RoundImageView) convertView.findViewById(R.id.item_ask_apply_icon);
				holder.mName = (TextView) convertView.findViewById(R.id.item_ask_apply_info);
				holder.mSignature = (TextView) convertView.findViewById(R.id.item_ask_apply_content);
				holder.mTime = (TextView) convertView.findViewById(R.id.item_ask_apply_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Fans fans = data.get(position);
			ImgUtil.displayDoctorIcon(fans.snapshot, holder.mIcon);
			holder.mName.setText(fans.nickname);
			holder.mSignature.setText(fans.signature);
			// The fan's time field is formatted with the same helper that sets the list's refresh
			// time.
			holder.mTime.setText(Util.millisecond2String(fans.time));
			return convertView;
		}

		private class ViewHolder {
			RoundImageView mIcon;
			TextView mName;
			TextView mSignature;
			TextView mTime;
		}
	}

}
