/*
 * Full-screen image viewer. With a "uri" extra the local file is decoded at screen size. Otherwise
 * the "remotepath" image is downloaded on a worker thread into the chat image directory and then
 * shown on the UI thread. A tap on the image closes the screen. LoadImageTask also uses download
 * to fetch missing full images.
 */
package com.peltavia.doctor.ask.askhx;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 查看大图：extra "uri"为本地图片；没有时从"remotepath"下载后显示。点击关闭
 */
public class ShowBigImage extends BaseActivity {
	private ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_big_image);
		mImage = (ImageView) findViewById(R.id.image);
		mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Uri uri = getIntent().getParcelableExtra("uri");
		if (uri != null) {
			show(new File(uri.getPath()));
		} else {
			final String remotePath = getIntent().getStringExtra("remotepath");
			// String.valueOf turns a null extra into the text "null", so getImagePath still gets a
			// non-null argument; download then rejects the null address.
			final File file = new File(ImageUtils.getImagePath(String.valueOf(remotePath)));
			// The dialog is shown here and hidden inside runOnUiThread, because dialogs and views
			// may only be touched on the UI thread.
			showPro();
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean ok = download(remotePath, file);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hidePro();
							if (ok) {
								show(file);
							} else {
								toast("图片下载失败");
							}
						}
					});
				}
			}).start();
		}
	}

	private void show(File file) {
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		// Decodes at roughly screen size. For example, a 4000x3000 photo on a 1080x1920 screen is
		// decoded with sample size 2, giving 2000x1500.
		Bitmap bitmap = ImgUtil.getBitmapFromFile(file, width, height);
		if (bitmap == null) {
			toast("图片不存在");
		} else {
			mImage.setImageBitmap(bitmap);
		}
	}

	/**
	 * 把服务器上的图片下载到file，成功返回true
	 */
	static boolean download(String url, File file) {
		// Only addresses starting with "http", which includes "https", are fetched. Anything else
		// returns false without creating the file.
		if (url == null || !url.startsWith("http")) {
			return false;
		}
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			Util.printStackTrace(e);
			// After any failure the partial file is deleted, so a later exists() check in
			// LoadImageTask does not treat it as complete.
			file.delete();
			return false;
		}
	}
}
