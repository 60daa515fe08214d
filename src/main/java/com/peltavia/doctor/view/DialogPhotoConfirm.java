/*
 * Shows a centred, title-less chooser with album, camera and cancel rows. Album calls the listener
 * set through setOnConfirm with which = 0, and camera calls it with which = 1. Neither of those
 * closes the dialog, so the caller is expected to dismiss it. Cancel only dismisses. Each of the
 * four setters returns this for chaining.
 */
package com.peltavia.doctor.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.peltavia.doctor.R;

public class DialogPhotoConfirm extends Dialog {
	private boolean singleButton = false;
	private DialogInterface.OnClickListener onPositiveClickListener;
	private TextView photoAlbum;
	private TextView photoTake;
	private TextView photoCancel;
	public DialogPhotoConfirm(Context context) {
		super(context, R.style.dialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_confirm_photo);
		LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// The height wraps the layout. With the 300 dp width on the next line, density 2.0 gives
		// 600 px.
		p.height = LayoutParams.WRAP_CONTENT;
		p.width = (int) (300 * getDensity(getContext()));// 设置浮层宽度为300dp
		getWindow().setAttributes(p); // 设置生效
		photoAlbum = (TextView) findViewById(R.id.photo_album);
		photoTake = (TextView) findViewById(R.id.photo_take);
		photoCancel = (TextView) findViewById(R.id.photo_cancel);
		photoAlbum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onPositiveClickListener != null) {
					onPositiveClickListener.onClick(DialogPhotoConfirm.this, 0);
				}
			}
		});
		photoTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onPositiveClickListener != null) {
					onPositiveClickListener.onClick(DialogPhotoConfirm.this, 1);
				}
			}
		});
		photoCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}
	/**
	 * Reads the density from the default display through WindowManager, using the context passed
	 * in.
	 */
	private float getDensity(Context context) {
		DisplayMetrics dm = new DisplayMetrics();// 获得屏幕尺寸
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}
	public DialogPhotoConfirm setTitle(String title){
		return this;
	}
	
	public DialogPhotoConfirm setMessage(String message){
		return this;
	}

	/**
	 * Replaces any earlier listener. With null, album and camera taps do nothing.
	 */
	public DialogPhotoConfirm setOnConfirm(DialogInterface.OnClickListener onClickListener){
		onPositiveClickListener = onClickListener;
		return this;
	}
	
	public DialogPhotoConfirm setSingleButton(){
		singleButton = true;
		return this;
	}
}
