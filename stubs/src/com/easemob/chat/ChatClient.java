// Stand-in for the EaseMob chat SDK (not the real SDK): its HTTP calls to the stand-in server's IM
// relay (stubs/server, host im.example).
package com.easemob.chat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class ChatClient {
	static final String BASE = "http://im.example/im/";

	/** Thrown for an answer other than 200, with its status. */
	static class StatusException extends IOException {
		final int status;

		StatusException(int status, String body) {
			super(body);
			this.status = status;
		}
	}

	static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String request(String url, String contentType, byte[] body, int timeoutMillis) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(timeoutMillis);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String text = in == null ? "" : new String(read(in), "UTF-8");
		connection.disconnect();
		if (status != 200) {
			throw new StatusException(status, text);
		}
		return text;
	}

	static void download(String url, File file) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != 200) {
			throw new StatusException(connection.getResponseCode(), url);
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(read(connection.getInputStream()));
		out.close();
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
