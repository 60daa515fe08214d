// Stand-in for the EaseMob chat SDK (not the real SDK): the SDK's entry point; init restores the
// last login (see EMChatManager).
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();
	Context context;
	boolean appInited;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		appInited = false;
		EMChatManager.getInstance().init(this.context);
	}

	public void setDebugMode(boolean debug) {
	}

	public boolean isLoggedIn() {
		return EMChatManager.getInstance().user != null;
	}

	/** 应用已准备好接收广播 */
	public void setAppInited() {
		appInited = true;
		EMChatManager.getInstance().sendPendingBroadcasts();
	}
}
