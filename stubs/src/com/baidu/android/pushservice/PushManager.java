// Stand-in for Baidu push's PushManager (not the real SDK): no push server is reached. startWork
// plays the push service's bind: it makes this app's ids on this device, the same on every start,
// and hands them to the app's PushServiceReceiver by a broadcast to the app's own package.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	static final String ACTION_BOUND = "com.baidu.android.pushservice.standin.BOUND";

	public static void startWork(Context context, int loginType, String apiKey) {
		// the device's channel is made once and kept, as the service keeps it across starts
		SharedPreferences device = context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
		String channelId = device.getString("channelId", null);
		if (channelId == null) {
			channelId = Long.toString(UUID.randomUUID().getMostSignificantBits() >>> 1);
			device.edit().putString("channelId", channelId).commit();
		}
		Intent bound = new Intent(ACTION_BOUND).setPackage(context.getPackageName());
		bound.putExtra("appid", id(apiKey));
		bound.putExtra("userId", id(context.getPackageName() + "@" + channelId));
		bound.putExtra("channelId", channelId);
		context.sendBroadcast(bound);
	}

	private static String id(String name) {
		return UUID.nameUUIDFromBytes(name.getBytes()).toString().replace("-", "");
	}
}
