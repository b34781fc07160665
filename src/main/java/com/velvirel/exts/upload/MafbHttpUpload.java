/*
 * Sends HTTP requests through one lazily built, shared HttpClient. httpUpload posts local files
 * one at a time as multipart forms with appId and customPath fields, feeding a ProgressListener
 * and stopping at the first failure. The JSON-configured callAjax issues a GET, a form POST or a
 * JSON-body POST, and wraps the reply as a JSON string with success and data, using
 * validJsonFormat to parse the body. The URL-plus-parameters callAjax returns the raw body of a
 * 200 reply, or null.
 */
package com.velvirel.exts.upload;

import com.velvirel.mobile.Functions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MafbHttpUpload {

	/**
	 * Built once by getHttpClient and shared by every request; its thread-safe connection manager
	 * lets several threads use it at once.
	 */
	private static HttpClient customerHttpClient;

	private static String UserAgent = "AppNicee/1.0";

	/**
	 * Synchronized so that concurrent first calls build only one client; only the plain http
	 * scheme on port 80 is registered.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (customerHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// Bodies are sent with Expect: 100-continue, which lets the server turn a request down
			// before the body is streamed.
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpProtocolParams.setUserAgent(params, UserAgent);

			// Milliseconds to wait for a pooled connection; connecting and reading each allow 5000
			// ms.
			long timeout = 1000;

			ConnManagerParams.setTimeout(params, timeout);
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			customerHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schReg), params);

		}
		return customerHttpClient;
	}

	/**
	 * 文件上传
	 */
	public static boolean httpUpload(String url, String appId, String filePath,
			String customPath, final ProgressListener listener) {
		List<String> files = new ArrayList<String>();
		// A value wrapped in [ ] is read as a JSON array of paths, e.g. ["/a.jpg","/b.jpg"] gives
		// two uploads; any other value is a single path. A malformed array reports error and
		// returns false before any request is made.
		if (filePath.startsWith("[") && filePath.endsWith("]")) {
			try {
				JSONArray filearray = new JSONArray(filePath);
				for (int i = 0; i < filearray.length(); i++) {
					files.add(filearray.getString(i));
				}
			} catch (Exception e) {
				listener.error("The file data error:" + filePath);
				return false;
			}
		} else {
			files.add(filePath);
		}

		String s = "";
		boolean returnValue = true;

		HttpClient httpclient = getHttpClient();

		// One HttpPost is reused and each pass replaces its entity, so the files go out one
		// request at a time.
		HttpPost httppost = new HttpPost(url);

		for (int i = 0; i < files.size(); i++) {
			try {
				String fileItem = files.get(i);
				// Each file gets its own start and finished or error on the same listener.
				listener.start(fileItem);

				File file = new File(fileItem);
				if (!file.exists()) {
					s = "The file does not exist:" + fileItem;
					throw new Exception(s);
				}

				MultipartEntity reqEntity = new MafbMultiPartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE, null,
						Charset.forName("UTF-8"), listener);

				StringBody appIdBody = new StringBody(appId, Charset.forName("UTF-8"));
				reqEntity.addPart(new FormBodyPart("appId", appIdBody));

				reqEntity.addPart("file", new FileBody(file));

				// A null customPath is sent as an empty field; the assignment also holds for the
				// later files.
				if (customPath == null) {
					customPath = "";
				}

				StringBody stringBody = new StringBody(customPath, Charset.forName("UTF-8"));
				reqEntity.addPart(new FormBodyPart("customPath", stringBody));
				httppost.setEntity(reqEntity);

				// The reported total is the content length of the whole request body, not only of
				// the file.
				listener.setTotalSize(reqEntity.getContentLength());

				HttpResponse response = httpclient.execute(httppost);
				// Draining the body releases the pooled connection before the next file or request
				// uses the client.
				EntityUtils.consume(response.getEntity());
				if (response.getStatusLine().getStatusCode() == 200) {
					listener.finished();
				} else {
					listener.error(response.getStatusLine().toString());
					returnValue = false;
					// A non-200 status or any exception ends the loop with false; files sent
					// before it stay sent.
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
				listener.error(e.getLocalizedMessage());
				returnValue = false;
				break;
			}
		}

		return returnValue;
	}

	/**
	 * Reads url plus optional method, timeout and param from ajaxJson and returns a JSON string
	 * with success and data. Setup errors such as a missing or invalid url return success:false
	 * with the message; request errors leave success false and put the message in data.
	 */
	public static String callAjax(JSONObject ajaxJson) {

		HttpClient httpclient = getHttpClient();

		// 方法
		String method = "get";
		// request time out
		int timeout = 0;

		String requestUrl;
		String paramText = null;
		String paramJsonText = "{}";
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();

		try {
			requestUrl = ajaxJson.getString("url");
			// An invalid url is answered as a failed call, like a missing one.
			new java.net.URI(requestUrl);

			if (ajaxJson.has("method")) {
				// Compared after lowercasing: "post" sends param form-encoded, "postbody" sends
				// the param object as JSON, and any other value sends a GET with a query string.
				method = ajaxJson.getString("method").toLowerCase();
			}

			if (ajaxJson.has("timeout")) {
				timeout = Functions.StringToInt(ajaxJson.getString("timeout")
						.toLowerCase());
			}

			if (ajaxJson.has("param")) {
				JSONObject paramJson = ajaxJson.getJSONObject("param");
				paramJsonText = paramJson.toString();
				JSONArray nameList = paramJson.names();
				if (nameList != null) {
					// Each name/value pair is encoded as UTF-8, e.g. q = "a b" becomes q=a+b in
					// paramText.
					for (int i = 0; i < nameList.length(); i++) {
						String name = nameList.getString(i);
						String value = paramJson.getString(name);
						params.add(new BasicNameValuePair(name, value));
					}
				}
				paramText = URLEncodedUtils.format(params, "UTF-8");
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "{success:false,data:" + JSONObject.quote(e.getLocalizedMessage())
					+ "}";
		}

		String data;
		JSONObject jresultOBJ = null;
		// --?参数1=参数值1&参数2=参数值2&参数n=参数值n
		HttpResponse response;
		if (method.equals("post")) {
			// POST
			HttpPost httppost = new HttpPost(requestUrl);
			try {
				httppost.addHeader("User-Agent", UserAgent);
				setTimeout(httppost, timeout);
				jresultOBJ = new JSONObject("{success:false}");
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				httppost.setEntity(entity);

				response = httpclient.execute(httppost);
				data = EntityUtils.toString(response.getEntity(), "UTF-8");

				// A body starting with { or [ that will not parse throws here, and its message
				// becomes data.
				Object dataObj = validJsonFormat(data);

				jresultOBJ.put("data", dataObj);

				if (response.getStatusLine().getStatusCode() == 200) {
					jresultOBJ.put("success", true);
				} else {
					// On a non-200 status the parsed value is replaced by the raw body text.
					jresultOBJ.put("data", data);
				}

			} catch (Exception e) {
				e.printStackTrace();
				try {
					jresultOBJ.put("data", e.getLocalizedMessage());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} else if (method.equals("postbody")) {
			// POST
			HttpPost httppost = new HttpPost(requestUrl);
			try {
				httppost.addHeader("User-Agent", UserAgent);
				setTimeout(httppost, timeout);
				jresultOBJ = new JSONObject("{success:false}");
				// paramJsonText stays {} when no param was given, so an empty JSON object is
				// posted.
				StringEntity entity = new StringEntity(paramJsonText, "UTF-8");
				entity.setContentType("application/json; charset=UTF-8");

				httppost.setEntity(entity);

				response = httpclient.execute(httppost);
				data = EntityUtils.toString(response.getEntity(), "UTF-8");

				Object dataObj = validJsonFormat(data);

				jresultOBJ.put("data", dataObj);

				if (response.getStatusLine().getStatusCode() == 200) {
					jresultOBJ.put("success", true);
				} else {
					jresultOBJ.put("data", data);
				}

			} catch (Exception e) {
				e.printStackTrace();
				try {
					jresultOBJ.put("data", e.getLocalizedMessage());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			// The encoded params are appended as a query, e.g. requestUrl?q=a+b; with no param the
			// URL is used unchanged.
			HttpGet httpget = new HttpGet(requestUrl
					+ (paramText == null ? "" : "?" + paramText));
			httpget.addHeader("User-Agent", UserAgent);
			setTimeout(httpget, timeout);

			try {
				jresultOBJ = new JSONObject("{success:false}");
				response = httpclient.execute(httpget);

				data = EntityUtils.toString(response.getEntity(), "UTF-8");

				Object dataObj = validJsonFormat(data);

				jresultOBJ.put("data", dataObj);

				if (response.getStatusLine().getStatusCode() == 200) {
					jresultOBJ.put("success", true);
				} else {
					jresultOBJ.put("data", data);
				}
			} catch (Exception e) {
				e.printStackTrace();
				try {
					jresultOBJ.put("data", e.getLocalizedMessage());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		return jresultOBJ.toString();

	}

	/**
	 * The timeout (ms) applies to this request only; 0 keeps the client's.
	 */
	private static void setTimeout(HttpRequestBase request, int timeout) {
		if (timeout > 0) {
			// Sets the same read-timeout key as setSoTimeout, but on this request's own params,
			// overriding the client's 5000 ms.
			request.getParams().setIntParameter("http.socket.timeout", timeout);
		}
	}

	/**
	 * A body starting with '{' gives a JSONObject and one starting with '[' gives a JSONArray.
	 * Anything else, an empty body included, gives null.
	 */
	public static Object validJsonFormat(String data) throws Exception {
		Object obj = null;
		try {
			if (data.startsWith("{")) {
				obj = new JSONObject(data);
			} else if (data.startsWith("[")) {
				obj = new JSONArray(data);
			}

			return obj;

		} catch (JSONException ex) {
			throw new Exception("invalid data format.");
		}
	}

	/**
	 * Sends a GET with the params as its query string and returns the body of a 200 reply; any
	 * other status or an IO error gives null.
	 */
	public static String callAjax(String url, List<BasicNameValuePair> params) {
		HttpClient httpclient = getHttpClient();

		// This changes the shared client's params, so this connect timeout stays in force for
		// every later request on it.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 5000);

		// --?参数1=参数值1&参数2=参数值2&参数n=参数值n
		String paramText = null;

		if (params != null) {
			paramText = URLEncodedUtils.format(params, "UTF-8");
		}
		HttpGet httpget = new HttpGet(url + (paramText == null ? "" : "?" + paramText));
		String data;
		try {
			HttpResponse response = httpclient.execute(httpget);
			
			// 204 等无内容的回答没有 entity
			data = (response.getEntity() == null) ? null : EntityUtils.toString(response.getEntity(), "UTF-8");

			if (response.getStatusLine().getStatusCode() != 200) {
				data = null;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			data = null;
		}
		
		return data;
	}
}
