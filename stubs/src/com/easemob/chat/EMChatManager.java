// Stand-in for the EaseMob chat SDK (not the real SDK): login, conversations, sending, and the
// messages that arrive. It talks to the stand-in server's IM relay (ChatClient): a login there
// gives a session that is kept across restarts of the app, a background long poll brings the
// messages addressed to the logged-in id, and the history is kept in a file per chat id.
package com.easemob.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMChatManager {
	/** The error of a login elsewhere with the same chat id, which the app checks; any other is FAILED. */
	static final int CONNECTION_CONFLICT = -1014;
	static final int FAILED = -1;
	static final int NOTIFY_ID = 1;
	private static final EMChatManager instance = new EMChatManager();
	private final EMChatOptions options = new EMChatOptions();
	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private final List<Intent> pendingBroadcasts = new ArrayList<Intent>();
	private Handler mainHandler;
	volatile String user;
	/** The chat id whose conversations are held. */
	private String owner;
	private volatile String session;
	private volatile int generation;

	public static EMChatManager getInstance() {
		return instance;
	}

	/** 应用启动：恢复上次的登录并开始接收消息 */
	synchronized void init(Context context) {
		generation++;
		mainHandler = new Handler(Looper.getMainLooper());
		conversations.clear();
		connectionListeners.clear();
		pendingBroadcasts.clear();
		SharedPreferences preferences = preferences();
		user = preferences.getString("user", null);
		owner = user;
		session = preferences.getString("session", null);
		if (session != null) {
			startPolling();
		}
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public synchronized EMConversation getConversation(String username) {
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation(username);
			conversations.put(username, conversation);
		}
		return conversation;
	}

	public synchronized EMMessage getMessage(String msgId) {
		for (EMConversation conversation : conversations.values()) {
			EMMessage message = conversation.getMessage(msgId, false);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	/** 读入本机保存的聊天记录 */
	public synchronized void loadAllConversations() {
		File file = historyFile();
		if (file == null || !file.exists()) {
			return;
		}
		try {
			JSONArray stored = new JSONArray(new String(ChatClient.read(new FileInputStream(file)), "UTF-8"));
			for (int i = 0; i < stored.length(); i++) {
				EMMessage message = EMMessage.fromStored(stored.getJSONObject(i));
				String other = message.direct == EMMessage.Direct.SEND ? message.getTo() : message.getFrom();
				getConversation(other).addMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void save() {
		File file = historyFile();
		if (file == null) {
			return;
		}
		JSONArray stored = new JSONArray();
		for (EMConversation conversation : conversations.values()) {
			for (EMMessage message : conversation.messages) {
				stored.put(message.toStored());
			}
		}
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(stored.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File historyFile() {
		return user == null ? null : new File(new File(context().getFilesDir(), "easemob"), user + ".json");
	}

	public void login(final String username, final String password, final EMCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String form = "username=" + ChatClient.encode(username) + "&password=" + ChatClient.encode(password);
					String answer = ChatClient.request(ChatClient.BASE + "login", "application/x-www-form-urlencoded",
							form.getBytes("UTF-8"), 10000);
					synchronized (EMChatManager.this) {
						generation++;
						// the same chat id keeps its conversations, so an open chat goes on receiving
						if (!username.equals(owner)) {
							conversations.clear();
							owner = username;
						}
						user = username;
						session = new JSONObject(answer).getString("session");
						preferences().edit().putString("user", user).putString("session", session).commit();
						startPolling();
					}
					callback.onSuccess();
				} catch (Exception e) {
					callback.onError(FAILED, String.valueOf(e.getMessage()));
				}
			}
		}).start();
	}

	public void logout(EMCallBack callback) {
		final String ended = session;
		synchronized (this) {
			forgetLogin();
			conversations.clear();
		}
		if (ended != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ChatClient.request(ChatClient.BASE + "logout?session=" + ChatClient.encode(ended), "text/plain",
								new byte[0], 5000);
					} catch (IOException ignored) {
					}
				}
			}).start();
		}
		callback.onSuccess();
	}

	/** 发送消息：图片和语音先上传文件，结果通过callback通知（在后台线程） */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		message.status = EMMessage.Status.INPROGRESS;
		message.from = user;
		getConversation(message.getTo()).addMessage(message);
		final String current = session;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (current == null) {
						throw new IOException("not logged in");
					}
					if (message.getBody() instanceof FileMessageBody) {
						FileMessageBody body = (FileMessageBody) message.getBody();
						File file = new File(body.localUrl);
						String answer = ChatClient.request(ChatClient.BASE + "file?session=" + ChatClient.encode(current)
								+ "&name=" + ChatClient.encode(file.getName()), "application/octet-stream",
								ChatClient.read(new FileInputStream(file)), 30000);
						body.remoteUrl = new JSONObject(answer).getString("url");
					}
					ChatClient.request(ChatClient.BASE + "send?session=" + ChatClient.encode(current), "application/json",
							message.toJson().toString().getBytes("UTF-8"), 10000);
					message.status = EMMessage.Status.SUCCESS;
					save();
					callback.onSuccess();
				} catch (Exception e) {
					message.status = EMMessage.Status.FAIL;
					save();
					callback.onError(FAILED, String.valueOf(e.getMessage()));
				}
			}
		}).start();
	}

	public void ackMessageRead(String username, String msgId) throws EaseMobException {
		if (user == null) {
			throw new EaseMobException("not logged in");
		}
		// The SDK's read ack also sends a read receipt to the sender; this stub only marks the
		// local message as acked and sends nothing to the relay.
		EMMessage message = getConversation(username).loadMessage(msgId);
		if (message != null) {
			message.isAcked = true;
		}
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public String getNewMessageBroadcastAction() {
		return context().getPackageName() + ".chat.NEW_MESSAGE";
	}

	public String getCmdMessageBroadcastAction() {
		return context().getPackageName() + ".chat.COMMAND";
	}

	/** Long polls the relay until the login ends; a newer login elsewhere ends it with a conflict. */
	private void startPolling() {
		final int mine = generation;
		final String current = session;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean connected = false;
				while (mine == generation) {
					try {
						String answer = ChatClient.request(ChatClient.BASE + "poll?session=" + ChatClient.encode(current),
								null, null, 15000);
						if (!connected) {
							connected = true;
							for (EMConnectionListener listener : connectionListeners) {
								listener.onConnected();
							}
						}
						JSONArray messages = new JSONArray(answer);
						for (int i = 0; i < messages.length() && mine == generation; i++) {
							arrived(EMMessage.fromJson(messages.getJSONObject(i)), mine);
						}
					} catch (ChatClient.StatusException e) {
						if (mine == generation) {
							ended(e.status == 409 ? CONNECTION_CONFLICT : FAILED, mine);
						}
						return;
					} catch (Exception e) {
						if (connected && mine == generation) {
							connected = false;
							for (EMConnectionListener listener : connectionListeners) {
								listener.onDisconnected(FAILED);
							}
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException interrupted) {
							return;
						}
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Ends the login here: the poll stops and the next start is logged out. */
	private synchronized void forgetLogin() {
		generation++;
		user = null;
		session = null;
		preferences().edit().clear().commit();
	}

	private void ended(int error, int mine) {
		synchronized (this) {
			if (mine != generation) {
				return;
			}
			forgetLogin();
		}
		for (EMConnectionListener listener : connectionListeners) {
			listener.onDisconnected(error);
		}
	}

	/** A message from the relay: its file is fetched first, then it is received on the main thread. */
	private void arrived(final EMMessage message, final int mine) {
		if (message.getBody() instanceof FileMessageBody) {
			FileMessageBody body = (FileMessageBody) message.getBody();
			File dir = new File(context().getFilesDir(), "easemob");
			dir.mkdirs();
			File file = new File(dir, message.getMsgId() + "-" + body.fileName);
			try {
				ChatClient.download(body.remoteUrl, file);
				body.localUrl = file.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mine == generation) {
					receive(message);
				}
			}
		});
	}

	/** 收到一条消息：存入会话（未读），没有界面显示时发通知，再发出有序广播 */
	void receive(EMMessage message) {
		message.direct = EMMessage.Direct.RECEIVE;
		message.status = EMMessage.Status.SUCCESS;
		Intent intent;
		if (message.getType() == EMMessage.Type.CMD) {
			intent = new Intent(getCmdMessageBroadcastAction());
			intent.putExtra("message", message);
		} else {
			message.unread = true;
			getConversation(message.getFrom()).addMessage(message);
			save();
			// the app's receivers ring for the screens that show
			if (EMChat.getInstance().startedScreens == 0) {
				notify(message);
			}
			intent = new Intent(getNewMessageBroadcastAction());
		}
		intent.putExtra("msgid", message.getMsgId());
		synchronized (this) {
			if (!EMChat.getInstance().appInited) {
				pendingBroadcasts.add(intent);
				return;
			}
		}
		context().sendOrderedBroadcast(intent, null);
	}

	synchronized void sendPendingBroadcasts() {
		for (Intent intent : pendingBroadcasts) {
			context().sendOrderedBroadcast(intent, null);
		}
		pendingBroadcasts.clear();
	}

	/** The notification of a chat message, with the app's texts and click intent. */
	private void notify(EMMessage message) {
		Context context = context();
		int senders = 0, count = 0;
		synchronized (this) {
			for (EMConversation conversation : conversations.values()) {
				int unread = conversation.getUnreadMsgCount();
				senders += unread > 0 ? 1 : 0;
				count += unread;
			}
		}
		OnMessageNotifyListener texts = options.notifyListener;
		String ticker = texts == null ? null : texts.onNewMessageNotify(message);
		String content = texts == null ? ticker : texts.onLatestMessageNotify(message, senders, count);
		String title = texts == null ? null : texts.onSetNotificationTitle(message);
		int icon = texts == null ? 0 : texts.onSetSmallIcon(message);
		Intent click = options.clickListener == null ? context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName()) : options.clickListener.onNotificationClick(message);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("chat", "聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "chat");
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setContentTitle(title == null ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : title)
				.setContentText(content).setTicker(ticker).setAutoCancel(true)
				.setSmallIcon(icon == 0 ? context.getApplicationInfo().icon : icon)
				.setContentIntent(PendingIntent.getActivity(context, 0, click,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (options.soundAndVibrate) {
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}
		manager.notify(NOTIFY_ID, builder.build());
	}

	private SharedPreferences preferences() {
		return context().getSharedPreferences("easemob", Context.MODE_PRIVATE);
	}

	private Context context() {
		return EMChat.getInstance().context;
	}
}
