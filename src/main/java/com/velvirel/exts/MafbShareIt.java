/*
 * Stores an activity and two strings; show() opens the system chooser for a plain-text ACTION_SEND
 * whose text is the content, a newline, then the image address.
 */
package com.velvirel.exts;

import android.app.Activity;
import android.content.Intent;

/**
 * 调用系统分享：文本内容，图片地址另起一行。
 */
public class MafbShareIt {
  private Activity activity;
  private String content;
  private String imgUrl;

  public MafbShareIt(Activity activity, String content, String imgUrl) {
    this.activity = activity;
    this.content = content;
    this.imgUrl = imgUrl;
  }

  public void show() {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, content + "\n" + imgUrl);
    activity.startActivity(Intent.createChooser(intent, "分享"));
  }
}
