/*
 * Static holders for the current activity and web view, shared by other classes.
 */
package com.velvirel.exts;

import com.velvirel.mobile.BaseActivity;

public class MavExtends {
  public static BaseActivity activity = null;
  public static MafbWebViewo webview = null;
}
