/*
 * Shows the logged-in doctor two lists of consultations: pending applications (consultStatus 1)
 * and ongoing chats (consultStatus 2). Each list is loaded once over HTTP when the activity is
 * created, then kept current by two broadcast receivers registered on the host activity. Accepting
 * or denying a pending item posts to the server; an accepted item moves to the top of the chat
 * list and ChatActivity opens. A toggle stored in SharedPreferences under "isReceiveConsult"
 * decides whether new applications are added and which empty-state view shows. initView must run
 * first because it sets the activity, app, views and adapters that every later method uses.
 */
package com.peltavia.doctor.ask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.peltavia.doctor.LoginActivity;
import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.MyApplication;
import com.peltavia.doctor.R;
import com.peltavia.doctor.ask.ApplyDetailDialog.ApplyDatasChangedListener;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpInterface.RequestMethod;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.FullListView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AskFragment extends Fragment {
	/**
	 * Both lists use the same ApplyAdapter type: adapterApply holds pending applications and
	 * adapterChat holds ongoing chats.
	 */
	private ApplyAdapter adapterApply;
	private ApplyAdapter adapterChat;
	private TextView mCheck;
	private MainActivity activity;
	private MyApplication app;
	private EMChatManager chatManager;
	private SharedPreferences preferences;
	/**
	 * 1 means new consultations are being received and 0 means they are not; the value is loaded
	 * from preferences in initView and flipped by mCheck.
	 */
	private int isReceiveConsult = 0;
	/**
	 * True only between onResume and onPause; NewChatMessageReceiver refreshes rows only while
	 * this is set.
	 */
	private boolean isShow = false;
	/**
	 * Skips the refresh on the first onResume, since onActivityCreated has just started loading
	 * both lists.
	 */
	private boolean isFirst=true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ask, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView has to run before the receivers and requests, because they dereference
		// activity, app and the adapters that it assigns.
		initView();
		initReceiver();
		getIng();
		getApply();
	}

	@Override
	public void onResume() {
		super.onResume();
		isShow=true;
		if(isFirst){
			isFirst=false;
		}else{
			// Broadcasts that arrive while paused are ignored because isShow is false, so the chat
			// rows are redrawn on return.
			adapterChat.notifyDataSetChanged();
		}
	}

	/**
	 * 控制申请列表空状态的展示或隐藏
	 * 
	 * @param size
	 */
	private void showApplyBtn(int size) {

		// At most one empty view is visible at a time: mNoApply when receiving is on and mGray
		// when it is off. For example, with receiving off and size 0, mGray shows; with receiving
		// on and size 3, both are hidden.
		if (isReceiveConsult == 1) {
			mGray.setVisibility(View.GONE);
			if (size > 0) {
				mNoApply.setVisibility(View.GONE);
			} else {
				mNoApply.setVisibility(View.VISIBLE);
			}
		} else {
			mNoApply.setVisibility(View.GONE);
			if (size > 0) {
				mGray.setVisibility(View.GONE);
			} else {
				mGray.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * 初始化提问
	 */
	private void getApply() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("doctorId", app.mUser.doctorId);
		// Status 1 fills the pending list, while getIng asks for status 2 for the chat list.
		param.put("consultStatus", 1);
		param.put("firstResult", 0);
		// Only the first page of 15 is requested, and this fragment never asks for further pages.
		param.put("maxResults", 15);
		HttpInterface.post(activity, RequestMethod.consultQuery_findConsultByDoctor, param,
				new HttpResponseHandler(activity, RequestMethod.consultQuery_findConsultByDoctor.toString()) {
					@Override
					public void onSuccessOk(JSONObject response) throws JSONException {
						super.onSuccessOk(response);
						String entity = response.getString("value");
						// When "value" is empty, the adapter and the empty views keep their
						// current state; an empty JSON array still reaches showApplyBtn with size
						// 0.
						if (!TextUtils.isEmpty(entity)) {
							List<ApplyListItem> items = JSON.parseArray(entity, ApplyListItem.class);
							adapterApply.refresh(items);
							showApplyBtn(items == null ? 0 : items.size());
						}
					}

					@Override
					public void onResult() {
						super.onResult();
					}
				});
	}

	/**
	 * 初始化聊天
	 */
	private void getIng() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("doctorId", app.mUser.doctorId);
		// Same endpoint and paging as getApply, but status 2 selects the ongoing chats.
		param.put("consultStatus", 2);
		param.put("firstResult", 0);
		param.put("maxResults", 15);
		HttpInterface.post(activity, RequestMethod.consultQuery_findConsultByDoctor, param,
				new HttpResponseHandler(activity, RequestMethod.consultQuery_findConsultByDoctor.toString()) {
					@Override
					public void onSuccessOk(JSONObject response) throws JSONException {
						super.onSuccessOk(response);
						String entity = response.getString("value");
						if (!TextUtils.isEmpty(entity)) {
							List<ApplyListItem> items = JSON.parseArray(entity, ApplyListItem.class);
							adapterChat.refresh(items);
							// The no-chat view follows the list returned by the server, shown only
							// when that list is null or empty.
							if(items == null || items.isEmpty()){
								mNoIng.setVisibility(View.VISIBLE);
							}else{
								mNoIng.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	/**
	 * These are the three empty-state views: mGray and mNoApply belong to the pending list and
	 * mNoIng to the chat list.
	 */
	private View mGray, mNoApply, mNoIng;

	/**
	 * 初始化控件
	 */
	private void initView() {
		View view = getView();
		chatManager = EMChatManager.getInstance();
		activity = (MainActivity) getActivity();
		app = (MyApplication) activity.getApplicationContext();
		mNoApply = view.findViewById(R.id.ask_apply_noApply);
		mNoIng = view.findViewById(R.id.ask_noIng);
		mGray = view.findViewById(R.id.ask_gray);
		FullListView mApply = (FullListView) view.findViewById(R.id.ask_apply);
		adapterApply = new ApplyAdapter(getActivity());
		mApply.setAdapter(adapterApply);
		FullListView mIng = (FullListView) view.findViewById(R.id.ask_ing);
		adapterChat = new ApplyAdapter(getActivity());
		mIng.setAdapter(adapterChat);
		mCheck = (TextView) view.findViewById(R.id.ask_check);
		preferences = activity.getSharedPreferences(Util.PreferencesConstant.USER, Context.MODE_PRIVATE);
		// Defaults to 0 (not receiving) when no value has been saved yet.
		isReceiveConsult = preferences.getInt("isReceiveConsult", 0);
		mCheck.setSelected(isReceiveConsult == 1);
		// Sets the empty state to match the loaded toggle before getApply returns its real count.
		showApplyBtn(0);// 初始隐藏状态
		mApply.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is kept in a field so that acceptOrDeny's onResult can dismiss it
				// when the request ends.
				dialog = new ApplyDetailDialog(activity, adapterApply.getItem(position), position);
				dialog.show();
				dialog.setOnApplyDatasChangedListener(new ApplyDatasChangedListener() {

					@Override
					public void datasChanged(int isAccept, int position, String id) {
						Util.e("yih", "dialog.setOnApplyDatasChangedListener");
						acceptOrDeny(isAccept, position, id);
					}
				});
			}
		});

		// Rows can also trigger accept or deny directly, through the same acceptOrDeny path the
		// dialog uses.
		adapterApply.setOnApplyDatasChangedListener(new ApplyDatasChangedListener() {

			@Override
			public void datasChanged(int isAccept, int position, String id) {
				Util.e("yih", "adapterApply.setOnApplyDatasChangedListener");
				acceptOrDeny(isAccept, position, id);
			}
		});
		mIng.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ApplyListItem item = adapterChat.getItem(position);
				toChat(item);
			}
		});

		mCheck.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This flips between 0 and 1: (0+1)%2 gives 1 and (1+1)%2 gives 0.
				isReceiveConsult = (isReceiveConsult + 1) % 2;
				showApplyBtn(adapterApply.getCount());
				mCheck.setSelected(isReceiveConsult == 1);
				// The new state is shown and saved locally before the server is told, so it stays
				// changed even if checkState then fails or redirects to login.
				preferences.edit().putInt("isReceiveConsult", isReceiveConsult).apply();
				checkState();
				Util.e("yih", "isReceiveConsult = " + isReceiveConsult);
			}
		});
	}

	private ApplyDetailDialog dialog;

	/**
	 * 跳转聊天页面
	 * 
	 * @param item
	 */
	private void toChat(ApplyListItem item) {
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra("consultId", item.id);
		// item.profile is dereferenced below, so each chat item needs a non-null profile.
		intent.putExtra("icon", item.snapshot);
		intent.putExtra("userHuanxinId", item.userHuanxinId);
		intent.putExtra("patinetName", item.patinetName);
		intent.putExtra("starttime", item.starttime);
		intent.putExtra("info", item.getProfileInfo("|"));
		intent.putExtra("remark", item.profile.remark);
		intent.putExtra("sex", item.profile.sex);
		activity.startActivity(intent);

	}

	/**
	 * 控制对诊状态请求接口
	 */
	private void checkState() {
		// With no token, the user is sent to the login screen and no request is made, although the
		// toggle has already been changed locally.
		if (TextUtils.isEmpty(app.mUser.token)) {// 未登录时
			startActivity(new Intent(activity, LoginActivity.class));
			activity.toast("登录后才可以继续哦");
		} else {
			/** 网络请求 */
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("doctorId", app.mUser.doctorId);
			params.put("isReceiveConsult", isReceiveConsult);
			HttpInterface.post(activity, RequestMethod.consultOperate_updateDoctorIsReceive, params,
					new HttpResponseHandler(activity,
							RequestMethod.consultOperate_updateDoctorIsReceive.toString()) {
						@Override
						public void onSuccessOk(JSONObject response) throws JSONException {
							super.onSuccessOk(response);
							Util.e("isReceiveConsult = " + isReceiveConsult);
							// Switching receiving on reloads the pending list; switching it off
							// leaves the current items in place.
							if (isReceiveConsult == 1) {
    							getApply();
    						}
						}

					});
		}
	}

	/**
	 * 接受拒绝接口
	 * 
	 * @param isAccept
	 * @param position
	 * @param consultId
	 */
	private void acceptOrDeny(int isAccept, int position, String consultId) {
		// The progress indicator shown here is hidden in onResult, which runs for this request
		// however it ends.
		activity.showPro();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("isAccept", isAccept);
		param.put("consultId", consultId);
		param.put("doctorId", app.mUser.doctorId);
		HttpInterface.post(activity, RequestMethod.consultOperate_updateConsultIsAccept, param,
				new HttpResponseHandler(activity, RequestMethod.consultOperate_updateConsultIsAccept.toString(),
						"操作失败") {

					@Override
					public void onSuccessOk(JSONObject response) throws JSONException {
						super.onSuccessOk(response);
						// The item is removed by the position captured at click time, so the
						// pending list must not change between the click and this response.
						ApplyListItem removeItem = adapterApply.removeItem(position);
						showApplyBtn(adapterApply.getCount());
						if (isAccept == 1) {
							// An accepted consultation takes the current local time as its start
							// time before it is passed to ChatActivity and the chat list.
							removeItem.starttime = new Date().getTime();
							Intent intent = new Intent(activity, ChatActivity.class);
    						intent.putExtra("consultId", consultId);
    						intent.putExtra("icon", removeItem.snapshot);
    						intent.putExtra("userHuanxinId", removeItem.userHuanxinId);
    						intent.putExtra("patinetName", removeItem.patinetName);
    						intent.putExtra("starttime", removeItem.starttime);
    						intent.putExtra("info", removeItem.getProfileInfo("|"));
    						intent.putExtra("remark", removeItem.profile.remark);
    						intent.putExtra("sex", removeItem.profile.sex);
    						activity.startActivity(intent);
    						// The chat list is about to get its first item, so its empty view is
    						// hidden.
    						if(adapterChat.getCount()==0){
    							mNoIng.setVisibility(View.GONE);
    						}
							// The item is marked as accepted before it is moved to the top of the
							// chat list.
							removeItem.accept = 1;
							adapterChat.addItemTop(removeItem);
						}
					}

					@Override
					public void onResult() {
						super.onResult();
						activity.hidePro();
						// This also closes the detail dialog when the accept or deny came from it,
						// once the request has finished.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * 接收广播
	 */
	private NewApplyBroadcastReceiver msgReceiver;
	private NewChatMessageReceiver chatReceiver;

	private void initReceiver() {
		// The null checks stop a second registration if initReceiver runs again while the
		// receivers still exist.
		if (msgReceiver == null) {
			msgReceiver = new NewApplyBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			// The suffixes 1, 4, 5, 6 and 7 each map to one branch in
			// NewApplyBroadcastReceiver.onReceive.
			intentFilter.addAction(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 1);
			intentFilter.addAction(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 4);
			intentFilter.addAction(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 5);
			intentFilter.addAction(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 6);
			intentFilter.addAction(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 7);
			// Priority 3 orders this receiver among others for ordered broadcasts, and onReceive
			// ends with abortBroadcast.
			intentFilter.setPriority(3);
			activity.registerReceiver(msgReceiver, intentFilter);
		}
		if (chatReceiver == null) {
			chatReceiver = new NewChatMessageReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Util.Action.APPLY_ASK_NEW_MESSAGE);
			intentFilter.setPriority(3);
			activity.registerReceiver(chatReceiver, intentFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isShow=false;
	}
	@Override
	public void onDestroy() {
		// Each receiver registered in initReceiver is unregistered here on the same activity.
		if (chatReceiver != null) {
			activity.unregisterReceiver(chatReceiver);
		}
		if (msgReceiver != null) {
			activity.unregisterReceiver(msgReceiver);
		}
		super.onDestroy();
	}

	/**
	 * 新申请受理广播
	 */
	private class NewApplyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Util.e("yih", "AskFragment 透传接收 Action-" + intent.getAction());
			EMMessage message = intent.getParcelableExtra("message");
			// Suffix 1 or 5 adds a new pending application, but only while receiving is on;
			// otherwise the action matches no branch and nothing changes.
			if (isReceiveConsult == 1 && (intent.getAction().equals(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 1)
					|| intent.getAction().equals(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 5))) {
				// If any attribute is missing or fails to parse, the exception is logged and the
				// item is dropped without changing the list.
				try {
					ApplyListItem item = new ApplyListItem();
					item.id = message.getStringAttribute("id");
					item.doctorId = message.getStringAttribute("doctorId");
					item.doctorName = message.getStringAttribute("doctorName");
					item.amount = message.getIntAttribute("amount");
					item.accept = message.getIntAttribute("accept");
					item.createtime = Long.parseLong(message.getStringAttribute("createtime"));
					item.snapshot = message.getStringAttribute("snapshot");
					item.userHuanxinId = message.getStringAttribute("userHuanxinId");
					JSONObject json = message.getJSONObjectAttribute("profile");
					item.profile.sex = json.getInt("sex");
					item.profile.age = json.getInt("age");
					item.profile.remark = json.getString("remark");
					item.profile.name = json.getString("name");
					adapterApply.addItem(item);
					showApplyBtn(adapterApply.getCount());
				} catch (EaseMobException e) {
					Util.e("EaseMobException = " + e.getMessage());
				} catch (Exception e) {
					Util.e("Exception = " + e.getMessage());
				}
			} else if (intent.getAction().equals(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 6)) {
				try {
					ApplyListItem item = new ApplyListItem();
					item.id = message.getStringAttribute("id");
					item.doctorId = message.getStringAttribute("doctorId");
					item.doctorName = message.getStringAttribute("doctorName");
					item.amount = message.getIntAttribute("amount");
					item.accept = message.getIntAttribute("accept");
					item.createtime = Long.parseLong(message.getStringAttribute("createtime"));
					// Unlike a new application, a chat item also carries starttime, and it is
					// added no matter what the toggle is set to.
					item.starttime = Long.parseLong(message.getStringAttribute("starttime"));
					item.snapshot = message.getStringAttribute("snapshot");
					item.userHuanxinId = message.getStringAttribute("userHuanxinId");
					JSONObject json = message.getJSONObjectAttribute("profile");
					item.profile.sex = json.getInt("sex");
					item.profile.age = json.getInt("age");
					item.profile.remark = json.getString("remark");
					item.profile.name = json.getString("name");
					adapterChat.addItem(item);
					mNoIng.setVisibility(View.GONE);
				} catch (EaseMobException e) {
					Util.e("EaseMobException = " + e.getMessage());
				} catch (Exception e) {
					Util.e("Exception = " + e.getMessage());
				}

			} else if (intent.getAction().equals(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 4)) {
				String consultId = intent.getStringExtra("consultId");
				if (!TextUtils.isEmpty(consultId)) {
					adapterChat.removeItem(consultId);
					if(adapterChat.getCount()==0){
						mNoIng.setVisibility(View.VISIBLE);
					}
				}
			} else if (intent.getAction().equals(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 7)) {
				String consultId = null;
				try {
					consultId = message.getStringAttribute("id");

				} catch (EaseMobException e) {
					Util.e("EaseMobException = " + e.getMessage());
				}
				if (!TextUtils.isEmpty(consultId)) {
					adapterApply.removeItem(consultId);
					showApplyBtn(adapterApply.getCount());
				}
			}
			// This is reached on every path, including ignored actions, so an ordered broadcast
			// never gets past this receiver.
			abortBroadcast();
		}
	}

	/**
	 * 新聊天消息广播
	 */
	private class NewChatMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The chat rows are redrawn only while the fragment is visible; onResume covers
			// anything missed while it was not.
			if (Util.Action.APPLY_ASK_NEW_MESSAGE.equals(intent.getAction()) && isShow) {
				adapterChat.notifyDataSetChanged();
			}
		}
	}
}
