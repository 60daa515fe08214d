// Stand-in for the EaseMob chat SDK (not the real SDK): a voice message and its length in seconds.
package com.easemob.chat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageBody extends FileMessageBody {
	int length;

	VoiceMessageBody() {
	}

	public VoiceMessageBody(File file, int length) {
		super(file);
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	@Override
	void write(JSONObject json) throws JSONException {
		super.write(json);
		json.put("seconds", length);
	}
}
