/*
 * Background loader for one chat image thumbnail. It reuses an existing thumbnail file; otherwise
 * it downloads the full image if it is absent, decodes it at about 120 by 120 and saves that as a
 * JPEG thumbnail. Back on the UI thread the bitmap is cached under the thumbnail path and shown,
 * and a click opens the full image. doInBackground fills the fields that onPostExecute reads
 * afterwards.
 */
package com.peltavia.doctor.ask.askhx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 后台生成聊天图片的缩略图：本地没有原图时先从服务器下载，生成后放入缓存并显示，点击看大图
 * 参数：缩略图路径、原图路径、服务器地址、会话类型、ImageView、Activity、消息
 */
public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
	private String thumbnailPath, localFullSizePath;
	private ImageView iv;
	private Activity activity;

	@Override
	protected Bitmap doInBackground(Object... args) {
		thumbnailPath = (String) args[0];
		localFullSizePath = (String) args[1];
		String remotePath = (String) args[2];
		iv = (ImageView) args[4];
		activity = (Activity) args[5];
		// Without both paths nothing can be loaded, and a null result makes onPostExecute do
		// nothing.
		if (thumbnailPath == null || localFullSizePath == null) {
			return null;
		}
		File thumbnail = new File(thumbnailPath);
		if (thumbnail.exists()) {
			return ImgUtil.getBitmapFromFile(thumbnail, 120, 120);
		}
		File full = new File(localFullSizePath);
		// A download happens only when the full image is missing. A failed download ends the task
		// without a thumbnail.
		if (!full.exists() && !ShowBigImage.download(remotePath, full)) {
			return null;
		}
		// The decoded bitmap is both returned for display and written as the thumbnail, so the
		// next load takes the early return above. A failed write is only logged, and the bitmap is
		// still shown.
		Bitmap bitmap = ImgUtil.getBitmapFromFile(full, 120, 120);
		if (bitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(thumbnail);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (Exception e) {
				Util.printStackTrace(e);
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		ImageCache.getInstance().put(thumbnailPath, bitmap);
		iv.setImageBitmap(bitmap);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ShowBigImage.class);
				intent.putExtra("uri", Uri.fromFile(new File(localFullSizePath)));
				activity.startActivity(intent);
			}
		});
	}
}
