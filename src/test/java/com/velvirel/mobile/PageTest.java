/*
 * Tests the page-facing behaviour of MainActivity's web view under Robolectric: JavaScript
 * dialogs, prompt-based commands, function keys, resume, links and the browser screen's close
 * command. Tests call the shadowed WebChromeClient or WebViewClient directly, then inspect the
 * latest AlertDialog, the started intents or app.loaded. The shared receiver writes each JsResult
 * outcome into outcome[0] as text.
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.velvirel.exts.MafbWebViewo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
	private AppRule app;
	/**
	 * A one-element array so the receiver field's anonymous class can store into it.
	 */
	private final String[] outcome = {null};

	@Before
	public void start() {
		app = AppRule.start();
	}

	private final JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
		public void onJsResultComplete(JsResult result) {
			// String.valueOf turns the boolean result into "true" or "false" for comparison.
			outcome[0] = String.valueOf(result.getResult());
		}
	};

	private JsResult result() {
		return new JsResult(receiver);
	}

	@Test
	public void alertAndConfirm() {
		app.shadowWeb.getWebChromeClient().onJsAlert(app.web, "", "hello", result());
		assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The confirm message is JSON giving the text and both captions; the cancel caption is
		// expected on the neutral button, and a positive click yields "true".
		app.shadowWeb.getWebChromeClient().onJsConfirm(app.web, "", "{\"text\":\"Sure?\",\"btn_ok\":\"Yes\",\"btn_cancel\":\"No\"}", result());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sure?", shadowOf(dialog).getMessage());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("true", outcome[0]);
	}

	@Test
	public void promptWithFormat() {
		final String[] answer = {"none"};
		// Before the bar is the input format and after it is a kind and a title, so
		// "fmt_number|password/PIN" shows "PIN" over a numeric password field prefilled with "12".
		app.shadowWeb.getWebChromeClient().onJsPrompt(app.web, "", "fmt_number|password/PIN", "12",
				new android.webkit.JsPromptResult(new JsResult.ResultReceiver() {
					public void onJsResultComplete(JsResult result) {
						answer[0] = ((android.webkit.JsPromptResult) result).getStringResult();
					}
				}));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("PIN", shadowOf(dialog).getMessage());
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, input.getInputType());
		input.setText("345");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The answer is delivered after the click through the looper, so idling is needed before
		// it is read.
		app.idle();
		assertEquals("345", answer[0]);
		// With no bar, the whole message serves as the dialog's title.
		app.shadowWeb.getWebChromeClient().onJsPrompt(app.web, "", "fmt_number", "", new JsPromptResult(receiver));
		assertEquals("fmt_number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(new MafbWebViewo(app.activity, Robolectric.buildAttributeSet().build()).getSettings().getJavaScriptEnabled());
	}

	@Test
	public void keysAndResume() {
		app.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.idle();
		app.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Resuming must load onActiveFromBackground after the two key callbacks, as the very last
		// URL.
		app.controller.pause().resume();
		app.idle();
		assertTrue(app.loaded.contains("javascript:application.onFunctionKeyPress(\"back\");"));
		assertTrue(app.loaded.contains("javascript:application.onFunctionKeyPress(\"menu\");"));
		assertTrue(app.loaded.get(app.loaded.size() - 1).contains("application.onActiveFromBackground()"));
	}

	@Test
	public void blankAndAlipayLinks() {
		// "blank|url" opens the URL in WebBrowserActivity with its toolbar turned off.
		app.shadowWeb.getWebViewClient().shouldOverrideUrlLoading(app.web, "blank|http://localhost/a");
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://localhost/a", intent.getStringExtra("url"));
		assertFalse(intent.getBooleanExtra("showToolbar", true));
		// A link in that custom scheme is handed to an outside activity with the same scheme.
		app.shadowWeb.getWebViewClient().shouldOverrideUrlLoading(app.web, "alipays://platformapi/startapp?appId=1");
		assertEquals("alipays", shadowOf(app.activity).getNextStartedActivity().getData().getScheme());
		JsPromptResult remote = new JsPromptResult(receiver);
		// A command-style prompt coming from an http page is expected to be cancelled instead of
		// answered.
		app.shadowWeb.getWebChromeClient().onJsPrompt(app.web, "http://localhost/a", "@#_md5", "abc", remote);
		assertTrue(shadowOf(remote).wasCancelled());
	}

	@Test
	public void windowCloseInTheBrowserClosesIt() {
		// The browser opened by openUrl registers itself as wbActivity, and a close prompt from
		// its page must finish it.
		app.command("openUrl/false/false", "http://localhost/");
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
		assertSame(browser, app.activity.wbActivity);
		WebView page = (WebView) ((MafbWebViewo) ((ViewGroup) browser.findViewById(R.id.webbrowserFrameLayout)).getChildAt(0)).getView();
		shadowOf(page).getWebChromeClient().onJsPrompt(page, "http://localhost/", "@#_closeUrl//", "", new JsPromptResult(receiver));
		assertTrue(browser.isFinishing());
	}
}
