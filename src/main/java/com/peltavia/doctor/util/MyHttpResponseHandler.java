/*
 * Handles JSON responses the library has already parsed, with no decryption, dispatching on the
 * lowercase "errorcode" key. onResult runs first. Then 10001 opens LoginActivity, 0 calls
 * onSuccessOk, and any other code calls onFail and, when failAlert is set, toasts the response's
 * "entity" string. Unlike HttpResponseHandler, context is not checked for null.
 */
package com.peltavia.doctor.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.peltavia.doctor.LoginActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHttpResponseHandler extends JsonHttpResponseHandler {
	private Context context;
	private String requestCode;
	private String failAlert;

	public MyHttpResponseHandler(Context context, String requestCode) {
		super("utf-8");
		this.context = context;
		this.requestCode = requestCode;
	}

	public MyHttpResponseHandler(Context context, String requestCode, String failAlert) {
		super("utf-8");
		this.failAlert = failAlert;
		this.context = context;
		this.requestCode = requestCode;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		super.onSuccess(statusCode, headers, response);
		// Runs before the body is examined, so subclasses see onResult ahead of onSuccessOk or
		// onFail.
		onResult();
		if (response == null) {
			showFail();
		} else {
			Util.e(requestCode + "：" + response.toString());
			try {
				int errorcode = response.getInt("errorcode");
				if (errorcode == 10001) {
					context.startActivity(new Intent(context, LoginActivity.class));
					Toast.makeText(context, "您的账号已失效，请重新登录", Toast.LENGTH_SHORT).show();
				} else if (errorcode == 0) {
					onSuccessOk(response);
				} else {
					onFail(errorcode);
					if (!TextUtils.isEmpty(failAlert)) {
						Toast.makeText(context, response.getString("entity"), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				Util.printStackTrace(e);
				showFail();
			}
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		super.onFailure(statusCode, headers, responseString, throwable);
		Util.e(requestCode + "：" + "onFailure");
		onResult();
		if (!TextUtils.isEmpty(failAlert)) {
			Toast.makeText(context, failAlert + "，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/** A failure with no response body, such as a timeout, or with a JSON object one comes here. */
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		// The String cast picks the four-argument String overload, so this call does not recurse
		// into itself.
		onFailure(statusCode, headers, (String) null, throwable);
	}

	public void onResult() {
	}

	public void onSuccessOk(JSONObject response) throws JSONException {
	}

	public void onSuccess(JSONObject response, int errorcode) {
	}

	public void onFail(int errorcode) {
	}

	/**
	 * Shows failAlert unchanged, without the network hint that onFailure adds.
	 */
	private void showFail() {
		if (!TextUtils.isEmpty(failAlert)) {
			Toast.makeText(context, failAlert, Toast.LENGTH_SHORT).show();
		}
	}
}
