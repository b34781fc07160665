/*
 * Runs the app's network, upload, download, push and notification commands against local servers
 * under Robolectric. Before each test a JDK HttpServer on a free loopback port answers every path
 * with a JSON echo of the raw query, body and Content-Encoding header, and every request is logged
 * in requests. A few paths change the delay, status or body of that answer. Tests drive the app
 * with app.command, then wait for the javascript: URL it loads back, and ajax parses the result
 * object out of that URL. The push tests start their own PushServer and poll its port and heard
 * list, because it runs on its own threads.
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private AppRule app;
	private HttpServer server;
	private String base;
	/**
	 * Synchronized because the handler adds from server pool threads while the test thread reads
	 * it; each entry is "METHOD URI body".
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void start() throws Exception {
		app = AppRule.start();
		// Port 0 lets the OS pick a free port; the chosen port is read back into base once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets several requests be handled at once, so one /slow handler sleeping
		// does not hold up another request such as the parallel slow1 and slow2 calls.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				String body = read(exchange.getRequestBody());
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
				int status = 200;
				// A missing query gives the string "null" before the bar, so a POST to /post with
				// form a=1 echoes "null|a=1". A missing header is concatenated as null, so the
				// encoding field reads "null".
				String answer = "{\"echo\":" + JSONObject.quote(exchange.getRequestURI().getRawQuery() + "|" + body)
						+ ",\"encoding\":\"" + exchange.getRequestHeaders().getFirst("Content-Encoding") + "\"}";
				// Checks run in order: "/files/" must be matched exactly before the prefix test,
				// or the listing would answer "content of " with an empty name.
				if (path.startsWith("/slow")) {
					sleep(600);
				} else if (path.equals("/empty")) {
					answer = "";
				} else if (path.equals("/none")) {
					status = 204;
					answer = "";
				} else if (path.equals("/missing")) {
					status = 404;
					answer = "not here";
				} else if (path.equals("/files/")) {
					answer = "[\"a.txt\",\"b.txt\"]";
				} else if (path.startsWith("/files/")) {
					// Dropping the seven characters of "/files/" turns "/files/a.txt" into
					// "a.txt".
					answer = "content of " + path.substring(7);
				}
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				// HttpExchange takes -1 to mean no body at all, while 0 would mean a chunked body,
				// so empty answers and the 204 case send -1.
				exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Reads until read returns 0 or -1 and decodes as UTF-8, so Chinese form values in upload
	 * bodies compare as text.
	 */
	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Interruption is ignored, so the call simply returns early.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Puts base in place of the URL placeholder, sends callAjax, and waits for the result callback
	 * for this id. The test expects the id in single quotes for calls marked "async":"false" and
	 * in double quotes otherwise. The object is taken from after the first comma up to the final
	 * two characters, so a result loaded as callAjaxResult("g",{...}); leaves {...}. This holds
	 * only while the id itself has no comma.
	 */
	private JSONObject ajax(String id, String json) throws Exception {
		app.command("callAjax", json.replace("URL", base));
		String quote = json.contains("\"async\":\"false\"") ? "'" : "\"";
		String url = app.waitFor("javascript:application.callAjaxResult(" + quote + id + quote + ",");
		return new JSONObject(url.substring(url.indexOf(',') + 1, url.length() - 2));
	}

	@Test
	public void callAjaxMethodsAndAnswers() throws Exception {
		// The Chinese value arrives percent-encoded as UTF-8 in the query, and a GET sends an
		// empty body.
		assertEquals("q=%E4%BD%A0|", ajax("g", "{\"url\":\"URL/get\",\"param\":{\"q\":\"你\"},\"requestId\":\"g\"}").getJSONObject("data").getString("echo"));
		assertEquals("null|a=1", ajax("p", "{\"url\":\"URL/post\",\"method\":\"POST\",\"param\":{\"a\":\"1\"},\"requestId\":\"p\"}").getJSONObject("data").getString("echo"));
		// postbody sends param as a JSON body rather than form fields, and with no
		// Content-Encoding header.
		JSONObject body = ajax("b", "{\"url\":\"URL/body\",\"method\":\"postbody\",\"param\":{\"name\":\"王五\"},\"requestId\":\"b\"}").getJSONObject("data");
		assertEquals("null|{\"name\":\"王五\"}", body.getString("echo"));
		assertEquals("null", body.getString("encoding"));
		// A URL containing a raw space is expected to fail rather than reach the server.
		assertFalse(ajax("s", "{\"url\":\"URL/a b\",\"requestId\":\"s\"}").getBoolean("success"));
		// A 204 with no body makes the upload class's callAjax return null.
		assertNull(com.velvirel.exts.upload.MafbHttpUpload.callAjax(base + "/none", null));
		// A 404 reports success false but still passes the response text as data.
		JSONObject missing = ajax("m", "{\"url\":\"URL/missing\",\"requestId\":\"m\"}");
		assertFalse(missing.getBoolean("success"));
		assertEquals("not here", missing.getString("data"));
		// A 200 with an empty body counts as success with a null data field.
		JSONObject empty = ajax("e", "{\"url\":\"URL/empty\",\"requestId\":\"e\",\"async\":\"false\"}");
		assertTrue(empty.getBoolean("success"));
		assertTrue(empty.isNull("data"));
	}

	@Test
	public void timeoutAppliesToItsOwnRequest() throws Exception {
		// The 200 ms timeout ends the request before the server's 600 ms delay. The second call
		// has no timeout and succeeds, so the first call's timeout was not kept for later
		// requests.
		assertFalse(ajax("t1", "{\"url\":\"URL/slow\",\"timeout\":\"200\",\"requestId\":\"t1\"}").getBoolean("success"));
		assertTrue(ajax("t2", "{\"url\":\"URL/slow\",\"requestId\":\"t2\"}").getBoolean("success"));
	}

	@Test
	public void uploadThreeFilesThenAjaxCalls() throws Exception {
		StringBuilder files = new StringBuilder();
		for (int i = 1; i <= 3; i++) {
			// Three small files are written to the store path and joined with semicolons for the
			// command's file list.
			File file = new File(app.activity.getStorePath(), "up" + i + ".txt");
			FileWriter writer = new FileWriter(file);
			writer.write("file number " + i);
			writer.close();
			files.append(i > 1 ? ";" : "").append(file.getPath());
		}
		// The argument is split on bars into the upload URL, a name, the file list and a folder.
		app.command("uploadFile", base + "/upload|应用一|" + files + "|资料/照片");
		assertNotNull(app.waitFor("javascript:application.onFileTransCompletion(\"" + app.activity.getStorePath() + "/up3.txt\")"));
		// Expects one request per file, three in all, with the form values and the file content in
		// each body.
		assertEquals(3, requests.size());
		assertTrue(requests.get(1).contains("应用一") && requests.get(1).contains("file number 2") && requests.get(1).contains("资料/照片"));
		// The asynchronous x call to /slow1 is still waiting on the server when the synchronous y
		// call is sent. Both must succeed, and y's result is awaited first.
		app.command("callAjax", "{\"url\":\"" + base + "/slow1\",\"requestId\":\"x\"}");
		app.command("callAjax", "{\"url\":\"" + base + "/slow2\",\"requestId\":\"y\",\"async\":\"false\"}");
		assertTrue(app.waitFor("javascript:application.callAjaxResult('y',").contains("\"success\":true"));
		assertTrue(app.waitFor("javascript:application.callAjaxResult(\"x\",").contains("\"success\":true"));
	}

	@Test
	public void uploadProgressCountsEveryByte() throws Exception {
		// A one-element array lets the anonymous listener update the count.
		final long[] transferred = {0};
		com.velvirel.exts.upload.MafbMultiPartEntity entity = new com.velvirel.exts.upload.MafbMultiPartEntity(
				org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE, null, StandardCharsets.UTF_8,
				new com.velvirel.exts.upload.ProgressListener() {
					public void start(String file) {
					}

					public void setTotalSize(long size) {
					}

					public void transferred(long count) {
						// Each reported total must be strictly larger than the previous one.
						assertTrue(count > transferred[0]);
						transferred[0] = count;
					}

					public void finished() {
					}

					public void error(String message) {
					}
				});
		entity.addPart("a", new org.apache.http.entity.mime.content.StringBody("0123456789"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		// The final total must equal both the bytes actually written and the declared content
		// length, so no byte is counted twice or missed.
		assertEquals(out.size(), transferred[0]);
		assertEquals(entity.getContentLength(), transferred[0]);
	}

	@Test
	public void downloadOneFileOrAListedFolder() throws Exception {
		// "url|name" saves a single file under download/name in the store path.
		app.command("downloadFile", base + "/files/a.txt|one.txt");
		String one = app.activity.getStorePath() + "/download/one.txt";
		assertNotNull(app.waitFor("javascript:application.onFileTransCompletion(\"" + one + "\")"));
		assertEquals("content of a.txt", new String(Files.readAllBytes(new File(one).toPath()), StandardCharsets.UTF_8));
		// A URL ending in "/files/" gets the JSON name list, and each listed file is saved in
		// download/set. The test waits for b.txt, the last name in the list.
		app.command("downloadFile", base + "/files/|set");
		assertNotNull(app.waitFor("javascript:application.onFileTransCompletion(\"" + app.activity.getStorePath() + "/download/set/b.txt\")"));
		assertEquals("content of b.txt", new String(Files.readAllBytes(new File(app.activity.getStorePath(), "download/set/b.txt").toPath()), StandardCharsets.UTF_8));
	}

	/** A push server that greets each client and notes what it hears. */
	static class PushServer extends WebSocketServer {
		/**
		 * Synchronized because onMessage runs on the server's threads while the test polls.
		 */
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		final String greeting;

		PushServer(String greeting) {
			super(new InetSocketAddress("127.0.0.1", 0));
			this.greeting = greeting;
		}

		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			// Each line of the greeting goes out as its own message, so "hello\n{hello}" sends
			// two.
			for (String message : greeting.split("\n")) {
				conn.send(message);
			}
		}

		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		public void onMessage(WebSocket conn, String message) {
			heard.add(message);
		}

		public void onError(WebSocket conn, Exception ex) {
		}

		public void onStart() {
		}
	}

	/**
	 * The server binds asynchronously after start, so this polls every 20 ms, up to about two
	 * seconds, until it reports a port. It returns an http: URL that callers rewrite.
	 */
	private static String url(PushServer push) {
		for (int i = 0; i < 100 && push.getPort() <= 0; i++) {
			sleep(20);
		}
		return "http://127.0.0.1:" + push.getPort();
	}

	@Test
	public void pushServiceInThePage() throws Exception {
		PushServer push = new PushServer("hello\n{hello}");
		push.start();
		app.command("pushService/start", url(push).replace("http:", "https:"));
		assertNotNull(app.waitFor("javascript:application.$push_onConnect();"));
		assertNotNull(app.waitFor("javascript:application.$push_onMessage({\"message\":\"hello\"});"));
		assertNotNull(app.waitFor("javascript:application.$push_onMessage({\"message\":\"{hello}\"});"));
		// send answers "true" while connected and "false" after stop.
		assertEquals("true", app.command("pushService/send", "hi"));
		for (int i = 0; i < 100 && push.heard.isEmpty(); i++) {
			sleep(20);
		}
		assertEquals("[hi]", push.heard.toString());
		app.command("pushService/stop", "");
		assertNotNull(app.waitFor("javascript:application.$push_onClose();"));
		assertEquals("false", app.command("pushService/send", "late"));
		// After an explicit stop, a pause and resume followed by half a second and an idle must
		// not bring back a connect callback.
		app.loaded.clear();
		app.controller.pause().resume();
		sleep(500);
		app.idle();
		assertFalse(app.loaded.contains("javascript:application.$push_onConnect();"));
		push.stop();
	}

	@Test
	public void pushThroughTheGuardServiceAndNotices() throws Exception {
		NotificationManager notices = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		app.command("showNotice", "{\"title\":\"T1\",\"message\":\"M1\",\"led\":false,\"sound\":false,\"vibrate\":true,\"soundFile\":\"\"}");
		assertEquals("T1", shadowOf(notices).getAllNotifications().get(0).tickerText);

		org.robolectric.android.controller.ServiceController<MafbGuardService> guardController = Robolectric.buildService(MafbGuardService.class).create();
		MafbGuardService guard = guardController.get();
		AlarmManager alarms = (AlarmManager) guard.getSystemService(Context.ALARM_SERVICE);
		// The server sends one message whose message field is itself a JSON string holding title
		// T2.
		PushServer push = new PushServer("{\"message\":\"{\\\"title\\\":\\\"T2\\\",\\\"message\\\":\\\"M2\\\"}\"}");
		push.start();
		app.command("pushService/start/service", url(push).replace("http:", "https:"));
		Notification notice = null;
		// Polls for up to 250 rounds of 20 ms, idling the main looper each time, and keeps any
		// notification whose ticker is T2.
		for (int i = 0; i < 250 && notice == null; i++) {
			app.idle();
			sleep(20);
			for (Notification n : shadowOf(notices).getAllNotifications()) {
				notice = "T2".equals(String.valueOf(n.tickerText)) ? n : notice;
			}
		}
		// Tapping the notice must open MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNotNull(app.waitFor("javascript:application.$push_onConnect();"));
		// An alarm is scheduled while the service push runs, and stopping the service push must
		// cancel it.
		assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
		app.command("pushService/stop/service", "");
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		guardController.destroy();
		// After the service is destroyed, no receiver may remain for the start action.
		assertTrue(shadowOf(app.activity.getApplication()).getReceiversForIntent(new android.content.Intent(MafbGuardService.PUSH_ACTION_START)).isEmpty());
		push.stop();
	}
}
