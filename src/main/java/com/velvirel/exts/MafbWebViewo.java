package com.velvirel.exts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velvirel.mobile.BaseActivity;
import com.velvirel.mobile.CommandManager;
import com.velvirel.mobile.R;
import com.velvirel.mobile.WebBrowserActivity;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONObject;

public class MafbWebViewo extends WebView implements View.OnTouchListener {
  private ProgressBar progressbar = null;
  /**
   * Set by initMainActivity; it enables "blank|" handling and the pageReady call, and stops
   * onCloseWindow from finishing the browser activity.
   */
  private boolean isMainActivity = false;
  private WebViewEvents webviewEvents = null;
  /**
   * Pending file-chooser callback, stored by openFileChooser and cleared after one delivery.
   */
  private com.tencent.smtt.sdk.ValueCallback<android.net.Uri> uploadMessage = null;
  // 应用自带的网页，只有它们可以执行原生命令
  private static final String APP_PAGES = "file:///android_asset/";

  public WebViewEvents getWebviewEvents() {
    return webviewEvents;
  }

  public void setWebviewEvents(WebViewEvents webviewEvents) {
    this.webviewEvents = webviewEvents;
  }

  @SuppressLint("SetJavaScriptEnabled")
  public MafbWebViewo(Context context) {
    super(context);
    // Only this constructor sets fill-parent size with weight 2 for a LinearLayout parent; the XML
    // constructor keeps the inflated layout params.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 2);
    this.setLayoutParams(params);

    init();
  }

  public MafbWebViewo(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public boolean onTouch(View v, MotionEvent event) {
    return false;
  }

  /**
   * Reports "X5" when the X5 extension object is present, otherwise "Sys" for the system WebView.
   */
  public String getWebViewCore() {
    String coreName = "Sys";
    if (this.getX5WebViewExtension() != null) {
      coreName = "X5";
    }
    return coreName;
  }

  protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
    return super.drawChild(canvas, child, drawingTime);
  }

