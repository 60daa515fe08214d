/*
 * Handles text responses to HttpInterface posts: it decrypts the body with HttpInterface.KEY,
 * parses it as JSON and dispatches on errorCode. Subclasses override onSuccessOk, onFail and
 * onResult. onResult runs once per response: after the handling on success, but before onFail on a
 * network failure. errorCode 1008 opens LoginActivity and 1007 shows a ban message; a failAlert
 * set in the constructor enables the failure toasts.
 */
package com.peltavia.doctor.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.peltavia.doctor.LoginActivity;
import com.peltavia.doctor.MyApplication;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseHandler extends TextHttpResponseHandler {
	private Context context;
	private String requestCode;
	private String failAlert;
	private MyApplication app;

	public HttpResponseHandler(Context context, String requestCode) {
		super("utf-8");
		this.context = context;
		this.requestCode = requestCode;
		this.app = (MyApplication) context.getApplicationContext();
	}

	public HttpResponseHandler(Context context, String requestCode, String failAlert) {
		super("utf-8");
		this.context = context;
		this.requestCode = requestCode;
		this.failAlert = failAlert;
		this.app = (MyApplication) context.getApplicationContext();
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseBytes) {
		// An empty body shows the failAlert toast and calls onResult, but never onFail.
		if(TextUtils.isEmpty(responseBytes)){
			showFail();
			onResult();
		}else{
			Util.e("=======================onSuccess===========================");
			try {
				String decrypted = ToolsAesCrypt.Decrypt(responseBytes, HttpInterface.KEY);
				Util.e(requestCode + "：" + decrypted);
				JSONObject response = new JSONObject(decrypted);
				onSuccessJSON(response);
			} catch (Exception e) {
				Util.e(requestCode + "-Exception-" + e.getMessage());
				onFail(-9999);
			} finally{
				onResult();
			}
		}
	};

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		Util.e("========================onFailure==========================");
		Util.e(requestCode + "：" + "onFailure");
		// Here onResult runs before onFail(-9999).
		onResult();
		onFail(-9999);
		if (!TextUtils.isEmpty(failAlert) && context != null) {
			Toast.makeText(context, failAlert + "，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * A missing errorCode throws JSONException, which onSuccess turns into onFail(-9999). Codes
	 * 1008 and 1007 call neither onSuccessOk nor onFail when context is non-null; with a null
	 * context they fall through, so 1008 reaches onFail(1008).
	 */
	public void onSuccessJSON(JSONObject response) throws JSONException{
		//根据需要重载
		int errorcode = response.getInt("errorCode");
		if (errorcode == 1008 && context != null) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			// An empty token means no login yet, so the toast asks the user to log in rather than
			// saying the account expired.
			if(TextUtils.isEmpty(app.mUser.token)){
				Toast.makeText(context, "登录后才可以继续哦", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "您的账号已失效，请重新登录", Toast.LENGTH_SHORT).show();
			}
		}else if (errorcode == 1007 && context != null) {
			Toast.makeText(context, "很抱歉，该账号已被封禁", Toast.LENGTH_SHORT).show();
		} else {
			if(errorcode == 0){
				onSuccessOk(response);
			}else{
				onFail(errorcode);
				String message = response.getString("message");
				// The server message is shown only when failAlert is set and the message is
				// neither empty nor the literal text "null".
				if(!TextUtils.isEmpty(failAlert) && !TextUtils.isEmpty(message) && !message.equals("null")){
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	public void onSuccessOk(JSONObject response) throws JSONException{
		//根据需要重载
	}

	public void onFail(int errorcode){
		//根据需要重载
	}
	
	public void onResult(){
		//根据需要重载
	};

	private void showFail() {
		if (!TextUtils.isEmpty(failAlert) && context != null) {
			Toast.makeText(context, failAlert, Toast.LENGTH_SHORT).show();
		}
	}
}
