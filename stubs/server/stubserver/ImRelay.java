// Stand-in server for this app (not the real chat service): the IM relay that the EaseMob
// stand-in talks to. Chat ids log in with the id and password the backend issued; each id keeps one
// session (a newer login ends the older one), and messages wait in the addressee's inbox until a
// long poll takes them. Patients do not log in: the server sends for them (see Backend.patient).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ImRelay {
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> current = new HashMap<>();
	private final Map<String, List<JSONObject>> inboxes = new HashMap<>();

	/** A new session for this chat id, or null when id and password don't match. */
	synchronized String login(String username, String password, String expected) {
		if (expected == null || !expected.equals(password)) {
			return null;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, username);
		current.put(username, session);
		notifyAll();
		System.out.println("im login " + username);
		return session;
	}

	synchronized void logout(String session) {
		String user = sessions.remove(session);
		if (user != null && session.equals(current.get(user))) {
			current.remove(user);
		}
		notifyAll();
	}

	/** The session's user; "conflict" when a newer login replaced it; null when unknown. */
	synchronized String user(String session) {
		String user = sessions.get(session);
		if (user != null && !session.equals(current.get(user))) {
			return "conflict";
		}
		return user;
	}

	synchronized void deliver(JSONObject message) {
		String to = message.getString("to").toLowerCase();
		message.put("to", to);
		inboxes.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
		System.out.println("im deliver " + message.getString("type") + " " + message.getString("from") + " -> " + to);
		notifyAll();
	}

	/** Waits up to the timeout for messages to this user and takes them. */
	synchronized JSONArray poll(String session, long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		String user = sessions.get(session);
		List<JSONObject> inbox = inboxes.computeIfAbsent(user, k -> new ArrayList<>());
		while (inbox.isEmpty() && session.equals(current.get(user)) && System.currentTimeMillis() < deadline) {
			wait(Math.max(1, deadline - System.currentTimeMillis()));
		}
		JSONArray taken = new JSONArray();
		taken.addAll(inbox);
		inbox.clear();
		return taken;
	}

	/** What was sent to a user who does not poll (a patient), kept for reading. */
	synchronized JSONArray inbox(String user) {
		JSONArray all = new JSONArray();
		all.addAll(inboxes.getOrDefault(user.toLowerCase(), new ArrayList<>()));
		return all;
	}
}
