/*
 * Base for the app's screens. onCreate keeps the application object in app, and showPro and
 * hidePro share one progress dialog that is built on first use and then reused. Subclasses call
 * showPro before a request and hidePro when it ends.
 */
package com.peltavia.doctor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * 所有页面的基类：提供app、提示和加载框
 */
public class BaseActivity extends FragmentActivity {
	public MyApplication app;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示加载框
	 */
	public void showPro() {
		// The dialog is created once per activity and kept, so later calls only show it again.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("请稍候...");
			progressDialog.setCanceledOnTouchOutside(false);
		}
		// Nothing is shown on an activity that is finishing, and a dialog that is already showing
		// is left alone, so repeated showPro calls have no extra effect.
		if (!isFinishing() && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * 隐藏加载框
	 */
	public void hidePro() {
		// Does nothing if showPro was never called or the dialog is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
