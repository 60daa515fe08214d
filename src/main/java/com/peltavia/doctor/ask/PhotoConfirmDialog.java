/*
 * Dialog offering to choose a photo from the album or take one, reporting the choice to a
 * DialogInterface.OnClickListener as which = 0 or 1. The cancel button only dismisses the dialog.
 * Views are found and wired in onCreate, and the listener is read at click time, so setOnConfirm
 * works before or after show.
 */
package com.peltavia.doctor.ask;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.peltavia.doctor.R;

public class PhotoConfirmDialog extends Dialog {
	private TextView photoAlbum;
	private TextView photoTake;
	private TextView photoCancel;
	private boolean singleButton = false;
	private OnClickListener onPositiveClickListener;

	public PhotoConfirmDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_confirm_photo);
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Fixed width of 300 dp converted to pixels, for example 600 px at density 2; the height
		// follows the content.
		p.width = (int) (getDensity(getContext()) * 300);
		getWindow().setAttributes(p); // 设置生效
		photoAlbum = (TextView) findViewById(R.id.photo_album);
		photoTake = (TextView) findViewById(R.id.photo_take);
		photoCancel = (TextView) findViewById(R.id.photo_cancel);

		photoAlbum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks are ignored when no listener was set; the dialog stays open after the
				// callback unless the listener dismisses it.
				if (onPositiveClickListener != null) {
					onPositiveClickListener.onClick(PhotoConfirmDialog.this, 0);
				}
			}
		});

		photoTake.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onPositiveClickListener != null) {
					onPositiveClickListener.onClick(PhotoConfirmDialog.this, 1);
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
	 * Reads the scale factor from the default display's metrics, obtained through the window
	 * manager.
	 */
	private float getDensity(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return dm.density; // 密度因子
	}

	public PhotoConfirmDialog setTitle(String msg) {
		return this;
	}
	
	public PhotoConfirmDialog setMessage(String msg) {
		return this;
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	public PhotoConfirmDialog setOnConfirm(DialogInterface.OnClickListener onPositiveClickListener) {
		this.onPositiveClickListener = onPositiveClickListener;
		return this;
	}

	public PhotoConfirmDialog setSingleButton() {
		singleButton = true;
		return this;
	}
}
