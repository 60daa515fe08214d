// Stand-in for the EaseMob chat SDK (not the real SDK): the content of a message, kept as JSON
// when a message is parcelled or sent.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageBody {
	abstract void write(JSONObject json) throws JSONException;

	static MessageBody read(EMMessage.Type type, JSONObject json) {
		switch (type) {
		case TXT:
			return new TextMessageBody(json.optString("text"));
		case CMD:
			return new CmdMessageBody(json.optString("action"));
		case IMAGE:
			ImageMessageBody image = new ImageMessageBody();
			image.readFile(json);
			return image;
		default:
			VoiceMessageBody voice = new VoiceMessageBody();
			voice.readFile(json);
			voice.length = json.optInt("seconds");
			return voice;
		}
	}
}
