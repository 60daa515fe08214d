/*
 * Holds the fields HttpInterface.post serializes to JSON; the constructor sets the device id,
 * model and fixed channel, version, platform and user type, and post sets the rest before each
 * send.
 */
package com.peltavia.doctor.util;

import android.content.Context;
import android.os.Build;

import java.util.Map;

public class HttpRequest {
	public String deviceid;
	public String machineName;
	public String channel;
	public String clientVersion;
	public int userType;
	public String platform = "1";
	public String token;
	public String method;
	public String requestType;
	public Map<String, Object> params;

	public HttpRequest(Context context) {
		deviceid = Util.getImei(context);
		channel = "xiaomi";
		clientVersion = "1.0.0";
		machineName = Build.MODEL;
		userType = 2;
	}
}
