package com.peltavia.doctor;

import static org.junit.Assert.fail;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;

/**
 * Starts the stand-in server of stubs/ as its own process for each test, with state fresh from
 * stubs/seed.json, and stops it after. Keeps what it prints, as the SMS codes are only there.
 */
public class StubServerRule extends ExternalResource {
	private Process process;
	private final StringBuffer log = new StringBuffer();
	private String[] options;

	/** @param options JVM options for the server, such as -Dstub.latestVersion=2.0.0 */
	public StubServerRule(String... options) {
		this.options = options;
	}

	@Override
	protected void before() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> command = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList("stubserver.StubServer", "stubs/seed.json"));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					log.append(line).append('\n');
				}
			} catch (Exception ignored) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				return;
			} catch (Exception e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					fail("stub server did not start:\n" + log);
				}
				Thread.sleep(50);
			}
		}
	}

	/** Stops the server: the app's requests then fail. */
	public void stop() {
		after();
	}

	/** Starts the server again, fresh, with other options. */
	public void restart(String... options) throws Exception {
		after();
		this.options = options;
		before();
	}

	@Override
	protected void after() {
		if (process == null) {
			return;
		}
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException ignored) {
		}
	}

	public String log() {
		return log.toString();
	}

	/** The params of the last request of this method that the server logged, "" when none. */
	public String lastRequest(String method) {
		int at = log.lastIndexOf("<- " + method + " ");
		return at < 0 ? "" : log.substring(at, log.indexOf("\n", at));
	}

	/** The last SMS code the server sent to this phone. */
	public String code(String phone) {
		Matcher m = Pattern.compile("SMS " + phone + " type \\d code (\\d{6})").matcher(log);
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** A patient's request, as the patients' app would send it: POST /patient/{action}. */
	public String patient(String action, String... keyValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example/patient/" + action).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			return in.readLine();
		}
	}

	/** What the server delivered to a patient's chat id, as JSON text. */
	public String inbox(String patientId) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example/patient/inbox?patientId=" + patientId)
				.openConnection();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			return in.readLine();
		}
	}

	/** Runs the main looper for a second, for answers that change nothing a test can wait for. */
	public static void settle() {
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper until the condition holds (answers arrive on other threads). */
	public static void waitUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
