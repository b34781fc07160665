package com.velvirel.mobile;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.velvirel.exts.MavExtends;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the host does and plays the renderer: page finished, prompt() calls. */
public class AppRule {
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public WebView web;
	public ShadowWebView shadowWeb;

	public static AppRule start() {
		AppRule app = new AppRule();
		app.controller = Robolectric.buildActivity(MainActivity.class).setup();
		app.activity = app.controller.get();
		app.web = (WebView) MavExtends.webview.getView();
		app.shadowWeb = shadowOf(app.web);
		app.shadowWeb.getWebViewClient().onPageFinished(app.web, app.shadowWeb.getLastLoadedUrl());
		idle();
		return app;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Passes prompt(message, value) to the web view; returns the answer, or null when cancelled. */
	public String prompt(String message, String value) {
		final String[] answer = {null};
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				if (result instanceof JsPromptResult && ((JsPromptResult) result).getResult()) {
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
