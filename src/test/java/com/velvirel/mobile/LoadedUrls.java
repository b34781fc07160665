package com.velvirel.mobile;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The renderer's side of loadUrl: notes every URL a web view is given (robolectric.properties registers it). */
@Implements(WebView.class)
public class LoadedUrls extends ShadowWebView {
	public static final List<String> urls = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		synchronized (urls) {
			urls.add(url);
		}
		super.loadUrl(url);
	}
}
