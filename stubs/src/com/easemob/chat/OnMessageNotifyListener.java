// Stand-in for the EaseMob chat SDK (not the real SDK): the app's texts for a chat notification.
package com.easemob.chat;

public interface OnMessageNotifyListener {
	String onNewMessageNotify(EMMessage message);

	String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messageNum);

	String onSetNotificationTitle(EMMessage message);

	int onSetSmallIcon(EMMessage message);
}
