/*
 * Declares one callback that receives a string tag.
 */
package com.velvirel.exts;

public interface WebViewJavaScriptFunction {

  void onJsFunctionCalled(String tag);

}
