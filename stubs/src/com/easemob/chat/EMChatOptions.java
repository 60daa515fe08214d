// Stand-in for the EaseMob chat SDK (not the real SDK): the notification settings the app gives it.
package com.easemob.chat;

public class EMChatOptions {
	OnMessageNotifyListener notifyListener;
	OnNotificationClickListener clickListener;
	boolean soundAndVibrate = true;

	public void setNotifyText(OnMessageNotifyListener listener) {
		notifyListener = listener;
	}

	public void setOnNotificationClickListener(OnNotificationClickListener listener) {
		clickListener = listener;
	}

	public void setNotifyBySoundAndVibrate(boolean on) {
		soundAndVibrate = on;
	}
}
