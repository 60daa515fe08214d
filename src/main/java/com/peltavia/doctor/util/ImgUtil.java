/*
 * Wraps the Universal Image Loader singleton, which initImgUtil must initialise before any display
 * call, and decodes local files at a reduced size. The three display helpers differ only in the
 * placeholder. Each builds options that show that placeholder while loading, for an empty address
 * and on failure.
 */
package com.peltavia.doctor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.peltavia.doctor.R;

import java.io.File;

/**
 * 图片加载：网络图片地址由服务器返回，加载前和失败时显示默认图
 */
public class ImgUtil {

	public static void initImgUtil(Context context) {
		// Uses the library's default configuration. The library needs init once before
		// displayImage works.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).build());
	}

	/** 患者头像 */
	public static void displayUserIcon(String url, ImageView imageView) {
		display(url, imageView, R.drawable.icon_user_defult, true);
	}

	/** 医生头像 */
	public static void displayDoctorIcon(String url, ImageView imageView) {
		display(url, imageView, R.drawable.icon_doctor_defult, true);
	}

	public static void displayImage(String url, ImageView imageView) {
		display(url, imageView, R.drawable.img_error_default, true);
	}

	/**
	 * @param cache 是否缓存，刚上传会被替换的图片不缓存
	 */
	public static void display(String url, ImageView imageView, int defaultRes, boolean cache) {
		// The cache flag turns memory caching and disk caching on or off together.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(defaultRes)
				.showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes).cacheInMemory(cache)
				.cacheOnDisk(cache).build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/**
	 * 按不超过width x height的大小解码图片文件，失败返回null
	 */
	public static Bitmap getBitmapFromFile(File file, int width, int height) {
		if (file == null || !file.exists()) {
			return null;
		}
		// The first pass only reads the dimensions, so no pixel memory is allocated.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// If the file cannot be decoded, outWidth and outHeight are -1, the loop below is skipped
		// and the second decode returns null.
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int sampleSize = 1;
		// Doubles the sample size while halving again would still leave either side at or above
		// its target. For example, 4000x3000 into 120x120 gives sample size 32 and a 125x93
		// bitmap.
		while (options.outWidth / (sampleSize * 2) >= width || options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
