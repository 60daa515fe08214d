/*
 * Shows ApplyListItem rows, each with an avatar, a profile line, text and a time, plus either
 * accept/deny buttons or an unread badge. Rows with accept 0 are pending: they show the remark and
 * creation time, and their buttons send action 1 or 2 with the position and item id to the
 * listener. Other rows show the latest chat message and unread count when logged in, if that
 * message is newer than starttime. The adapter holds the list it is given, so adds and removes
 * change the caller's list.
 */
package com.peltavia.doctor.ask;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HXHelper;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.RoundImageView;

import java.util.List;

public class ApplyAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private List<ApplyListItem> datas;
	private ApplyDetailDialog.ApplyDatasChangedListener listener;
	private Context context;
	private EMConversation conversation;
	
	public void setOnApplyDatasChangedListener(ApplyDetailDialog.ApplyDatasChangedListener listener){
		this.listener = listener;
	}
	
	/**
	 * Leaves datas null, so the list shows empty until refresh is called.
	 */
	public ApplyAdapter(AskFragment fragment)
	{
		context = fragment.getActivity();
		inflater = LayoutInflater.from(context);
	}

	public ApplyAdapter(Context context)
	{
		this.context = context;
		datas = null;
		inflater = LayoutInflater.from(context);
	}

	public ApplyAdapter(Context context, List<ApplyListItem> datas)
	{
		super();
		this.context = context;
		this.datas = datas;
		inflater = LayoutInflater.from(context);
	}

	public void refresh(List<ApplyListItem> datas)
	{
		this.datas = datas;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty, and getItem and the id getters then return null.
		return datas == null ? 0 : datas.size();
	}

	@Override
	public ApplyListItem getItem(int position)
	{
		return datas == null ? null : datas.get(position);
	}

	/**
	 * Does nothing while no list is set.
	 */
	public void addItemTop(ApplyListItem detail){
		if (datas!=null) {
			datas.add(0, detail);
			this.notifyDataSetChanged();
		}
	}
	
	public String getApplyItemId(int position){
		return datas == null ? null : datas.get(position).id;
	}
	
	public String getUserHuanxinId(int position){
		return datas == null ? null : datas.get(position).userHuanxinId;
	}
	
	public ApplyListItem removeItem(int position){
		ApplyListItem result = datas == null ? null : datas.remove(position);
		notifyDataSetChanged();
		return result;
	}
	
	public void removeItem(String consultId){
		// Removes only the first matching id. The loop must stop right after removing, because
		// continuing a for-each over a list changed inside it throws
		// ConcurrentModificationException.
		for (ApplyListItem item : datas)
		{
			if (consultId.equals(item.id)) {
				datas.remove(item);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	public void addItem(ApplyListItem item){
		datas.add(0, item);
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position)
	{
		// The position serves as the row id, so ids shift after inserts and removals.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Rows are recycled through the ViewHolder tag, so every visibility and listener below is
		// set again on each bind.
		if (convertView==null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_ask_apply, parent,false);
			holder.mIcon = (RoundImageView) convertView.findViewById(R.id.item_ask_apply_icon);
			holder.mContent = (TextView) convertView.findViewById(R.id.item_ask_apply_content);
			holder.mUserinfo = (TextView) convertView.findViewById(R.id.item_ask_apply_info);
			holder.mTime = (TextView) convertView.findViewById(R.id.item_ask_apply_time);
			holder.mVoice = (TextView) convertView.findViewById(R.id.item_ask_apply_voice);
			holder.mAccept = (TextView) convertView.findViewById(R.id.item_ask_apply_accept);
			holder.mDeny = (TextView) convertView.findViewById(R.id.item_ask_apply_deny);
			holder.mMsgNum = (TextView) convertView.findViewById(R.id.item_ask_msg_num);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		ApplyListItem item = getItem(position);
		ImgUtil.displayUserIcon(item.snapshot, holder.mIcon);
		holder.mUserinfo.setText(Html.fromHtml(item.getProfileInfo("<font color='#c3c3c3'>|</font>")));
		// 最新消息内容
		EMMessage lastMessage = null;
		// 未读消息数
		int unreadCount = 0;
		// 问诊的最新消息体
		String msgBody = "";
		long msgTime = item.starttime;
		if (HXHelper.isLogin()) {
			// The lookup uses the lowercased user id. The shared conversation field is overwritten
			// for each row bound.
			conversation = EMChatManager.getInstance().getConversation(item.userHuanxinId.toLowerCase());
			// 获取最新的一条消息
			lastMessage = conversation.getLastMessage();
			// 未读信息数目
			unreadCount = conversation.getUnreadMsgCount();
		}
		// 最新消息晚于问诊开始时间时，显示该消息及其时间
		if (lastMessage!=null&&lastMessage.getMsgTime()>item.starttime) {
			// For example, with starttime 1000 and a text message at 1500, the row shows that text
			// and time 1500. An image shows "[图片]" and any other type "[语音]".
			if (lastMessage.getType()==EMMessage.Type.TXT) {
				msgBody = ((TextMessageBody)lastMessage.getBody()).getMessage();
			}else if(lastMessage.getType()==EMMessage.Type.IMAGE){
				msgBody = "[图片]";
			}else{
				msgBody = "[语音]";
			}
			msgTime = lastMessage.getMsgTime();
		}else{
			msgBody = "您已同意患者的申请，快开始聊天吧。";
		}
		// Pending rows replace the chosen text with the patient's remark.
		if (item.accept==0) {
			msgBody = item.profile.remark;
			holder.mMsgNum.setVisibility(View.GONE);
			holder.mTime.setText(Util.millisecond2String(item.createtime, "HH:mm"));
			holder.mAccept.setVisibility(View.VISIBLE);
			holder.mDeny.setVisibility(View.VISIBLE);
			View.OnClickListener onClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener!=null) {
						// The clicked view decides the action: 1 for accept and 2 otherwise. The
						// position is the one captured at this bind.
						listener.datasChanged(v.getId()==R.id.item_ask_apply_accept?1:2, position,getApplyItemId(position));
					}
				}
			};
			holder.mAccept.setOnClickListener(onClickListener);
			holder.mDeny.setOnClickListener(onClickListener);
		}else{
			holder.mTime.setText(Util.millisecond2String(msgTime));
			holder.mAccept.setVisibility(View.GONE);
			holder.mDeny.setVisibility(View.GONE);
			if (unreadCount>0) {
				holder.mMsgNum.setVisibility(View.VISIBLE);
				holder.mMsgNum.setText(String.valueOf(unreadCount));
			}else{
				holder.mMsgNum.setVisibility(View.GONE);
			}
		}
		holder.mContent.setText(msgBody);
		return convertView;
	}

	private class ViewHolder{
		RoundImageView mIcon;
		TextView mContent,mVoice,mUserinfo,mTime,mAccept,mDeny,mMsgNum;
	}
	
}
