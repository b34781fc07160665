/*
 * Tests MainActivity commands that open other screens or native widgets, under Robolectric. A
 * typical flow issues app.command, takes the intent MainActivity started for a result, builds that
 * activity with open, and works its views. It then hands the finished screen's result back with
 * back and checks the last javascript: URL in app.loaded. Helpers write JPEG fixtures into the
 * store path, draw strokes with synthetic touches, and answer a page's file chooser.
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.velvirel.exts.MafbWebViewo;
import com.velvirel.qrcode.CaptureActivity;
import com.velvirel.qrcode.encoding.EncodingUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppRule app;
	private ShadowActivity main;

	@Before
	public void start() {
		app = AppRule.start();
		main = shadowOf(app.activity);
	}

	private String last() {
		// Throws if nothing has been loaded yet.
		return app.loaded.get(app.loaded.size() - 1);
	}

	/**
	 * Fails unless the started intent targets type, then creates, starts and resumes that activity
	 * with the same intent.
	 */
	private <T extends Activity> T open(Class<T> type, ShadowActivity.IntentForResult started) {
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands the finished screen's result back to MainActivity. */
	private void back(ShadowActivity.IntentForResult started, Activity screen) {
		// A screen sets its result before finishing, so an unfinished screen would hand back
		// nothing. Idling afterwards lets the posted javascript callback reach app.loaded.
		assertTrue(screen.isFinishing());
		main.receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		app.idle();
	}

	private File jpeg(String name, Bitmap bitmap) throws Exception {
		File file = new File(app.activity.getStorePath(), name);
		FileOutputStream out = new FileOutputStream(file);
		// JPEG at quality 95, so colours stay close to the source for pixel checks.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	@Test
	public void browserOpensRunsScriptAndCloses() {
		// The two true flags are expected to show the browser toolbar.
		app.command("openUrl/true/true", "http://localhost/p");
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		ActivityController<WebBrowserActivity> controller = Robolectric.buildActivity(WebBrowserActivity.class, started.intent).setup();
		WebBrowserActivity browser = controller.get();
		assertEquals(View.VISIBLE, browser.findViewById(R.id.web_tool_bar).getVisibility());
		MafbWebViewo page = (MafbWebViewo) ((ViewGroup) browser.findViewById(R.id.webbrowserFrameLayout)).getChildAt(0);
		android.webkit.WebView view = (android.webkit.WebView) page.getView();
		// Finishing the page load must hide the loading layout.
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://localhost/p");
		assertEquals(View.GONE, browser.findViewById(R.id.browserLoadingLayout).getVisibility());
		assertEquals(picked.getData(), chooseFile(page, shadowOf(browser), Activity.RESULT_OK, picked));
		// A full stop and restart cycle must leave the browser reachable by openUrlCall, which
		// loads the argument as a javascript: URL.
		controller.pause().stop().restart().resume();
		app.command("openUrlCall", "go(1)");
		assertEquals("javascript:go(1)", last());
		app.command("closeUrl", "");
		back(started, browser);
		assertEquals("javascript:application.onWebBrowserClose();", last());
	}

	@Test
	public void handwritingBoard() throws Exception {
		// The JSON sets the file name, a red pen of width 12 and the two button captions.
		app.command("hwboard", "{\"fileName\":\"sign.jpg\",\"penColor\":\"#ff0000\",\"penWidth\":\"12\",\"btnClearCaption\":\"重写\",\"btnOkCaption\":\"好\"}");
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		HandwritingBoardActivity board = open(HandwritingBoardActivity.class, started);
		View pad = board.findViewById(R.id.hwb_mainView);
		// The first stroke at y=5 is cleared; only the second, from x=10 to 90 at y=30, is saved.
		stroke(pad, 5, 5, 60, 5);
		board.findViewById(R.id.hwb_button_clear).performClick();
		stroke(pad, 10, 30, 90, 30);
		board.findViewById(R.id.hwb_button_ok).performClick();
		back(started, board);
		String path = app.activity.getStorePath() + "/images/sign.jpg";
		assertEquals("javascript:application.hwbResult(\"" + path + "\");", last());
		Bitmap saved = BitmapFactory.decodeFile(path);
		// The saved image is as wide as the pad. Pixel (50,30) lies on the second stroke and is
		// red, while (30,5) from the cleared stroke has a green channel above 200, so it is not
		// red.
		assertEquals(pad.getWidth(), saved.getWidth());
		assertTrue(Color.red(saved.getPixel(50, 30)) > 200 && Color.green(saved.getPixel(50, 30)) < 80);
		assertTrue(Color.green(saved.getPixel(30, 5)) > 200);
	}

	private static void stroke(View view, float x1, float y1, float x2, float y2) {
		// Down at the start, a move to the midpoint and up at the end, 10 ms apart, make one
		// straight line.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	private Bitmap crop(String command, String path) {
		// Opens the cropper for path, accepts the crop, then reads the saved file's path back
		// through getData.
		app.command(command, path);
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		CroperActivity croper = open(CroperActivity.class, started);
		croper.findViewById(R.id.croper_ok).performClick();
		back(started, croper);
		assertEquals("javascript:application.selectFileResult();", last());
		return BitmapFactory.decodeFile(app.command("getData/selectFilePath/false", ""));
	}

	@Test
	public void cropImage() throws Exception {
		Bitmap image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		String path = jpeg("big.jpg", image).getPath();
		// "cropImage/120/60" crops the 400 by 200 blue image to exactly 120 by 60. Empty sizes
		// give a 150 by 150 result.
		Bitmap cropped = crop("cropImage/120/60", path);
		assertEquals(120, cropped.getWidth());
		assertEquals(60, cropped.getHeight());
		assertTrue(Color.blue(cropped.getPixel(60, 30)) > 200);
		cropped = crop("cropImage//", path);
		assertEquals(150, cropped.getWidth());
		assertEquals(150, cropped.getHeight());
	}

	/** The media scanner, which turns a camera's file:// output into a Uri (for apps that target below 30). */
	public static class MediaScanner extends android.content.ContentProvider {
		/**
		 * Returns a file Uri for the given path under EXTRA_STREAM; the other members are empty
		 * stubs.
		 */
		public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void selectImageAndCapturePhoto() throws Exception {
		// Registers the provider under the "media" authority for the capture flow.
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
		app.command("selectImage", "");
		// The popup is private, so reflection reads it; each button must close it and start its
		// own intent.
		PopupWindow popup = ReflectionHelpers.getField(app.activity, "selectImagePopupWindow");
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
		assertFalse(popup.isShowing());
		assertEquals(Intent.ACTION_PICK, main.getNextStartedActivityForResult().intent.getAction());
		app.command("selectImage", "");
		popup.getContentView().findViewById(R.id.btn_take_photo).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, main.getNextStartedActivityForResult().intent.getAction());

		// The test writes a 64 by 48 JPEG to the EXTRA_OUTPUT path and returns with null data. It
		// expects the saved images/p.jpg to be 32 wide, half the capture, with 2 in the command.
		app.command("capturePhoto/2", "p.jpg");
		ShadowActivity.IntentForResult camera = main.getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(output.getPath());
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		main.receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals("javascript:application.selectFileResult();", last());
		assertEquals(32, BitmapFactory.decodeFile(app.activity.getStorePath() + "/images/p.jpg").getWidth());
	}

	@Test
	public void scanBarcodeWithTheCamera() {
		// The true and 1 flags request the flashlight, expected as the intent extra and as torch
		// mode on the camera.
		app.command("sendMessage/true/1", "0");
		ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
		assertEquals(1, started.intent.getIntExtra("flashlight", 0));
		CaptureActivity capture = open(CaptureActivity.class, started);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A frame sized width*height*3/2 holds a full luminance plane plus half as many chroma
		// bytes. An all-zero frame must not end the scan.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertFalse(capture.isFinishing());
		Bitmap code = EncodingUtils.createQRCode("扫码 123", size.width, size.height, null);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Only the luminance plane is filled, from the code's red channel, and chroma is left
		// zero.
		for (int i = 0; i < size.width * size.height; i++) {
			frame[i] = (byte) Color.red(code.getPixel(i % size.width, i / size.width));
		}
		shadowOf(camera).invokePreviewCallback(frame);
		back(started, capture);
		assertEquals("javascript:application.scanBarCodeResult();", last());
		// The decoded text is read back through getData after the result callback.
		assertEquals("扫码 123", app.command("getData/BarCode/false", ""));

		app.command("sendMessage/false/0", "0");
		started = main.getNextStartedActivityForResult();
		capture = open(CaptureActivity.class, started);
		// Leaving with back must leave the stored code empty.
		capture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back(started, capture);
		assertEquals("", app.command("getData/BarCode/false", ""));
	}

	@Test
	public void playVideoFromACamera() {
		app.command("playVideo/true", "rtsp://localhost/cam");
		Intent intent = main.getNextStartedActivity();
		assertEquals("rtsp://localhost/cam", intent.getStringExtra("url"));
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		// One second of main looper time lets playback set up, after which the buffer frame is
		// hidden.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(player.isFinishing());
		assertEquals(View.GONE, player.findViewById(R.id.videoplayerBufferFrame).getVisibility());
		assertSame(player, shadowOf((android.widget.VideoView) player.findViewById(R.id.video_surface_view)).getOnErrorListener());
		// Volume keys are not consumed, so the system still handles them.
		assertFalse(player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// With false, the URL goes to an outside video activity instead of the app's own player.
		app.command("playVideo/false", "http://localhost/v.mp4");
		Intent tbs = main.getNextStartedActivity();
		assertEquals("com.tencent.smtt.sdk.VideoActivity", app.activity.getPackageManager().resolveActivity(tbs, 0).activityInfo.name);
	}

	@Test
	public void selectDateTimeAndDatetime() {
		app.command("selectDate/d1/date", "2024-02-03");
		DatePickerDialog date = (DatePickerDialog) app.activity.getSupportFragmentManager().findFragmentByTag("datepicker");
		// The month is zero-based, so 2025, 0, 31 becomes "2025-01-31".
		date.onDayOfMonthSelected(2025, 0, 31);
		date.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		app.idle();
		assertEquals("javascript:application.selectDateResult(\"d1\",\"2025-01-31\");", last());

		app.command("selectDate/t1/time", "07:08");
		TimePickerDialog time = (TimePickerDialog) app.activity.getSupportFragmentManager().findFragmentByTag("timepicker");
		time.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
		app.idle();
		assertEquals("javascript:application.selectDateResult(\"t1\",\"07:08\");", last());

		// In datetime mode the date dialog is followed by the time dialog. The untouched time
		// 04:05 from the initial value is joined to the picked date, giving "2024-12-24 04:05".
		app.command("selectDate/dt1/datetime", "2024-02-03 04:05");
		date = (DatePickerDialog) app.activity.getSupportFragmentManager().findFragmentByTag("datepicker");
		date.onDayOfMonthSelected(2024, 11, 24);
		date.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		app.idle();
		time = (TimePickerDialog) app.activity.getSupportFragmentManager().findFragmentByTag("timepicker");
		time.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
		app.idle();
		assertEquals("javascript:application.selectDateResult(\"dt1\",\"2024-12-24 04:05\");", last());
	}

	@Test
	public void navBarPopMenuAndLoading() {
		// selectedIndex 1 selects the second item at once and reports its caption.
		app.command("sysNavBar/create", "{\"color\":\"#333333\",\"background\":\"res/loading.png\",\"activeBackground\":\"res/loading.png\",\"activeColor\":\"#ff0000\",\"selectedIndex\":\"1\",\"items\":["
				+ "{\"caption\":\"首页\",\"image\":\"res/loading.png\"},{\"caption\":\"我的\",\"image\":\"res/loading.png\"}]}");
		ViewGroup bar = (ViewGroup) app.activity.findViewById(R.id.main_radiogroup);
		assertEquals(2, bar.getChildCount());
		assertTrue(last().startsWith("javascript:application.onBarItemSelected({\"caption\":\"我的\""));
		app.command("sysNavBar/hide", "");
		assertEquals(View.GONE, bar.getVisibility());
		// The argument of show selects the item at that index, here the first.
		app.command("sysNavBar/show", "0");
		assertTrue(last().startsWith("javascript:application.onBarItemSelected({\"caption\":\"首页\""));
		// Creating again replaces the items rather than adding to them, so two buttons remain.
		app.command("sysNavBar/create", "{\"items\":[{\"caption\":\"甲\",\"image\":\"res/loading.png\"},{\"caption\":\"乙\",\"image\":\"res/loading.png\"}]}");
		assertEquals(2, bar.getChildCount());
		assertEquals("甲", ((android.widget.TextView) bar.getChildAt(0)).getText().toString());

		app.command("showPopMenu", "{\"title\":\"菜单\",\"items\":[{\"caption\":\"刷新\"},{\"caption\":\"关于\",\"id\":2}]}");
		// Menu item id 1 picks the second item by position even though that item's own id is 2,
		// and the callback echoes that item's JSON.
		app.activity.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(1));
		assertEquals("javascript:application.onMenuItemSelected({\"caption\":\"关于\",\"id\":2});", last());

		app.command("showLoadingDialog", "请稍候");
		assertEquals(View.VISIBLE, app.activity.findViewById(R.id.loadingFrame).getVisibility());
		app.command("hideLoadingDialog", "");
		assertEquals(View.GONE, app.activity.findViewById(R.id.loadingFrame).getVisibility());
		app.command("hideKeybord/true", "");
		assertEquals(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
				app.activity.getWindow().getAttributes().softInputMode);
		// Turning the hardware flag on puts the shared web view on a hardware layer.
		app.command("setting", "{\"HARDWARE_ACCELERATED\":true}");
		assertEquals(View.LAYER_TYPE_HARDWARE, com.velvirel.exts.MavExtends.webview.getLayerType());
	}

	/**
	 * The picked content Uri that a chooser result carries back.
	 */
	private final Intent picked = new Intent().setData(Uri.parse("content://media/1"));

	/** A page's file input in webview, answered with result and data by its host screen; returns what the page got. */
	private static Uri chooseFile(MafbWebViewo webview, ShadowActivity host, int result, Intent data) {
		// Uri.EMPTY marks "never called", unlike the null a cancelled choice returns.
		final Uri[] chosen = {Uri.EMPTY};
		webview.getWebChromeClient().openFileChooser(new com.tencent.smtt.sdk.ValueCallback<Uri>() {
			public void onReceiveValue(Uri uri) {
				chosen[0] = uri;
			}
		}, "image/*", "");
		// Answers the chooser by giving the host screen's most recent for-result intent the given
		// result and data.
		host.receiveResult(host.getNextStartedActivityForResult().intent, result, data);
		return chosen[0];
	}

	@Test
	public void webPageFileInput() {
		MafbWebViewo webview = com.velvirel.exts.MavExtends.webview;
		assertEquals(picked.getData(), chooseFile(webview, main, Activity.RESULT_OK, picked));
		// Cancelling must hand the page null.
		assertNull(chooseFile(webview, main, Activity.RESULT_CANCELED, null));
	}
}
