// Stand-in for the EaseMob chat SDK (not the real SDK): a command message the user does not see.
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class CmdMessageBody extends MessageBody {
	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}

	@Override
	void write(JSONObject json) throws JSONException {
		json.put("action", action);
	}
}
