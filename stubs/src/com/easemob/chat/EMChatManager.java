// Stand-in for the EaseMob chat SDK (not the real SDK): login, conversations, sending, and the
// broadcasts for messages that arrive.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final EMChatOptions options = new EMChatOptions();
	private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
	final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	String user;

	public static EMChatManager getInstance() {
		return instance;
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

	public void loadAllConversations() {
	}

	public void login(String username, String password, EMCallBack callback) {
		user = username;
		callback.onSuccess();
	}

	public void logout(EMCallBack callback) {
		user = null;
		synchronized (this) {
			conversations.clear();
		}
		callback.onSuccess();
	}

	public void sendMessage(EMMessage message, EMCallBack callback) {
		message.status = EMMessage.Status.SUCCESS;
		callback.onSuccess();
	}

	public void ackMessageRead(String username, String msgId) throws EaseMobException {
		if (user == null) {
			throw new EaseMobException("not logged in");
		}
		EMMessage message = getConversation(username).loadMessage(msgId);
		if (message != null) {
			message.isAcked = true;
		}
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + context().getPackageName();
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg." + context().getPackageName();
	}

	/** 收到一条消息：存入会话（未读），再发出有序广播 */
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
			intent = new Intent(getNewMessageBroadcastAction());
		}
		intent.putExtra("msgid", message.getMsgId());
		context().sendOrderedBroadcast(intent, null);
	}

	private Context context() {
		return EMChat.getInstance().context;
	}
}
