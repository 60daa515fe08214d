/*
 * Backs a chat list with a list of EMMessage objects and draws each row as a left-hand received
 * bubble or a right-hand sent bubble holding text, an image or a voice length. getView reuses row
 * views through ViewHolder, hides both sides, then shows only the widgets that match the message's
 * type and direction; for sent messages it also shows a progress bar or failure icon from the
 * message status. Tapping a failed send calls reSendMessage, whose send callback redraws the list
 * on the UI thread. Images go through showImageView, which uses a cached thumbnail or hands off to
 * LoadImageTask, and incoming images still downloading get callbacks from
 * showDownloadImageProgress. refresh swaps in a new list and redraws.
 */
package com.peltavia.doctor.ask;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.DateUtils;
import com.peltavia.doctor.R;
import com.peltavia.doctor.ask.askhx.ImageCache;
import com.peltavia.doctor.ask.askhx.ImageUtils;
import com.peltavia.doctor.ask.askhx.LoadImageTask;
import com.peltavia.doctor.ask.askhx.ShowBigImage;
import com.peltavia.doctor.ask.askhx.SmileUtils;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.RoundImageView;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

	/**
	 * Passed as the remote directory to showImageView for sent images whose local file no longer
	 * exists.
	 */
	public static final String IMAGE_DIR = "chat/image/";
	public static final String VOICE_DIR = "chat/audio/";

	/**
	 * The activity is needed to post send and download callbacks with runOnUiThread, to start
	 * ShowBigImage, and to build VoicePlayClickListener.
	 */
	private ChatActivity context;
	private List<EMMessage> messages;
	private LayoutInflater inflater;
	/**
	 * usericon is drawn on the left (received) side through displayUserIcon, and myIcon on the
	 * right (sent) side through displayDoctorIcon.
	 */
	private String usericon, myIcon;

	public ChatAdapter(ChatActivity context, List<EMMessage> messages,
			String usericon, String myIcon) {
		this.usericon = usericon;
		this.context = context;
		this.myIcon = myIcon;
		this.messages = messages;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list object itself, so later changes to that list show up on the next
	 * redraw.
	 */
	public void refresh(List<EMMessage> messages) {
		this.messages = messages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return messages == null ? 0 : messages.size();
	}

	@Override
	public EMMessage getItem(int position) {
		// Returns null for a null or empty list; otherwise position must be in range or get
		// throws.
		return (messages == null || messages.isEmpty()) ? null : messages
				.get(position);
	}

	public String getFirstItemId() {
		// Gives the id of the first message, or null when there are no messages.
		return getItem(0) == null ? null : getItem(0).getMsgId();
	}

	public EMMessage.Type getMessageType(int position) {
		// Unlike getItem, a non-null but empty list makes this throw for any position.
		return messages == null ? null : messages.get(position).getType();
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position, so ids shift whenever messages are inserted earlier in the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only when a row is first inflated; the holder is stored as the
		// view's tag so reused rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_chat, parent, false);
			holder = new ViewHolder();
			holder.mTime = (TextView) convertView
					.findViewById(R.id.item_chat_time);
			holder.mTextRight = (TextView) convertView
					.findViewById(R.id.item_chat_text_right);
			holder.mTextLeft = (TextView) convertView
					.findViewById(R.id.item_chat_text_left);
			holder.mImageRight = (ImageView) convertView
					.findViewById(R.id.item_chat_img_right);
			holder.mImageLeft = (ImageView) convertView
					.findViewById(R.id.item_chat_img_left);
			holder.mVoiceRight = (TextView) convertView
					.findViewById(R.id.item_chat_voice_right);
			holder.mVoiceLeft = (TextView) convertView
					.findViewById(R.id.item_chat_voice_left);
			holder.mPro = (ProgressBar) convertView
					.findViewById(R.id.item_chat_pro);
			holder.mLeftIcon = (RoundImageView) convertView
					.findViewById(R.id.item_chat_icon_left);
			holder.mRightIcon = (RoundImageView) convertView
					.findViewById(R.id.item_chat_icon_right);
			holder.mLeftLayout = (LinearLayout) convertView
					.findViewById(R.id.item_chat_left);
			holder.mRightLayout = (LinearLayout) convertView
					.findViewById(R.id.item_chat_right);
			holder.mFail = (ImageView) convertView
					.findViewById(R.id.item_chat_fail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final EMMessage message = messages.get(position);
		// 判断是否需要显示时间
		if (position == 0) {
			// The first row always shows its timestamp.
			holder.mTime.setText(DateUtils.getTimestampString(new Date(message
					.getMsgTime())));
			holder.mTime.setVisibility(View.VISIBLE);
		} else {
			// 两条消息时间离得如果稍长，显示时间
			EMMessage prevMessage = messages.get(position - 1);
			// Later rows show a time only when Util.isShowMessageTime judges the gap from the
			// previous message large enough; otherwise it is set to GONE so a reused row does not
			// keep an old timestamp.
			if (prevMessage != null
					&& Util.isShowMessageTime(message.getMsgTime(),
							prevMessage.getMsgTime())) {
				holder.mTime.setText(DateUtils.getTimestampString(new Date(
						message.getMsgTime())));
				holder.mTime.setVisibility(View.VISIBLE);
			} else {
				holder.mTime.setVisibility(View.GONE);
			}
		}

		// Both avatars are set on every row even though only one side ends up visible.
		ImgUtil.displayUserIcon(usericon, holder.mLeftIcon);
		ImgUtil.displayDoctorIcon(myIcon, holder.mRightIcon);
		// Rows are reused, so both sides are hidden first and each branch below re-shows one side;
		// a message that is not text, image or voice shows only the time line.
		holder.mRightLayout.setVisibility(View.GONE);
		holder.mLeftLayout.setVisibility(View.GONE);
		if (message.getType() == EMMessage.Type.TXT) {// 文本
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			if (message.direct == EMMessage.Direct.RECEIVE) {
				holder.mVoiceLeft.setVisibility(View.GONE);
				holder.mImageLeft.setVisibility(View.GONE);
				setTextMessage(txtBody.getMessage(), holder.mTextLeft);
				holder.mTextLeft.setVisibility(View.VISIBLE);
				holder.mLeftLayout.setVisibility(View.VISIBLE);
			} else {// 发送
				holder.mVoiceRight.setVisibility(View.GONE);
				holder.mImageRight.setVisibility(View.GONE);
				setTextMessage(txtBody.getMessage(), holder.mTextRight);
				holder.mTextRight.setVisibility(View.VISIBLE);
				holder.mRightLayout.setVisibility(View.VISIBLE);
				// A final copy of the holder is needed so the click listener can reach it.
				final ViewHolder clickHolder = holder;

				// 监听点击发送失败的送信
				holder.mTextRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is set on every sent text bubble, but the status is checked
						// at tap time, so only a message that is FAIL by then is resent.
						if (message.status == EMMessage.Status.FAIL) {
							reSendMessage(message, clickHolder);
						}
					}
				});
				// SUCCESS hides both indicators, FAIL shows the failure icon and INPROGRESS shows
				// the progress bar; any other status leaves them as the reused row had them.
				switch (message.status) {
				case SUCCESS:
					holder.mPro.setVisibility(View.GONE);
					holder.mFail.setVisibility(View.GONE);
					break;
				case FAIL:
					holder.mPro.setVisibility(View.GONE);
					holder.mFail.setVisibility(View.VISIBLE);
					break;
				case INPROGRESS:
					holder.mPro.setVisibility(View.VISIBLE);
					holder.mFail.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		} else if (message.getType() == EMMessage.Type.IMAGE) {// 图片
			ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
			if (message.direct == EMMessage.Direct.RECEIVE) {// 接收
				holder.mVoiceLeft.setVisibility(View.GONE);
				holder.mTextLeft.setVisibility(View.GONE);
				holder.mImageLeft.setVisibility(View.VISIBLE);
				holder.mLeftLayout.setVisibility(View.VISIBLE);
				// The placeholder goes in first so a reused row does not show another message's
				// picture while this thumbnail loads.
				holder.mImageLeft.setImageResource(R.drawable.img_error_default);
				// While the download is still running, only the download callback is registered
				// and no image is drawn yet.
				if (message.status == EMMessage.Status.INPROGRESS) {
					showDownloadImageProgress(message, holder);
				} else {
					// show the image, loading it if needed
					if (imgBody.getLocalUrl() != null) {
						// The thumbnail path comes from the thumbnail URL, falling back to the
						// full remote URL: with an empty thumbnail URL and a non-empty remote URL
						// R, the cache path is derived from R.
						String remotePath = imgBody.getRemoteUrl();
						String filePath = ImageUtils.getImagePath(remotePath);
						String thumbRemoteUrl = imgBody.getThumbnailUrl();
						if (TextUtils.isEmpty(thumbRemoteUrl)
								&& !TextUtils.isEmpty(remotePath)) {
							thumbRemoteUrl = remotePath;
						}
						String thumbnailPath = ImageUtils
								.getThumbnailImagePath(thumbRemoteUrl);
						// For received images the remote URL is passed in the remote-directory
						// slot.
						showImageView(thumbnailPath, holder.mImageLeft,
								filePath, imgBody.getRemoteUrl(), message);
					}
				}
			} else {// 发送
				holder.mVoiceRight.setVisibility(View.GONE);
				holder.mTextRight.setVisibility(View.GONE);
				holder.mImageRight.setImageResource(R.drawable.img_error_default);
				String filePath = imgBody.getLocalUrl();
				// A sent image whose local file still exists is shown with a null remote
				// directory; otherwise IMAGE_DIR is passed instead. Both cases derive the
				// thumbnail path from the local path.
				if (filePath != null && new File(filePath).exists()) {
					showImageView(ImageUtils.getThumbnailImagePath(filePath),
							holder.mImageRight, filePath, null, message);
				} else {
					showImageView(ImageUtils.getThumbnailImagePath(filePath),
							holder.mImageRight, filePath, IMAGE_DIR, message);

				}

				holder.mImageRight.setVisibility(View.VISIBLE);
				holder.mRightLayout.setVisibility(View.VISIBLE);
				switch (message.status) {
				case SUCCESS: // 发送成功
					holder.mPro.setVisibility(View.GONE);
					holder.mFail.setVisibility(View.GONE);
					break;
				case FAIL: // 发送失败
					holder.mPro.setVisibility(View.GONE);
					holder.mFail.setVisibility(View.VISIBLE);
					// This runs after showImageView, so on a cache hit this resend listener
					// replaces the open-large-image listener.
					final ViewHolder hold = holder;
					holder.mImageRight.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reSendMessage(message, hold);
						}
					});
					break;
				case INPROGRESS: // 发送中
					holder.mPro.setVisibility(View.VISIBLE);
					holder.mFail.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		} else if (message.getType() == EMMessage.Type.VOICE) {// 语音
			VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
			if (message.direct == EMMessage.Direct.RECEIVE) {
				holder.mTextLeft.setVisibility(View.GONE);
				holder.mImageLeft.setVisibility(View.GONE);
				// The body length is followed by a double-prime mark, so a length of 7 shows as
				// 7″.
				holder.mVoiceLeft.setText(voiceBody.getLength() + "″");
				holder.mVoiceLeft
						.setOnClickListener(new VoicePlayClickListener(message,
								holder.mVoiceLeft, null, this, context, true));
				holder.mVoiceLeft.setVisibility(View.VISIBLE);
				holder.mLeftLayout.setVisibility(View.VISIBLE);
			} else {// 发送
				holder.mTextRight.setVisibility(View.GONE);
				holder.mImageRight.setVisibility(View.GONE);
				holder.mVoiceRight.setText(voiceBody.getLength() + "″");
				holder.mVoiceRight
						.setOnClickListener(new VoicePlayClickListener(message,
								holder.mVoiceRight, null, this, context, true));
				holder.mVoiceRight.setVisibility(View.VISIBLE);
				holder.mRightLayout.setVisibility(View.VISIBLE);

				switch (message.status) {
				case SUCCESS:
					holder.mPro.setVisibility(View.GONE);
					holder.mFail.setVisibility(View.GONE);
					break;
				case FAIL:
					holder.mPro.setVisibility(View.GONE);
					holder.mFail.setVisibility(View.VISIBLE);
					final ViewHolder clickHolder = holder;
					// For a failed voice send this listener replaces the play listener set just
					// above, so a tap resends instead of playing.
					holder.mVoiceRight.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reSendMessage(message, clickHolder);
						}
					});
					break;
				case INPROGRESS:
					holder.mPro.setVisibility(View.VISIBLE);
					holder.mFail.setVisibility(View.GONE);
					break;
				default:
					break;
				}

			}
		}
		return convertView;
	}

	/**
	 * 重新发送信息,可能是文本，图片，语音
	 * 
	 * @param message
	 * @param holder
	 */
	private void reSendMessage(final EMMessage message,
			final ViewHolder holder) {
		Util.e("重新发送");
		// The indicators switch to progress at once, before the send callback reports anything.
		holder.mPro.setVisibility(View.VISIBLE);
		holder.mFail.setVisibility(View.GONE);
		// Both outcomes are moved to the UI thread with runOnUiThread and only call
		// notifyDataSetChanged, so getView redraws the row from the message's new status; progress
		// reports are ignored.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				context.runOnUiThread(new Runnable() {
					public void run() {
						Util.e("重新发送成功");
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(final int code, final String error) {
				context.runOnUiThread(new Runnable() {
					public void run() {
						Util.e("重新发送失败 code=" + code + ",error=" + error);
						notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * 设置文本信息
	 * 
	 * @param text
	 * @param tv
	 */
	private void setTextMessage(String text, TextView tv) {
		// SmileUtils turns the text into a Spannable, and the SPANNABLE buffer type keeps its
		// spans in the TextView.
		Spannable span = SmileUtils.getSmiledText(context, text);
		tv.setText(span, TextView.BufferType.SPANNABLE);
	}

	/**
	 * 缩略图片显示逻辑
	 * 
	 * @param thumbernailPath
	 *            缩略图片地址，url
	 * @param iv
	 * @param localFullSizePath
	 *            原始大小图片地址，filePath
	 * @return always true
	 */
	private boolean showImageView(final String thumbernailPath,
			final ImageView iv, final String localFullSizePath,
			final String remoteDir, final EMMessage message) {
		// On a cache hit the bitmap is shown and a tap opens ShowBigImage. On a miss everything
		// goes to LoadImageTask and no listener is set here. The return value is always true.
		// first check if the thumbnail image already loaded into cache
		Bitmap bitmap = ImageCache.getInstance().get(thumbernailPath);
		// The cache is keyed by the thumbnail path.
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			iv.setClickable(true);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Util.e("image view on click");
					Intent intent = new Intent(context, ShowBigImage.class);
					File file = new File(localFullSizePath);
					// The file is checked at tap time, not when the row is bound, so a full-size
					// file written after binding is used directly.
					if (file.exists()) {
						Uri uri = Uri.fromFile(file);
						intent.putExtra("uri", uri);
						Util.e("here need to check why download everytime");
					} else {
						// The local full size pic does not exist yet.
						// ShowBigImage needs to download it from the server
						// first
						ImageMessageBody body = (ImageMessageBody) message
								.getBody();
						intent.putExtra("secret", body.getSecret());
						intent.putExtra("remotepath", remoteDir);
					}
					// A read receipt is sent only for received one-to-one messages not yet acked;
					// group and chat-room messages are skipped. isAcked is set so a second tap
					// sends no second receipt, and an exception from the ack is printed while the
					// large image still opens.
					if (message != null
							&& message.direct == EMMessage.Direct.RECEIVE
							&& !message.isAcked
							&& message.getChatType() != EMMessage.ChatType.GroupChat
							&& message.getChatType() != EMMessage.ChatType.ChatRoom) {
						try {
							EMChatManager.getInstance().ackMessageRead(
									message.getFrom(), message.getMsgId());
							message.isAcked = true;
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					context.startActivity(intent);
				}
			});

		} else {
			// Thumbnail path, full-size path, remote directory, chat type, view, activity and
			// message are passed positionally, so this order must match what LoadImageTask reads.
			new LoadImageTask().execute(thumbernailPath, localFullSizePath,
					remoteDir, message.getChatType(), iv, context, message);
		}

		return true;
	}

	/**
	 * 下载图片
	 * 
	 * @param message
	 * @param holder
	 */
	private void showDownloadImageProgress(final EMMessage message, final ViewHolder holder) {
		Util.e("!!! show download image progress");
		// Only the download callback is registered here; redrawing is left to the callbacks below.
		final FileMessageBody msgbody = (FileMessageBody) message.getBody();
		msgbody.setDownloadCallback(new EMCallBack() {

			@Override
			public void onSuccess() {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Success and error change the indicators only for image messages, then
						// always call notifyDataSetChanged so getView rebuilds the row from the
						// updated message.
						if (message.getType() == EMMessage.Type.IMAGE) {
							holder.mPro.setVisibility(View.GONE);
							holder.mFail.setVisibility(View.GONE);
						}
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(int code, String msg) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (message.getType() == EMMessage.Type.IMAGE) {
							holder.mPro.setVisibility(View.GONE);
							holder.mFail.setVisibility(View.VISIBLE);
						}
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
				// Only image messages post progress updates, and each update posts its own
				// runnable to the UI thread.
				if (message.getType() == EMMessage.Type.IMAGE) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							holder.mPro.setVisibility(View.VISIBLE);
							holder.mFail.setVisibility(View.GONE);
						}
					});
				}
			}
		});
	}

	/**
	 * Each row has separate left and right text, image, voice and avatar views, but a single
	 * progress bar and failure icon shared by both sides.
	 */
	private class ViewHolder {
		TextView mTime;
		TextView mTextLeft, mTextRight;
		ImageView mImageLeft, mImageRight, mFail;
		TextView mVoiceLeft, mVoiceRight;
		ProgressBar mPro;
		RoundImageView mLeftIcon, mRightIcon;
		LinearLayout mLeftLayout, mRightLayout;
	}
}
