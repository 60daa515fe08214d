// Stand-in server for this app (not the real services): one small HTTP server on 127.0.0.1:80
// that plays the app's backend (POST /adapter/api/requestEncrypt), Qiniu's upload host (POST / on
// upload.qiniu.com and up.qiniu.com), the stored files (GET on img.example), the pay-rules page and
// the patients' side of a consultation (POST /patient/{apply,withdraw,start,send}, GET
// /patient/inbox) and the chat relay (/im/..., host im.example, see ImRelay). Its state starts
// from stubs/seed.json and lives in memory. It writes its replies itself so that header names keep
// their case (qiniu-android-sdk 7.0.5 looks for "X-Reqid" exactly).
// Run: mvn -q test-compile exec:java (see README); the first argument may name another seed file,
// and -Dstub.latestVersion=x.y.z offers the app an update.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
	static final String FILE_HOST = "http://img.example/";
	private final Backend backend;
	private final ImRelay relay;

	public StubServer(Backend backend) {
		this.backend = backend;
		this.relay = backend.relay;
	}

	public static void main(String[] args) throws Exception {
		String seed = args.length > 0 ? args[0] : "stubs/seed.json";
		int port = Integer.parseInt(System.getProperty("stub.port", "80"));
		new StubServer(new Backend(seed)).serve(port);
	}

	void serve(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("stub server listening on 127.0.0.1:" + port);
		ExecutorService pool = Executors.newCachedThreadPool();
		while (true) {
			Socket socket = server.accept();
			pool.execute(() -> {
				try (Socket s = socket) {
					handle(s.getInputStream(), s.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			});
		}
	}

	/** One request a connection: read it, answer, close. */
	private void handle(InputStream in, OutputStream out) throws IOException {
		String[] line = readLine(in).split(" ");
		if (line.length < 2) {
			return;
		}
		Map<String, String> headers = new HashMap<>();
		for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
			int colon = h.indexOf(':');
			headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
		}
		byte[] body = readBody(in, headers);
		String method = line[0], path = line[1];
		String host = headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
		if (method.equals("POST") && path.equals("/adapter/api/requestEncrypt")) {
			String encrypted = form(new String(body, StandardCharsets.UTF_8)).get("body");
			reply(out, 200, "text/plain; charset=utf-8", backend.handleEncrypted(encrypted).getBytes(StandardCharsets.UTF_8), null);
		} else if (method.equals("POST") && (host.equals("upload.qiniu.com") || host.equals("up.qiniu.com"))) {
			upload(out, headers.get("content-type"), body);
		} else if (host.equals("im.example") && path.startsWith("/im/")) {
			im(out, method, path, body);
		} else if (method.equals("GET") && path.startsWith("/patient/inbox?")) {
			String user = backend.patientChatId(form(path.substring(path.indexOf('?') + 1)).get("patientId"));
			reply(out, 200, "application/json; charset=utf-8", relay.inbox(String.valueOf(user)).toJSONString().getBytes(StandardCharsets.UTF_8), null);
		} else if (method.equals("POST") && path.startsWith("/patient/")) {
			JSONObject params = new JSONObject(new HashMap<>(form(new String(body, StandardCharsets.UTF_8))));
			reply(out, 200, "application/json; charset=utf-8", backend.patient(path.substring(9), params).getBytes(StandardCharsets.UTF_8), null);
		} else if (method.equals("GET") && path.equals("/wechat/pages/tips/payrules.html")) {
			reply(out, 200, "text/html; charset=utf-8", Backend.PAY_RULES.getBytes(StandardCharsets.UTF_8), null);
		} else if (method.equals("GET") && host.equals("img.example")) {
			byte[] file = backend.file(URLDecoder.decode(path.substring(1), "UTF-8"));
			if (file == null) {
				reply(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
			} else {
				reply(out, 200, "application/octet-stream", file, null);
			}
		} else {
			reply(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
		}
	}

	/** The IM relay: login, logout, long poll, send, and files sent with a message. */
	private void im(OutputStream out, String method, String path, byte[] body) throws IOException {
		int q = path.indexOf('?');
		Map<String, String> query = q < 0 ? new HashMap<>() : form(path.substring(q + 1));
		String action = path.substring(4, q < 0 ? path.length() : q);
		JSONObject result = new JSONObject();
		if (action.equals("login")) {
			Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
			String user = String.valueOf(f.get("username")).toLowerCase(Locale.ROOT);
			String session = relay.login(user, f.get("password"), backend.chatPassword(user));
			if (session == null) {
				result.put("error", "用户名或密码错误");
				reply(out, 401, "application/json; charset=utf-8", result.toJSONString().getBytes(StandardCharsets.UTF_8), null);
				return;
			}
			result.put("session", session);
			reply(out, 200, "application/json", result.toJSONString().getBytes(StandardCharsets.UTF_8), null);
			return;
		}
		String session = query.get("session");
		String user = session == null ? null : relay.user(session);
		if (action.equals("logout") && session != null) {
			relay.logout(session);
			reply(out, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8), null);
		} else if (user == null || user.equals("conflict")) {
			result.put("error", user == null ? "unknown session" : "conflict");
			reply(out, user == null ? 401 : 409, "application/json", result.toJSONString().getBytes(StandardCharsets.UTF_8), null);
		} else if (action.equals("poll")) {
			try {
				byte[] messages = relay.poll(session, 5000).toJSONString().getBytes(StandardCharsets.UTF_8);
				reply(out, 200, "application/json; charset=utf-8", messages, null);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		} else if (action.equals("send")) {
			JSONObject message = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
			message.put("from", user);
			relay.deliver(message);
			reply(out, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8), null);
		} else if (action.equals("file")) {
			result.put("url", backend.storeChatFile(query.get("name"), body));
			reply(out, 200, "application/json", result.toJSONString().getBytes(StandardCharsets.UTF_8), null);
		} else {
			reply(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
		}
	}

	/** Qiniu's form upload: multipart with key, token and file; stored only with a token issued for the key. */
	private void upload(OutputStream out, String contentType, byte[] body) throws IOException {
		Map<String, byte[]> parts = multipart(contentType, body);
		String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
		String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
		String reqId = UUID.randomUUID().toString().replace("-", "");
		if (key == null || !parts.containsKey("file") || !backend.store(token, key, parts.get("file"))) {
			reply(out, 401, "application/json", "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8), reqId);
			return;
		}
		JSONObject json = new JSONObject();
		json.put("key", key);
		// Qiniu answers a form upload with the file's etag in "hash"; this stub puts the hex of
		// Java's Arrays.hashCode of the bytes there instead, so the value never matches the hash
		// Qiniu would give for the same file.
		json.put("hash", Integer.toHexString(java.util.Arrays.hashCode(parts.get("file"))));
		reply(out, 200, "application/json", json.toJSONString().getBytes(StandardCharsets.UTF_8), reqId);
	}

	private static void reply(OutputStream out, int status, String type, byte[] body, String reqId) throws IOException {
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Error").append("\r\n");
		head.append("Content-Type: ").append(type).append("\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\n");
		if (reqId != null) {
			head.append("X-Reqid: ").append(reqId).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
					size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
				body.write(in.readNBytes(size));
				readLine(in);
			}
			readLine(in);
		} else if (headers.containsKey("content-length")) {
			body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
		}
		return body.toByteArray();
	}

	static Map<String, String> form(String text) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	/** The parts of a multipart/form-data body by their names. */
	static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		if (contentType == null || !contentType.contains("boundary=")) {
			return parts;
		}
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headStart);
			if (next < 0 || headStart >= body.length) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			int nameAt = head.indexOf("name=\"");
			if (nameAt >= 0) {
				String name = head.substring(nameAt + 6, head.indexOf('"', nameAt + 6));
				parts.put(name, java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2));
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
