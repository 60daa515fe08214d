// Stand-in for the EaseMob chat SDK (not the real SDK): a picture message.
package com.easemob.chat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessageBody extends FileMessageBody {
	String thumbnailUrl;

	ImageMessageBody() {
	}

	public ImageMessageBody(File file) {
		super(file);
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	@Override
	void write(JSONObject json) throws JSONException {
		super.write(json);
		json.put("thumb", thumbnailUrl);
	}
}
