package com.peltavia.doctor.ask.askhx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMMessage;
import com.peltavia.doctor.util.DataUtil;
import com.peltavia.doctor.util.Util;

public class MyCmdMessageReceiver extends BroadcastReceiver {

  
		@Override
		public void onReceive(Context context, Intent intent) {
			EMMessage message = intent.getParcelableExtra("message");
			
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			String action = cmdMsgBody.action;
			Util.e("hx_cmd", "透传- action = " + action);

			/****播放提示音****/
			DataUtil.startNotification();
			// Re-broadcasts the same intent within this app, its action suffixed with the command's
			// action, so a receiver can listen for just one command.
			intent.setAction(Util.Action.CMD_NEW_MESSAGE_ACTION_ + action);
			intent.setPackage(context.getPackageName());
			context.sendOrderedBroadcast(intent, null);
			
		}
}
