package com.peltavia.doctor.ask.askhx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.peltavia.doctor.util.DataUtil;
import com.peltavia.doctor.util.Util;

public class MyNewMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String msgId = intent.getStringExtra("msgid");
		EMMessage message =  EMChatManager.getInstance().getMessage(msgId);
		
		if(message.direct.equals(EMMessage.Direct.RECEIVE)){
			Util.e("doctor-接收到环信消息-" + message.getType());
			/****播放提示音****/
			DataUtil.startNotification();
			// Forwards the same intent within this app under a fixed action before the type switch,
			// so listeners hear of every received message, whatever its type.
			intent.setAction(Util.Action.APPLY_ASK_NEW_MESSAGE);
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
			switch (message.getType()) {  
            case TXT:  
                // 处理文字消息  
            	TextMessageBody txtBody = (TextMessageBody) message.getBody();
            	Util.e("TXT-" + message.getFrom() + ":" + txtBody.getMessage());
                break;  
                
            default:  
            	break;
            }  
		}else if(message.direct.equals(EMMessage.Direct.SEND)){
			Util.e("doctor-发送环信消息");
		}
	}
}
