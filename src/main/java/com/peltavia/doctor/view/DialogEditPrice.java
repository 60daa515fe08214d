/*
 * Shows a centred dialog that adjusts a price in steps of 10 and saves it to the server. Plus and
 * minus change the price field and the displayed number. OK calls commit, which shows the host
 * activity's progress indicator and posts doctorId and price * 100 through HttpInterface. Only
 * onSuccessOk hands the new price to the caller's callback and closes the dialog. onResult hides
 * the progress indicator.
 */
package com.peltavia.doctor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpInterface.RequestMethod;
import com.peltavia.doctor.util.HttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogEditPrice extends Dialog{

	
	/**
	 * Must be a BaseActivity because commit uses showPro and hidePro.
	 */
	private BaseActivity context;
	private onConfirmClick okClick;
	
	private TextView mPrice;
	/**
	 * Held in display units. The request sends it times 100, so 30 goes out as 3000.
	 */
	private int price = 0;
	
	
	public DialogEditPrice(BaseActivity context, onConfirmClick onOkClick, int price) {
		super(context, R.style.dialog_23);
		this.context = context;
		this.okClick = onOkClick;
		this.price = price;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_edit_price);
		initDialog();
		initView();
	}
	
	private void initView(){
		mPrice = (TextView) findViewById(R.id.edit_price_price);
		// Shows the starting price passed to the constructor.
		mPrice.setText(String.valueOf(price));
		MyListener listener = new MyListener();
		findViewById(R.id.edit_price_ok).setOnClickListener(listener);
		findViewById(R.id.edit_price_cancle).setOnClickListener(listener);
		findViewById(R.id.edit_price_minus).setOnClickListener(listener);
		findViewById(R.id.edit_price_plus).setOnClickListener(listener);
	}
	
	
	/**
	 * 设置样式
	 */
	private void initDialog(){
		LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		DisplayMetrics dm = new DisplayMetrics();// 获得屏幕尺寸
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// 90% of the screen width in pixels.
		p.width = (int) (dm.widthPixels * 0.9);
		getWindow().setAttributes(p); // 设置生效
		getWindow().setGravity(Gravity.CENTER);
	}
	
	public interface onConfirmClick{
		public void onClick(int price);
	}
	
	private class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.edit_price_ok:
				commit();
				break;
			case R.id.edit_price_cancle:
				// Closes the dialog with no request and no callback.
				dismiss();
				break;
			case R.id.edit_price_plus:
				price += 10;
				mPrice.setText(String.valueOf(price));
				break;
			case R.id.edit_price_minus:
				// The price never drops below zero: at 5, minus does nothing because 5 - 10 would
				// be negative. Plus has no upper bound.
				if (price >= 10) {
					price -= 10;
					mPrice.setText(String.valueOf(price));
				}
				break;
			}
		}
		
	}
	
	private void commit() {
		// Pairs with hidePro in onResult below.
		context.showPro();
		Map<String, Object> params = new HashMap<String, Object>();
		// Takes doctorId from the activity's app.mUser, so that object must be populated before
		// saving.
		params.put("doctorId", context.app.mUser.doctorId);
		params.put("onlineaskPrice", price * 100);
		HttpInterface.post(context, RequestMethod.consultOperate_findDoctorServiceDetail, params,
				new HttpResponseHandler(context, RequestMethod.consultOperate_findDoctorServiceDetail.toString(), "操作失败") {

					@Override
					public void onSuccessOk(JSONObject response)
							throws JSONException {
						// The base handling runs first. The callback then receives the unscaled
						// price, not price * 100.
						super.onSuccessOk(response);
						if (okClick != null) {
							okClick.onClick(price);
						}
						// The dialog is dismissed only here, so if onSuccessOk is not reached it
						// stays open with the edited price.
						DialogEditPrice.this.dismiss();
					}

					@Override
					public void onResult() {
						super.onResult();
						DialogEditPrice.this.context.hidePro();
					}
				});
	}
}
