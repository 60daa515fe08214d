// Stand-in for the EaseMob chat SDK (not the real SDK): the SDK's entry point; init restores the
// last login (see EMChatManager) and counts the app's started screens, as notifications are only
// for when none shows.
package com.easemob.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class EMChat {
	private static final EMChat instance = new EMChat();
	Context context;
	boolean appInited;
	int startedScreens;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		appInited = false;
		startedScreens = 0;
		((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) {
				startedScreens++;
			}

			public void onActivityStopped(Activity activity) {
				startedScreens--;
			}

			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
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
