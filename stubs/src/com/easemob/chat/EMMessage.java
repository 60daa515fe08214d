// Stand-in for the EaseMob chat SDK (not the real SDK): one chat or command message. It travels as
// JSON (toJson/fromJson) and is Parcelable, as broadcast receivers read it from an intent.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMessage implements Parcelable {
	public enum Type {
		TXT, IMAGE, VOICE, CMD
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		SUCCESS, FAIL, INPROGRESS, CREATE
	}

	public enum ChatType {
		Chat, GroupChat, ChatRoom
	}

	public Direct direct;
	public Status status = Status.CREATE;
	public boolean isAcked;
	boolean unread;
	Type type;
	ChatType chatType = ChatType.Chat;
	String msgId, from, to;
	long msgTime;
	MessageBody body;
	JSONObject attributes = new JSONObject();

	EMMessage(Type type) {
		this.type = type;
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.direct = Direct.SEND;
		message.msgId = UUID.randomUUID().toString();
		message.from = EMChatManager.getInstance().user;
		message.msgTime = System.currentTimeMillis();
		return message;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setAttribute(String name, String value) {
		try {
			attributes.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getStringAttribute(String name) throws EaseMobException {
		return String.valueOf(attribute(name));
	}

	public int getIntAttribute(String name) throws EaseMobException {
		Object value = attribute(name);
		try {
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		} catch (NumberFormatException e) {
			throw new EaseMobException("attribute " + name + " is not an int");
		}
	}

	public JSONObject getJSONObjectAttribute(String name) throws EaseMobException {
		Object value = attribute(name);
		try {
			return value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
		} catch (JSONException e) {
			throw new EaseMobException("attribute " + name + " is not a JSON object");
		}
	}

	private Object attribute(String name) throws EaseMobException {
		Object value = attributes.opt(name);
		if (value == null || value == JSONObject.NULL) {
			throw new EaseMobException("attribute " + name + " not found");
		}
		return value;
	}

	/** 消息的传输格式：{id, from, to, time, type, body, attributes} */
	public JSONObject toJson() {
		try {
			JSONObject body = new JSONObject();
			this.body.write(body);
			return new JSONObject().put("id", msgId).put("from", from).put("to", to)
					.put("time", msgTime).put("type", type.name()).put("body", body).put("attributes", attributes);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static EMMessage fromJson(JSONObject json) throws JSONException {
		EMMessage message = new EMMessage(Type.valueOf(json.getString("type")));
		message.msgId = json.getString("id");
		message.from = json.optString("from", null);
		message.to = json.optString("to", null);
		message.msgTime = json.getLong("time");
		message.body = MessageBody.read(message.type, json.getJSONObject("body"));
		JSONObject attributes = json.optJSONObject("attributes");
		message.attributes = attributes == null ? new JSONObject() : attributes;
		return message;
	}

	/** The message with its state on this device, as kept in the history and in a Parcel. */
	JSONObject toStored() {
		try {
			return toJson().put("direct", direct.name()).put("status", status.name()).put("acked", isAcked)
					.put("unread", unread);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static EMMessage fromStored(JSONObject json) throws JSONException {
		EMMessage message = fromJson(json);
		message.direct = Direct.valueOf(json.getString("direct"));
		message.status = Status.valueOf(json.getString("status"));
		message.isAcked = json.optBoolean("acked");
		message.unread = json.optBoolean("unread");
		return message;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(toStored().toString());
	}

	public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
		@Override
		public EMMessage createFromParcel(Parcel in) {
			try {
				return fromStored(new JSONObject(in.readString()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
