/*
 * Request envelope pairing a device udid and session token with a method name and its parameter
 * map, the map kept by reference.
 */
package com.peltavia.doctor.entity;

import java.util.Map;

public class Request {
	public String udid;
	public String token;
	public String method;
	public Map<String, Object> params;
	
	public Request(String udid, String token, String method, Map<String, Object> params) {
		super();
		this.udid = udid;
		this.token = token;
		this.method = method;
		this.params = params;
	}
}
