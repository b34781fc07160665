/*
 * Robolectric tests for MainActivity commands that hand work to other apps or to system screens.
 * Each command is issued through AppRule, and the test checks the intent it started, the broadcast
 * it sent or the result it fed back to the page.
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
	private AppRule app;
	private ShadowActivity activity;

	@Before
	public void start() {
		app = AppRule.start();
		activity = shadowOf(app.activity);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so successive calls walk the started
	 * intents in order, and each test takes them in the order its commands ran.
	 */
	private Intent next() {
		return activity.getNextStartedActivity();
	}

	@Test
	public void callSmsHomeExit() {
		app.command("callTel", "10086");
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		// sendSms answers "true", and its body reaches the shadow SmsManager.
		assertEquals("true", app.command("sendSms/10086", "余额"));
		assertEquals("余额", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		app.command("home", "");
		assertTrue(next().hasCategory(Intent.CATEGORY_HOME));
		// exit shows a dialog whose message is the command value.
		app.command("exit", "退出吗?");
		assertEquals("退出吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void installUninstallAndOpen() {
		app.command("installApk", "/sdcard/a.apk");
		Intent install = next();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A bare path becomes a file: URI, typed as an Android package archive.
		assertEquals("file:///sdcard/a.apk", install.getDataString());
		app.command("uninstallApk", "");
		// With an empty value, uninstallApk targets this app's own package.
		assertEquals("package:com.velvirel.mobile", next().getDataString());
		app.command("shellOpen/true", "/sdcard/doc/readme.txt");
		Intent open = next();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		app.command("shellOpen/false", "http://localhost/x");
		// Without a resolvable stock browser, the URL opens with no explicit component. Once
		// com.android.browser's BrowserActivity resolves, the same command targets that component.
		assertNull(next().getComponent());
		Intent stock = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/x")).setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(stock, new android.content.pm.ResolveInfo());
		app.command("shellOpen/false", "http://localhost/x");
		Intent browse = next();
		assertEquals(stock.getComponent(), browse.getComponent());
		assertEquals("http://localhost/x", browse.getDataString());
		app.command("shellOpen/false", "file:///sdcard/a.pdf");
		assertEquals("file:///sdcard/a.pdf", next().getDataString());
		app.command("shellOpen/false", "/sdcard/a.pdf");
		assertEquals("file:///sdcard/a.pdf", next().getDataString());
		app.command("shareIt/see http://localhost/a", "");
		// Sharing goes through a chooser whose EXTRA_INTENT is an ACTION_SEND, and its text starts
		// with the command suffix followed by a newline.
		Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("see http://localhost/a\n"));
	}

	@Test
	public void runAndStartOtherApps() {
		app.command("runApp/com.example.tool", "tool://x");
		// For a package that is not installed, runApp shows a toast naming it.
		assertEquals("app(com.example.tool) not found!", ShadowToast.getTextOfLatestToast());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.tool";
		shadowOf(app.activity.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName("com.example.tool", "com.example.tool.Start");
		shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers Start as the package's launcher activity; runApp then targets it and passes
		// the value as the intent data.
		shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(main, filter);

		app.command("runApp/com.example.tool", "tool://x");
		Intent run = next();
		assertEquals(main, run.getComponent());
		assertEquals("tool://x", run.getDataString());
		// A class suffix of main resolves to the package's MainActivity, with user as a string
		// extra and data as the intent data. An empty suffix falls back to the launcher activity.
		app.command("startApp/com.example.tool/main", "{\"user\":\"u1\",\"data\":\"tool://y\"}");
		Intent start = next();
		assertEquals("com.example.tool.MainActivity", start.getComponent().getClassName());
		assertEquals("u1", start.getStringExtra("user"));
		assertEquals("tool://y", start.getDataString());
		app.command("startApp/com.example.tool/", "{}");
		assertEquals(main, next().getComponent());
	}

	@Test
	public void broadcastAndItsCallback() {
		app.command("sendBroadcast/com.example.ask", "{\"q\":\"1\"}");
		Intent sent = shadowOf(app.activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.example.ask", sent.getAction());
		// The key q of the JSON value becomes a string extra on the broadcast named by the suffix.
		assertEquals("1", sent.getStringExtra("q"));
		// A broadcast on com.velvirel.dataservice.callback reaches the page as onDataReceiver with
		// its action and extras as JSON. Sending to that action through the command reaches the
		// same receiver.
		app.activity.sendBroadcast(new Intent("com.velvirel.dataservice.callback").putExtra("a", "b"));
		app.idle();
		assertTrue(app.loaded.contains("javascript:application.onDataReceiver('com.velvirel.dataservice.callback',{\"a\":\"b\"});"));
		app.command("sendBroadcast/com.velvirel.dataservice.callback", "{}");
		assertTrue(app.loaded.contains("javascript:application.onDataReceiver('com.velvirel.dataservice.callback',{});"));
	}

	@Test
	public void chosenFileRecordingAndSpeech() throws Exception {
		app.command("selectFile", "audio|");
		ShadowActivity.IntentForResult chooser = activity.getNextStartedActivityForResult();
		assertEquals(RequestCodes.selectfile, chooser.requestCode);
		assertEquals("audio/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		File chosen = new File(app.activity.getStorePath(), "a.amr");
		activity.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		assertEquals("javascript:application.selectFileResult();", app.loaded.get(app.loaded.size() - 1));
		assertEquals(chosen.getPath(), app.command("getData/selectFilePath/false", ""));

		app.command("recordAudio", "");
		ShadowActivity.IntentForResult record = activity.getNextStartedActivityForResult();
		assertEquals("android.provider.MediaStore.RECORD_SOUND", record.intent.getAction());
		// Recording reuses the selectfile request code.
		assertEquals(RequestCodes.selectfile, record.requestCode);

		app.command("speed/Reco", "");
		ShadowActivity.IntentForResult reco = activity.getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, reco.intent.getAction());
		// Of several recognition results, the first is the one passed to speedTextResult.
		activity.receiveResult(reco.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("你好", "你号"))));
		assertEquals("javascript:application.speedTextResult(\"你好\");", app.loaded.get(app.loaded.size() - 1));
	}
}
