package com.velvirel.mobile;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches MainActivity under Robolectric, finishes the start page as the renderer would,
 * then passes each line of standard input ("prompt text<TAB>value") to the web view's prompt handler and prints
 * the answer, the javascript: URLs the app loaded and the Intents it started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() throws Exception {
		AppRule app = AppRule.start();
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		int printed = print(app, 0, shadowApp);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			int tab = line.indexOf('\t');
			String answer = app.prompt(tab < 0 ? line : line.substring(0, tab), tab < 0 ? "" : line.substring(tab + 1));
			Thread.sleep(300);
			app.idle();
			System.out.println("answer: " + answer);
			printed = print(app, printed, shadowApp);
		}
	}

	private static int print(AppRule app, int printed, ShadowApplication shadowApp) {
		for (; printed < app.loaded.size(); printed++) {
			System.out.println("loaded: " + app.loaded.get(printed));
		}
		Intent intent;
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			System.out.println("started: " + intent + " " + intent.getExtras());
		}
		return printed;
	}
}
