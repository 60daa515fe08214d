/*
 * Maps a remote address or path to a file name in the chat image directory given by
 * Util.getCachePath. The thumbnail uses the same name with a "th" prefix, so ".../b.jpg" becomes
 * "b.jpg" for the full image and "thb.jpg" for the thumbnail in that directory.
 */
package com.peltavia.doctor.ask.askhx;

import com.peltavia.doctor.ask.ChatAdapter;
import com.peltavia.doctor.util.Util;

/**
 * 聊天图片在本地的存放位置：原图用地址中的文件名，缩略图再加"th"前缀
 */
public class ImageUtils {

	public static String getImagePath(String remoteUrl) {
		return remoteUrl == null ? null : Util.getCachePath(ChatAdapter.IMAGE_DIR, null) + fileName(remoteUrl);
	}

	public static String getThumbnailImagePath(String path) {
		return path == null ? null : Util.getCachePath(ChatAdapter.IMAGE_DIR, null) + "th" + fileName(path);
	}

	private static String fileName(String path) {
		// A path with no slash gives lastIndexOf -1, so the whole string becomes the name.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
