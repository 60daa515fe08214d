// Stand-in for the receiver base class of Baidu push (not the real SDK): it takes the bind
// broadcast of the PushManager stand-in and hands its ids to onBind.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_BOUND.equals(intent.getAction())) {
			onBind(context, 0, intent.getStringExtra("appid"), intent.getStringExtra("userId"),
					intent.getStringExtra("channelId"));
		}
	}

	/** errorCode 0 is a successful bind. */
	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId);
}
