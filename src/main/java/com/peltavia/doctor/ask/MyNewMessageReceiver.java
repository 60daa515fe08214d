/*
 * Handles the chat SDK's new-message broadcast by looking up the full message by the id it
 * carries. Incoming text messages are forwarded as a local broadcast with the sender, text and
 * message type. Outgoing messages are only logged, and other incoming types are ignored.
 */
package com.peltavia.doctor.ask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.peltavia.doctor.util.Util;

public class MyNewMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String msgId = intent.getStringExtra("msgid");
		// 根据消息id获取完整消息对象
		EMMessage message = EMChatManager.getInstance().getMessage(msgId);
		
		if(message.direct.equals(EMMessage.Direct.RECEIVE)){
			Util.e("doctor-接收到环信消息-" + message.getType());
			switch (message.getType()) {
			case TXT:
				TextMessageBody body = (TextMessageBody) message.getBody();
				Util.e("TXT-" + message.getFrom() + ":" + body.getMessage());
				// Only receivers registered locally for this action get the forwarded message.
				Intent testIntent = new Intent("test_chat_activity_message_receiver");
				testIntent.putExtra("msgFrom", message.getFrom());
				testIntent.putExtra("message", body.getMessage());
				testIntent.putExtra("msgType", message.getType());
				LocalBroadcastManager.getInstance(context).sendBroadcast(testIntent);
				break;
			default:
				break;
			}
		}else if(message.direct.equals(EMMessage.Direct.SEND)){
			Util.e("发送环信消息");
		}
	}
}
