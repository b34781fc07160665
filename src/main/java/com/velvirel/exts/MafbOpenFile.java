package com.velvirel.exts;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 按文件扩展名生成用本地应用打开文件的 Intent。
 */
public class MafbOpenFile {

  public static Intent openFile(String path) {
    File file = new File(path);
    String name = file.getName();
    String type = null;
    int x = name.lastIndexOf('.');
    if (x > -1) {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(x + 1).toLowerCase());
    }
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // NEW_TASK lets the intent be started from a context that is not an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setDataAndType(Uri.fromFile(file), (type == null) ? "*/*" : type);
    return intent;
  }
}
