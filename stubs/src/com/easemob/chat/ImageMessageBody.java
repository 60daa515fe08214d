// Stand-in for the EaseMob chat SDK (not the real SDK): a picture message.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
	ImageMessageBody() {
	}

	public ImageMessageBody(File file) {
		super(file);
	}

	/** The relay makes no thumbnails; the app then shows the picture itself. */
	public String getThumbnailUrl() {
		return null;
	}
}
