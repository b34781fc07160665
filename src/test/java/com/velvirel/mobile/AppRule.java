package com.velvirel.mobile;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.velvirel.exts.MavExtends;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the host does and plays the renderer: page finished, prompt() calls, the main loop. */
public class AppRule {
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public WebView web;
	public ShadowWebView shadowWeb;
	/** Every URL the app loaded into a web view, in order. */
	public final List<String> loaded = LoadedUrls.urls;

	public static AppRule start() {
		AppRule app = new AppRule();
		LoadedUrls.urls.clear();
		app.controller = Robolectric.buildActivity(MainActivity.class).setup();
		app.activity = app.controller.get();
		app.web = (WebView) MavExtends.webview.getView();
		app.shadowWeb = shadowOf(app.web);
		app.shadowWeb.getWebViewClient().onPageFinished(app.web, app.loaded.get(0));
		app.idle();
		return app;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main loop until a loaded URL starts with prefix (background work may post late); returns it. */
	public String waitFor(String prefix) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			idle();
			synchronized (loaded) {
				for (String url : loaded) {
					if (url.startsWith(prefix)) {
						return url;
					}
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Passes prompt(message, value) to the web view; returns the answer, or null when cancelled. */
	public String prompt(String message, String value) {
		final String[] answer = {null};
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				if (((JsPromptResult) result).getResult()) {
					answer[0] = ((JsPromptResult) result).getStringResult();
				}
			}
		};
		shadowWeb.getWebChromeClient().onJsPrompt(web, "file:///android_asset/index.html", message, value, new JsPromptResult(receiver));
		idle();
		return answer[0];
	}

	public String command(String command, String value) {
		return prompt("@#_" + command, value);
	}
}
