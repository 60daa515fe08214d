/*
 * Sets up process-wide state at start: local storage and the chat helper, then the stored user
 * into mUser, the image loader and the chat SDK. The SDK itself is initialized only in the process
 * whose name equals the package name, while notification text and click handling are registered in
 * every process. Notification text is built from the sender's fromNick attribute and the message
 * type, and tapping a notification reopens MainActivity. mUser and mainIsShow are public fields
 * the activities share.
 */
package com.peltavia.doctor;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.peltavia.doctor.entity.User;
import com.peltavia.doctor.util.DataUtil;
import com.peltavia.doctor.util.HXHelper;
import com.peltavia.doctor.util.ImgUtil;

import java.util.Iterator;
import java.util.List;

public class MyApplication extends Application {
	public User mUser = new User();
	public boolean mainIsShow = false;
	public String playMsgId;
	@Override
	public void onCreate() {
		super.onCreate();

		// 本地储存初始化
		DataUtil.init(this);
		// 环信帮助类初始化
		HXHelper.init(this);
		DataUtil.initUser(mUser);
		initImgUtil();
		initHuanXin();
	}


	/**
	 * 图片加载库init
	 */
	private void initImgUtil() {
		ImgUtil.initImgUtil(getApplicationContext());
	}

	/**
	 * 环信初始化
	 */
	private void initHuanXin() {
		int pid = android.os.Process.myPid();
		String processAppName = getAppName(pid);
		// 只在主进程中初始化环信
		if ("com.peltavia.doctor".equalsIgnoreCase(processAppName)) {
			EMChat.getInstance().init(this);
			EMChat.getInstance().setDebugMode(false);// 关闭debug模式
		}

		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setNotifyText(new OnMessageNotifyListener() {

			@Override
			public String onNewMessageNotify(EMMessage emMessage) {
				// Builds the nick, a colon and the content: with nick A, a text message hi gives
				// A:hi and an image gives A:[图片]. An empty nick leaves just the colon and the
				// content, and any other type gives only the nick. If reading the attribute
				// throws, the type part is skipped and only the fallback text is returned.
				DataUtil.startNotification();
				StringBuffer newMessageNotify = new StringBuffer();
				try {
					String fromNick = emMessage
							.getStringAttribute("fromNick");
					if (!TextUtils.isEmpty(fromNick)) {
						newMessageNotify.append(fromNick);
					} else {
						newMessageNotify.append("");
					}
					if (emMessage.getType() == EMMessage.Type.TXT) {
						// 文本消息
						newMessageNotify.append(":").append(
								((TextMessageBody) emMessage.getBody())
										.getMessage());
					} else if (emMessage.getType() == EMMessage.Type.IMAGE) {
						// 图片消息
						newMessageNotify.append(":").append("[图片]");
					} else if (emMessage.getType() == EMMessage.Type.VOICE) {
						// 语音消息
						newMessageNotify.append(":").append("[语音]");
					}
				} catch (EaseMobException e) {
					e.printStackTrace();
					newMessageNotify.append("发来一条新消息");
				}

				return newMessageNotify.toString();
			}

			@Override
			public String onLatestMessageNotify(EMMessage emMessage,
					int fromUsersNum, int messageNum) {
				StringBuffer latestMessageNotify = new StringBuffer();
				// With one sender, the nick comes first, then either the single message's content
				// or the count, e.g. A:发来3条消息; with several senders only counts are shown, e.g.
				// 2个联系人发来5条消息. Here a failed nick lookup leaves the nick empty and the text goes
				// on.
				if (fromUsersNum == 1) {
					try {
						String fromNick = emMessage
								.getStringAttribute("fromNick");
						if (!TextUtils.isEmpty(fromNick)) {
							latestMessageNotify.append(fromNick);
						} else {
							latestMessageNotify.append("");
						}
					} catch (EaseMobException e) {
						e.printStackTrace();
						latestMessageNotify.append("");
					}
					if (messageNum == 1) {
						if (emMessage.getType() == EMMessage.Type.TXT) {
							latestMessageNotify.append(":").append(
									((TextMessageBody) emMessage.getBody())
											.getMessage());
						} else if (emMessage.getType() == EMMessage.Type.IMAGE) {
							latestMessageNotify.append(":发来一条图片信息");
						} else if (emMessage.getType() == EMMessage.Type.VOICE) {
							latestMessageNotify.append(":发来一条语音信息");
						}
					} else {
						latestMessageNotify.append(":发来")
								.append(messageNum).append("条消息");
					}

				} else {
					latestMessageNotify.append(fromUsersNum).append("个联系人发来")
							.append(messageNum).append("条消息");
				}
				return latestMessageNotify.toString();
			}

			@Override
			public String onSetNotificationTitle(EMMessage emMessage) {
				return null;
			}

			@Override
			public int onSetSmallIcon(EMMessage emMessage) {
				return 0;
			}

		});

		options.setOnNotificationClickListener(new OnNotificationClickListener() {

			@Override
			public Intent onNotificationClick(EMMessage emMessage) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP removes activities above an existing MainActivity in the task, so the
				// tap returns to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				return intent;
			}
		});
	}

	/**
	 * 检查当前进程的名称
	 * 
	 * @param pID
	 * @return
	 */
	private String getAppName(int pID) {
		// Walks the running processes for the one with this pid. Its name is returned only if the
		// package manager also resolves it as an application, since a lookup failure is caught and
		// the scan moves to the next entry. Returns null when nothing matches.
		String processName = null;
		ActivityManager am = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
		PackageManager pm = this.getPackageManager();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = iterator.next();
			try {
				if (info.pid == pID) {
					pm.getApplicationLabel(pm
							.getApplicationInfo(info.processName,
									PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
				// 查找失败时继续检查下一个进程
			}
		}
		return processName;
	}

}
