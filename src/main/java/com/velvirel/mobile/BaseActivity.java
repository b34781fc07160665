/*
 * Hosts the application's page in a custom web view and exposes device features to it: camera and
 * gallery, barcode scanning, file transfer, location, a WebSocket push channel, notifications,
 * speech, NFC Mifare Classic tags, Bluetooth serial, serial ports and date/time pickers. Most
 * requests arrive as Message objects posted to `handler`, whose `what` code picks the feature,
 * often after a setter such as setMessageContent or setUploadInfo has stored the payload in a
 * field. Results return to the page as "javascript:application..." strings passed to
 * internalCallFunction, and some are first stored in the shared `cached` map for the page to read.
 * Activity results, broadcast receivers, the Bluetooth handler and the push client all feed back
 * into that same callback path. onCreate must finish before any message is sent, since it creates
 * the storage folders, the device ID, the web view and the handler.
 */
package com.velvirel.mobile;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.velvirel.exts.MafbDevice;
import com.velvirel.exts.MafbOpenFile;
import com.velvirel.exts.MafbRadioButton;
import com.velvirel.exts.MafbSerialPort;
import com.velvirel.exts.MafbWebViewo;
import com.velvirel.exts.MavExtends;
import com.velvirel.exts.WebViewJavaScriptFunction;
import com.velvirel.exts.upload.MafbHttpDownload;
import com.velvirel.exts.upload.MafbHttpUpload;
import com.velvirel.exts.upload.ProgressListener;
import com.velvirel.exts.upload.SelectImagePopupWindow;
import com.velvirel.qrcode.CaptureActivity;
import com.velvirel.qrcode.decode.DecodeImage;
import com.velvirel.qrcode.encoding.EncodingUtils;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.tencent.smtt.sdk.TbsVideo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @类说明: 这是系统框架的核心类。
 *
 */
public class BaseActivity extends FragmentActivity implements TextToSpeech.OnInitListener {
	/**
	 * Fragment tags under which the reused date and time picker dialogs are shown through the
	 * support fragment manager.
	 */
	private static final String DATEPICKER_TAG = "datepicker";
	private static final String TIMEPICKER_TAG = "timepicker";
	/**
	 * Main-thread dispatcher for all feature requests, created in onCreate; it is null until then,
	 * so sendHandlerMessage, hideWelcome and the push watchdog can only run after onCreate.
	 */
	public Handler handler = null ;                    
	private Runnable runnable = null ;   

	private Properties project_cfg = new Properties() ;
	/**
	 * Result slots the page reads after a callback: "selectFilePath" is written by file, photo and
	 * crop results, and "BarCode" by camera scans and by AsyncBarCodeTask, which writes it from a
	 * background thread before its callback runs.
	 */
	public final HashMap<String,String> cached = new HashMap<String,String>(); 
	/* 内部变量 */
	public SqliteDbManager dbManager = null ;
	/**
	 * Set in onPause and cleared in onResume, so onActiveFromBackground fires once per return from
	 * the background and not on the first resume.
	 */
	private Boolean inBackground = false ;
	/**
	 * Package name with a leading "com.mafb." removed; it names the storage folder.
	 */
	private String appName = "";
	/**
	 * Device identifier, generated on first launch and persisted in SQLite under "_sys_deviceId".
	 */
	private String deviceId = "";
	/**
	 * Root of the files this activity writes; the images, temp and download folders live beneath
	 * it.
	 */
	private String storePath = "" ;
	private String imagesPath = "";
	/**
	 * Temp folder for the camera's raw output and for crop results; init clears corpimg files here
	 * at startup.
	 */
	private String imagesTemp = "";
	/**
	 * File name for the next capture, set by message 104; it is not reset after use, so later
	 * captures, including those started from the image popup, keep using that name.
	 */
	private String customCaptureFileName = "";
	
