/*
 * Shows a doctor's finished consultations (consultStatus 3) in a paged pull-to-refresh list,
 * fifteen records per request, optionally filtered by a patient name picked on SearchActivity.
 * Tapping a row opens ChatActivity with that record's details. The activity's trash icon switches
 * on a delete mode in which taps tick rows into the shared deletes list instead. A second trash
 * tap with ticked rows asks for confirmation, posts their ids to the delete endpoint, then reloads
 * from page 0. The fragment and its adapter each keep their own isDelete flag, and both adapter
 * refresh methods clear deletes.
 */
package com.peltavia.doctor.ask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.MyApplication;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HXHelper;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.DialogConfirm;
import com.peltavia.doctor.view.RoundImageView;
import com.peltavia.doctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AskHistoryFragment extends Fragment 
{
	private MainActivity activity;
	private MyApplication app;
	private LayoutInflater inflater;
	private TextView text_search;
	private XListView mList;
	private MyAdapter adapter;
	/**
	 * Every page loaded so far, in order; the adapter is handed this same list, so appends show
	 * after notifyDataSetChanged.
	 */
	private List<ApplyListItem> datas;
	/**
	 * True only from a pull-up until onResult resets it; it decides whether getdata shows the
	 * progress dialog.
	 */
	private boolean isLoadMore = false;
	private DialogConfirm dialogConfirm;
	/**
	 * Records ticked while in delete mode; cleared by both adapter refresh methods.
	 */
	private List<ApplyListItem> deletes;
	private boolean isDelete;
	/**
	 * Zero-based page index; the request offset is page*15, so page 2 asks for records starting at
	 * 30.
	 */
	private int page = 0;
	private String patientName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		 Bundle savedInstanceState) {
		// Kept so the adapter can inflate its rows.
		this.inflater = inflater;
		return inflater.inflate(R.layout.fragment_ask_history, container,
				false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity and views are taken here rather than in onCreateView because initView needs
		// getView() and the activity's own trash icon; both lists must exist before the first
		// load.
		activity = (MainActivity) getActivity();
		app = (MyApplication) activity.getApplicationContext();
		datas = new ArrayList<ApplyListItem>();
		deletes = new ArrayList<ApplyListItem>();
		initView();
		getdata();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Util.e("yih", "requestCode = " + requestCode + ", resultCode = " + resultCode);
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			// 101 is the request code used when starting SearchActivity from the search field.
			case 101:
				if (data != null)
				{
					// The chosen name becomes the filter for this query and every later one until
					// another search replaces it; a new search starts again from the first page.
					patientName = data.getStringExtra("patientName");
					text_search.setText(patientName);
					page = 0;
					getdata();
				}
				break;
			}
		}
	}
	
	/**
	 * Sends one page request built from page and patientName. Page 0 replaces datas on success,
	 * later pages append to it.
	 */
	private void getdata() 
	{
		// No progress dialog for pull-up loads. onResult hides it in every case and ends the
		// pull-up.
		if (!isLoadMore)
			activity.showPro();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorId", app.mUser.doctorId);
		params.put("patinetName", patientName);
		params.put("consultStatus", 3);
		params.put("firstResult", page*15);
		params.put("maxResults", 15);
		HttpInterface.post(activity, HttpInterface.RequestMethod.consultQuery_findConsultByDoctor, params, 
				new HttpResponseHandler(activity, HttpInterface.RequestMethod.consultQuery_findConsultByDoctor.toString()) 
		{
			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				// Clearing only on success means a failed refresh keeps the rows already shown.
				if (page == 0)
					datas.clear();
				// The "value" field holds a JSON array that fastjson turns into ApplyListItem
				// objects.
				String value = response.getString("value");
				List<ApplyListItem> list = JSON.parseArray(value,ApplyListItem.class);
				if(list != null && !list.isEmpty())
				{
					datas.addAll(list);
					// a full page means more records may follow
					if(list.size()>=15)
					{
						mList.setPullLoadEnable(true);
					}else{
						mList.setPullLoadEnable(false);
					}
				}else
				{
					mList.setPullLoadEnable(false);
				}
				// refresh(List) also takes the adapter out of delete mode and clears deletes, so
				// selections do not survive a reload; the fragment leaves delete mode with it.
				isDelete = false;
				adapter.refresh(datas);
			}
			@Override
			public void onFail(int errorcode) {
				super.onFail(errorcode);
				// a failed later page is asked for again by the next pull-up
				if (page > 0)
					page--;
			}
			@Override
			public void onResult() {
				super.onResult();
				mList.stopRefresh();
				mList.stopLoadMore();
				activity.hidePro();
				isLoadMore = false;
			}
		});
	}
	
	private void initView() {
		View view = getView();
		text_search = (TextView) view.findViewById(R.id.edit_search);
		mList = (XListView) view.findViewById(R.id.ask_history_list);
		mList.setPullLoadEnable(false);
		adapter = new MyAdapter();
		mList.setAdapter(adapter);
		mList.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				// A pull-down always reloads from the first page with the current name filter.
				page = 0;
				getdata();
				isDelete = false;
			}
			
			@Override
			public void onLoadMore() {
				// The page advances before the request; onFail steps it back if the load fails.
				page++;
				isLoadMore = true;
				getdata();
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is offset by the list header
				ApplyListItem item = adapter.getItem(position-1);
				if(!isDelete)
				{
					// Opens the chat for this record, passing the fixed status 3 that the list
					// query also uses.
					Intent intent = new Intent(activity, ChatActivity.class);
					intent.putExtra("consultId", item.id);
					intent.putExtra("icon", item.snapshot);
					intent.putExtra("userHuanxinId", item.userHuanxinId);
					intent.putExtra("patinetName", item.patinetName);
					intent.putExtra("starttime", item.starttime);
					intent.putExtra("lastMsgId", item.huanxinMessageId);
					intent.putExtra("consultStatus", 3);
					intent.putExtra("info", item.getProfileInfo("|"));
					intent.putExtra("remark", item.profile.remark);
					intent.putExtra("sex", item.profile.sex);
					activity.startActivity(intent);
				}else
				{
					// Ticking updates the tapped row's marker directly instead of rebinding the
					// list; item.isChecked keeps the state for when rows are redrawn.
					MyAdapter.ViewHolder holder = (MyAdapter.ViewHolder) view.getTag();
					item.isChecked = !item.isChecked;
					holder.mDelete.setSelected(item.isChecked);
					if(item.isChecked)
					{
						deletes.add(item);
					}else
					{
						deletes.remove(item);
					}
				}
			}
		});
		MyListener listener = new MyListener();
		this.text_search.setOnClickListener(listener);
		// The trash icon lives in the activity's layout, not in this fragment's view.
		ImageView mTrash = (ImageView) getActivity().findViewById(R.id.main_trash);
		mTrash.setOnClickListener(listener);
	}
	
	/**
	 * Binds ApplyListItem records to rows. Its own isDelete flag decides whether the tick marker
	 * is shown.
	 */
	private class MyAdapter extends BaseAdapter
	{
		private List<ApplyListItem> datas;
		private boolean isDelete;
		
		public MyAdapter() {
		}
		
		/**
		 * Swaps in the given list and leaves delete mode.
		 */
		public void refresh(List<ApplyListItem> datas)
		{
			this.datas = datas;
			isDelete = false;
			deletes.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Enters or leaves delete mode with no ticks carried over.
		 */
		public void refresh(boolean isDelete)
		{
			this.isDelete = isDelete;
			deletes.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// datas stays null until the first successful load, so the list is empty until then.
			return datas == null ? 0 : datas.size();
		}

		@Override
		public ApplyListItem getItem(int position) {
			return datas == null ? null : datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public String getApplyItemId(int position)
		{
			return datas == null ? null : datas.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_ask_history, parent, false);
				holder.mDelete = (TextView) convertView.findViewById(R.id.item_ask_history_delete);
				holder.item_ask_history_info = (TextView) convertView.findViewById(R.id.item_ask_history_info);
				holder.item_ask_history_content = (TextView) convertView.findViewById(R.id.item_ask_history_content);
				holder.item_ask_history_time = (TextView) convertView.findViewById(R.id.item_ask_history_time);
				holder.item_ask_history_icon = (RoundImageView) convertView.findViewById(R.id.item_ask_history_icon);
				holder.item_ask_history_star = (RatingBar) convertView.findViewById(R.id.item_ask_history_star);
				convertView.setTag(holder);
			}else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			ApplyListItem item = getItem(position);
			ImgUtil.displayUserIcon(item.snapshot, holder.item_ask_history_icon);
			// Outside delete mode each bound item is unticked, so old ticks do not come back the
			// next time delete mode starts.
			if(isDelete)
			{
				holder.mDelete.setSelected(item.isChecked);
				holder.mDelete.setVisibility(View.VISIBLE);
			}
			else
			{
				item.isChecked = false;
				holder.mDelete.setSelected(false);
				holder.mDelete.setVisibility(View.GONE);
			}
			EMMessage lastMessage = null;
			String msg = "";
			// The last message is read from the chat SDK only while logged in, from the
			// conversation keyed by the lower-cased user id.
			if (HXHelper.isLogin()) {
				EMConversation conversation = EMChatManager.getInstance()
						.getConversation(item.userHuanxinId.toLowerCase());
				lastMessage = conversation.getMessage(item.huanxinMessageId);
			}
			// The preview shows only messages newer than the consult start. For example, with
			// starttime 1000 and a message time of 900, the content stays empty. Text messages
			// show their body, images and voice show a fixed label, and other types show nothing.
			if (lastMessage != null
					&& lastMessage.getMsgTime() > item.starttime) {
				if (lastMessage.getType() == EMMessage.Type.TXT) {
					msg = ((TextMessageBody) lastMessage
							.getBody()).getMessage();
				} else if (lastMessage.getType() == EMMessage.Type.IMAGE) {
					msg = "[图片]";
				} else if (lastMessage.getType() == EMMessage.Type.VOICE) {
					msg = "[语音]";
				}
			}
			// Each row shows the rating from sumScore and the consult's end time.
			holder.item_ask_history_star.setRating(item.sumScore);
			holder.item_ask_history_info.setText(Html.fromHtml(item.getProfileInfo("|")));
			holder.item_ask_history_content.setText(msg);
			holder.item_ask_history_time.setText(Util.millisecond2String(item.endtime));
			return convertView;
		}
		
		private class ViewHolder
		{
			RoundImageView item_ask_history_icon;
			TextView item_ask_history_info;
			TextView item_ask_history_content;
			TextView item_ask_history_time;
			RatingBar item_ask_history_star;
			TextView mDelete;
		}
	}
	
	private class MyListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.main_trash:
				if(!isDelete)
				{
					isDelete = true;
					adapter.refresh(true);
				}else
				{
					if(deletes.isEmpty())
					{
						isDelete = false;
						adapter.refresh(false);
					}else
					{
						// The dialog is built once and reused; its callback reads deletes when
						// confirmed, so it always uses the current selection.
						if(dialogConfirm == null)
						{
							dialogConfirm = new DialogConfirm(getActivity(), new DialogConfirm.onConfirmClick() {
								
								@Override
								public void onClick() {
								    // ids of the selected records, comma separated
								    StringBuffer sb = new StringBuffer();
								    for(ApplyListItem item : deletes)
								    {
								    	sb.append(item.id).append(",");
								    }
								    // This drops the trailing comma. deletes is non-empty here, so
								    // for ids a and b, "a,b," becomes "a,b".
								    sb.delete(sb.length()-1, sb.length());
									postDelete(sb.toString());
								}
							},"删除选中历史预诊记录？");
						}
						dialogConfirm.show();
					}
				}
				break;
			case R.id.edit_search:
				Intent intent_search = new Intent(getActivity(), SearchActivity.class);
				startActivityForResult(intent_search, 101);
				break;
			}
		}
		
	}
	
	/**
	 * Posts the comma-separated ids for deletion.
	 */
	private void postDelete(String consultId)
	{
		activity.showPro();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorId", app.mUser.doctorId);
		params.put("consultId", consultId);
		HttpInterface.post(activity, HttpInterface.RequestMethod.consultOperate_updateConsultDeleteByDoctor, params, 
				new HttpResponseHandler(activity, HttpInterface.RequestMethod.consultOperate_updateConsultDeleteByDoctor.toString(), "操作失败") 
		{
			@Override
			public void onSuccessOk(JSONObject response) throws JSONException {
				super.onSuccessOk(response);
				// On success the fragment leaves delete mode and reloads from page 0. With
				// isLoadMore false, getdata shows its own progress dialog.
				isDelete = false;
				adapter.refresh(false);
				isLoadMore = false;
				page = 0;
				getdata();
			}
			
			public void onResult() {
				super.onResult();
				activity.hidePro();
			}
		});
	}

}
