/*
 * Login request envelope: device udid and IMEI, a method name and its parameter map, all assigned
 * exactly as given.
 */
package com.peltavia.doctor.entity;

import java.util.Map;

public class RequestLogin {
	public String udid;
	public String imei;
	public String method;
	public Map<String, Object> params;
	
	public RequestLogin(String udid, String imei, String method, Map<String, Object> params) {
		super();
		this.udid = udid;
		this.imei = imei;
		this.method = method;
		this.params = params;
	}
}
