/*
 * Shows a web page from the "url" extra in a MafbWebViewo, with an optional toolbar for back,
 * forward, reload and close. A loading overlay is shown when a page starts and hidden when it
 * finishes. While alive, the activity is published in MavExtends.activity.wbActivity, and
 * onDestroy clears it. File-chooser results from onActivityResult are passed back to the web view.
 */
package com.velvirel.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvirel.exts.MafbWebViewo;
import com.velvirel.exts.MavExtends;
import com.tencent.smtt.sdk.WebView;

import java.io.InputStream;

public class WebBrowserActivity extends Activity {
	private MafbWebViewo webView = null;
	private FrameLayout browserLoadingLayout = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webbrowser);
		
		webView = new MafbWebViewo(this);
		// Any failure finding the overlay views or reading the asset is swallowed before
		// setWebviewEvents runs, so the page then loads without the loading overlay.
		try {
			browserLoadingLayout = (FrameLayout)findViewById(R.id.browserLoadingLayout);
			ImageView imageView = (ImageView)findViewById(R.id.browserLoadingImage);
			InputStream is = getAssets().open("res/loading.png");
			Bitmap bm = BitmapFactory.decodeStream(is);
			imageView.setImageBitmap(bm); is.close();
			webView.setWebviewEvents(new LoadingWebViewEvents());
		} catch (Exception e) { }
		
		Bundle extras = getIntent().getExtras();
		String url = extras.getString("url");
		// Missing booleans read as false, so the toolbar stays hidden and the cache is kept unless
		// the caller asks otherwise.
		boolean showToolbar = extras.getBoolean("showToolbar");
		boolean clearCache = extras.getBoolean("clearCache");
		// The cache is cleared before loadUrl so the first page is not served from it.
		if (clearCache) { webView.clearCache(); }
		
		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.webbrowserFrameLayout);
		// Index 0 places the web view beneath any views the layout already put in this frame.
		frameLayout.addView(webView, 0);
		
		RelativeLayout web_tool_bar = (RelativeLayout)findViewById(R.id.web_tool_bar);
		if (!showToolbar) { web_tool_bar.setVisibility(View.GONE); }
		webView.loadUrl(url);
		
		Button web_return_btn = (Button)findViewById(R.id.web_return_btn);
		web_return_btn.setText(R.string.button_back);
		web_return_btn.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View arg0) {
				finish();
			}});
		ImageButton web_refresh_btn = (ImageButton)findViewById(R.id.web_refresh_btn);
		web_refresh_btn.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View arg0) {
				webView.reload();
			}});
		ImageButton web_forward_btn = (ImageButton)findViewById(R.id.web_forward_btn);
		web_forward_btn.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View arg0) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}});
		ImageButton web_back_btn = (ImageButton)findViewById(R.id.web_back_btn);
		web_back_btn.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View arg0) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}});
		
		MavExtends.activity.wbActivity = this;
	}
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String keyvalue = null;
	    switch(keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	keyvalue = "back"; 
            	if (webView.canGoBack()) { webView.goBack(); } 
            	else { finish(); }
	            break;
	        case KeyEvent.KEYCODE_MENU:
	        	keyvalue = "menu";
	            break;
	    } return (keyvalue!=null || super.onKeyDown(keyCode, event));
	}
	public void executeJavaScript(String script) {
		// Loading a javascript: URL runs the script in the current page.
		webView.loadUrl("javascript:" + script);
	}
	@Override
	protected void onDestroy() {
		if (webView!=null) { webView.destroy(); }
		// Clearing the published reference keeps a destroyed activity from being reached through
		// it.
		MavExtends.activity.wbActivity = null;
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RequestCodes.FILECHOOSER_RESULTCODE) {
			// A cancelled or empty pick is passed as null instead of being skipped, so the web
			// view gets an answer either way.
			webView.onFileChooserResult((resultCode==RESULT_OK&&data!=null)?data.getData():null);
		}
	}

	/**
	 * Uses browserLoadingLayout, and is attached only after onCreate has found that view and the
	 * loading image.
	 */
	public class LoadingWebViewEvents implements MafbWebViewo.WebViewEvents {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			browserLoadingLayout.setVisibility(View.VISIBLE);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			browserLoadingLayout.setVisibility(View.GONE);
		}
	}
}
