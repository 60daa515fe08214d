/*
 * Posts JSON requests to one fixed endpoint through a shared AsyncHttpClient. post wraps a method
 * code and its params with the user's doctorId and token in a Request; postRL wraps them with the
 * device IMEI in a RequestLogin. Either object is serialized to JSON and sent unencrypted as the
 * "body" form field, unlike HttpInterface. The request objects and the RequestParams are static
 * and reused, so each call overwrites what the previous call set.
 */
package com.peltavia.doctor.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.MyApplication;
import com.peltavia.doctor.entity.Request;
import com.peltavia.doctor.entity.RequestLogin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

public class Http {
	private static final AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * Shared by post and postRL; each call replaces its "body" value.
	 */
	private static RequestParams param = new RequestParams();
	private static Request request;
	private static RequestLogin requestLogin;

	static {
		// Up to 3 retries with a 70000 ms timeout.
		httpClient.setMaxRetriesAndTimeout(3, 70000);  
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler response) {
		httpClient.get(url, params, response);
	}

	public static void post(Context context, String method, Map<String, Object> params, AsyncHttpResponseHandler responseHandler) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		// Created on the first call; later calls overwrite every field, so a changed login is
		// picked up. The doctorId goes into udid.
		if (request == null) {
			request = new Request(app.mUser.doctorId, app.mUser.token, method, params);
		} else {
			request.udid = app.mUser.doctorId;
			request.token = app.mUser.token;
			request.method = method;
			request.params = params;
		}
		param.put("body", JSON.toJSONString(request));
		Util.e("=============================post=========================");
		httpClient.post("http://api.example/adapter/api/requestEncrypt", param, responseHandler);
		Util.e("http://api.example/adapter/api/requestEncrypt");
	}
	
	public static void postRL(Context context, String method, Map<String, Object> params, JsonHttpResponseHandler responseHandler) {
		// The IMEI is read only when this is first created; later calls keep it and change only
		// method and params.
		if (requestLogin == null) {
			String imei = Util.getImei(context);
			requestLogin = new RequestLogin("", imei, method, params);
		} else {
			requestLogin.method = method;
			requestLogin.params = params;
		}
		param.put("body", JSON.toJSONString(requestLogin));
		Util.e("=============================post=========================");
		httpClient.post("http://api.example/adapter/api/requestEncrypt", param, responseHandler);
		Util.e("http://api.example/adapter/api/requestEncrypt");
	}
	
	/**
	 * String method codes passed as the method argument of post and postRL.
	 */
	public static class RequestCode {
		public static final String REGISTER = "116";
		public static final String LOGIN = "117";
		public static final String BIND_PUSH = "119";
		public static final String COMMIT_INFO = "285";
		public static final String GET_DEPARTMENT = "241";
		public static final String GET_CITY = "251";
		public static final String GET_HOSPITAL = "269";
		public static final String GET_SPECIALITY = "268";

		public static final String A_ACCEPT_CONSULT = "120";
		public static final String A_DENY_CONSULT = "121";
		public static final String A_APPLY_DENY = "2002";
		public static final String A_GET_HISTORY = "2003";
		public static final String A_GET_APPLY = "2004";
		public static final String A_GET_ING = "2005";

		public static final String A_ADD_FREE_DIAGNOSIS = "2014";
		public static final String A_GET_APPLY_INFO = "2013";
		public static final String A_DELETE_FREE_DIAGNOSIS = "2015";
		public static final String A_UPDATE_FREE_DIAGNOSIS = "2016";
		public static final String A_GET_FREE_DIAGNOSIS = "2017";
		public static final String A_END_CHAT = "2023";
	}
}
