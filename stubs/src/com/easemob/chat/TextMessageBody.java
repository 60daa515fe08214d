// Stand-in for the EaseMob chat SDK (not the real SDK): a text message.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessageBody extends MessageBody {
	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	void write(JSONObject json) throws JSONException {
		json.put("text", message);
	}
}