  @SuppressLint("SetJavaScriptEnabled")
  public void init() {
    getSettings().setJavaScriptEnabled(true);
    // 开启 DOM storage API 功能
    getSettings().setDomStorageEnabled(true);
    // Appends " AppNicee/1.0 " to the default user agent so pages can tell they run inside the
    // app.
    String newUA = getSettings().getUserAgentString() + " AppNicee/1.0 ";
    getSettings().setUserAgentString(newUA);
    this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    // Returning false leaves the long click unconsumed.
    this.setOnLongClickListener(new OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            return false;
          }
        }
    );

    setWebViewClient(new RemaWebViewClient());
    setWebChromeClient(new RemaWebChromeClient());

    // 辅助获取地理位置信息
    initLocation();
  }

  /**
   * Passing true also removes cached files on disk, not just memory.
   */
  public void clearCache() {
    this.clearCache(true);
    this.clearHistory();
  }

  private void initLocation() {
    // 允许 JS 自动打开窗口
    getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    // 启用数据库
    getSettings().setDatabaseEnabled(true);
    // getDir creates the app-private "database" directory if it is missing; its path becomes the
    // geolocation database location.
    String dir = getContext().getDir("database", Context.MODE_PRIVATE).getPath();
    // 启用地理定位
    getSettings().setGeolocationEnabled(true);
    // 设置定位的数据库路径
    getSettings().setGeolocationDatabasePath(dir);
  }

  /**
   * 把网页选择文件的结果交给网页，取消时为 null
   */
  public void onFileChooserResult(android.net.Uri uri) {
    // Delivers the result once and then drops the callback, so later calls do nothing; a null uri
    // tells the page the choice was cancelled.
    if (uploadMessage != null) {
      uploadMessage.onReceiveValue(uri);
      uploadMessage = null;
    }
  }

  public void initMainActivity() {
    this.isMainActivity = true;
  }

  /**
   * 以 HTML 形式加载内容
   */
  public void loadData(String baseUrl, String data) {
    loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
  }

  /**
   * Loads the string as a URL, so a "javascript:" URL runs its script but resultCallback is never
   * called.
   */
  public void evaluateJavascript(String url, ValueCallback<String> resultCallback) {
    loadUrl(url, null);
  }

  private class RemaWebViewClient extends WebViewClient {

    /**
     * 处理支付宝
     *
     * @param url
     * @return true表示为支付宝链接
     */
    private boolean doSchema(String url) {
      boolean ac = false;
      if (url.startsWith("alipays://") || url.startsWith("alipay://")) {
        try {
          // Parses the link as an intent URI; the BROWSABLE category and the null component mean
          // only a browsable activity matched by the intent can handle it. A failure is only
          // logged and still counts as handled, so the view never loads the link.
          Intent schemeIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
          schemeIntent.addCategory("android.intent.category.BROWSABLE");
          schemeIntent.setComponent(null);
          ((Activity) getContext()).startActivity(schemeIntent);
        } catch (Exception e) {
          e.printStackTrace();
        }
        ac = true;
      }
      return ac;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // mailto and tel links are swallowed: returning true with no action means they neither load
      // nor open another app.
      if (url.startsWith("mailto:") || url.startsWith("tel:")) {
      } else if (isMainActivity && url.startsWith("blank|")) {
        // "blank|" is 6 characters, so "blank|page.html" opens "page.html" in WebBrowserActivity
        // without a toolbar.
        String newurl = url.substring(6);
        Intent intent = new Intent();
        intent.setClass(getContext(), WebBrowserActivity.class);
        intent.putExtra("url", newurl);
        intent.putExtra("showToolbar", false);
        getContext().startActivity(intent);
      } else if (!doSchema(url)) {
        // Any other URL loads in this same view; returning true stops the default handling.
        view.loadUrl(url);
      }
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (webviewEvents != null) {
        webviewEvents.onPageStarted(view, url, favicon);
      }
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
      // Defines _appnicee, whose _exec turns arguments into a prompt: _exec("x","p","q",5) calls
      // prompt("@#_x/p/q","5"), and onJsPrompt reads that. window.close is replaced by a closeUrl
      // prompt, and the page's buildAppnicee runs if it is defined, so it can use the bridge.
      String remaCmd = "javascript:var _appnicee=function(){" +

          "this.isVirtualDevice=false;" +

          "function _exec(cmd,param1,param2,value){" +
          "var cmdText=\"@#_\"+cmd;" +
          "var cmdValue=\"\";" +
          "if(typeof(param1)!=\"undefined\")cmdText+=\"/\"+param1;" +
          "if(typeof(param2)!=\"undefined\")cmdText+=\"/\"+param2;" +
          "if(typeof(value)!=\"undefined\")cmdValue=value+\"\";" +
          "return prompt(cmdText,cmdValue);" +
          "};" +

          "this.executeCommand=function(cmd,param1,param2,value){" +
          "return _exec(cmd,param1,param2,value);" +
          "};" +
          "};" +

          "window.close=function(){" +
          " prompt(\"@#_closeUrl//\",\"\");" +
          "};" +
          "if(typeof(buildAppnicee)!=\"undefined\") buildAppnicee();";
      // Injected on every page finish, before listeners and pageReady are told, so the bridge
      // exists by then.
      MafbWebViewo.this.loadUrl(remaCmd);
      if (webviewEvents != null) {
        webviewEvents.onPageFinished(view, url);
      }
      if (isMainActivity) {
        ((BaseActivity) view.getContext()).pageReady();
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      Log.v("errorCode", String.valueOf(errorCode));
    }
  }

  private class RemaWebChromeClient extends WebChromeClient {
    /**
     * Request code used for the chooser; uploadMessage stays pending until onFileChooserResult is
     * called.
     */
    public static final int FILECHOOSER_RESULTCODE = 109;

    @Override
    public void onCloseWindow(WebView window) {
      super.onCloseWindow(window);
      if (!isMainActivity) {
        // A closing window in a secondary browser finishes the browser activity held through
        // MavExtends.activity.
        MavExtends.activity.wbActivity.finish();
      }
    }

    @Override
    public void openFileChooser(com.tencent.smtt.sdk.ValueCallback uploadMsg, String acceptType, String capture) {
      uploadMessage = uploadMsg;
      Intent i = new Intent(Intent.ACTION_GET_CONTENT);
      i.addCategory(Intent.CATEGORY_OPENABLE);
      // Asks only for images, whatever acceptType the page requested.
      i.setType("image/*");
      ((Activity) getContext()).startActivityForResult(Intent.createChooser(i, "选择文件"), FILECHOOSER_RESULTCODE);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public boolean onJsAlert(final WebView view, String url, String message, JsResult result) {
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
      builder.setTitle(R.string.title_message)
          .setMessage(message)
          .setPositiveButton(R.string.button_ok, null);
      builder.setCancelable(false);

      AlertDialog dialog = builder.create();
      dialog.show();
      // Confirmed at once, so the script resumes without waiting for the OK button.
      result.confirm();
      return true;
    }

    @Override
    public boolean onJsConfirm(final WebView view, String url, String message, final JsResult result) {
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
      String button_ok = view.getContext().getResources().getString(R.string.button_ok);
      String button_cancel = view.getContext().getResources().getString(R.string.button_cancel);
      String msg = message.trim();
      // A message like {"text":"Delete?","btn_ok":"Yes","btn_cancel":"No"} sets the text and
      // button labels. Keys are read in the order btn_ok, btn_cancel, text, so if "text" is
      // missing the labels still change but the raw JSON is shown as the message.
      if (msg.startsWith("{") && msg.endsWith("}")) {
        try {
          JSONObject msgObject = new JSONObject(msg);
          button_ok = msgObject.getString("btn_ok");
          button_cancel = msgObject.getString("btn_cancel");
          msg = msgObject.getString("text");
        } catch (Exception e) {
        }
      }
      builder.setTitle("询问")
          .setMessage(msg)
          .setPositiveButton(button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              result.confirm();
            }
          })
          .setNeutralButton(button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              result.cancel();
            }
          });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          result.cancel();
        }
      });
      builder.setCancelable(false);
      AlertDialog dialog = builder.create();
      dialog.show();
      return true;
    }

    @Override
    public boolean onJsPrompt(final WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
      try {
        // Bridge commands from the injected script; the "@#_" prefix is removed before dispatch.
        if (message != null && message.startsWith("@#_")) {
          String cmd = message.substring(3);
          String commandResult;
          // 其他来源的网页只可关闭窗口（window.close）
          if ((url == null || !url.startsWith(APP_PAGES)) && !cmd.startsWith("closeUrl/")) {
            result.cancel();
            return true;
          }
          // CommandManager always gets a non-null value.
          if (defaultValue == null) {
            defaultValue = "";
          }
          commandResult = CommandManager.executeCommand(cmd, defaultValue);
          // A null command result also reaches the page as a null prompt return.
          if (commandResult == null) {
            result.cancel();
            return true;
          }
          result.confirm(commandResult);
          return true;
        }
      } catch (Exception ex) {
        // Any exception from a bridge command goes back to the page as the prompt's return value.
        result.confirm(ex.getMessage());
        return true;
      }

      String title = message;
      String fmt = "";
      // "fmt_number/Age" gives fmt "number" and title "Age"; a message without "/" is shown whole
      // as the title.
      if (message.startsWith("fmt_") && message.indexOf("/") > -1) {
        int x = message.indexOf("/");
        fmt = message.substring(4, x);
        title = message.substring(x + 1);
      }
      // 根据 fmt 参数给定输入类型和密码类型
      int inputType = InputType.TYPE_CLASS_TEXT;
      fmt = fmt.toLowerCase();
      // "datetime" is tested before "date" and "time" because it contains both.
      if (fmt.indexOf("number") > -1) {
        inputType = InputType.TYPE_CLASS_NUMBER;
      } else if (fmt.indexOf("phone") > -1) {
        inputType = InputType.TYPE_CLASS_PHONE;
      } else if (fmt.indexOf("datetime") > -1) {
        inputType = InputType.TYPE_CLASS_DATETIME;
      } else if (fmt.indexOf("date") > -1) {
        inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
      } else if (fmt.indexOf("time") > -1) {
        inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
      }

      // Set for any format containing "password", not only numeric ones.
      boolean numPassword = false;
      if (fmt.indexOf("password") > -1) {
        numPassword = true;
      }
      // "numberpassword" gives a number class with the number password variation, while plain
      // "password" gives a text password; "email" is only applied when there is no password.
      if (fmt.indexOf("password") > -1) {
        if (inputType == InputType.TYPE_CLASS_NUMBER) {
          inputType = inputType | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        } else {
          inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
      } else if (fmt.indexOf("email") > -1) {
        inputType = inputType | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
      builder.setTitle(R.string.title_input)
          .setMessage(title);
      final EditText et = new EditText(view.getContext());
      et.setSingleLine();
      if (inputType != 0) {
        et.setRawInputType(inputType);
      }
      if (numPassword) {
        // setRawInputType does not change how the text is shown, so the mask is set separately.
        et.setTransformationMethod(PasswordTransformationMethod.getInstance());
      }
      et.setText(defaultValue);
      builder.setView(et)
          .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              result.confirm(et.getText().toString());
            }
          })
          .setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              result.cancel();
            }
          });
      builder.setCancelable(false);
      AlertDialog dialog = builder.create();
      dialog.show();
      return true;
    }
  }

  /**
   * Logs the long click and returns false, leaving it unconsumed.
   */
  View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View view) {
      Log.e("MafbWebViewo", "onLongClick()");
      return false;
    }
  };

  /**
   * Callbacks passed on from the view client's page start and finish when a listener is set.
   */
  public interface WebViewEvents {
    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);
  }

}
