// Stand-in for the EaseMob chat SDK (not the real SDK): a message that carries a file, kept on this
// device (localUrl) and on the server (remoteUrl).
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileMessageBody extends MessageBody {
	String localUrl, remoteUrl, fileName;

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

	/** The relay's files are read without a secret. */
	public String getSecret() {
		return null;
	}

	/** Left empty: a received file is fetched before its message is handed on, so no download is left to report. */
	public void setDownloadCallback(EMCallBack callback) {
	}

	void readFile(JSONObject json) {
		localUrl = json.optString("local", null);
		remoteUrl = json.optString("url", null);
		fileName = json.optString("name", null);
	}

	@Override
	void write(JSONObject json) throws JSONException {
		json.put("local", localUrl).put("url", remoteUrl).put("name", fileName);
	}
}
