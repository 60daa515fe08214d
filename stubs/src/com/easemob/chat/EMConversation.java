// Stand-in for the EaseMob chat SDK (not the real SDK): the messages with one user, oldest first,
// with their read state and paging back through the history.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a conversation's messages only in this in-memory list, ordered by time with a repeated id
 * ignored, so loadMoreMsgFromDB pages back through the list itself rather than reading a local
 * database as the EaseMob SDK's method does.
 */
public class EMConversation {
	final String username;
	final List<EMMessage> messages = new ArrayList<EMMessage>();

	EMConversation(String username) {
		this.username = username;
	}

	public synchronized void addMessage(EMMessage message) {
		if (indexOf(message.getMsgId()) != -1) {
			return;
		}
		int i = messages.size();
		while (i > 0 && messages.get(i - 1).getMsgTime() > message.getMsgTime()) {
			i--;
		}
		messages.add(i, message);
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public EMMessage getMessage(String msgId) {
		return getMessage(msgId, true);
	}

	public synchronized EMMessage getMessage(String msgId, boolean markAsRead) {
		EMMessage message = loadMessage(msgId);
		if (message != null && markAsRead) {
			message.unread = false;
		}
		return message;
	}

	public synchronized EMMessage loadMessage(String msgId) {
		int i = indexOf(msgId);
		return i == -1 ? null : messages.get(i);
	}

	/** 取startMsgId之前的至多pageSize条消息，按时间先后 */
	public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
		int end = indexOf(startMsgId);
		if (end == -1) {
			return new ArrayList<EMMessage>();
		}
		return new ArrayList<EMMessage>(messages.subList(Math.max(0, end - pageSize), end));
	}

	public synchronized void markAllMessagesAsRead() {
		for (EMMessage message : messages) {
			message.unread = false;
		}
	}

	public synchronized int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage message : messages) {
			if (message.unread) {
				count++;
			}
		}
		return count;
	}

	private int indexOf(String msgId) {
		for (int i = 0; msgId != null && i < messages.size(); i++) {
			if (msgId.equals(messages.get(i).getMsgId())) {
				return i;
			}
		}
		return -1;
	}
}
