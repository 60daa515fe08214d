// Plain stand-in for Baidu push's PushManager (not the real SDK): no push service runs here, so
// starting it only records that the app asked for it.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i("PushManager", "startWork " + context.getPackageName() + " " + loginType);
	}
}
