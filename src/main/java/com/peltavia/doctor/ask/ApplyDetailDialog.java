/*
 * Shows one ApplyListItem's remark, profile line and avatar in a fixed-width dialog with close,
 * deny and accept controls. Deny and accept pass action 2 or 1, with the stored position and item
 * id, to the listener and leave the dialog open; only close dismisses it. refresh lets the same
 * dialog switch to another item.
 */
package com.peltavia.doctor.ask;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.peltavia.doctor.R;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.view.RoundImageView;

public class ApplyDetailDialog extends Dialog{
	
	private TextView mContent,mClickPlay,mInfo;
	private RoundImageView mIcon;
	private ApplyDatasChangedListener listener;
	private ApplyListItem applyDetail;
	private Context context;
	private int position;
	
	
	public void setOnApplyDatasChangedListener(ApplyDatasChangedListener listener)
	{
		this.listener = listener;
	}
	
	public ApplyDetailDialog(Context context,ApplyListItem applyDetail, int position)
	{
		super(context, R.style.dialog);
		this.context = context;
		this.applyDetail = applyDetail;
		this.position = position;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_apply_details);
		// The window is sized before initView fills the views.
		initDialog();
		initView();
	}
	
	private void initDialog()
	{
		WindowManager.LayoutParams p = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm  = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Converts 300 dp to pixels, so a density of 2.0 gives a width of 600 px, and the height
		// follows the content.
		p.width = (int) (300 * dm.density);
		getWindow().setAttributes(p);
	}
	
	private void initView()
	{
		mContent = (TextView) findViewById(R.id.dialog_apply_content);
		mClickPlay = (TextView) findViewById(R.id.dialog_apply_play);
		mInfo = (TextView) findViewById(R.id.dialog_apply_info);
		mIcon = (RoundImageView) findViewById(R.id.dialog_apply_icon);
		refresh(applyDetail,position);
		MyListener listener = new MyListener();
		findViewById(R.id.dialog_apply_close).setOnClickListener(listener);
		findViewById(R.id.dialog_apply_deny).setOnClickListener(listener);
		findViewById(R.id.dialog_apply_accept).setOnClickListener(listener);
	}
	
	/**
	 * Needs the views found in initView, so it works only after onCreate has run. It also replaces
	 * the item and position that the buttons report.
	 */
	public void refresh(ApplyListItem applyDetail, int position){
		this.applyDetail = applyDetail;
		this.position = position;
		mContent.setText(applyDetail.profile.remark);
		mInfo.setText(Html.fromHtml(applyDetail.getProfileInfo("<font color='#c3c3c3'>|</font>")));
		ImgUtil.displayUserIcon(applyDetail.snapshot,mIcon);
	}
	
	
	private class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if (id == R.id.dialog_apply_close) {
				ApplyDetailDialog.this.dismiss();
			}else if (id == R.id.dialog_apply_deny) {
				if (listener!=null) {
					listener.datasChanged(2, position,applyDetail.id);
				}
			}else if (id == R.id.dialog_apply_accept) {
				if (listener!=null) {
					listener.datasChanged(1, position,applyDetail.id);
				}
			}
		}
	}
	
	public interface ApplyDatasChangedListener{
		/**
		 * @param action 1,同意；2拒绝
		 */
		void datasChanged(int action,int position,String consultId);
	}
}
