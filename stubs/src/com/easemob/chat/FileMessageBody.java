// Stand-in for the EaseMob chat SDK (not the real SDK): a message that carries a file, kept on this
// device (localUrl) and on the server (remoteUrl).
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileMessageBody extends MessageBody {
	String localUrl, remoteUrl, secret, fileName;
	EMCallBack downloadCallback;

	FileMessageBody() {
	}

	FileMessageBody(File file) {
		localUrl = file.getAbsolutePath();
		fileName = file.getName();
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public String getSecret() {
		return secret;
	}

	public String getFileName() {
		return fileName;
	}

	public void setDownloadCallback(EMCallBack callback) {
		downloadCallback = callback;
	}

	void readFile(JSONObject json) {
		localUrl = json.optString("local", null);
		remoteUrl = json.optString("url", null);
		secret = json.optString("secret", null);
		fileName = json.optString("filename", null);
	}

	@Override
	void write(JSONObject json) throws JSONException {
		json.put("local", localUrl).put("url", remoteUrl).put("secret", secret).put("filename", fileName);
	}
}
