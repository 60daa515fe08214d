/*
 * Lets a doctor view and replace five registration images, then upload the new ones and submit
 * where they are stored. On start it fetches the doctor's current image URLs into five slots.
 * Tapping a slot picks a photo from the gallery or camera and queues it in images with a storage
 * key and field name; slot 4 goes through a 1:1 crop first. On commit, each queued image in turn
 * gets an upload token, is sent as PNG to Qiniu storage under its key, and then mHandler moves
 * index on. After the last one, commit() posts the field-to-key map and opens the completion
 * screen.
 */
package com.peltavia.doctor.register;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.Image;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpInterface.RequestMethod;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.DialogPhotoConfirm;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Register4Activity extends BaseActivity {

	/**
	 * The five slots, in the order of the server fields badgeImage, certificates,
	 * appointmentImage, titleImage and snapshot.
	 */
	private ImageView[] mImages = new ImageView[5];
	/**
	 * Pending images in the order they were chosen; a slot picked twice adds a second entry rather
	 * than replacing the first.
	 */
	private List<Image> images = new ArrayList<>();
	/**
	 * The image being uploaded, set by getToken() and read by upload().
	 */
	private Image image;

	/**
	 * The slot last tapped, read when the picker or crop result arrives.
	 */
	private int imageIndex = 0;
	/**
	 * Position in images of the next image to upload; only ever increases, so a later commit tap
	 * resumes after images already stored.
	 */
	private int index = 0;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Message 0 advances to the next image and requests its token. Message 1 submits the paths
		// once every image is stored.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// With two images, the second completion pushes index to 2, so no further token is
				// asked for.
				if (++index < images.size())
					getToken();
				break;
			case 1:
				commit();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register4);

		initView();
		getData();
	}

	private void getData() {
		showPro();
		Map<String, Object> params = new HashMap<>();
		params.put("doctorId", app.mUser.doctorId);
		HttpInterface.post(this, RequestMethod.treatQuery_doctorInfo, params,
				new HttpResponseHandler(this, RequestMethod.treatQuery_doctorInfo.toString()) {
					@Override
					public void onSuccessOk(JSONObject response) throws JSONException {
						super.onSuccessOk(response);
						// getString throws if a field is absent, which skips the remaining slots.
						JSONObject value = response.getJSONObject("value");
						String badgeImage = value.getString("badgeImage");
						ImgUtil.display(badgeImage, mImages[0], R.drawable.btn_upload, false);

						String certificates = value.getString("certificates");
						ImgUtil.display(certificates, mImages[1], R.drawable.btn_upload, false);

						String appointmentImage = value.getString("appointmentImage");
						ImgUtil.display(appointmentImage, mImages[2], R.drawable.btn_upload, false);

						String titleImage = value.getString("titleImage");
						ImgUtil.display(titleImage, mImages[3], R.drawable.btn_upload, false);

						String snapshot = value.getString("snapshot");
						ImgUtil.display(snapshot, mImages[4], R.drawable.btn_upload, false);
					}

					@Override
					public void onResult() {
						super.onResult();
						hidePro();
					}
				});
	}

	private void initView() {
		mImages[0] = (ImageView) findViewById(R.id.reg4_upload_1);
		mImages[1] = (ImageView) findViewById(R.id.reg4_upload_2);
		mImages[2] = (ImageView) findViewById(R.id.reg4_upload_3);
		mImages[3] = (ImageView) findViewById(R.id.reg4_upload_4);
		// Slot 4 holds the avatar, which is cropped and saved under the snapshot field.
		mImages[4] = (ImageView) findViewById(R.id.reg4_upload_icon);

		MyListener listener = new MyListener();
		findViewById(R.id.reg4_back).setOnClickListener(listener);
		findViewById(R.id.reg4_commit).setOnClickListener(listener);

		for (int i = 0; i < mImages.length; i++) {
			// The tag carries the slot number back to the click handler.
			mImages[i].setTag(i);
			mImages[i].setOnClickListener(listener);
		}
	}

	private class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.reg4_back) {
				finish();
			} else if (id == R.id.reg4_commit) {
				// Only the count of queued images is checked, not which slots they fill.
				if (images.size() < 2) {
					toast("至少要上传头像及一张证明图片哦");
				} else if (index < images.size()) {
					getToken();
					
				} else {
					commit();
				}
			} else {
				// Any other clicked view is one of the five slots.
				imageIndex = (Integer) v.getTag();
				pickPhoto();
			}
		}
	}

	/**
	 * 获取上传图片到七牛的token
	 */
	private void getToken() {
		showPro();
		// Does nothing when every queued image has already been taken.
		if (images.size() > index) {
			image = images.get(index);
			Map<String, Object> params = new HashMap<>();
			// The token is requested for this image's storage key, the same key the upload uses.
			params.put("key", image.path);
			params.put("userid", app.mUser.doctorId);
			HttpInterface.post(this, RequestMethod.commonQuery_uploadToken, params,
					new HttpResponseHandler(Register4Activity.this, RequestMethod.commonQuery_uploadToken.toString()) {

						@Override
						public void onSuccessJSON(JSONObject response) throws JSONException {
							if (response == null) {
								Util.e("获取上传图片到七牛的token：response == null");
								hidePro();
								toast("操作失败，请稍后再试");
							} else {
								Util.e("获取上传图片到七牛的token：" + response.toString());
								try {
									if (response.getInt("errorCode") == 0) {
										JSONObject value = response.getJSONObject("value");
										upload(value.getString("uploadToken"));
									} else {
										hidePro();
										toast("操作失败");
									}
								} catch (JSONException e) {
									Util.printStackTrace(e);
									hidePro();
									toast("操作失败，请稍后再试");
								}
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString, throwable);
							Util.e("获取上传图片到七牛的token：onFailure");
							hidePro();
							toast("操作失败，请稍后再试");
						}
					});
		}
	}

	private void upload(String token) {
		showPro();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The bitmap is re-encoded as lossless PNG, matching the .png extension in its key.
		image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		byte[] bytes = os.toByteArray();
		String key = image.path;
		UploadManager uploadManager = new UploadManager();

		uploadManager.put(bytes, key, token, new UpCompletionHandler() {

			public void complete(String key, ResponseInfo info, JSONObject response) {
				Util.e("qiniu", "key:" + key);
				Util.e("qiniu", "info:" + info.toString());
				if (info.statusCode == 200) {
					// The next token is asked for once this image is stored, so a failed one is
					// uploaded again on the next tap; only the last completion submits.
					mHandler.sendEmptyMessage(0);
					// This check expects index still to point at the image just stored. With 2
					// images, the completion at index 1 gives 2 >= 2 and queues the submit after
					// the message that advances index.
					if (index + 1 >= images.size()) {
						mHandler.sendEmptyMessage(1);
					}
				} else {
					Util.e("上传图片失败", "" + info.statusCode);
					// index is left unchanged, so the next commit tap retries this image.
					hidePro();
					toast("操作失败");
				}
			}
		}, null);
	}

	/**
	 * 提交到服务器
	 */
	private void commit() {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorId", app.mUser.doctorId);
		// Each entry maps its field name to its storage key; for a slot chosen twice, the later
		// entry overwrites the earlier one in the map.
		for (Image image : images) {
			params.put(image.name, image.path);
		}

		HttpInterface.post(this, RequestMethod.doctorOperator_updateImageInfo, params,
				new HttpResponseHandler(this, RequestMethod.doctorOperator_updateImageInfo.toString(), "提交失败") {
					@Override
					public void onSuccessOk(JSONObject response) throws JSONException {
						super.onSuccessOk(response);
						// Closes any completion screen that is still listening before the new one
						// opens.
						sendBroadcast(new Intent(Util.Action.COMPLETE_FINISH));
						Intent intent = new Intent(Register4Activity.this, RegisterCompleteActivity.class);
						// Result 0 matches none of the cases the completion screen styles, so that
						// screen keeps its layout's default text.
						intent.putExtra("result", 0);
						startActivity(intent);
						finish();
					}

					@Override
					public void onResult() {
						super.onResult();
						hidePro();
					}
				});

	}

	private void pickPhoto() {
		DialogPhotoConfirm dialog = new DialogPhotoConfirm(this);
		dialog.setOnConfirm(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// 本地相册
					dialog.dismiss();
					Intent intent;
					if (Build.VERSION.SDK_INT < 19) {// 19以下
						intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						intent.putExtra("return-data", true);
					} else {// 4.4以上
						// 到相册中选择
						intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					}
					// Request code 1 marks a gallery result, whose image is read from the returned
					// URI.
					startActivityForResult(intent, 1);
					break;
				case 1:// 相机拍照
					dialog.dismiss();
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Only the avatar photo is written to a cache file, so the crop step can read
					// the full picture; other slots rely on the bitmap returned in the "data"
					// extra.
					if (imageIndex == 4) {
						// 调用相机拍照，改变图片保存路径
						String dirPath = Util.getCachePath("icon", app.mUser.doctorId);
						i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dirPath, "icon.png")));
					}
					// Request code 2 marks a camera result.
					startActivityForResult(i, 2);
					break;
				default:
					break;
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request code 3 is the crop result for slot 4; its bitmap comes back in the "data"
			// extra because startPhotoZoom asks for return-data.
			if (requestCode == 3) {
				// The timestamp makes each key unique, e.g.
				// doctor/<doctorId>/data/snapshot/<millis>.png.
				String path = "doctor/" + app.mUser.doctorId + "/data/snapshot/" + System.currentTimeMillis() + ".png";
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap bitmap = extras.getParcelable("data");

						mImages[imageIndex].setImageBitmap(bitmap);
						images.add(new Image(bitmap, path, "snapshot"));
					}
				}
			} else {
				Bitmap bitmap = null;
				Uri uri = null;
				if (requestCode == 1) { // 从相册
					ContentResolver resolver = getContentResolver();
					uri = data.getData();
					try {
						bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
					} catch (FileNotFoundException e) {
						Util.printStackTrace(e);
					} catch (IOException e) {
						Util.printStackTrace(e);
					}
				} else if (requestCode == 2) {
					if (data != null)
						bitmap = (Bitmap) data.getExtras().get("data");
					// This is the same file the camera wrote to for slot 4, so its URI can be
					// passed to the crop step.
					String path = Util.getCachePath("icon", app.mUser.doctorId) + File.separator + "icon.png";
					File temp = new File(path);
					uri = Uri.fromFile(temp);
				}
				// The avatar is not stored here. It waits for the crop result with request code 3. A
				// picture that can't be read adds no entry.
				if (imageIndex == 4) {// 如果是设置图标，就进行裁剪
					startPhotoZoom(uri);
				} else if (bitmap != null) {

					String name = "";
					mImages[imageIndex].setImageBitmap(bitmap);
					// The slot number picks the field name used by getData, so the server stores
					// each key in the field it read from.
					if (imageIndex == 0) {
						name = "badgeImage";
					} else if (imageIndex == 1) {
						name = "certificates";
					} else if (imageIndex == 2) {
						name = "appointmentImage";
					} else if (imageIndex == 3) {
						name = "titleImage";
					}
					// For slot 1 this gives doctor/<doctorId>/data/certificates/<millis>.png.
					String path = "doctor/" + app.mUser.doctorId + "/data/" + name + "/" + System.currentTimeMillis() + ".png";
					images.add(new Image(bitmap, path, name));
				}
			}
		}
	}

	/**
	 * 剪裁图片
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// The crop result returns through request code 3 as a 160 by 160 square bitmap.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

}
