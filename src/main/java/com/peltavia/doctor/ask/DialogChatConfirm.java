/*
 * Shows a confirmation dialog, 80% of the screen width, that previews either a bitmap or a
 * playable voice message and calls onConfirmClick when OK is pressed. The constructors only store
 * the preview; onCreate sets the layout, applies the width in initDialog, then wires the buttons
 * and preview in initView. When both a bitmap and a voice message are present, the bitmap is
 * shown. setBitmap and setVoice change the preview afterwards, but they use mImg and mVoice, which
 * are assigned only in initView, so they need onCreate to have run first.
 */
package com.peltavia.doctor.ask;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.peltavia.doctor.R;

public class DialogChatConfirm extends Dialog {
	private onConfirmClick okClick;
	private Bitmap bitmap = null;
	private EMMessage message=null;
	private Context context;
	private ImageView mImg;
	private TextView mVoice;
	
	/**
	 * This constructor takes any Context, but the voice preview casts context to ChatActivity, so
	 * setVoice after this constructor needs a ChatActivity.
	 */
	public DialogChatConfirm(Context context, onConfirmClick okClick,
			Bitmap bitmap) {
		super(context, R.style.dialog);
		this.context=context;
		this.okClick = okClick;
		this.bitmap = bitmap;
	}
	
	public DialogChatConfirm(ChatActivity context, onConfirmClick okClick,
			EMMessage message) {
		super(context, R.style.dialog);
		this.context=context;
		this.okClick = okClick;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_chat_confirm);
		// The dialog cannot be cancelled from outside, so only the OK and cancel buttons close it.
		setCancelable(false);
		initDialog();
		initView();
	}

	private void initView() {
		MyListener listener = new MyListener();
		findViewById(R.id.chat_confirm_ok).setOnClickListener(listener);
		findViewById(R.id.chat_confirm_cancle).setOnClickListener(listener);
		mImg = (ImageView) findViewById(R.id.chat_confirm_img);
		mVoice = (TextView) findViewById(R.id.chat_confirm_voice);
		// The bitmap takes precedence; the voice view is set up only when there is no bitmap.
		if (bitmap !=null) {
			mImg.setImageBitmap(bitmap);
			mImg.setVisibility(View.VISIBLE);
		}else if (message != null) {
			VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
			mVoice.setText(voiceBody.getLength()+"\"");
			mVoice.setOnClickListener(new VoicePlayClickListener(message, mVoice, null, null,
					(ChatActivity)context, true));
			mVoice.setVisibility(View.VISIBLE);
		}
	}

	private void initDialog() {
		WindowManager.LayoutParams p = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// A display 1080 pixels wide gives a dialog 864 pixels wide.
		p.width = (int) (dm.widthPixels * 0.8);
		getWindow().setAttributes(p);
	}

	private class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.chat_confirm_cancle:
				dismiss();
				break;
			case R.id.chat_confirm_ok:
				// The callback runs before dismiss, and okClick must be non-null or the OK button
				// throws.
				okClick.onClick();
				dismiss();
				break;
			}
		}
	}

	public interface onConfirmClick {
		public void onClick();
	}

	public void setBitmap(Bitmap bitmap) {
		// A null bitmap is ignored; a non-null one replaces the preview and hides the voice view.
		if (bitmap != null) {
			this.bitmap = bitmap;
			mImg.setImageBitmap(bitmap);
			mImg.setVisibility(View.VISIBLE);
			mVoice.setVisibility(View.GONE);
		}
	}
	
	public void setVoice(EMMessage message) {
		if (message != null) {
			this.message = message;
			VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
			mVoice.setText(voiceBody.getLength()+"\"");
			mVoice.setOnClickListener(new VoicePlayClickListener(message, mVoice, null, null,
					(ChatActivity)context, true));
			// The voice view is made visible only if no bitmap preview is being shown.
			if (bitmap == null) {
				mVoice.setVisibility(View.VISIBLE);
			}
		}
	}
	
	

}