	/**
	 * One picker of each kind is reused; selectDateTime re-initializes it with a new listener and
	 * start value before each show.
	 */
	private final DatePickerDialog datePickerDialog = new DatePickerDialog() ;
	private final  TimePickerDialog timePickerDialog = new TimePickerDialog() ;
	private MafbWebViewo webview ;
	/**
	 * Loading overlay, looked up on the first showLoadingDialog; until then message 103 finds it
	 * null and does nothing.
	 */
	private View loadingDialog = null ;
	private TextView textLoading = null ;
	/**
	 * Default overlay caption; setLoadingText replaces it for later shows.
	 */
	private String loadingText = "数据加载中..." ;
	/**
	 * Confirmation text for exit; null or blank makes message -2 exit at once without a dialog.
	 */
	private String exitText = "" ;
	/**
	 * Fixed file the camera app writes into; onActivityResult scales it into photoFilePath.
	 */
	private String photoTempPath="" ;                // 拍照文件的临时路径
	private String photoFilePath="" ;                // 最终存储的路径
	/**
	 * Scale passed to Functions.ImageScale; values up to 8 use its three-argument form, larger
	 * values the four-argument form.
	 */
	private int photoImageScale = 1 ;                // 拍照图片缩放比率
	/**
	 * Pipe-separated transfer request stored by setUploadInfo before message 1051 (upload) or 1052
	 * (download) reads it.
	 */
	private String uploadInfo="" ;
	/**
	 * Shared payload for messages 100, 105, 106, 1061, 1062 and 1071, stored by setMessageContent;
	 * only audio playback clears it, so each sender must set it right before posting its message.
	 */
	private String messageContent="";
	/**
	 * Single player reused across 1071 requests, released by 1072 or onDestroy.
	 */
	private MediaPlayer mediaPlayer = null ;
	private SelectImagePopupWindow selectImagePopupWindow = null ;
	/* 定位 */
	private LocationClient locationClient = null;
	/**
	 * Location service key taken from locationStart's config and also sent with reverse-geocode
	 * requests in locGetAddrStr.
	 */
	private String accessKey = null ;
	/* websocket */
	private PushClient pushwsc = null ;
	private String pushUrl = null ;
	/**
	 * Reconnect watchdog created in onCreate; it reschedules itself every 7 seconds while pushwsc
	 * is non-null.
	 */
	private Runnable pushTask = null ;
	/* notice */
	private int NOTICE_ID = 1;
	/* TTS */
	private TextToSpeech tts = null ;
	/**
	 * Text waiting to be spoken, kept so onInit can replay it once the engine is ready.
	 */
	private String ttsText = null ;
	/* NFC功能 */
	private NfcAdapter nfcAdapter = null;
	/**
	 * Pending intent that sends tag intents back to this activity in single-top mode, so they
	 * arrive through onNewIntent.
	 */
	private PendingIntent mPendingIntent = null;
	/**
	 * MifareClassic handle for the last tag seen; the mifare and block methods act on whichever
	 * tag processIntent handled last.
	 */
	private MifareClassic nfc_mfc = null;
	/**
	 * Raw tag from the last NFC intent, used by nfc_writeNdefText.
	 */
	private Tag nfcTagCurrent ;
	/**
	 * Foreground-dispatch filter and tech list built by nfc_start and re-applied on each onResume.
	 */
	private IntentFilter[] nfcFilters ;
	private String[][] nfcTechLists ;
	/**
	 * Browser activity reference; closeUrl finishes it and clears the field.
	 */
	public WebBrowserActivity wbActivity = null ;
	/* 蓝牙支持 */
	private BluetoothAdapter bluetoothAdapter = null ;
	/**
	 * Devices offered in the Bluetooth menu; a group 1 menu item ID is the index into this list,
	 * so the list must not change between showing the menu and onMenuItemSelected.
	 */
	private ArrayList<MafbDevice> bluetoothDeviceList = null ;
	/**
	 * Serial Bluetooth link, created on the first BlueToothConnect and reporting through
	 * blueHandler.
	 */
	private BluetoothService bluetoothService = null ;    // 串口蓝牙
	private String bluetoothConnectedDeviceName = null ;
	/**
	 * Menu options kept across the enable-Bluetooth request so BlueToothSelect can use them from
	 * onActivityResult.
	 */
	private String bluetoothRequestText = null ;
	/**
	 * Last pop-up menu definition; onMenuItemSelected maps a chosen item ID back to its JSON entry
	 * here.
	 */
	private JSONObject popMenuJson ;
	/* C5000扫描支持 */
	private IntentFilter scanDataIntentFilter = null ;
	/* 推送服务状态广播接收 */
	private BroadcastReceiver mSystemReceiver = new BroadcastReceiver() {
		// Maps push-service broadcasts onto message 1090 with arg1 2: "connected" becomes arg2 0
		// and "closed" arg2 1, so the page sees the same events as from the in-process PushClient.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.velvirel.push.connected")){
				sendHandlerMessage(1090,2,0,"");
			}else
				if(action.equals("com.velvirel.push.closed")){
					sendHandlerMessage(1090,2,1,"");
				}else
					if(action.equals("com.velvirel.push.closed")){
						sendHandlerMessage(1090,2,1,"");
					}
		}
	}; 
	/**
	 * Created and registered by the first sendBroadcast(String,String); non-null tells onDestroy
	 * the receiver needs unregistering.
	 */
	private IntentFilter mainDataIntentFilter = null ;
	/* 统一接收回调函数 */
	private BroadcastReceiver mainDataReceiver = new BroadcastReceiver() {
		// Forwards each "com.velvirel.dataservice.callback" broadcast to the page: every extra is
		// read as a string into a JSON object, so an extra code="1" gives
		// application.onDataReceiver('com.velvirel.dataservice.callback',{"code":"1"}). A
		// non-string extra reads as null, which org.json's put treats as removing the key, so it
		// is left out.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			JSONObject result = new JSONObject() ;
			try {
				// With no extras the loop is skipped and the callback still fires with {}.
				if (intent.getExtras() != null)
				for (String key : intent.getExtras().keySet()) {
					result.put(key, intent.getStringExtra(key)) ;
				}
				internalCallFunction("javascript:application.onDataReceiver('"+action+"',"+ result.toString()+");") ;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/* c5000扫描回调函数 */
	private BroadcastReceiver mScanDataReceiver_c5000 = new BroadcastReceiver() {
		// Receives results from the scanner service and passes them to onDeviceScanCallback as
		// {"data":...,"type":...}; scan_c5000 registers it.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			int keyCode = intent.getIntExtra("Scan_Keycode", 0);
			JSONObject result = new JSONObject() ;
			try {
				result.put("data", intent.getStringExtra("Scan_context")) ;
				result.put("type", intent.getStringExtra("Scan_type")) ;
				internalCallFunction("javascript:application.onDeviceScanCallback("+ result.toString()+");") ;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}; 
	/* 蓝牙设备发现的广播接收器 */
	private final BroadcastReceiver blueReceiver = new BroadcastReceiver() {
		// Adds discovered devices that are not bonded; bonded ones are already listed by
		// BlueToothSelect from getBondedDevices, so a device is not listed twice.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					bluetoothDeviceList.add(new MafbDevice(device.getName(), device.getAddress()));
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			}
		}
	};
	/* 蓝牙服务消息处理 */
	private final Handler blueHandler = new Handler() {
		// Handles BluetoothService messages on the main thread: what 4 records the connected
		// device name, 1 forwards the new state as message 1104 arg1 3 so the page gets
		// BluetoothDevice.onStatus(state), and 2 delivers received data.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4: // 已连接设备名称
				bluetoothConnectedDeviceName = msg.getData().getString("device_name");
				break;
			case 1: // 连接状态变化
				Message blueMessage = Message.obtain();
				blueMessage.what = 1104;
				blueMessage.arg1 = 3 ;
				blueMessage.arg2 = msg.arg1;
				handler.sendMessage(blueMessage);
				break;
			case 2: // 收到数据
				byte[] readBuf = (byte[]) msg.obj;
				// Only the first arg1 bytes of the buffer are valid; they are decoded as GBK text
				// and also listed as unpadded hex, so bytes 0x41 0x0A give the text "A\n" and the
				// array [0x41,0xa].
				String readMessage = new String(readBuf, 0, msg.arg1, java.nio.charset.Charset.forName("GBK"));
				String msgBytes = "[";
				for(int i=0;i<msg.arg1;i++){
					if(i>0){
						msgBytes += ",";
					}
					msgBytes += "0x"+Integer.toHexString(readBuf[i] & 0xFF);
				}
				msgBytes += "]";
				internalCallFunction("javascript:application.onBluetoothReceive("+JSONObject.quote(readMessage)+","+msgBytes+");");
				break;
			}
		}
	};
	/**
	 * 
	 * @方法说明: 注册广播
	 * @参数: 
	 * @返回值: void
	 */
	private void registerSystemReceiver(){
		// Registered once from onCreate and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velvirel.push.connected");
		filter.addAction("com.velvirel.push.closed");
		registerReceiver(mSystemReceiver, filter);       
	}
	/**
	 * Builds the screen and shared state in a fixed order: splash image, storage folders and
	 * location client, device ID, web view, push watchdog, message handler, the subclass hook,
	 * then the guard service and push receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		getWindow().setFormat(PixelFormat.TRANSLUCENT); 
		// 闪屏图片，读取失败时跳过
		ImageView imageView = (ImageView)findViewById(R.id.welcomImageView); 
		// Splash image comes from assets, trying res/welcome.jpg and then images/logo.png; if both
		// fail the image view is left unchanged.
		InputStream is;
		try {
			is = getAssets().open("res/welcome.jpg");
		} catch (Exception e1) {
			try {
				is = getAssets().open("images/logo.png");
			} catch (Exception e) {
				is = null ;
			}
		}
		if(is!=null){
			try{
				Bitmap bm = BitmapFactory.decodeStream(is);   
				imageView.setImageBitmap(bm);
				is.close();
			} catch (Exception e1) {
			}
		}
		// The splash frame stays up until pageReady hides it.
		View welcomView = findViewById(R.id.welcomeFrame);
		welcomView.setVisibility(View.VISIBLE);
		// 初始化目录
		init() ;
		MavExtends.activity=BaseActivity.this ;
		// SQLite 
		dbManager = new SqliteDbManager(this);
		// The first launch finds no stored ID, generates one and saves it, so later launches
		// return the same value.
		deviceId = dbManager.readAppData("_sys_deviceId");
		if(deviceId==null||deviceId.equals("")){
			deviceId = Functions.genDeviceId();
			dbManager.writeAppData("_sys_deviceId", deviceId);
		}
		MavExtends.activity=BaseActivity.this ;
		/* 初始化Webview */ 
		LinearLayout framelayout = (LinearLayout)findViewById(R.id.mainFrameLayout);
		// Inserted at index 0 so it comes before the layout's other children in mainFrameLayout.
		webview = new MafbWebViewo(this); // 自定义的Webview
		framelayout.addView(webview,0);
		webview.clearCache();
		webview.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		/**
		 * 加入js接口类(Java与js交互类)
		 */
		webview.addJavascriptInterface(new WebViewJavaScriptFunction() {
			// Object exposed to page script as "Android"; its four @JavascriptInterface methods
			// switch the X5 video mode between X5 fullscreen, standard fullscreen, lite window and
			// in-page playback.
			@Override
			public void onJsFunctionCalled(String tag) {
			}
			@JavascriptInterface
			public void onX5ButtonClicked() {
				enableX5FullscreenFunc();
			}
			@JavascriptInterface
			public void onCustomButtonClicked() {
				disableX5FullscreenFunc();
			}
			@JavascriptInterface
			public void onLiteWndButtonClicked() {
				enableLiteWndFunc();
			}
			@JavascriptInterface
			public void onPageVideoClicked() {
				enablePageVideoFunc();
			}
		}, "Android"); 

		MavExtends.webview=webview;

		// Watchdog body: a client that exists but has closed is replaced by a new one connected to
		// pushUrl, then the task reschedules itself; pushServiceStop nulls pushwsc and removes
		// pending runs, which ends the loop.
		pushTask = new Runnable(){
			private URI pushUri = null ;
			public void run() {
				if(pushwsc!=null&&pushwsc.isClosed()){
					try {
						pushwsc = null ;
						pushwsc = new PushClient(new URI(pushUrl)) ;
						pushwsc.connect() ;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(pushwsc!=null){
					handler.postDelayed(pushTask, 7000); 
				}
			}
		}; 

		// Dispatcher keyed on msg.what; arg1, arg2 and obj carry per-code parameters, and several
		// codes instead read payloads stored earlier in fields such as messageContent and
		// uploadInfo.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// -3 moves the task to the home screen without finishing it; -2 runs the exit
				// flow.
				case -3:
					goHome() ;
					break;
				case -2:
					showExitAlert();
					break;
				// arg1 and arg2 are passed as the scanner's flashlight and barcodeType extras; the
				// result comes back to onActivityResult under barcode_request.
				case 0:
					Intent captureIntent = new Intent();
					captureIntent.setClass(BaseActivity.this, CaptureActivity.class);
					captureIntent.putExtra("flashlight", msg.arg1);
					captureIntent.putExtra("barcodeType", msg.arg2);
					startActivityForResult(captureIntent, RequestCodes.barcode_request);
					break;
				// ACTION_CALL places the call directly rather than opening the dialer, which
				// requires the CALL_PHONE permission.
				case 1:  
					String tel1 = (String)msg.obj;  
					Intent phonecallintent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+tel1));
					startActivity(phonecallintent);  
					break;  
				case 2:  
					String barcode_filename = (String)msg.obj;
					scanBarCodeFromImage(barcode_filename) ;
					break;  
				// Only arg1 5000 is acted on; obj holds the scan_c5000 JSON settings.
				case 20:
					String scanConfig = (String)msg.obj;
					if(msg.arg1==5000){
						scan_c5000(scanConfig) ;
					}
					break;
				// Codes 100 to 106 mostly take their payload from fields: 100 reads messageContent
				// as "type|caption", while 104 takes the file name in obj and the scale in arg1.
				case 100:  
					selectFile();
					break;
				case 101:  
					selectImages() ;
					break;
				case 102:  
					showLoadingDialog();
					break;  
				case 103:
					if(loadingDialog!=null){
						loadingDialog.setVisibility(View.GONE);
					} 
					break;  
				case 104:
					customCaptureFileName = (String)msg.obj;
					photoImageScale = msg.arg1;
					capturePhoto();
					break;
				// messageContent holds the URL; arg1 1 shows the toolbar and arg2 1 clears the
				// browser cache.
				case 105:  
					openUrl(messageContent,(msg.arg1==1),(msg.arg2==1));
					break;  
				// messageContent is the page component ID echoed back in selectDateResult, arg1
				// the picker type (0 date, 1 time, 2 date then time) and obj the initial value.
				case 106:  
					selectDateTime(messageContent,msg.arg1,(String)msg.obj);
					break;  
				// obj is the source image, arg1 and arg2 the crop width and height.
				case 1011:  
					cropImages((String)msg.obj,msg.arg1,msg.arg2);
					break;  
				case 1051:  
					uploadFile(uploadInfo);
					break; 
				case 1052:  
					downloadFile(uploadInfo);
					break; 
				case 1053:  
					// obj is the ajax request JSON; callAjax chooses between its blocking and
					// asynchronous paths.
					String ajaxInfo = (String)msg.obj;
					callAjax(ajaxInfo);
					break;
				case 1061:  
					installApk(messageContent);
					break; 
				case 1062:  
					uninstallApk(messageContent);
					break;
				case 1070:  
					Intent soundIntent = new Intent(
							"android.provider.MediaStore.RECORD_SOUND");
					// The result returns under the selectfile request code, so a recording is
					// reported like a picked file.
					startActivityForResult(soundIntent, RequestCodes.selectfile);
					break;  
				case 1071:  
					// Playback is posted again to the handler; a path starting with "res/" is
					// opened from assets by file descriptor, anything else goes to setDataSource
					// as a path or URL, and the shared player is reset before each new source.
					handler.post( new Runnable(){
						public void run() {
							AssetFileDescriptor fd;
							try {
								if(mediaPlayer==null){
									mediaPlayer = new MediaPlayer() ;
								}
								synchronized(mediaPlayer) {       
									mediaPlayer.reset();
									if(messageContent.startsWith("res/")){
										fd = getAssets().openFd(messageContent);
										mediaPlayer.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(), fd.getLength());
										fd.close();
									}else{
										mediaPlayer.setDataSource(messageContent);
									}
									// The payload is consumed here, so the next 1071 needs a fresh
									// setMessageContent.
									messageContent = "";
									mediaPlayer.prepare();
									mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 
										@Override
										public void onCompletion(MediaPlayer arg0) { 
											internalCallFunction("javascript:application.onAudioPlayCompletion();");

										}
									});  
									mediaPlayer.start();    
								}
							} catch (IOException e) {
								// Only IOException is caught, and its message is shown as a toast.
								Toast toast = Toast.makeText(BaseActivity.this, e.getLocalizedMessage(),Toast.LENGTH_SHORT);
								toast.show();
							} 
						}
					});        
					break;  
				case 1072:
					if(mediaPlayer!=null){
						mediaPlayer.release() ;
						mediaPlayer = null ; 
					}
					break;
				case 1076:
					String videoFilename = (String)msg.obj;
					// arg1 1 plays obj in VideoPlayerActivity; any other value hands it to
					// TbsVideo.
					if(msg.arg1==1){
						Intent videoIntent = new Intent(BaseActivity.this, VideoPlayerActivity.class);
						videoIntent.putExtra("url", videoFilename);
						startActivity(videoIntent);
					}else{
						TbsVideo.openVideo(BaseActivity.this, videoFilename); 
					}
					break;
				case 1080:
					// arg1 0 starts location with obj as config JSON, 1 stops it.
					if(msg.arg1==0){
						locationStart((String)msg.obj) ;
					}else if(msg.arg1==1){
						locationStop() ;
					}
					break;
				case 1090: 
					// Push channel: arg1 0 starts and 1 stops it, either through broadcasts to a
					// separate push component (arg2 1) or with the in-process PushClient (any
					// other arg2); arg1 2 relays events (arg2 0 connect, 1 close, 2 error text, 3
					// message) to the page; arg1 3 sends obj.
					if(msg.arg1==0){
						if(msg.arg2==1){
							Intent pushIntent = new Intent("com.velvirel.push.start", null);
							pushIntent.putExtra("url", (String)msg.obj) ;
							sendBroadcast(pushIntent) ;
						}else{
							pushServiceStart((String)msg.obj) ;
						}
					}else if(msg.arg1==1){
						if(msg.arg2==1){
							Intent pushIntent = new Intent("com.velvirel.push.stop", null);
							sendBroadcast(pushIntent) ;
						}else{
							pushServiceStop() ;
						}
					}else if(msg.arg1==2){
						switch (msg.arg2) {
						case 0:
							internalCallFunction("javascript:application.$push_onConnect();");
							break;
						case 1:
							internalCallFunction("javascript:application.$push_onClose();");
							break;
						case 2:
							internalCallFunction("javascript:application.$push_onError("+JSONObject.quote((String)msg.obj)+");");
							break;
						case 3: 
							String message = (String)msg.obj;
							JSONObject msgObject = null ;  
							try {
								// A message framed by braces is parsed and passed as is; anything
								// else, or braces that fail to parse, is wrapped, so "hello"
								// becomes {"message":"hello"} and {"a":1} stays {"a":1}.
								if(message.startsWith("{")&&message.endsWith("}")){
									msgObject = new JSONObject(message) ;  
								}else{
									msgObject = new JSONObject() ;  
									msgObject.put("message", message) ; 
								}
							} catch (Exception e) {
								msgObject = new JSONObject(java.util.Collections.singletonMap("message", message)) ;
							}
							internalCallFunction("javascript:application.$push_onMessage("+msgObject.toString()+");");
							break;
						}
					}else if(msg.arg1==3){ 
						pushServiceSend((String)msg.obj);
					}
					break;
				case 1091:
					showNotice((String)msg.obj) ;
					break;
				case 1100:
					// arg1 0 starts speech recognition; 1 speaks obj through TTS.
					if(msg.arg1==0){
						speechReco() ;
					}else if(msg.arg1==1){
						speechPlay((String)msg.obj) ;
					}
					break;
				case 1101:
					// arg1 1 opens obj with the intent from MafbOpenFile; otherwise shellOpen
					// chooses by the URL's form.
					if(msg.arg1==1){
						shellOpenFile((String)msg.obj);
					}else{
						shellOpen((String)msg.obj);
					}
					break;
				case 1102:
					// arg1 0 builds the bar from obj JSON; 1 shows it and any other value hides
					// it, with obj as the index to select or "" for none.
					if(msg.arg1==0){
						initNavBar((String)msg.obj) ;
					}else{
						setNavBarVisible(msg.arg1==1,(String)msg.obj) ;
					}
					break;
				case 1103:
					showPopMenu((String)msg.obj) ;
					break;
				case 1104:
					// arg1 0 connects with obj as menu options, 1 closes, 2 writes obj, 3 reports
					// state arg2 coming from blueHandler.
					if(msg.arg1==0){
						BlueToothConnect((String)msg.obj) ;
					}else if(msg.arg1==1){
						BlueToothClose() ;
					}else if(msg.arg1==2){
						BlueToothWrite((String)msg.obj) ;
					}else if(msg.arg1==3){
						internalCallFunction("javascript:BluetoothDevice.onStatus("+msg.arg2+");") ;
					}
					break;
				case 1105:
					// Opens the handwriting board, which saves into imagesPath; options apply only
					// when obj is a JSONObject, so a request made through sendHandlerMessage,
					// whose obj is a String, fails the cast inside the try and opens with
					// defaults. penWidth and penColor are read after the other extras are set, so
					// a missing pen key keeps the file name and captions but drops both pen
					// settings.
					Intent handwritingBoardIntent = new Intent();
					handwritingBoardIntent.setClass(BaseActivity.this, HandwritingBoardActivity.class);
					handwritingBoardIntent.putExtra("imagePath",imagesPath);
					if(msg.obj!=null){
						try{
							JSONObject objData = (JSONObject)msg.obj;
							String fileName = null ;
							String btnClearCaption = null ;
							String btnOkCaption = null ;
							if(objData.has("fileName")){
								fileName = objData.getString("fileName");
							} 
							if(objData.has("btnClearCaption")){
								btnClearCaption = objData.getString("btnClearCaption");
							}
							if(objData.has("btnOkCaption")){
								btnOkCaption = objData.getString("btnOkCaption");
							}
							handwritingBoardIntent.putExtra("fileName", fileName);
							handwritingBoardIntent.putExtra("btnClearCaption", btnClearCaption);
							handwritingBoardIntent.putExtra("btnOkCaption", btnOkCaption);
							handwritingBoardIntent.putExtra("penWidth",objData.getString("penWidth"));
							handwritingBoardIntent.putExtra("penColor",objData.getString("penColor"));
						}catch(Exception e){}
					}
					startActivityForResult(handwritingBoardIntent, RequestCodes.hwb_request);
					break;
				}
				super.handleMessage(msg); 
			}
		}; 
		/* 初始化 */
		internalInitMafb() ;
		Intent serviceIntent = new Intent(this, MafbGuardService.class);
		// Started on every onCreate; starting a service that is already running only delivers
		// another start command to it.
		startService(serviceIntent);
		registerSystemReceiver() ; 

	}
	/* pageOnReady */
	public void pageReady(){
		// Hides the splash at once and calls scan_c5000 with empty settings, which registers the
		// scan receiver if the scanner service is running and changes no scanner setting.
		hideWelcome(0) ;
		scan_c5000("{}");
	}
	private void hideWelcome(long delay){
		// The removal is posted to the handler after `delay` ms so it runs on the main thread.
		Runnable close_runnable = new Runnable(){
			public void run() {
				View welcomView = findViewById(R.id.welcomeFrame);
				welcomView.setVisibility(View.GONE);
				handler.removeCallbacks(this);
			}
		};
		handler.postDelayed(close_runnable, delay); 
	}
	/**
	 * 
	 * @方法说明: 初始化方法
	 * @参数: 
	 */
	private void init(){
		new Intent("com.android.scanservice.ScanService").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// For example a package "com.mafb.demo" gives "demo"; any other package name is used
		// whole.
		appName = getPackageName().replaceFirst("com\\.mafb\\.", ""); 
		File sdcardDirectory = Environment.getExternalStorageDirectory();
		// Uses a /system folder when the external storage directory is reported missing.
		if(sdcardDirectory.exists()){
			storePath = Environment.getExternalStorageDirectory().toString() + "/" + appName; 
		}else{
			storePath = "/system/"+appName; 
		}
		File file = new File(storePath);
		if(!file.exists()){
			file.mkdirs();
		}
		PackageManager pm = getPackageManager();  
		try {
			pm.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(); 
		}
		// images holds captures, QR codes and handwriting output; temp holds the camera's raw file
		// and crop results.
		imagesPath = storePath+"/images/" ;
		imagesTemp = storePath+"/temp/" ;

		File imagesFile = new File(imagesPath);
		if(!imagesFile.exists()){
			imagesFile.mkdirs();
		}
		File imagesTempFile = new File(imagesTemp);
		if(!imagesTempFile.exists()){
			imagesTempFile.mkdirs();
		}
		// Targets leftovers named with the corpimg prefix that cropImages gives its outputs.
		Functions.deleteFiles(imagesTemp, "corpimg") ;
		/* 定位 */
		initLocation() ;
	}  

	/**
	 * 
	 * @方法说明: 判断服务是否启动
	 * @param classname
	 * @返回值: boolean
	 */
	private boolean isServiceRunning(String classname) {
	  // Looks through at most 100 running services for an exact class-name match, logging each
	  // name under "mafb".
	  boolean isRunning = false;
	  ActivityManager activityManager = (ActivityManager) 
	      getSystemService(Context.ACTIVITY_SERVICE);
	   List<ActivityManager.RunningServiceInfo> serviceList = activityManager
	     .getRunningServices(100);
	   if (!(serviceList.size()>0)) {
	    return false;
	   }
	   for (int i = 0; i < serviceList.size(); i++) {
	 	  String serviceClassname = serviceList.get(i).service.getClassName() ;
		  Log.i("mafb",serviceClassname) ;
	    if (serviceClassname.equals(classname)
	      ) {
	     isRunning = true;
	     break;
	    }
	   }
	   return isRunning;
	} 
	/** 
	 * 判断是否已经安装了某个应用 
	 *  
	 * @param packName 
	 *            要判断应用的包名 
	 * @return 是否已安装 
	 */ 
	public boolean isInstalledApk(String packName) { 
		// Linear scan of installed packages for an exact package-name match.
		PackageManager pm = getPackageManager();
		List<PackageInfo> pinfo = pm.getInstalledPackages(0);
		if (pinfo != null) { 
			for (int i = 0; i < pinfo.size(); i++) { 
				String pn = pinfo.get(i).packageName;
				if (pn.equals(packName)) { 
					return true; 
				} 
			}
		}
		return false;
	} 

	/**
	 *
	 *      生命周期 -> ctrl(资源释放)
	 */
	@Override
	protected void onDestroy() {
		// The web view is destroyed before super.onDestroy; the scan and data receivers are
		// unregistered only when their filters exist, because they are registered lazily and
		// unregistering one that was never registered throws IllegalArgumentException.
		if(webview!=null){
			webview.destroy();
		}
		super.onDestroy();
		if(scanDataIntentFilter!=null){
			unregisterReceiver(mScanDataReceiver_c5000);
		}
		unregisterReceiver(mSystemReceiver);
		if(mainDataIntentFilter!=null){
			unregisterReceiver(mainDataReceiver);
		}
		// Closes the push client and cancels the watchdog; TTS, player and location are released
		// only if they were created.
		pushServiceStop() ;
		if(tts!=null) tts.shutdown();
		if(mediaPlayer!=null) mediaPlayer.release();
		if(locationClient!=null) locationClient.stop();
	}
	/* 按键处理 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 拦截所键盘特定按钮
		String keyvalue = null; 
		// Back and menu are consumed and forwarded to onFunctionKeyPress, so back does not close
		// the activity here and the page decides, e.g. by posting -2; other keys get default
		// handling.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK: 
			keyvalue = "back" ;
			break;
		case KeyEvent.KEYCODE_MENU: 
			keyvalue = "menu" ;
			break;
		}  
		if(keyvalue!=null){
			internalCallFunction("javascript:application.onFunctionKeyPress(\""+keyvalue+"\");");
			return true ;
		}else{
			// 其他按钮事件交给父类 
			return super.onKeyDown(keyCode, event);
		} 
	}    
	/**
	 * Foreground NFC dispatch delivers tag intents here in single-top mode; storing the intent
	 * lets onResume, which runs next, process the tag.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		this.setIntent(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reconnects at once if a push client exists but is not open, which also restarts the
		// watchdog cycle.
		if(pushwsc!=null&&!pushwsc.isOpen()  ){
			pushTask.run();
		}
		Intent intent = this.getIntent();
		if(intent!=null){
			// The stored intent is cleared before processing so a later resume does not report the
			// same tag again.
			if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
				this.setIntent(null);
				processIntent(intent);  
			}  
			// Dispatch is re-enabled on each resume because onPause disables it.
			if(nfcAdapter!=null){
				nfcAdapter.enableForegroundDispatch(this, mPendingIntent, nfcFilters, nfcTechLists);
			}
			// Restarts the Bluetooth service's listening once its state has dropped to none.
			if(bluetoothService!= null&&bluetoothService.getState() == BluetoothService.STATE_NONE){
				bluetoothService.start();
			}

			// Fires only after a pause; the flag is reset on every resume.
			if(inBackground){
				internalCallFunction("javascript:if(typeof(application.onActiveFromBackground) != \"undefined\") application.onActiveFromBackground();");
			}
			inBackground = false ;
		}
	}

	@Override
	public void onPause(){
		inBackground = true ;
		super.onPause();
		if(nfcAdapter!=null){
			nfcAdapter.disableForegroundDispatch(this);
		}
	}
	/**
	 * No managed dialogs; every dialog here is built and shown directly.
	 */
	@Override
	protected Dialog onCreateDialog(int id) { 
		return null;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try{
			super.onConfigurationChanged(newConfig);
			if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				int orientation = this.getResources().getConfiguration().orientation;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}   
	}
	/* X5视频播放参数设置 */
	private void enableX5FullscreenFunc() {
		// Each video mode sets the same three X5 keys: standardFullScreen true for standard or
		// false for X5 fullscreen, supportLiteWnd for the small floating window, and
		// DefaultVideoScreen 1 to start in the page or 2 to start fullscreen; nothing happens when
		// the X5 extension is unavailable. This one gives X5 fullscreen with no lite window.
		if (webview.getX5WebViewExtension() != null) {
			Bundle data = new Bundle();
			data.putBoolean("standardFullScreen", false);// true表示标准全屏，false表示X5全屏
			data.putBoolean("supportLiteWnd", false);// false：关闭小窗；true：开启小窗
			data.putInt("DefaultVideoScreen", 2);// 1：以页面内开始播放，2：以全屏开始播放
			webview.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
		}
	}
	/**
	 * Standard fullscreen, no lite window, starting fullscreen.
	 */
	private void disableX5FullscreenFunc() {
		if (webview.getX5WebViewExtension() != null) {
			Bundle data = new Bundle();
			data.putBoolean("standardFullScreen", true);
			data.putBoolean("supportLiteWnd", false);
			data.putInt("DefaultVideoScreen", 2);
			webview.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
		}
	}
	/**
	 * X5 fullscreen with the lite window allowed.
	 */
	private void enableLiteWndFunc() {
		if (webview.getX5WebViewExtension() != null) {
			Bundle data = new Bundle();
			data.putBoolean("standardFullScreen", false);
			data.putBoolean("supportLiteWnd", true);
			data.putInt("DefaultVideoScreen", 2);
			webview.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
		}
	}
	/**
	 * X5 fullscreen settings, except playback starts inside the page.
	 */
	private void enablePageVideoFunc() {
		if (webview.getX5WebViewExtension() != null) {
			Bundle data = new Bundle();
			data.putBoolean("standardFullScreen", false);
			data.putBoolean("supportLiteWnd", false);
			data.putInt("DefaultVideoScreen", 1);
			webview.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
		}
	} 
	/**
	 * 
	 * @方法说明: 获取设备ID 
	 * @返回值: String
	 */
	public String getAppDeviceId(){
		return deviceId ;
	} 
	/**
	 * 
	 * @方法说明: 获取系统存储目录
	 * @返回值: String
	 */
	public String getStorePath(){
		return storePath ;
	} 
	/**
	 * 
	 * @方法说明: 根据assets中的图片路径获取图片
	 * @参数: 
	 * @返回值: BitmapDrawable
	 */
	private BitmapDrawable getBitmapDrawable(String pngFile){
		// Returns null when pngFile is null or the asset cannot be opened; otherwise decodes the
		// asset with default options.
		BitmapDrawable bd = null ;
		InputStream is = null ;
		try {
			is = (pngFile==null) ? null : getAssets().open(pngFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(is!=null){
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);   
			bd = new BitmapDrawable(null, bitmap);  
			try { is.close(); } catch (IOException e) { }
		}
		return bd ;
	}

	private void initNavBar(){
	}

	/**
	 * The bar is shown or hidden; a non-empty itemIndex is parsed as an int and, if not negative,
	 * that button is clicked, which checks it and fires onBarItemSelected. A non-numeric index
	 * throws NumberFormatException.
	 */
	private void setNavBarVisible(boolean visible ,String itemIndex){
		RadioGroup main_radiogroup = (RadioGroup)findViewById(R.id.main_radiogroup);
		main_radiogroup.setVisibility(visible?View.VISIBLE:View.GONE) ;
		if(!itemIndex.equals("")){
			int selectedIndex = Integer.parseInt(itemIndex) ;
			if(selectedIndex>-1){
				main_radiogroup.getChildAt(selectedIndex).performClick();
			}
		}
	}
	/**
	 * 
	 * @方法说明: 初始化导航按钮
	 * @参数: jsonText 
	 */
	private void initNavBar(String jsonText){
		// 获取宽度 
		DisplayMetrics metrics = new DisplayMetrics();
		// Rebuilds the bar from JSON {color, activeColor, background, activeBackground,
		// selectedIndex, items:[{caption, image, ...}]}, where background and image names are
		// asset paths.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		RadioGroup main_radiogroup = (RadioGroup)findViewById(R.id.main_radiogroup);
		main_radiogroup.setVisibility(View.VISIBLE) ; 
		main_radiogroup.removeAllViews();
		try {
			JSONObject barJson = new JSONObject(jsonText) ;
			String color = null ;
			if(barJson.has("color")){
				color = barJson.getString("color") ;
			}
			String activeColor = null ;
			if(barJson.has("activeColor")){
				activeColor = barJson.getString("activeColor") ;
			}
			String background = null ;
			if(barJson.has("background")){
				background = barJson.getString("background") ;
			}
			int selectedIndex = -1 ;
			if(barJson.has("selectedIndex")){
				try{
					selectedIndex = Integer.parseInt(barJson.getString("selectedIndex")) ;
				}catch(Exception e){}
			}
			// 背景样式 
			final BitmapDrawable backgroundDrawable = getBitmapDrawable(background);
			main_radiogroup.setBackgroundDrawable(backgroundDrawable);
			/* Button样式  */
			String activeBackground = null ;
			if(barJson.has("activeBackground")){
				activeBackground = barJson.getString("activeBackground") ;
			}
			final BitmapDrawable activeBackgroundDrawable = getBitmapDrawable(activeBackground);

			// Checked buttons use activeColor and unchecked ones color, both converted by
			// Functions.HtmlColorToColor.
			int state_checked = android.R.attr.state_checked;  
			int state_enabled = android.R.attr.state_enabled;  
			int[][] states = { 
					{ state_enabled, state_checked },   // 选中
					{ state_enabled, -state_checked },  // 未选中
			}; 
			// 设置按下和未按下的状态的文字颜色  
			int[] colors = {
					Functions.HtmlColorToColor(activeColor),
					Functions.HtmlColorToColor(color),
			};  
			ColorStateList csl = new ColorStateList(states, colors);  

			JSONArray buttonsJson = barJson.getJSONArray("items") ;
			// Screen width is split evenly: 1080 pixels and 4 items give 270-pixel buttons. An
			// empty items array makes the division throw, the catch below logs it, and the bar
			// stays visible but empty.
			int buttonCount = buttonsJson.length();
			// 动态创建radiobutton
			int btnWidth = (metrics.widthPixels / buttonCount);

			for (int i = 0; i < buttonsJson.length(); i++) {
				final JSONObject buttonJson = buttonsJson.getJSONObject(i) ;
				String caption  = buttonJson.getString("caption") ;
				String image  = buttonJson.getString("image") ;
				// 通过模板创建 
				MafbRadioButton button = (MafbRadioButton)MafbRadioButton.inflate(this, R.drawable.tab_btn_tpl, null);
				// Each button is inflated from the tab_btn_tpl template and cast to
				// MafbRadioButton.
				button.setText(caption);
				// 设置radiobutton的图片大小
				BitmapDrawable topDrawable = getBitmapDrawable(image);
				// Icons are drawn at 40×40 pixels above the caption.
				topDrawable.setBounds(0, 0, 40, 40);
				button.setCompoundDrawables(null, topDrawable, null, null);
				// 设置字体颜色
				button.setTextColor(csl);
				button.setTextSize(11);
				// The whole item JSON is kept on the button and handed back to the page unchanged
				// on selection.
				button.setJsonText(buttonJson.toString()) ;
				// 按钮选中监听
				button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// Puts the active background image on the checked button and clears it from
					// the unchecked one; only the checked transition calls the page.
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (isChecked) {
							//选中状态
							buttonView.setBackgroundDrawable(activeBackgroundDrawable);
							String checkedJsonText = ((MafbRadioButton)buttonView).getJsonText() ;
							internalCallFunction("javascript:application.onBarItemSelected("+checkedJsonText+");");
						} else
							//未选中状态下将背景设置为空
							buttonView.setBackgroundDrawable(null);
					}
				});
				main_radiogroup.addView(button, i);//为组件添加子控件 
				button.setWidth(btnWidth);
			}
			// Clicking the initial button runs the listener, so onBarItemSelected fires for it
			// during setup.
			if(selectedIndex>-1){
				main_radiogroup.getChildAt(selectedIndex).performClick();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * 
	 * @方法说明: 显示弹出菜单
	 * @参数: 
	 * @返回值: void
	 */
	private void showPopMenu(String jsonText) {
		// Shows a context menu anchored to the main frame: the listener is set just long enough
		// for showContextMenu to build the menu, then removed so later long presses do not reopen
		// it.
		View mainView = findViewById(R.id.mainFrameLayout);
		try {
			popMenuJson = new JSONObject(jsonText) ; 
			/** 初始化菜单 */
			mainView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					menu.clear();
					JSONObject buttonJson ;
					try {
						String title = null ;
						if(popMenuJson.has("title")){
							title = popMenuJson.getString("title") ;
						}
						menu.setHeaderTitle(title);
						JSONArray itemsJson = popMenuJson.getJSONArray("items");
						for (int i = 0; i < itemsJson.length(); i++) {
							buttonJson = itemsJson.getJSONObject(i);
							String caption = "item"+Integer.toString(i);
							if(buttonJson.has("caption")){
								caption = buttonJson.getString("caption");
							}
							if(buttonJson.has("itemId")){
								int itemId = Functions.StringToInt(buttonJson.getString("itemId"));
							} 
							// Items use group 0 and the array index as ID, which
							// onMenuItemSelected relies on to find the JSON item; a missing
							// caption becomes "item" plus the index.
							menu.add(0, i, 0, caption);
						} 
					} catch (Exception ex) {
						ex.printStackTrace();
					}  
				}
			}); 
			mainView.showContextMenu();
			mainView.setOnCreateContextMenuListener(null); 
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	/* 
	 * 菜单点击事件
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Group 0 items are pop-up entries returned to the page as their JSON; group 1 items are
		// Bluetooth devices by list index, connected through bluetoothService when the address is
		// valid. Every path returns true, so the selection is handled here.
		try{ 
			if(item.getGroupId()==0){ 
				JSONArray itemsJson = popMenuJson.getJSONArray("items"); 
				JSONObject buttonJson = itemsJson.getJSONObject(item.getItemId()); 
				internalCallFunction("javascript:application.onMenuItemSelected("+buttonJson.toString()+");");
			}else if(item.getGroupId()==1){
				MafbDevice deviceobj = bluetoothDeviceList.get(item.getItemId()); 
				String address = deviceobj.getAddress();
				if (BluetoothAdapter.checkBluetoothAddress(address)) {
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
					// Attempt to connect to the device
					bluetoothService.connect(device);
				}
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		return true;
	}
	/* NFC标签解析 */
	private void processIntent(Intent intent) {
		/**
		 * ACTION_TECH_DISCOVERED动作的Intent using the EXTRA_TAG key
		 */
		nfcTagCurrent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		/** 通过Tag对象获取MifareClassic的操作实例 */
		nfc_mfc = MifareClassic.get(nfcTagCurrent);
		// Tag report holds NDEF info, hex tag ID, size, tech list, sector count and Mifare type
		// name. For a tag without Mifare Classic support MifareClassic.get returns null, the size
		// lookup throws, and the empty catch drops the event, so NfcDevice.onTouch is called only
		// for Mifare Classic tags.
		JSONObject tagInfo = new JSONObject() ;
		try {
			tagInfo.put("ndef", nfc_readNDEF(intent)) ;
			tagInfo.put("tagId", Functions.NfcBytesToHexString(nfcTagCurrent.getId())) ;
			tagInfo.put("tagSize", nfc_mfc.getSize()) ;
			JSONArray techList = new JSONArray();
			for (String tech : nfcTagCurrent.getTechList()) {
				techList.put(tech) ; 
			} 
			tagInfo.put("techList", techList) ;
			tagInfo.put("sectorCount", nfc_mfc.getSectorCount()); 

			int tagType = nfc_mfc.getType() ;
			String tagTypeS = "" ;
			switch(tagType){
			case MifareClassic.TYPE_CLASSIC:tagTypeS="TYPE_CLASSIC";break;
			case MifareClassic.TYPE_PLUS:tagTypeS="TYPE_PLUS";break;
			case MifareClassic.TYPE_PRO:tagTypeS="TYPE_PRO";break;
			case MifareClassic.TYPE_UNKNOWN:tagTypeS="TYPE_UNKNOWN";break;
			}
			tagInfo.put("tagType", tagTypeS); 
			internalCallFunction("javascript:NfcDevice.onTouch("+tagInfo.toString()+");");
		} catch (Exception e1) { 
		} 
	} 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The extras bundle is taken only when data exists; the barcode and crop branches read it
		// on a matching result code.
		Bundle bundle = null ;
		if(data!=null){
			bundle = data.getExtras();
		}
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RequestCodes.selectfile: // 选择文件/录音
			if(resultCode==RESULT_OK){
				Uri audioUri = data.getData();  
				String selectFilePath = CommandManager.getPath(this, audioUri);
				cached.put("selectFilePath", selectFilePath);
				internalCallFunction("javascript:application.selectFileResult();");
			}
			break;
		case RequestCodes.camera_request: // 拍照
			if(resultCode==RESULT_OK){
				try{
					// Scales the raw camera file into photoFilePath; an ImageScale failure is
					// shown as a toast and no result reaches the page.
					if(photoImageScale<=8){
						Functions.ImageScale(photoTempPath,photoFilePath, photoImageScale);
					}else{
						Functions.ImageScale(photoTempPath,photoFilePath, photoImageScale,0);
					}
					cached.put("selectFilePath", photoFilePath);
					internalCallFunction("javascript:application.selectFileResult();");
				}catch(Exception e){
					Toast.makeText(this.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				} 
			}
			break;
		case RequestCodes.barcode_request: // 扫描条码
			// The scanner signals success with R.id.return_scan_result rather than RESULT_OK, as
			// does the handwriting board below; any other barcode result clears the cached value
			// to "".
			if(resultCode==R.id.return_scan_result){
				String barCode = bundle.getString("BarCode");
				cached.put("BarCode", barCode);
				internalCallFunction("javascript:application.scanBarCodeResult();");
			}else{
				cached.put("BarCode", "");
			}
			break;
		case RequestCodes.speechReco_request: // 语音识别
			if (resultCode == RESULT_OK && data != null) {  
				ArrayList<String> text = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
				// The first entry of the recognizer's result list is sent, quoted as a JavaScript
				// string.
				internalCallFunction("javascript:application.speedTextResult("+JSONObject.quote(text.get(0))+");");
			} 
			break;
		case RequestCodes.speechPlay_request: // TTS数据检查
			// When the TTS data check passes the engine is created with this activity as listener;
			// onInit then speaks the pending ttsText.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				if(tts==null){
					tts = new TextToSpeech(this, this, "com.iflytek.tts");
				}
			} else {
				Toast toast = Toast.makeText(this, "请先安装TTS引擎.",Toast.LENGTH_LONG);
				toast.show(); 
			} 
			break;
		case RequestCodes.hwb_request: // 手写板
			if(resultCode==R.id.return_scan_result){
				String selectFilePath = data.getStringExtra("selectFilePath");
				internalCallFunction("javascript:application.hwbResult(\""+selectFilePath+"\");");
			}
			break;
		case RequestCodes.bluetooth_request: // 启用蓝牙
			if(resultCode == RESULT_OK){ 
				BlueToothSelect(bluetoothRequestText);
			} 
			break;
		case RequestCodes.webbrowser_request: // 浏览器关闭
			internalCallFunction("javascript:application.onWebBrowserClose();");
			break;
		case RequestCodes.FILECHOOSER_RESULTCODE: // 网页选择文件
			// The web page's file chooser gets the picked URI, or null on cancel or missing data.
			webview.onFileChooserResult((resultCode==RESULT_OK&&data!=null)?data.getData():null);
			break;
		case RequestCodes.cropImage: // 图片裁剪
			if(resultCode==RESULT_OK){
				// The crop activity returns its output path under "photoTempPath".
				String cropImageFilePath = bundle.getString("photoTempPath");
				cached.put("selectFilePath", cropImageFilePath);
				internalCallFunction("javascript:application.selectFileResult();");
			}
			break;
		}
	}
	private void showLoadingDialog(){
		// The overlay and caption views are looked up once and cached.
		if(loadingDialog == null ){
			loadingDialog = findViewById(R.id.loadingFrame) ;
			textLoading = (TextView)findViewById(R.id.textLoading) ;
		}
		textLoading.setText(loadingText);
		loadingDialog.setVisibility(View.VISIBLE);
	} 
	public void setLoadingText(String loadingText){
		this.loadingText = loadingText ;
	}
	public void setMessageContent(String messageContent){
		this.messageContent = messageContent ;
	}
	private void selectFile(){

		// Splitting with limit -1 keeps trailing empty fields, so "image|" yields caption "" and
		// the default caption; content without "|" has no second field and throws
		// ArrayIndexOutOfBoundsException.
		String[] commands = messageContent.split("\\|", -1);
		String contentType = "*/*";
		String type = commands[0].toLowerCase();
		String caption = commands[1];
		if(caption.equals("")){
			caption = "选择文件";
		}

		if("audio".equals(type) || "video".equals(type)){
			contentType = type+"/*"; 
		}else if("audio/amr".equals(type)){
			contentType = type; 
		} 
		Intent intent = new Intent();  
		intent.setType(contentType);
		// "image" picks from the gallery, "audio/amr" launches the sound recorder and other types
		// use GET_CONTENT; each is wrapped in a chooser titled with the caption and returns under
		// selectfile.
		if("image".equals(type)){
			intent.setAction(Intent.ACTION_PICK);
			intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}else if("audio/amr".equals(type)){  
			intent = new Intent("android.provider.MediaStore.RECORD_SOUND");  
		}else{
			intent.setAction(Intent.ACTION_GET_CONTENT);  
		} 
		try {
			startActivityForResult(Intent.createChooser(intent, caption),RequestCodes.selectfile);
		} catch (ActivityNotFoundException ex) { 
			Toast.makeText(this, "请先安装一个文件管理器.", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 
	 * @方法说明: 选择图片  
	 * @返回值: void
	 */
	private void selectImages(){ 
		// The popup is built once; take-photo calls capturePhoto and pick-photo opens the gallery,
		// ending in the camera or selectfile result handling.
		if(selectImagePopupWindow==null){
			selectImagePopupWindow = new SelectImagePopupWindow(this,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectImagePopupWindow.dismiss();
					switch (v.getId()) { 
					case R.id.btn_take_photo:
						// 拍照
						capturePhoto();
						break;  
					case R.id.btn_pick_photo:
						// 选择照片
						Intent pickIntent = new Intent(Intent.ACTION_PICK);   
						pickIntent.setType("image/*"); 
						pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(pickIntent,RequestCodes.selectfile); 
						break;  
					default:
						break;
					} 
				}
			});
		}  
		//显示窗口
		selectImagePopupWindow.showAtLocation((View)findViewById(R.id.frameLayout), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
	}   

	/**
	 * 
	 * @方法说明: 图片裁剪
	 * @参数: imagePath 原始路径
	 * @参数: cropWidth 宽
	 * @参数: cropHeight 高
	 * @返回值: void
	 */
	public void cropImages(String imagePath,int cropWidth,int cropHeight){
		Intent intent = new Intent() ;
		intent.setClass(this, CroperActivity.class) ;
		intent.putExtra("url", imagePath);
		// Output lands in the temp folder as corpimg plus a millisecond timestamp and .jpg, the
		// prefix init uses when clearing old crops.
		String cropImagePath = imagesTemp + "corpimg"+new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".jpg" ;
		intent.putExtra("cropImagePath", cropImagePath);
		intent.putExtra("width", cropWidth);
		intent.putExtra("height", cropHeight); 
		startActivityForResult(intent, RequestCodes.cropImage); 
	}
	/**
	 * 
	 * @方法说明: 返回HOME
	 * @参数: 
	 * @返回值: void
	 */
	private void goHome(){
		// The HOME intent sends the app to the background; this activity keeps running.
		Intent intent = new Intent(Intent.ACTION_MAIN);  
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.addCategory(Intent.CATEGORY_HOME);    
		startActivity(intent); 
	}
	/**
	 * 
	 * @方法说明: 打开Url
	 * @参数: url地址
	 * @参数: showToolbar 是否显示工具栏
	 * @参数: clearCache 是否清空缓存
	 * @返回值: void
	 */
	private void openUrl(String url,boolean showToolbar,boolean clearCache){

		// The browser's result arrives under webbrowser_request, which tells the page through
		// onWebBrowserClose.
		Intent intent = new Intent() ;
		intent.setClass(this, WebBrowserActivity.class) ;
		intent.putExtra("url", url);
		intent.putExtra("showToolbar", showToolbar);
		intent.putExtra("clearCache", clearCache);
		startActivityForResult(intent, RequestCodes.webbrowser_request);
	}
	public void closeUrl(){
		if(wbActivity!=null){ 
			wbActivity.finish() ; 
			wbActivity = null ;  
		}
	}
	/**
	 * 
	 * @方法说明: 调用新app
	 * @参数: packname 包名
	 * @参数: param 数据Uri
	 * @返回值: void
	 */
	public void runApp(String packname,final String param){ 
		// The package's launch intent gets param parsed as its data URI; a package without one
		// shows a "not found" toast.
		PackageManager packageManager = getPackageManager();   
		Intent intent = packageManager.getLaunchIntentForPackage(packname);
		if(intent==null){
			Toast.makeText(this,"app("+packname+") not found!", Toast.LENGTH_SHORT).show();
			return ;
		}
		intent.setData(Uri.parse(param)); 
		startActivity(intent);
	}

	/**
	 * 
	 * @方法说明: 启动一个APP或者其中的activity
	 * @参数: packname 包名
	 * @参数: cls 相对包的完整路径的类
	 * @参数: param 参数JSON
	 * @返回值: void
	 */
	public void startApp(String packname,String cls,String param){
		PackageManager packageManager = getPackageManager();   
		Intent intent = new Intent() ;
		if(!isInstalledApk(packname)){
			Toast.makeText(this,"app("+packname+") not found!", Toast.LENGTH_SHORT).show();
		}else{ 
			// cls "main" targets packname + ".MainActivity", "" uses the package's launch intent,
			// and any other value names an explicit component in packname.
			if("main".equals(cls)){
				intent = new Intent(Intent.ACTION_MAIN);
				cls = packname+".MainActivity" ;
			} 
			if("".equals(cls)){
				intent = packageManager.getLaunchIntentForPackage(packname);
			}else{
				intent = new Intent(); 
				ComponentName cn = new ComponentName(packname, cls);  
				intent.setComponent(cn);
			}
			try{
				// param is a flat JSON object: key "data" sets the intent URI and each other key
				// becomes a string extra. Values are cast to String, so a non-string value throws
				// and ends the loop, keeping extras set before it; the app still starts, as it
				// does when param is not valid JSON.
				JSONObject paramJson = new JSONObject(param) ;
				for (Iterator it = paramJson.keys(); it.hasNext();) { 
			        String key = it.next().toString();
			        String value = (String)paramJson.get(key);
			        if("data".equals(key)){
						intent.setData(Uri.parse(value));
			        }else{
			        	intent.putExtra(key, value);
			        }
			    } 
			}catch(Exception e){} 
			startActivity(intent);
		}  
	}

	/**
	 * 
	 * @方法说明: 发送广播
	 * @参数: action 广播动作
	 * @参数: param 参数JSON
	 * @返回值: void
	 */
	public void sendBroadcast(String action,String param){
		// Unlike startApp, values go through getString, so numbers and booleans are sent as their
		// text.
		Intent intent = new Intent(action, null);
		try{
			JSONObject paramJson = new JSONObject(param) ;
			// The reply receiver is registered on first use, after the JSON has parsed; an invalid
			// param sends and registers nothing.
			if(mainDataIntentFilter==null){
				mainDataIntentFilter = new IntentFilter();
				mainDataIntentFilter.addAction("com.velvirel.dataservice.callback");
				registerReceiver(mainDataReceiver, mainDataIntentFilter);  
			}
			for (Iterator it = paramJson.keys(); it.hasNext();) { 
				String key = it.next().toString();  
				String value = paramJson.getString(key);  
				if("data".equals(key)){
					intent.setData(Uri.parse(value));
				}else{
					intent.putExtra(key, value);
				}
			} 
			sendBroadcast(intent);
		}catch(Exception e){ 

		} 
	}
	/**
	 * 
	 * @方法说明: 退出确认
	 * @参数: 
	 * @返回值: void
	 */
	private void showExitAlert(){
		// A blank or null exitText ends the process with System.exit(0) straight away; otherwise
		// OK ends it the same way and Cancel only closes the dialog.
		if(exitText==null||exitText.trim().equals("")){
			try {
				this.finalize() ;
			} catch (Throwable e) { 
				e.printStackTrace();
			}
			System.exit(0);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			AlertDialog dialog = builder
			.setTitle(R.string.title_question)
			.setMessage(exitText)
			.setPositiveButton(R.string.button_ok, 
					new android.content.DialogInterface.OnClickListener(){ 
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						BaseActivity.this.finalize() ;
					} catch (Throwable e) { 
						e.printStackTrace();
					}
					System.exit(0);
				} 
			}) 
			.setNeutralButton(R.string.button_cancel,
					new android.content.DialogInterface.OnClickListener(){ 
				public void onClick(DialogInterface arg0, int arg1) { 
				} 
			}) 
			.create();
			dialog.show();
		}
	}
	public void setExitText(String exitText){
		this.exitText = exitText ;
	}
	/**
	 * 
	 * @方法说明: 隐藏键盘
	 * @参数: state true false
	 * @返回值: void
	 */
	public void hideKeyboard(boolean state){  
		// true forces the soft keyboard off for the web view and keeps it hidden; false restores
		// the unspecified adjust mode.
		if(state){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(webview.getWindowToken(), 0); //强制隐藏键盘
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}else{
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
		}
	}
	public void setUploadInfo(String uploadInfo){
		this.uploadInfo = uploadInfo;
	}
	/**
	 * 
	 * @方法说明: 选择时间 
	 * @参数: 
	 * @返回值: void
	 */
	private void selectDateTime(final String compid,int type,String value){ 
		// The start value defaults to now; a value that fails to parse in the chosen format leaves
		// the current date or time.
		Date date = new Date() ;
		switch(type){
		case 0:// date
			// Type 0 picks a date, reported as yyyy-MM-dd.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try{
				date = sdf.parse(value);
			}catch(Exception e){} 
			final Calendar d = Calendar.getInstance();      
			d.setTime(date);      
			int year = d.get(Calendar.YEAR);     
			int month = d.get(Calendar.MONTH);     
			int day = d.get(Calendar.DAY_OF_MONTH);     
			DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePickerDialog datePickerDialog,
						int year, int month, int day) {
					d.set(Calendar.YEAR, year);
					d.set(Calendar.MONTH, month);
					d.set(Calendar.DAY_OF_MONTH, day);
					String dateText = sdf.format(d.getTime());
					internalCallFunction("javascript:application.selectDateResult(\""+compid+"\",\""+dateText+"\");");

				}
			};
			// Calendar months are zero-based and go to the picker unchanged; the listener writes
			// the picker's month back the same way.
			datePickerDialog.initialize(listener,year, month, day,false);  
			datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
			break;
		case 1:// time 
			// Type 1 picks a time, reported as 24-hour HH:mm.
			final SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
			try{
				date = stf.parse(value);
			}catch(Exception e){} 
			final Calendar d1 = Calendar.getInstance();      
			d1.setTime(date);      
			int hour = d1.get(Calendar.HOUR_OF_DAY);     
			int minute = d1.get(Calendar.MINUTE);     
			int second = d1.get(Calendar.SECOND);   
			TimePickerDialog.OnTimeSetListener listener1 = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
					d1.set(Calendar.HOUR_OF_DAY, hourOfDay);
					d1.set(Calendar.MINUTE, minute);
					String dateText = new SimpleDateFormat("HH:mm").format(d1.getTime());
					internalCallFunction("javascript:application.selectDateResult(\""+compid+"\",\""+dateText+"\");");
				}
			};
			timePickerDialog.initialize(listener1,hour, minute,true,false);
			timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
			break;
		case 2:// datetime
			// Type 2 opens the date picker first and its listener opens the time picker; the
			// result is yyyy-MM-dd HH:mm.
			final SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try{
				date = sdtf.parse(value);
			}catch(Exception e){} 
			final Calendar d2 = Calendar.getInstance();      
			d2.setTime(date);      
			final TimePickerDialog.OnTimeSetListener listener2 = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
					d2.set(Calendar.HOUR_OF_DAY, hourOfDay);
					d2.set(Calendar.MINUTE, minute);
					String dateText = sdtf.format(d2.getTime());
					internalCallFunction("javascript:application.selectDateResult(\""+compid+"\",\""+dateText+"\");");
				}
			};
			datePickerDialog.initialize(new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
					// Setting only year, month and day keeps the parsed hour and minute, which
					// seed the time picker.
					d2.set(year, month, day);
					timePickerDialog.initialize(listener2, d2.get(Calendar.HOUR_OF_DAY), d2.get(Calendar.MINUTE), true, false);
					timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
				}
			}, d2.get(Calendar.YEAR), d2.get(Calendar.MONTH), d2.get(Calendar.DAY_OF_MONTH), false);
			datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
			break;
		}
	} 
	// 文件拍照
	private void capturePhoto(){ 
		// The default name is a millisecond timestamp with .jpg, replaced by customCaptureFileName
		// when that is set.
		String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())+".jpg" ;
		if(customCaptureFileName!=null&&!customCaptureFileName.equals("")){
			fileName = customCaptureFileName ;
		}
		photoFilePath = imagesPath + fileName ; 
		// The camera writes to the fixed temp file "photo", so each capture overwrites the
		// previous raw file before onActivityResult scales it into photoFilePath.
		photoTempPath = imagesTemp + "photo" ; 
		File photo_tempFile = new File(photoTempPath);  
		Uri uri = Uri.fromFile(photo_tempFile);  
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);    
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);   
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
		startActivityForResult(intent, RequestCodes.camera_request);
	} 
	/**
	 * 
	 * @方法说明: 上传文件
	 * @返回值: void
	 * @参数: 
	 */
	private void uploadFile(final String uploadInfo){
		// Non-cancelable horizontal progress dialog; AsyncUploadTask updates it and makes it
		// cancelable only when an error occurs.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("文件上传中...");
		// The dialog starts with the server URL, the first "|" field of uploadInfo.
		progressDialog.setMessage(uploadInfo.split("\\|")[0]);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new AsyncUploadTask(progressDialog,uploadInfo).execute();
	}
	/**
	 * 
	 * @方法说明: 下载文件 
	 * 方法参数: uploadInfo 参数
	 * 0.URL
	 * 1.文件名
	 * @参数: 
	 * @返回值: void
	 */
	private void downloadFile(final String uploadInfo){ 
		String[] infos = uploadInfo.split("\\|");
		String url = infos[0];

		String filePath = "";
		if(!url.endsWith("/")){
			filePath = url.substring(url.lastIndexOf("/")+1); 
		}
		if(infos.length>1){
			filePath = infos[1];
		} 
		// Downloads go under storePath/download/, created if missing.
		String downloadPath = storePath + "/download/";
		// 判断是否存在此目录 
		File outdir = new File(downloadPath);
		if(!outdir.exists()){
			outdir.mkdirs();
		} 

		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("文件下载中...");
		progressDialog.setMessage(filePath);
		progressDialog.setProgress(0);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new AsyncDownloadTask(progressDialog,url,downloadPath,filePath).execute();
	}
	/**
	 * 功能：安装Apk文件
	 */
	private void installApk(String apkPath){
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)),"application/vnd.android.package-archive");
		startActivity(intent);
	}
	/**
	 * 功能：自动样式打开文件
	 * @param url
	 */
	private void shellOpen(String url) {
		// Picks an intent by the URL's form: absolute paths and file: URIs open as files of any
		// type; intent: URIs are parsed, limited to browsable handlers with no explicit component
		// and started with startActivityIfNeeded; strings containing http:, https: or content:
		// anywhere go to the stock browser component; everything else opens as a URI of any type.
		Intent intent = new Intent(); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW); 
		Uri uri ;
		if(url.startsWith("/")||url.startsWith("file:")){
			uri = url.startsWith("file:") ? Uri.parse(url) : Uri.fromFile(new File(url));
			intent.setDataAndType(uri, "*/*");
		}else if(url.startsWith("intent:")){ 
			try {
				intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);  
				intent.addCategory("android.intent.category.BROWSABLE");  
				intent.setComponent(null);  
				startActivityIfNeeded(intent,-1); 
				return ;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} 
		}else if(url.indexOf("http:")>-1||url.indexOf("https:")>-1||url.indexOf("content:")>-1){
			uri = Uri.parse(url);
			intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
			intent.setData(uri);
			// resolveActivity returns null when the stock browser is absent, so the component is
			// cleared and the system picks a handler.
			if(getPackageManager().resolveActivity(intent, 0)==null){
				intent.setComponent(null); // 没有自带浏览器时交给其他浏览器
			}
		}else{
			uri = Uri.parse(url);
			intent.setDataAndType(uri, "*/*");
		}
		startActivity(intent);
	}
	/**
	 * 功能：用本地APP打开文件
	 * @param url
	 */ 
	private void shellOpenFile(String url){
		Intent intent = MafbOpenFile.openFile(url);
		startActivity(intent);
	}
	/**
	 * 
	 * @方法说明: 获取手机联系人 
	 * @参数: 
	 * @返回值: JSONArray
	 */
	public JSONArray getContacts() throws Exception {
		// Builds [{id, name, phones}] with one phone query per contact; numbers are joined by
		// commas, so two numbers give "123,456", and a contact without numbers gets "".
		JSONArray contacts = new JSONArray() ;

		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		ContentResolver contentResolver = getContentResolver();  
		Cursor cursor = contentResolver.query(uri, null, null, null, null);  

		while (cursor.moveToNext()) {  
			JSONObject contact = new JSONObject() ;
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));  
			contact.put("id", contactId) ;
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));  
			contact.put("name", name) ;
			Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,  
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);  
			String phones_text = "";
			while (phones.moveToNext()) {  
				String phoneNumber = phones.getString(phones.getColumnIndex(  
						ContactsContract.CommonDataKinds.Phone.NUMBER));  
				if("".equals(phones_text)){
					phones_text = phoneNumber ;
				}else{
					phones_text +=","+phoneNumber ;
				}
			}  
			contact.put("phones", phones_text) ;
			contacts.put(contact) ;
			phones.close();  
		}  
		cursor.close(); 
		return contacts ;
	}
	/**
	 * 
	 * @方法说明: 调用一个AJAX请求
	 * @参数: 
	 * @返回值: void
	 */
	private void callAjax(String requestJson){ 
		// The request JSON goes to MafbHttpUpload.callAjax; its requestId and response come back
		// through callAjaxResult, and the response is inserted as raw script, so it must be a
		// JavaScript expression such as JSON.
		try {
			final JSONObject ajaxJson = new JSONObject(requestJson) ;
			final HashMap<String,String> response = new HashMap<String,String>() ;
			// With async "false" the request runs on a new thread while the calling thread waits
			// on the latch; countDown in finally releases the wait even if reading requestId
			// throws, in which case both values are null and the page gets 'null',null.
			if(ajaxJson.has("async") && "false".equals(ajaxJson.getString("async"))){
				final CountDownLatch latch = new CountDownLatch(1);
				new Thread(new Runnable() { 
					@Override
					public void run() { 
						try {
							String requestId = ajaxJson.getString("requestId");
							String responseText = MafbHttpUpload.callAjax(ajaxJson) ;
							response.put("requestId", requestId);
							response.put("responseText", responseText);
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							latch.countDown();
						}
					} 
				}).start();  
				latch.await();
				String requestId = response.get("requestId") ; 
				String responseText = response.get("responseText") ;
				internalCallFunction("javascript:application.callAjaxResult('"+requestId+"',"+responseText+");");
			}else{ 
				// Other requests run as AsyncAjaxTask and report from onPostExecute.
				new AsyncAjaxTask(requestJson).execute();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 
	 * @方法说明: 异步调用AJAX
	 * 
	 */
	class AsyncAjaxTask extends AsyncTask<String, Integer, String> { 
		/**
		 * Holds the request and, after doInBackground, its ID and response text for onPostExecute.
		 */
		private String requestText = null ;
		private String requestId = "" ;
		private String responseText = null ;
		public AsyncAjaxTask(String requestText){
			this.requestText = requestText ;
		}
		protected void onPreExecute() { 
		}    
		@Override
		protected String doInBackground(String... params) {  
			this.publishProgress(0);
			try{
				JSONObject ajaxJson = new JSONObject(requestText) ;
				requestId = ajaxJson.getString("requestId"); 
				responseText = MafbHttpUpload.callAjax(ajaxJson) ;
			}catch(JSONException e){
				// Invalid request JSON yields a failure object literal, and requestId stays "".
				responseText = "{success:false,data:\"invalid json request.\"}" ;
			} 
			return responseText ;
		}   
		@Override
		protected void onPostExecute(String result) {
			internalCallFunction("javascript:application.callAjaxResult(\""+requestId+"\","+result+");");
		} 
		@Override
		protected void onProgressUpdate(Integer... progress) { 
		}
		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * 
	 * @方法说明: 根据经纬度获取地址信息
	 * @参数: 
	 * @返回值: String
	 */
	private String locGetAddrStr(double latitude,double longitude){
		// Reverse-geocodes coordinates through the map web API: location is "latitude,longitude",
		// output json and ak the stored key. A null reply becomes "{status:-1}" so callers can
		// still parse it. It runs on the thread that delivered the location callback.
		String url="http://api.map.baidu.com/geocoder/v2/"; 
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("location",Double.toString(latitude)+","+Double.toString(longitude)));
		params.add(new BasicNameValuePair("output","json"));
		params.add(new BasicNameValuePair("ak",accessKey));
		String respJson = MafbHttpUpload.callAjax(url, params) ;
		if(respJson == null){ 
			respJson = "{status:-1}" ;
		}
		return respJson ;
	}

	/**
	 * 
	 * @方法说明: 卸载一个APK
	 * @参数: packname包名
	 * @返回值: void
	 */
	private void uninstallApk(String packname){ 
		// An empty name uninstalls this app's own package.
		packname = packname.equals("")?getPackageName():packname ;
		Uri uri=Uri.parse("package:"+packname);  
		Intent intent=new Intent(Intent.ACTION_DELETE,uri);  
		startActivity(intent); 

	}  
	/**
	 * 
	 * @方法说明: 百度定位结果转换JSON
	 * @参数: location
	 * @返回值: JSONObject
	 */
	private JSONObject ConvertLocationToMap(BDLocation location){
		// Copies the location fields into JSON; poi is the raw POI string when present, else "".
		JSONObject locationMap = new JSONObject();
		try{ 
			// 定位类型
			locationMap.put("locType", location.getLocType());
			// 定位时间 
			locationMap.put("time", location.getTime());
			// 纬度
			locationMap.put("latitude", location.getLatitude());
			// 经度
			locationMap.put("longitude", location.getLongitude());
			// 海拔
			locationMap.put("altitude", location.getAltitude()); 
			// 精度信息
			locationMap.put("radius", location.getRadius());
			// 楼层
			locationMap.put("floor", location.getFloor());
			// 速度
			locationMap.put("speed", location.getSpeed()); 
			// 定位卫星数
			locationMap.put("satelliteNumber", location.getSatelliteNumber()); 
			// 地址信息
			locationMap.put("addrStr", location.getAddrStr()); 
			// 省份
			locationMap.put("province", location.getProvince());
			// 城市
			locationMap.put("city", location.getCity());
			// 城市编码
			locationMap.put("cityCode", location.getCityCode());
			// 区县
			locationMap.put("district", location.getDistrict());
			// 街道
			locationMap.put("street", location.getStreet()); 
			if(location.hasPoi()){
				// 有poi表
				locationMap.put("poi", location.getPoi());
			}else{
				locationMap.put("poi", "") ;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		return locationMap;
	}
	private void initLocation(){
		// The client is created at startup with an empty key; locationStart sets the real key and
		// options before starting it.
		locationClient = new LocationClient(this);
		locationClient.setAK("");
		locationClient.registerLocationListener(
				new BDLocationListener(){
					@Override
					public void onReceiveLocation(BDLocation location) { 
						if (location != null) {
							JSONObject locationJson = null ;
							try {
								// org.json accepts the unquoted key, giving {"success":true}; the
								// location fields go under "location".
								locationJson = new JSONObject("{success:true}") ;
								locationJson.put("location",  ConvertLocationToMap(location)) ;
								// Only fixes with locType 61 also fetch an address, parsed into
								// "mapInfo"; a reply that is not valid JSON flips success to false
								// with the parser's message.
								if(location.getLocType()==61){
									String mapInfo = locGetAddrStr(location.getLatitude(),location.getLongitude());
									locationJson.put("mapInfo", new JSONObject(mapInfo)) ;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								try {
									locationJson.put("success", false) ;
									locationJson.put("errorText", e.getLocalizedMessage()) ;
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
							} 
							internalCallFunction("javascript:application.onLocationCallback("+locationJson.toString()+");");

						}
					}
					// POI results are reported the same way through onPoiLocationCallback, without
					// the address lookup.
					@Override
					public void onReceivePoi(BDLocation location) {
						if (location == null)
							return;
						if (location != null) {
							JSONObject locationJson = null ;
							try {
								locationJson = new JSONObject("{success:true}") ;
								locationJson.put("location",  ConvertLocationToMap(location)) ;
							} catch (JSONException e) {
								e.printStackTrace();
								try {
									locationJson.put("success", false) ;
									locationJson.put("errorText", e.getLocalizedMessage()) ;
								} catch (JSONException e1) {
									e1.printStackTrace();
								} 
							} 
							internalCallFunction("javascript:application.onPoiLocationCallback("+locationJson.toString()+");");
						}
					}
				});
	}
	private void locationStart(String configText){
		try {
			// Config keys accessKey, openGps, coorType, prodName, scanSpan and poiEnable are
			// required; a missing one throws JSONException, which is logged and leaves location
			// unstarted. poiNumber, poiDistance and poiExtraInfo are read only when poiEnable is
			// true.
			JSONObject config = Functions.parseJSONObject(configText) ; 
			/* 定位参数 */ 
			accessKey = config.getString("accessKey") ;
			locationClient.setAK(accessKey);
			LocationClientOption option = new LocationClientOption();
			option.setServiceName("com.baidu.location.service_v2.9");
			// 打开GPS
			option.setOpenGps(config.getBoolean("openGps"));
			// 设置坐标系
			option.setCoorType(config.getString("coorType"));
			option.setAddrType("all");
			// 设置定位优先级
			if(config.getBoolean("openGps")){
				// Priority 1 is used when GPS is on, 2 otherwise.
				option.setPriority(1);
			}else{
				option.setPriority(2);
			}
			// 设置产品线名称
			option.setProdName(config.getString("prodName"));
			// 设置扫描间隔（毫秒）
			option.setScanSpan(config.getInt("scanSpan"));
			// 禁用cache
			option.disableCache(true);
			// POI设置
			if(config.getBoolean("poiEnable")){
				option.setPoiNumber(config.getInt("poiNumber"));
				option.setPoiDistance(config.getInt("poiDistance"));
				option.setPoiExtraInfo(config.getBoolean("poiExtraInfo"));
			}
			locationClient.setLocOption(option);
			// 发起定位
			locationClient.start();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	private void locationStop(){  
		locationClient.stop();
	}
	private void pushServiceStart(String url){
		// Any old client and pending watchdog run are cleared first, so only one connection exists
		// at a time.
		pushServiceStop() ;
		pushUrl = "ws://"+url.trim().substring(url.trim().indexOf("://")+3) ; // 去掉http://或https://
		try {
			// The first watchdog check runs after 5 seconds, then every 7 seconds while a client
			// exists.
			handler.postDelayed(pushTask, 5000);
			pushwsc = new PushClient(new URI(pushUrl)) ;
			pushwsc.connect() ;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} 
	}
	private void pushServiceStop(){
		// Removing the callbacks stops the watchdog; the client is then closed and dropped,
		// ignoring close errors.
		if(pushTask!=null){
			handler.removeCallbacks(pushTask);
		}
		if(pushwsc!=null){
			try {
				pushwsc.close() ;
			} catch (Exception e) {
			}
			pushwsc = null ;
		}
	}
	public boolean pushServiceSend(String message){
		boolean out = false ;
		// True only when the socket is open and send did not throw.
		if(pushwsc!=null&&pushwsc.isOpen()){
			try {
				pushwsc.send(message);
				out = true ;
			} catch (Exception e) {
			}
		}
		return out ;
	}
	/**
	 * 
	 * @方法说明: 显示Notification
	 * @参数: 
	 * @返回值: void
	 */
	private void showNotice(String noticeText){
		// The notice JSON needs title, message, led, sound, vibrate and soundFile, read in that
		// order; a missing key stops reading there, so with "led" absent the title and message are
		// kept and every flag stays false.
		String message = "" ;
		String title = "" ;
		boolean led = false ;
		boolean sound = false ;
		String soundFile =  "" ;  
		boolean vibrate = false ;
		try {
			JSONObject noticeJson = new JSONObject(noticeText) ;
			title = noticeJson.getString("title") ;
			message = noticeJson.getString("message") ;
			led = noticeJson.getBoolean("led") ;
			sound = noticeJson.getBoolean("sound") ;
			vibrate = noticeJson.getBoolean("vibrate") ;
			soundFile = noticeJson.getString("soundFile") ;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}  

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = getApplication().getApplicationInfo().icon;
		notification.tickerText = title;
		notification.when = System.currentTimeMillis();
		// Auto-cancel removes the notice when tapped; tapping opens MainActivity.
		notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		if(sound){
			notification.defaults |= Notification.DEFAULT_SOUND;
			// With sound on, a non-empty soundFile is used as the sound URI.
			if(!soundFile.equals("")){ 
				notification.sound = Uri.parse(soundFile);
			}
		}
		if(vibrate){
			notification.defaults |= Notification.DEFAULT_VIBRATE;	
		} 
		if(led){ 
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}  
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,  0);
		notification.setLatestEventInfo(getApplicationContext(), title, message, contentIntent);
		notification.contentIntent = contentIntent;
		// The ID increments each time, so every notice is shown separately instead of replacing
		// the previous one.
		mNotificationManager.notify(NOTICE_ID++, notification);  
	} 
	/**
	 * 
	 * @方法说明: 语音输入
	 * @参数: 
	 * @返回值: void
	 */
	private void speechReco(){ 
		try {  
			// Opens the system recognizer in free-form mode; the text returns under
			// speechReco_request.
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "开始讲话");
			startActivityForResult(intent, RequestCodes.speechReco_request);  
		}catch (Exception e) {  
			e.printStackTrace();
			Toast.makeText(this.getApplicationContext(), "找不到语音设备", Toast.LENGTH_LONG).show();  
		} 
	}
	/**
	 * 
	 * @方法说明: TTS语音播放
	 * @参数: 
	 * @返回值: void
	 */
	private void speechPlay(String msg){
		ttsText = msg ;
		// The first use stores the text and runs the TTS data check; onActivityResult then creates
		// the engine and onInit reposts 1100 with the stored text, which re-enters here and speaks
		// it. Later calls speak at once, replacing whatever is being spoken through QUEUE_FLUSH.
		if(tts==null){
			Intent checkIntent = new Intent();     
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);     
			startActivityForResult(checkIntent, RequestCodes.speechPlay_request); 
		}else{  
			if(ttsText!=null && ttsText.length() > 0){ 
				tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	/**
	 * 
	 * @方法说明: 初始化NFC
	 * @参数: 
	 * @返回值: boolean
	 */
	public boolean nfc_start() {
		// Returns false when the device has no adapter or NFC is disabled, clearing the adapter in
		// the latter case so a later call checks again; once an adapter is held, further calls
		// return true and do nothing.
		boolean nfc_start = true ; 
		if (nfcAdapter == null) {
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (nfcAdapter == null) {
				Toast.makeText(this, "设备不支持NFC！", Toast.LENGTH_LONG).show();
				return false;
			}
			if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
				Toast.makeText(this, "请在系统设置中先启用NFC功能！", Toast.LENGTH_LONG).show();
				nfc_start = false ; 
				nfcAdapter = null ;
			}else{
				Toast.makeText(this, "已启用NFC功能！", Toast.LENGTH_LONG).show();
				mPendingIntent = PendingIntent.getActivity(this, 0,new Intent(this, getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

				// The filter matches TECH_DISCOVERED with any MIME type, and the tech list limits
				// dispatch to MifareClassic tags; matches arrive through onNewIntent.
				IntentFilter ndef = new IntentFilter(
						NfcAdapter.ACTION_TECH_DISCOVERED);
				try {
					ndef.addDataType("*/*");
				} catch (IntentFilter.MalformedMimeTypeException e) {
					throw new RuntimeException("fail", e);
				} 
				nfcFilters = new IntentFilter[] { ndef };
				nfcTechLists = new String[][] { new String[] { MifareClassic.class.getName() } }; 
				// 打开NFC识别控制器 
				if(nfcAdapter!=null){
					nfcAdapter.enableForegroundDispatch(this, mPendingIntent,nfcFilters, nfcTechLists);
				}
			}

		} 
		return nfc_start ;
	}  
	public void nfc_stop(){
		// Turns off dispatch and drops the adapter, so the next nfc_start sets everything up
		// again.
		if(nfcAdapter!=null){
			nfcAdapter.disableForegroundDispatch(this);
			nfcAdapter = null ; 
		}
	}
	/**
	 *
	 * 打开卡控制器
	 */
	public boolean mifareOpen(){
		// Connects the last tag's MifareClassic handle, which must be open before nfc_readBlock or
		// nfc_writeBlock; returns false with no tag or when connect throws.
		boolean open = false ;
		if(nfc_mfc!=null){
			try{
				nfc_mfc.connect() ;
				open = true ;
			}catch(Exception e){
			}
		}
		return open ;
	}  
	/**
	 *
	 * 关闭卡控制器
	 */
	public void mifareClose(){ 
		if(nfc_mfc!=null){
			try{
				nfc_mfc.close() ;
			}catch(Exception e){
			}
		}
	} 
	/**
	 *
	 * 读取NDEF格式数据包
	 */
	private JSONObject nfc_readNDEF(Intent intent){
		// Reads only the first record of the first NDEF message, decoding type and payload as
		// UTF-8 and keeping tnf as a number; returns {} when the intent has no NDEF messages.
		JSONObject ndefInfo = new JSONObject() ;
		Parcelable[] rawArray = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawArray != null && rawArray.length > 0) {
			NdefMessage mNdefMsg = (NdefMessage) rawArray[0];
			NdefRecord mNdefRecord = mNdefMsg.getRecords()[0];
			if (mNdefRecord != null) {
				try {
					ndefInfo.put("type", new String(mNdefRecord.getType(), "UTF-8")) ;
					ndefInfo.put("tnf", mNdefRecord.getTnf()) ;
					ndefInfo.put("payload", new String(mNdefRecord.getPayload(), "UTF-8")) ;
				} catch (Exception e1) { 
					e1.printStackTrace();
				} 
			}
		}
		return ndefInfo ;
	}
	/**
	 *
	 * 按扇区读取数据块
	 */
	public String nfc_readBlock(String param){  
		// param is {"sectorIndex":n} with "keyA" or "keyB" as hex; keyA wins when both are
		// present, "" selects MifareClassic.KEY_DEFAULT, and with neither key auth stays false and
		// nothing is read. Each block of the sector comes back as hex, and any failure text goes
		// into "error".
		JSONObject nfcBlockInfo = new JSONObject() ;
		try {
			JSONObject paramInfo = new JSONObject(param) ;
			int sectorIndex = paramInfo.getInt("sectorIndex");
			nfcBlockInfo.put("sectorIndex", sectorIndex);
			boolean auth = false ;
			if(paramInfo.has("keyA")){
				String key = paramInfo.getString("keyA");
				byte[] keyBytes;
				if(key.equals("")){
					keyBytes = MifareClassic.KEY_DEFAULT ;
				}else{
					keyBytes = Functions.HexStringToBytes(key);
				}
				auth = nfc_mfc.authenticateSectorWithKeyA(sectorIndex, keyBytes); 
			}else if(paramInfo.has("keyB")){
				String key = paramInfo.getString("keyB");
				byte[] keyBytes;
				if(key.equals("")){
					keyBytes = MifareClassic.KEY_DEFAULT ;
				}else{
					keyBytes = Functions.HexStringToBytes(key);
				}
				auth = nfc_mfc.authenticateSectorWithKeyB(sectorIndex, keyBytes); 
			}
			nfcBlockInfo.put("auth", auth);
			if(auth){
				JSONArray blocks = new JSONArray();
				// Block numbers follow the tag layout: on a 1K card sector 1 starts at block 4 and
				// holds 4 blocks, so blocks 4 to 7 are read.
				int bCount = nfc_mfc.getBlockCountInSector(sectorIndex); 
				int bIndex = nfc_mfc.sectorToBlock(sectorIndex); 
				for (int i = 0; i < bCount; i++) {  
					byte[] data = nfc_mfc.readBlock(bIndex);     
					blocks.put(Functions.NfcBytesToHexString(data));
					bIndex++;   
				}
				nfcBlockInfo.put("blocks", blocks);
			}
		} catch (Exception e) { 
			try {
				nfcBlockInfo.put("error", e.toString());
			} catch (JSONException e1) { 
				e1.printStackTrace();
			} 
		}
		return nfcBlockInfo.toString();
	}
	/**
	 * 
	 * @方法说明: 按扇区写入数据块
	 * @参数: 
	 * @返回值: String
	 */
	public String nfc_writeBlock(String param){
		// Same sector and key rules as nfc_readBlock; "blocks" is indexed by block within the
		// sector, and success stays false until every listed block has been written.
		JSONObject nfcBlockInfo = new JSONObject() ;
		try {
			nfcBlockInfo.put("success", false);
			nfcBlockInfo.put("auth", false);
			JSONObject paramInfo = new JSONObject(param) ;
			int sectorIndex = paramInfo.getInt("sectorIndex");
			nfcBlockInfo.put("sectorIndex", sectorIndex);
			boolean auth = false ;
			if(paramInfo.has("keyA")){
				String key = paramInfo.getString("keyA");
				byte[] keyBytes;
				if(key.equals("")){
					keyBytes = MifareClassic.KEY_DEFAULT ;
				}else{
					keyBytes = Functions.HexStringToBytes(key);
				}
				auth = nfc_mfc.authenticateSectorWithKeyA(sectorIndex, keyBytes); 
			}else if(paramInfo.has("keyB")){
				String key = paramInfo.getString("keyB");
				byte[] keyBytes;
				if(key.equals("")){
					keyBytes = MifareClassic.KEY_DEFAULT ;
				}else{
					keyBytes = Functions.HexStringToBytes(key);
				}
				auth = nfc_mfc.authenticateSectorWithKeyB(sectorIndex, keyBytes); 
			}
			nfcBlockInfo.put("auth", auth);
			if(auth){

				JSONArray blocks = paramInfo.getJSONArray("blocks");
				int bCount = nfc_mfc.getBlockCountInSector(sectorIndex); 
				int bIndex = nfc_mfc.sectorToBlock(sectorIndex); 
				for (int i = 0; i < bCount; i++) { 
					// Null or "" entries skip their block, and an array shorter than the sector
					// leaves the remaining blocks untouched because isNull reports missing indexes
					// as null.
					if(blocks.isNull(i)){
						bIndex++;
						continue ;
					}
					String blockHex = blocks.getString(i);
					if(blockHex.equals("")){
						bIndex++;
						continue ;
					}
					// 不足32位时补0
					if(blockHex.length()<32){
						int padCount = 32-blockHex.length();
						for (int k = 0; k < padCount; k++) {
							blockHex = blockHex+"0" ;
						}
					}
					byte[] data = Functions.HexStringToBytes(blockHex);
					// On Mifare Classic the last block of a sector is its trailer, holding keys
					// and access bits, so the sector's last array entry is written there.
					nfc_mfc.writeBlock(bIndex, data);  
					bIndex++;  
				} 
				nfcBlockInfo.put("success", true); 
			}
		} catch (Exception e) { 
			try {
				nfcBlockInfo.put("error", e.toString());
			} catch (JSONException e1) { 
				e1.printStackTrace();
			} 
		} 
		return nfcBlockInfo.toString();
	}
	/**
	 * 
	 * @方法说明: 向标签写入NDEF文本
	 * @参数: 
	 * @返回值: String
	 */
	public String nfc_writeNdefText(String text){
		JSONObject nfcBlockInfo = new JSONObject() ;
		try {
			nfcBlockInfo.put("success", false);
			// The text is stored as one MIME record of type "text/plain" with an empty ID;
			// getBytes uses the platform default charset.
			byte[] textBytes = text.getBytes();
			NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,"text/plain".getBytes(), new byte[]{}, textBytes);
			NdefMessage ndefMsg = new NdefMessage(new NdefRecord[]{textRecord});
			int size = ndefMsg.toByteArray().length;

			// A tag already in NDEF format is checked for write permission and for capacity
			// against the encoded message size; otherwise a formatable tag is formatted with the
			// message, and other tags report that NDEF is unsupported.
			Ndef ndef =  Ndef.get(nfcTagCurrent);
			if(ndef!=null){
				ndef.connect(); 
				if(!ndef.isWritable()){ 
					nfcBlockInfo.put("error", "tag不允许写入");
				}else if(ndef.getMaxSize()<size){ 
					nfcBlockInfo.put("error", "文件大小超出容量");
				}else{ 
					ndef.writeNdefMessage(ndefMsg); 
					nfcBlockInfo.put("success", true);
				} 
				ndef.close(); 
			}else{
				NdefFormatable format = NdefFormatable.get(nfcTagCurrent);
				if (format != null) {
					try {
						format.connect();
						format.format(ndefMsg);
						nfcBlockInfo.put("error", "格式化tag并且写入message");
						nfcBlockInfo.put("success", true);
						format.close();
					} catch (IOException e) {
						nfcBlockInfo.put("error", "格式化tag失败.");
					} 
				} else {
					nfcBlockInfo.put("error", "Tag不支持NDEF"); 
				}
			}
		} catch (Exception e) {
			try {
				nfcBlockInfo.put("error", "写入数据失败");
			} catch (JSONException e1) { 
				e1.printStackTrace();
			} 
		} 
		return nfcBlockInfo.toString();
	} 

	/**
	 *
	 * C5000扫描设置
	 */
	public String scan_c5000(String paramText){
		// Returns {"success":...} plus "error" when the scanner service is absent or a step
		// throws; the receiver is registered once, on the first call that finds the service.
		JSONObject response = new JSONObject() ;
		try {
			response.put("success", false);
			if(!isServiceRunning("com.android.scanservice.ScanService")){
				response.put("error", "未检测到扫描服务");
				return response.toString() ;
			}
			if(scanDataIntentFilter == null){
				scanDataIntentFilter = new IntentFilter();
				scanDataIntentFilter.addAction("com.android.scancontext");
				scanDataIntentFilter.addAction("com.android.scanservice.scancontext");
				registerReceiver(mScanDataReceiver_c5000, scanDataIntentFilter);  
			}
			// Each setting present in paramText becomes its own broadcast: scandevice "on" turns
			// scanning on and any other value turns it off, and foreground sends its boolean.
			JSONObject params = new JSONObject(paramText);
			if(params.has("scandevice")){
				Intent intent = new Intent("com.android.scanservice.scan."+(params.getString("scandevice").equals("on")?"on":"off"), null);
				sendBroadcast(intent);
			}
			if(params.has("foreground")){
				Intent intent = new Intent("com.android.scanservice.output.foreground", null);
				intent.putExtra("Scan_output_foreground",params.getBoolean("foreground"));
				sendBroadcast(intent);
			}
			if(params.has("scanbutton")){
				String scanbutton = params.getString("scanbutton");
				String tag = "enable";
				// scanbutton "down" or "up" sends that action with no extra; any other value uses
				// the "enable" action, carrying Scan_button_enabled true for "enable" and false
				// for "disabled", e.g. {"scanbutton":"disabled"} sends ...scan.button.enable with
				// false.
				if("down".equals(scanbutton) || "up".equals(scanbutton)){
					tag = scanbutton ;
				} 
				if(tag!=null){
					Intent intent = new Intent("com.android.scanservice.scan.button."+tag, null);
					if("enable".equals(scanbutton)){
						intent.putExtra("Scan_button_enabled",true);
					}else if("disabled".equals(scanbutton)){
						intent.putExtra("Scan_button_enabled",false);
					}
					sendBroadcast(intent);
				}
			} 
			response.put("success", true);
		} catch (Exception e1) { 
			try {
				response.put("error", "操作失败");
			} catch (JSONException e) { 
				e.printStackTrace();
			} 
		}
		return response.toString() ;
	} 
	/**
	 * Empty hook called at the end of onCreate.
	 */
	protected void internalInitMafb(){
	}
	/**
	 * Every page callback string in this class ends here; in this class it does nothing, so
	 * results reach the page only if a subclass overrides it.
	 */
	protected void internalCallFunction(String callback){
	}
	public void sendHandlerMessage(int what , int arg1 , int arg2 , String message){
		// obj always receives the String; codes whose obj must be another type, such as 1105, need
		// their own Message.
		Message msg = new Message();
		msg.what = what ;
		msg.arg1 = arg1 ;
		msg.arg2 = arg2 ;
		msg.obj = message ;
		handler.sendMessage(msg);
	}
	@Override
	public void onInit(int status) {
		// On success the pending text is spoken through message 1100, so speech starts on the
		// handler's thread.
		if (status == TextToSpeech.SUCCESS) {
			sendHandlerMessage(1100,1,-1,ttsText);
		} else if (status == TextToSpeech.ERROR) {
			Toast toast = Toast.makeText(BaseActivity.this, "TTS引擎初始化失败.",Toast.LENGTH_LONG);
			toast.show();
		} 
	}
	/* 启动蓝牙 */
	private void BlueToothConnect(final String jsonText){
		// The options are saved so that, after the enable-Bluetooth request, onActivityResult can
		// pass them to BlueToothSelect.
		bluetoothRequestText = jsonText ; 
		if(bluetoothService==null){
			bluetoothService = new BluetoothService(BaseActivity.this, blueHandler);
		} 
		/* 初始化蓝牙所需的信息 */
		if(bluetoothAdapter==null){
			// First call creates the device list, registers blueReceiver for found devices and
			// discovery end, and gets the default adapter; with no adapter nothing further
			// happens.
			bluetoothDeviceList = new ArrayList<MafbDevice>() ;
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(blueReceiver, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(blueReceiver, filter);
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// If the adapter is null, then Bluetooth is not supported
		if(bluetoothAdapter!=null){ 
			// 蓝牙未开启时请求开启
			if (!bluetoothAdapter.isEnabled()) {
				// If Bluetooth is off the user is asked to enable it and the menu appears from
				// onActivityResult; otherwise it appears now.
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, RequestCodes.bluetooth_request);
			}else{
				BlueToothSelect(bluetoothRequestText);
			} 
		}
	}
	/* 显示连接蓝牙弹出框 */
	private void BlueToothSelect(String jsonText){
		try{
			JSONObject jsonObject ;
			// Null or blank options become {}, then title defaults to "Select Device" and empty to
			// "No Device".
			if(jsonText == null || jsonText.trim().equals("")){
				jsonObject = new JSONObject();
			}else{
				jsonObject = new JSONObject(jsonText); 
			}
			if(!jsonObject.has("title")){
				jsonObject.put("title", "Select Device");
			}
			if(!jsonObject.has("empty")){
				jsonObject.put("empty", "No Device");
			}
			final String btMenuTitleNoData = jsonObject.getString("empty");
			final String btMenuTitle = jsonObject.getString("title");
			// Get a set of currently paired devices
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			// 列出已配对蓝牙设备
			bluetoothDeviceList.clear();
			// The menu lists bonded devices, and the list is rebuilt on each call.
			for (BluetoothDevice device : pairedDevices) {
				bluetoothDeviceList.add(new MafbDevice(device.getName(), device.getAddress()));
			}
			/** 初始化菜单 */
			View mainView = findViewById(R.id.loadingFrame);
			// The menu is attached to the loading frame and, unlike showPopMenu, stays attached;
			// items use group 1 and the list index, which onMenuItemSelected uses to connect.
			mainView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
					menu.clear(); 
					menu.setHeaderTitle(btMenuTitle); 
					// With no devices the "empty" text replaces the title and no items are added.
					if(bluetoothDeviceList.size()==0){ 
						menu.setHeaderTitle(btMenuTitleNoData);
					}else{
						for (int i = 0; i < bluetoothDeviceList.size(); i++) {
							String caption = bluetoothDeviceList.get(i).getDeviceName(); 
							menu.add(1, i, 0, caption);
						}
					}
				}
			});
			mainView.showContextMenu();  
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
	private void BlueToothClose(){
		if(bluetoothService!= null){
			bluetoothService.stop();
		}
	}
	public boolean BlueToothWrite(String data){
		// Returns true once bytes are handed to the service, false when not connected or when the
		// array is invalid.
		boolean out = false ; 
		// 状态3为已连接
		if(bluetoothService!=null && bluetoothService.getState() == BluetoothService.STATE_CONNECTED){
			byte[] dataBytes ;
			// JSON数组 [0,1,2,3,4,5] 的格式
			if(data.startsWith("[")&&data.endsWith("]")){
				// "[65,66,255]" sends bytes 0x41 0x42 0xFF, each int narrowed to a byte; any other
				// string is encoded as GBK, falling back to the platform default.
				try {
					JSONArray dataList = new JSONArray(data) ;
					dataBytes = new byte[dataList.length()];
					for (int index = 0; index < dataList.length(); index ++) {
						dataBytes[index] = (byte)dataList.getInt(index) ;
					}
				} catch (JSONException e) {
					return out ;
				} 
			}else{
				try {
					dataBytes = data.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					dataBytes = data.getBytes();
				}  
			}
			bluetoothService.write(dataBytes);
			out= true ;
		}
		return out ;
	}
	/**
	 * 
	 * @方法说明: 打开串口读取线程
	 * @参数: 串口对象
	 * @返回值: void
	 */
	public void startSerialReadThread(final MafbSerialPort serialPort){
		// Starts the port's read thread 50 ms later on the handler's thread.
		Runnable post_runnable = new Runnable(){
			public void run() { 
				serialPort.startReadThread();
			}
		};
		handler.postDelayed(post_runnable, 50); 
	}
	/**
	 * 
	 * @方法说明: 创建一个串口对象
	 * @参数: 
	 * @返回值: MafbSerialPort
	 */
	public MafbSerialPort createSerialPort(String portName,int speed,int bits,int stopBits){
		// The read callback may come from a worker thread, so it moves to the UI thread before
		// calling serialPortReceive with the quoted port name and text; hex is placed in brackets
		// unquoted, so it must already be a comma-separated list.
		MafbSerialPort serialPort = MafbSerialPort.createSerialPort(portName, speed, bits, stopBits,
				new MafbSerialPort.SerialPortCallback() {
					@Override
					public void onReceived(final String portName,final String text,final String hex) { 
						runOnUiThread(new Runnable(){
							@Override
							public void run() { 
								internalCallFunction("javascript:application.serialPortReceive("+JSONObject.quote(portName)+","+JSONObject.quote(text)+",["+hex+"]);");
							}
						});
					}
				});  
		return serialPort ;
	}

	/**
	 * 
	 * @方法说明: 加载JSON文件
	 * @参数: 
	 * @返回值: String
	 */
	public String loadJSON(String jsonFile){  
		StringBuffer data = new StringBuffer() ;
		try {
			// File lines are joined without line breaks inside {"success":true,"data":...}, so a
			// file "[1,2]" yields {"success":true,"data":[1,2]}; the file must hold valid JSON for
			// the result to parse, and on failure the message is placed unescaped in a failure
			// object.
			data.append("{\"success\":true,\"data\":") ;  
			InputStreamReader read = new InputStreamReader(this.getAssets().open(jsonFile));  
			BufferedReader bufferedReader = new BufferedReader(read);  
			// 用于每行的解析
			String lineTxt = null;
			while((lineTxt = bufferedReader.readLine()) != null) {
				data.append(lineTxt) ;
			} 
			read.close(); 
			data.append("}") ; 
		} catch (Exception e) {
			e.printStackTrace();
			return "{\"success\":false,\"data\":\""+e.getLocalizedMessage()+"\"}" ;
		} 
		return data.toString(); 
	}
	/**
	 * 
	 * @方法说明: 生成二维码图片
	 * @参数: 
	 * @返回值: String
	 */
	public String createQRCode(String barText,String barImage){
		String result = "";
		int barCodeWidth = 300; // 生成二维码图片宽
		int barCodeHeight = 300; // 生成二维码图片高
		// A 300×300 QR bitmap is saved as JPEG quality 90 in imagesPath, named barImage, or
		// qrcode.jpg when barImage is "".
		Bitmap qrCodeBitmap = EncodingUtils.createQRCode(barText, barCodeWidth, barCodeHeight, null);
		String jpegPath = imagesPath + ("".equals(barImage) ? "qrcode.jpg" : barImage);
		try {
			FileOutputStream out = new FileOutputStream(new File(jpegPath) );
			qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush(); 
			out.close();
			// A ?t= timestamp is appended so each returned path string differs even when the same
			// file is rewritten; "" is returned when writing fails.
			result = jpegPath+"?t="+new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		} catch (Exception e) { 
			e.printStackTrace();
		}  
		return result;
	} 
	/**
	 * 
	 * @方法说明: 从图片中扫描二维码
	 * @参数: fileName 图片路径
	 * @返回值: void
	 */
	public void scanBarCodeFromImage(String fileName){ 
		// Decoding runs off the main thread; the result goes to cached "BarCode", followed by
		// scanBarCodeResult.
		new AsyncBarCodeTask(fileName).execute();
	}
	/**
	 * 
	 * @方法说明: 设置WebView硬件加速
	 * @参数: 
	 * @返回值: void
	 */
	public void setting(JSONObject setting){
		// HARDWARE_ACCELERATED true selects a hardware layer; false or absent selects a software
		// layer.
		if(setting.optBoolean("HARDWARE_ACCELERATED")){
			webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);			
		}else{
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	/* 异步上传方法 */
	class AsyncUploadTask extends AsyncTask<String, Integer, Bitmap> { 
		/**
		 * Any non-null message marks the upload as failed and is shown in the dialog.
		 */
		private String message = null ;
		String serverURL = "" ;
		String appId = "" ;
		String filePath = "" ;
		String customPath = null ;
		String dlgText = "";
		private ProgressDialog progressDialog = null ; 
		String[] filePaths ;
		public AsyncUploadTask(ProgressDialog progressDialog,String uploadInfo){
			this.progressDialog = progressDialog ;
			// uploadInfo is "serverURL|appId|path1;path2..." with an optional fourth customPath;
			// fewer than three fields throws in the constructor.
			String[] info = uploadInfo.split("\\|"); 
			this.serverURL = info[0] ;
			this.appId = info[1] ;
			this.filePath = info[2] ;
			this.filePaths = info[2].split(";") ; 
			if(info.length>3){
				this.customPath = info[3] ;
			}
		}
		protected void onPreExecute() { 
		}    
		@Override
		protected Bitmap doInBackground(String... params) {  
			this.publishProgress(0);
			try{ 
				// Files upload one after another with a 100 ms pause; a listener error records
				// message but the loop continues, while an exception ends it. filePath ends as the
				// last file attempted, which onFileTransCompletion reports.
				for(int i=0;i<filePaths.length;i++){
					filePath = filePaths[i] ; 
					MafbHttpUpload.httpUpload(serverURL, appId, filePath, customPath, new ProgressListener() {
						private long totalsize = 0;

						@Override
						public void start(String fileName) {
							dlgText = fileName.substring(fileName.lastIndexOf("/")+1) ;
						}

						@Override
						public void finished() {

						}

						@Override
						public void transferred(long transferred) {
							// Percent is transferred/totalsize × 100, e.g. 512 of 2048 bytes gives
							// 25.
							AsyncUploadTask.this.publishProgress((int) ((((float) transferred / totalsize)) * 100));
						}
						@Override
						public void error(String error) {
							message = error;
						}
						@Override
						public void setTotalSize(long totalsize) {
							this.totalsize = totalsize;
							AsyncUploadTask.this.publishProgress(0);
						}
					});
					Thread.sleep(100) ;
				}

			}catch(Exception e) {
				message = e.getLocalizedMessage() ;
			}  
			return null;
		}  
		@Override
		protected void onPostExecute(Bitmap result) {
			if(progressDialog!=null){
				// On success the dialog closes and the page is told; on error it stays open with
				// the text and becomes cancelable so the user can close it.
				if(message==null){
					progressDialog.setMessage("上传成功.");
					progressDialog.dismiss();
					progressDialog = null ;
					internalCallFunction("javascript:application.onFileTransCompletion(\""+filePath+"\");");
				}else{
					progressDialog.setMessage("发生错误:"+message);
					progressDialog.setCancelable(true);
				}
			}
		} 
		@Override
		protected void onProgressUpdate(Integer... progress) { 
			if(progressDialog !=null){
				// Each update shows the current file name taken from the listener's start
				// callback.
				progressDialog.setMessage(dlgText) ;  
				progressDialog.setProgress(progress[0]);
			}
		}
		@Override
		protected void onCancelled() {
		}
	}   

	/* 异步下载方法*/
	class AsyncDownloadTask extends AsyncTask<String, Integer, Bitmap> { 
		private String[] fileList ;
		private String message = null ;
		/**
		 * One progress listener serves every file in this task; each setTotalSize replaces
		 * totalsize for the file that follows.
		 */
		private ProgressListener progressLis = null;
		private String progMsg = "" ;
		private ProgressDialog progressDialog ;
		// 以下仅仅为参数
		private String url ;
		/**
		 * downloadPath and filePath are rewritten in doInBackground; filePath ends as the final
		 * local path reported to the page.
		 */
		private String downloadPath ;
		private String filePath ;
		public AsyncDownloadTask(ProgressDialog progressDialog,String url,String downloadPath,String filePath){
			this.progressDialog = progressDialog ;
			this.url = url ;
			this.downloadPath = downloadPath ;
			this.filePath = filePath ;
			this.progMsg = filePath ;
			progressLis = new ProgressListener() {
				private long totalsize = 0;
				public void start(String fileName) {}
				public void finished() {}
				public void transferred(long transferred) {
					AsyncDownloadTask.this.publishProgress((int) ((((float) transferred / totalsize)) * 100));
				}
				public void error(String error) {
					message = error;
				}
				public void setTotalSize(long totalsize) {
					this.totalsize = totalsize;
				}
			};  
		}
		protected void onPreExecute() { 
		}    
		@Override
		protected Bitmap doInBackground(String... params) {  
			// A URL ending in "/" means directory mode: the server is asked for a list with param
			// list=true, expecting {"data":[names]}, and each name is fetched from url plus the
			// encoded name into downloadPath/filePath/.
			if(url.endsWith("/")){
				/* 兼容多文件下载和单文件下载：
				* downloadPath 有可能需要修改
				* filePath 必须修改，始终为下载文件路径
			*/
				if(!filePath.endsWith("/")){
					filePath = filePath + "/" ;
				}
				// For example root /s/download/ with filePath "docs" becomes /s/download/docs/.
				downloadPath = downloadPath + filePath ;
				// 判断是否存在此目录 
				File downPath = new File(downloadPath);
				if(!downPath.exists()){
					downPath.mkdirs();
				}  
				String responseText ;
				Map<String,Object> ajaxParam = new HashMap<String,Object>() ;
				ajaxParam.put("url", url);
				Map<String,String> param = new HashMap<String,String>() ;
				param.put("list", "true") ;
				ajaxParam.put("param", param) ;
				JSONObject ajaxJson = new JSONObject(ajaxParam) ;
				responseText = MafbHttpUpload.callAjax(ajaxJson) ;
				try {
					JSONObject response = new JSONObject(responseText) ;
					JSONArray list = response.getJSONArray("data") ;
					fileList = new String[list.length()];
					for (int i = 0; i < list.length(); i ++) {
						fileList[i] = list.getString(i) ;
					}
				} catch (JSONException e) { 
					e.printStackTrace();
					message = e.getLocalizedMessage() ;
					return null ;  
				}
				for(int i=0;i<fileList.length;i++){
					try{
						String downfilePath = fileList[i] ; 
						filePath = downloadPath+downfilePath ;
						// A name whose canonical path falls outside the target folder, such as
						// "../x", stops the whole task with an error before anything is fetched
						// for it.
						if(!isInsideFolder(downloadPath, filePath)){
							message = "非法文件名:"+downfilePath ;
							return null ;
						}
						// Caption "(2/5)name" for the second of five files.
						progMsg = String.format("(%d/%d)", (i+1),fileList.length)+downfilePath;
						AsyncDownloadTask.this.publishProgress(0);
						MafbHttpDownload.httpDownload(url+Uri.encode(downfilePath), filePath, progressLis);
					}catch(Exception e) {
						message = e.getLocalizedMessage() ;
						return null ;
					}
				}
			}else{
				try{ 
					// Single-file mode saves to downloadPath plus the chosen name; errors are
					// recorded for onPostExecute.
					filePath = downloadPath+filePath ;
					MafbHttpDownload.httpDownload(url, filePath, progressLis); 
				}catch(Exception e) {
					message = e.getLocalizedMessage() ;
				}
			}
			return null;
		}  
		@Override
		protected void onPostExecute(Bitmap result) {
			if(message==null){
				progressDialog.setMessage("下载成功.");
				progressDialog.dismiss();
				progressDialog = null ;
				internalCallFunction("javascript:application.onFileTransCompletion(\""+filePath+"\");");
			}else{
				progressDialog.setMessage("发生错误:"+message);
				progressDialog.setCancelable(true);
			}  
		} 
		@Override
		protected void onProgressUpdate(Integer... progress) { 
			// Progress 0 marks a new file and refreshes the caption.
			int progval = progress[0] ;
			if(progval==0){
				progressDialog.setMessage(progMsg);
			}
			progressDialog.setProgress(progval);
		}
		@Override
		protected void onCancelled() {
		}
		/**
		 * Compares canonical paths so ".." and symbolic links are resolved first; appending the
		 * separator keeps a sibling like /s/download/docs2 from matching the base
		 * /s/download/docs.
		 */
		private boolean isInsideFolder(String folder, String path) throws IOException {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
	}
	/**
	 * 
	 * @方法说明: 异步从图片中识别条码
	 * @返回值: Bitmap
	 */
	class AsyncBarCodeTask extends AsyncTask<String, Integer, Bitmap> { 
		private String fileName ;
		public AsyncBarCodeTask(String fileName){
			this.fileName = fileName;
		}
		@Override
		protected Bitmap doInBackground(String... arg0) {
			// Decoding runs in the background and the result is stored in cached before
			// onPostExecute tells the page to read it.
			DecodeImage decoder = new DecodeImage() ;
			String barCode =   decoder.scanningImage(fileName)  ;
			cached.put("BarCode", barCode);
			return null;
		}
		@Override
		protected void onPostExecute(Bitmap result) { 
			internalCallFunction("javascript:application.scanBarCodeResult();");
		}
	} 

	/**
	 *
	 * 推送服务WebSocket客户端
	 */
	class PushClient extends WebSocketClient {  
		public PushClient( URI serverURI ) {
			// Draft_17 selects the library's standard WebSocket handshake. Each event becomes
			// message 1090 with arg1 2 so page callbacks run on the main thread: open 0, message
			// 3, close 1, error 2 with the exception text.
			super( serverURI ,new Draft_17());
		}
		// 连接成功
		@Override
		public void onOpen(ServerHandshake handshakedata) {
			sendHandlerMessage(1090,2,0,"");
		}
		// 服务器返回的消息
		@Override
		public void onMessage(String message) {
			sendHandlerMessage(1090,2,3,message);
		}
		// 关闭状态
		@Override
		public void onClose(int code, String reason, boolean remote) {
			sendHandlerMessage(1090,2,1,"");
		}
		@Override
		public void onError(Exception ex) {
			ex.printStackTrace();
			sendHandlerMessage(1090,2,2,ex.getLocalizedMessage());
		}
	}  
}
