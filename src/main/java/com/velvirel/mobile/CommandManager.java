/*
 * Dispatches string commands from the app's script layer to native Android features on the
 * activity held in MavExtends.activity. executeCommand splits the command on "/" into a name and
 * positional segments. It then either computes a string result directly (device info, hashing,
 * cache, database, properties, serial port) or posts a Message with a numeric what code to the
 * activity's handler and returns null. executeThreadCommand and commandNotify pair up through the
 * shared commandThread monitor to block until a runnable signals, then read "commandResult" from
 * the activity cache.
 */
package com.velvirel.mobile;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;

import com.velvirel.exts.MafbProperties;
import com.velvirel.exts.MafbRC4;
import com.velvirel.exts.MafbSerialPort;
import com.velvirel.exts.MafbShareIt;
import com.velvirel.exts.MavExtends;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandManager {
	/**
	 * Set only while executeThreadCommand is waiting and reset to null afterwards, so
	 * commandNotify must be called inside that window or it dereferences null.
	 */
	private static Thread commandThread = null;
	/**
	 * Holds the opened camera while the torch is on, so a later "off" call reuses the same
	 * instance to switch it off and release it.
	 */
	private static Camera camera = null;
	
	/**
	 * Stores MafbProperties instances under keys of the form "#" + md5("prop_" + path), so script
	 * code refers to them by that key string across calls.
	 */
	public static final HashMap<String, Object> objectList = new HashMap<String, Object>();
	
	/**
	 * 执行自定义命令线程
	 * @param runnable:执行体
	 */
	public static synchronized String executeThreadCommand(Runnable runnable){
		// Because the method is static synchronized, only one command thread is waited on at a
		// time, and the field is not overwritten while another caller waits.
		commandThread = new Thread(runnable);
		synchronized (commandThread) {
			// 持有锁时启动，命令线程的通知只能在 wait 之后到达
			commandThread.start();
			try {
				// Returns when the runnable calls commandNotify; the JVM also notifies waiters on
				// a Thread object when that thread terminates, so a runnable that finishes without
				// notifying still releases this wait.
				commandThread.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		commandThread = null;
		BaseActivity activity = MavExtends.activity;
		// The runnable is expected to leave its answer under "commandResult" in activity.cached;
		// if it does not, the caller gets an empty string rather than null.
		return (activity.cached.containsKey("commandResult"))? 
				activity.cached.get("commandResult") : "";
	}
	
	/**
	 * 执行完命令后，通知等待中的命令线程
	 */
	public static void commandNotify(){
		// Must lock the same Thread object that executeThreadCommand waits on, otherwise notify
		// throws IllegalMonitorStateException.
		synchronized (commandThread) {
			commandThread.notify();
		}
	}
	 
	/**
	 * 根据Uri获取path
	 * @param context:上下文对象
	 * @param uri:content或file类型的Uri
	 * @return 返回得到的path，查询失败或其他scheme时返回null
	 */
	public static String getPath(Context context,Uri uri) {
	    if("content".equalsIgnoreCase(uri.getScheme())){
	    	String[] projection = { MediaStore.Images.Media.DATA };
	    	try {
	    		// A null cursor or a missing DATA column throws inside the try, and the empty
	    		// catch turns that into the final null return.
	    		Cursor cursor = context.getContentResolver().query(uri, 
	    				projection, null, null, null);
	    		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    		// Only the first row is read, since a single content Uri is expected to match one
	    		// media record.
	    		if (cursor.moveToFirst()) {
	    			String path = cursor.getString(column_index);
	    			cursor.close();
	    			return path;
	    		}
	    		cursor.close();
	    	} catch (Exception e) {
	    	}
	    }else if("file".equalsIgnoreCase(uri.getScheme())){
	    	return uri.getPath();
	    }
	    return null;
	}
	
	
	private static String createPropertiesObject(String folder, String path){
		// The same path always hashes to the same key, so creating twice for one file returns the
		// existing key instead of a second object.
		String key = "#"+Functions.md5("prop_"+path);
		try {
			if(objectList.containsKey(key)){
				getPropertiesObject(key);
			}else{
				MafbProperties properties = MafbProperties.createMafbProperties(folder, path);
				objectList.put(key, properties);
			}
		} catch (Exception e) {
			// On failure the exception message is returned in place of the key, so callers tell
			// success apart by the leading "#".
			key = e.getLocalizedMessage();
		}
		
		return key;
	}
	
	private static MafbProperties getPropertiesObject(String key){
		return (MafbProperties) objectList.get(key);
	}
	
	private static String StringToUTF8(String value){
		String ret = "";
		try {
			// Encodes the text as UTF-8 bytes and decodes those bytes as GBK; an unsupported
			// charset leaves the result as the empty string.
			ret = new String(value.getBytes("UTF-8"),"GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 发送Message给Handler
	 * @param what:命令标识
	 * @param arg1:附加参数
	 * @param arg2:附加参数
	 * @param obj:附加参数
	 */
	private static void sendBaseMessage(int what, int arg1, int arg2, Object obj){
		BaseActivity activity = MavExtends.activity;
		Message message = new Message();
		message.what = what;
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = obj;
		// Posting to the handler means the work runs on the handler's thread later, and this
		// method returns immediately with no result.
		activity.handler.sendMessage(message);
	}
	private static void sendBaseMessage(int what, String obj){
		// Both integer arguments are -1 so the handler can tell they were not supplied.
		sendBaseMessage(what, -1, -1, obj);
	}
	
	/**
	 * 设置闪光灯（手电筒）是否打开
	 * @param isEnable:是否打开
	 */
	private static void setFlashlightEnabled(boolean isEnable){
		try {
			if(camera==null){
				// Opened lazily, so the first call of either kind acquires the camera; turning off
				// with no camera held opens it only to release it again.
				camera = Camera.open();
			}
			if(isEnable){
				Camera.Parameters mParameters = camera.getParameters();
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(mParameters);
			}else{
				Camera.Parameters mParameters = camera.getParameters();
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(mParameters);
				
				// Releasing on "off" frees the camera for other users; the field is cleared so the
				// next "on" reopens it.
				camera.release();
				camera = null;
			}
		} catch (Exception e) {
			// Any camera failure is swallowed, so the torch command gives no result to its caller
			// either way.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 执行具体命令
	 * @param command:命令标识
	 * @param params:命令参数
	 */
	public static String executeCommand (String command, String params){
		BaseActivity activity = MavExtends.activity;
		String result = null;
		
		//设置消息提示文本
		activity.setMessageContent("");
		
		// The -1 limit keeps trailing empty segments, e.g. "cropImage//" yields ["cropImage", "",
		// ""], which lets later branches treat an empty segment as "use the default" instead of
		// failing on a missing index.
		String[] msgsUrl = command.split("/", -1);
		command = msgsUrl[0];
		if(command.equals("platform")){
			return "android";
		}if(command.equals("isVirtualDevice")){
			return "false";
		}else if(command.equals("sendMessage")){
			Message msg = new Message();
			// params must be a plain integer here; anything else throws NumberFormatException out
			// of executeCommand.
			msg.what = Integer.parseInt(params);
			if(msgsUrl.length>1)msg.arg1 = ("true".equals(msgsUrl[1]))?1:0;
			// A missing or non-numeric third segment falls back to 0 through
			// Functions.StringToInt.
			if(msgsUrl.length>2)msg.arg2 = Functions.StringToInt(msgsUrl[2], 0);
			activity.handler.sendMessage(msg);
		}else if(command.equals("home")){
			Message msg = new Message();
			msg.what =  -3;
			activity.handler.sendMessage(msg);
		}else if(command.equals("exit")){
			Message msg = new Message();
			msg.what = -2;
			activity.setExitText(params);
			activity.handler.sendMessage(msg);
		}else if(command.equals("callTel")){
			Functions.callTel(params);
		}else if(command.equals("sendSms")){
			result = Functions.sendSms(msgsUrl[1], params);
		}else if(command.equals("getDeviceId")){//获取设备ID
			result = Functions.getDeviceId();
		}else if(command.equals("getDeviceIdA")){//获取Android ID，取不到时改用备用设备ID
			result = Functions.getAndroidId();
			// An empty Android ID is treated like a missing one, so the app-level device ID is
			// returned instead.
			if(result==null||result.equals("")){
				result = activity.getAppDeviceId();
			}
		}else if(command.equals("flashlight")){//闪光灯(手电筒的开关,params为true/false)
			setFlashlightEnabled("true".equals(params));
		}else if(command.equals("md5")){//MD5加密
			result = Functions.md5(params);
		}else if(command.equals("rc4")){//RC4加密/解密,encry/decry,密钥
			result = "";
			// msgsUrl[2] is the key, so a key containing "/" is cut at the first slash; a command
			// without both segments throws ArrayIndexOutOfBoundsException.
			if(msgsUrl[1].equals("encry")){
				result = MafbRC4.encry_RC4_string(params, msgsUrl[2]);
			}else if(msgsUrl[1].equals("decry")){
				result = MafbRC4.decry_RC4(params, msgsUrl[2]);
			}
		}else if(command.equals("getData")){//缓存取数据
			String name = msgsUrl[1];
			// The command must carry both segments, e.g. "getData/token/true" returns the cached
			// value and removes it, while "getData/token/false" only reads it.
			boolean isRemove = "true".equals(msgsUrl[2]);
			HashMap<String, String> cached = activity.cached;
			result = cached.get(name);
			if(isRemove) cached.remove(name);
		}else if(command.equals("hasData")){//判断缓存中是否有数据
			String name = msgsUrl[1];
			HashMap<String, String> cached = activity.cached;
			result = (cached.containsKey(name))?"true":"false";
		}else if(command.equals("saveData")){//缓存数据
			HashMap<String, String> cached = activity.cached;
			// Overwrites any earlier value under the same name; the value comes from params so it
			// may contain "/".
			cached.put(msgsUrl[1], params);
		}else if(command.equals("selectFile")){
			Message msg = new Message();
			msg.what = 100;
			activity.setMessageContent(params);
			activity.handler.sendMessage(msg);
		}else if(command.equals("selectImage")){
			Message msg = new Message();
			msg.what = 101;
			activity.handler.sendMessage(msg);
		}else if(command.equals("cropImage")){
			Message msg = new Message();
			msg.what = 1011;
			// Empty width or height segments default to 150, e.g. "cropImage/300/" sends arg1=300
			// and arg2=150.
			msg.arg1 = ("".equals(msgsUrl[1]))?150 : Integer.parseInt(msgsUrl[1]);
			msg.arg2 = ("".equals(msgsUrl[2]))?150 : Integer.parseInt(msgsUrl[2]);
			msg.obj = params;
			activity.handler.sendMessage(msg);
		}else if(command.equals("capturePhoto")){
			Message msg = new Message();
			msg.what = 104;
			// A missing or non-numeric count segment becomes 1.
			msg.arg1 = Functions.StringToInt(msgsUrl[1], 1);
			msg.obj = params;
			activity.handler.sendMessage(msg);
		}else if(command.equals("openUrl")){//打开URl
			Message msg = new Message();
			msg.what = 105;
			msg.arg1 = (msgsUrl[1].equals("true")) ? 1 : 0;
			msg.arg2 = (msgsUrl[2].equals("true")) ? 1 : 0;
			// The URL travels through the activity's message content rather than the Message,
			// because the handler reads it from there.
			activity.setMessageContent(params);
			activity.handler.sendMessage(msg);
		}else if(command.equals("closeUrl")){
			activity.closeUrl();
		}else if(command.equals("openUrlCall")){
			// Runs the script only when a child web activity is open; otherwise the command does
			// nothing.
			if(activity.wbActivity!=null)
				activity.wbActivity.executeJavaScript(params);
		}else if(command.equals("selectDate")){
			Message msg = new Message();
			msg.what = 106;
			//选择类型: date/time/datetime
			if("date".equals(msgsUrl[2]))msg.arg1 = 0;
			else if("time".equals(msgsUrl[2]))msg.arg1 = 1;
			else if("datetime".equals(msgsUrl[2]))msg.arg1 = 2;
			msg.obj = params;
			activity.setMessageContent(msgsUrl[1]);
			activity.handler.sendMessage(msg);
		}else if(command.equals("recordAudio")){
			Message msg = new Message();
			msg.what = 1070;
			activity.handler.sendMessage(msg);
		}else if(command.equals("playAudio")){
			Message msg = new Message();
			msg.what = 1071;
			activity.setMessageContent(params);
			activity.handler.sendMessage(msg);
		}else if(command.equals("stopAudio")){
			Message msg = new Message();
			msg.what = 1072;
			activity.handler.sendMessage(msg);
		}else if(command.equals("playVideo")){
			// A missing second segment is treated as "false", so playVideo works with the bare
			// command name.
			String isCamera = (msgsUrl.length>1)? msgsUrl[1] : "false";
			CommandManager.sendBaseMessage(1076, "true".equals(isCamera)? 1 : 0, -1, params);
		}else if(command.equals("uploadFile")||command.equals("downloadFile")){
			Message message = new Message();
			// One branch serves both directions; the what code 1051 or 1052 tells the handler
			// which transfer to run, with details passed through setUploadInfo.
			message.what = (command.equals("uploadFile"))?1051:1052;
			activity.setUploadInfo(params);
			activity.handler.sendMessage(message);
		}else if(command.equals("installApk")){				//安装Apk
			Message message = new Message();
			message.what = 1061;
			activity.setMessageContent(params);
			activity.handler.sendMessage(message);
		}else if(command.equals("uninstallApk")){			//卸载APK
			Message message = new Message();
			message.what = 1062;
			activity.setMessageContent(params);
			activity.handler.sendMessage(message);
		}else if(command.equals("isInstalledApk")){			//查询APK是否安装
			result = String.valueOf(activity.isInstalledApk(msgsUrl[1]));
		}else if(command.equals("showLoadingDialog")){ //显示正在加载对话框
			activity.setLoadingText(params);
			Message message = new Message();
			message.what = 102;
			activity.handler.sendMessage(message);
		}else if(command.equals("hideLoadingDialog")){//隐藏正在加载对话框
			Message message = new Message();
			message.what = 103;
			activity.handler.sendMessage(message);
		}else if(command.equals("writeAppData")){//写入App数据
			result = String.valueOf(activity.dbManager.writeAppData(msgsUrl[1], params));
		}else if(command.equals("readAppData")){//读取App数据
			result = activity.dbManager.readAppData(msgsUrl[1]);
		}
		//SQL语句中可能含有"/"，需把其余部分重新拼接
		else if(command.equals("sqlite_query")){//SQLite数据查询
			// Rejoins everything after the name, e.g. "sqlite_query/select * from t where p='a/b'"
			// splits into "...p='a" and "b'" and is rebuilt with the slash restored.
			command = msgsUrl[1];
			for(int i=2; i<msgsUrl.length; i++)
				command += "/" + msgsUrl[i];
			// Returns directly, bypassing the shared result handling at the end of the method.
			return activity.dbManager.sqlite_query(command, params);
		}else if(command.equals("sqlite_execSql")){//SQLite数据执行
			command = msgsUrl[1];
			for(int i=2; i<msgsUrl.length; i++) 
				command += "/" + msgsUrl[i];
			return activity.dbManager.sqlite_execSql(command, params);
		}else if(command.equals("getPhoneNumber1")){//获取手机号(Sim卡相关)
			result = Functions.getPhoneNumber1();
		}else if(command.equals("getSubscriberId")){//获取唯一的用户ID(Sim卡相关,返回imsi)
	        result = Functions.getSubscriberId();
		}else if(command.equals("getNetworkAvailable")){//判断当前网络是否可用
	        result = (Functions.getNetworkAvailable())?"true":"false";
		}else if(command.equals("getNetworkConnected")){//判断当前网络是否已经连接
	        result = (Functions.getNetworkConnected())?"true":"false";
		}else if(command.equals("getNetworkType")){//获取所使用的网络类型
	        result = Functions.getNetworkType();
		}else if(command.equals("PropertiesObject")){//操作MafbProperties对象
			String key = msgsUrl[1], operCode = msgsUrl[2];
			MafbProperties properties;
			// For "create" the key segment is ignored and the new key (or an error message) is
			// returned for use in later calls.
			if(operCode.equals("create")){
				result = createPropertiesObject(activity.getStorePath(), params);
			}else if(operCode.equals("save")){
				// A missing key makes getPropertiesObject return null, and the resulting
				// exception's message becomes the result.
				try {
					getPropertiesObject(key).save();
					result = "true";
				} catch (Exception e) {
					result = e.getLocalizedMessage();
					e.printStackTrace();
				}
			}else if(operCode.equals("getProperty")){
				properties = getPropertiesObject(key);
				// Unlike "save", the other operations do not catch errors, so an unknown key
				// raises a NullPointerException to the caller.
				result = properties.get(msgsUrl[3], msgsUrl[4]);
			}else if(operCode.equals("setProperty")){
				properties = getPropertiesObject(key);
				properties.set(msgsUrl[3], msgsUrl[4], params);
			}else if(operCode.equals("hasProperty")){
				properties = getPropertiesObject(key);
				result = (properties.hasOption(msgsUrl[3], msgsUrl[4]))?"true":"false";
			}else if(operCode.equals("getSections")){
				properties = getPropertiesObject(key);
				// Section names are returned as a JSON array string, e.g. ["main","user"].
				JSONArray dataList= new JSONArray(properties.sectionNames());
				result = dataList.toString();
			}else if(operCode.equals("getSectionKeys")){
				properties = getPropertiesObject(key);
				JSONArray dataList= new JSONArray(properties.optionNames(msgsUrl[3]));
				result = dataList.toString();
			}else if(operCode.equals("save")){
				try {
					getPropertiesObject(key).save();
					result = "true";
				} catch (Exception e) {
					result = e.getLocalizedMessage();
					e.printStackTrace();
				}
			}
		}else if(command.equals("callAjax")){
			Message msg = new Message();
			msg.what = 1053;
			msg.obj = params;
			activity.handler.sendMessage(msg);
		}else if(command.equals("location")){
			String operCode = msgsUrl[1];
			if(operCode.equals("start")){
				// arg1 selects the action: 0 starts location updates and 1 stops them.
				sendBaseMessage(1080, 0, -1, params);
			}else if(operCode.equals("stop")){
				sendBaseMessage(1080, 1, -1, params);
			}
		}else if(command.equals("pushService")){
			//调用推送服务
			String operCode = msgsUrl[1];
			int servType = -1;
			// The length check lets "pushService/start" omit the third segment; servType stays -1
			// unless it is exactly "service".
			if(msgsUrl.length>=3){
				if("service".equals(msgsUrl[2])) servType = 1;
			}
			if(operCode.equals("start")){
				sendBaseMessage(1090, 0, servType, params);
			}else if(operCode.equals("stop")){
				sendBaseMessage(1090, 1, servType, "");
			}else if(operCode.equals("send")){
				if(activity.pushServiceSend(params)){
					result = "true";
				}else{
					result = "false";
				}
			}
		}else if(command.equals("showNotice")){
			sendBaseMessage(1091, 0, -1, params);
		}else if(command.equals("base64")){
			// With no operation segment, or an unknown one, the result stays null.
			String operCode = (msgsUrl.length>1)? msgsUrl[1] : "";
			if(operCode.equals("encode")){
				result = Functions.Base64Encode(params);
			}else if(operCode.equals("decode")){
				result = Functions.Base64Decode(params);
			}
		}else if(command.equals("aes_128")){
			// The second segment packs operation and size, e.g. "encrypt_128" gives operCode
			// "encrypt" and bit 128; a segment without "_" throws ArrayIndexOutOfBoundsException.
			String[] vparams = msgsUrl[1].split("_");
			String operCode = vparams[0];
			int bit = Integer.parseInt(vparams[1]);
			if(operCode.equals("encrypt")){
				result = Functions.AesEncryptToHex(params, msgsUrl[2], bit);
			}else if(operCode.equals("decrypt")){
				result = Functions.AesDecryptFromHex(params, msgsUrl[2], bit);
			}
		}else if(command.equals("speed")){
			//语音识别/播放
			String operCode = msgsUrl[1];
			if(operCode.equals("Reco")){
				// arg1 0 selects recognition with no payload; 1 selects playback of the text in
				// params.
				sendBaseMessage(1100, 0, -1, "");
			}else if(operCode.equals("Play")){
				sendBaseMessage(1100, 1, -1, params);
			}
		}else if(command.equals("nfc")){
			//NFC
			String operCode = msgsUrl[1];
			if(operCode.equals("start")){
				// NFC calls run directly on the calling thread and report success as
				// "true"/"false" strings.
				if(activity.nfc_start()){
					result = "true";
				}else{
					result = "false";
				}
			}else if(operCode.equals("stop")){
				activity.nfc_stop();
			}else if(operCode.equals("mifareOpen")){
				if(activity.mifareOpen()){
					result = "true";
				}else{
					result = "false";
				}
			}else if(operCode.equals("mifareClose")){
				activity.mifareClose();
			}else if(operCode.equals("mifareReadBlock")){
				result = activity.nfc_readBlock(params);
			}else if(operCode.equals("mifareWriteBlock")){
				result = activity.nfc_writeBlock(params);
			}else if(operCode.equals("writeNdefText")){
				result = activity.nfc_writeNdefText(params);
			}
		}else if(command.equals("shellOpen")){
			String type = (msgsUrl.length>1)? msgsUrl[1] : "false";
			// Anything other than "true", including a missing segment, sends -1 rather than 0.
			sendBaseMessage(1101, "true".equals(type)? 1 : -1, -1, params);
		}else if(command.equals("runApp")){
			//运行应用,params为附加参数
			activity.runApp(msgsUrl[1], params);
		}else if(command.equals("startApp")){
			//打开包中另一activity,params=arguments
			String main = "";
			// The activity name segment is optional; an empty string is passed when it is absent.
			if(msgsUrl.length>2){
				main = msgsUrl[2];
			}
			activity.startApp(msgsUrl[1], main, params);
		}else if(command.equals("sendBroadcast")){
			//发送广播,packName，params=message
			activity.sendBroadcast(msgsUrl[1], params); 
		}else if(command.equals("ascii2utf8")){
			//ascii转utf8
			result = Functions.ascii2utf8(params);
		}else if(command.equals("sysNavBar")){
			//创建Android原生底部导航框
			//create/show/hide
			String operCode = msgsUrl[1];
			if(operCode.equals("create")){
				sendBaseMessage(1102, 0, -1, params);
			}else if(operCode.equals("show")){
				sendBaseMessage(1102, 1, -1, params);
			}else if(operCode.equals("hide")){
				sendBaseMessage(1102, 2, -1, params);
			}
		}else if(command.equals("showPopMenu")){
			//ShowPopMenu
			sendBaseMessage(1103, 0, -1, params);
		}else if(command.equals("bluetooth")){
			/*
			 * connect:连接蓝牙
			 * close:关闭蓝牙之前所连接的
			 * write:写入数据
			 */
			String operCode = msgsUrl[1];
			if(operCode.equals("connect")){
				sendBaseMessage(1104, 0, -1, params);
			}else if(operCode.equals("close")){
				sendBaseMessage(1104, 1, -1, "");
			}
			
			// "write" runs directly on the calling thread instead of going through the handler
			// like connect and close.
			if(operCode.equals("write")){
				activity.BlueToothWrite(params);
			}
		}else if(command.equals("serialPort")){
			/*
			 * create {"speed":9600, "bits":8, "stopBits":1}
			 * open 打开串口，开始接收串口数据
			 * close 关闭串口
			 * send 发送数据
			 */
			String operCode = msgsUrl[1];
			// Port names are upper-cased so lookups in SerialList match regardless of the case the
			// script uses.
			String serialName = msgsUrl[2].toUpperCase();
			MafbSerialPort serialPort = MafbSerialPort.SerialList.get(serialName);
			if(operCode.equals("create")){
				try {
					JSONObject param = new JSONObject(params);
					int speed = param.getInt("speed");
					int bits = param.getInt("bits");
					int stopBits = param.getInt("stopBits");
					// If the JSON is bad or lacks a key, serialPort keeps the value found in
					// SerialList, so "create" still reports "true" for an already registered port.
					serialPort = activity.createSerialPort(serialName, speed, bits, stopBits);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				result = (serialPort!=null)?"true":"false";
			}else if(operCode.equals("open")){
				// open, close and send need a port created earlier; an unknown name leaves
				// serialPort null and throws.
				result = serialPort.openPort()?"true":"false";
				// The read thread starts only after a successful open, so a failed open leaves no
				// reader running.
				if(result.equals("true"))activity.startSerialReadThread(serialPort);
			}else if(operCode.equals("close")){
				serialPort.closePort();
			}else if(operCode.equals("send")){
				serialPort.sendDatas(params);
			}
		}else if(command.equals("hwboard")){
			//手写板,params为JSON参数
			JSONObject value = null;
			try {
				value = new JSONObject(params);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Invalid JSON still sends the message, with a null payload.
			sendBaseMessage(1105, 0, -1, value);
		}else if(command.equals("loadJSON")){
			//加载JSON
			result = activity.loadJSON(params);
		}else if(command.equals("deleteFile")){
			//删除文件或文件夹，params为path
			File delepath = new File(params); 
			if (delepath.exists() ) { 
				// File.delete removes only files and empty directories, so a non-empty folder
				// yields "false".
				if(delepath.delete()){
					result = "true";
				}else{
					result = "false";
				}
			}else{
				result = "false";
			}
		}else if(command.equals("createQRCode")){
			//生成二位码
			try {
				JSONObject value = new JSONObject(params);
				String text = value.getString("barText");//二维码内容
				String imgPath = value.getString("barImage");//二维码保存路径
				// An empty barText, or a JSON error from a missing key, leaves the result null.
				if(!text.equals("")) result = activity.createQRCode(text, imgPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(command.equals("scanBarCodeFromImage")){
			//扫描二维码
			sendBaseMessage(2, 0, 0, params);
		}else if(command.equals("scan_c5000")){
			//c5000系统级扫描
			result = activity.scan_c5000(params);
		}else if(command.equals("shareIt")){
			// 分享
			String content = msgsUrl[1];
			// Rejoins the remaining segments so shared text may contain "/".
			for(int i=2; i<msgsUrl.length; i++)
				content += "/" + msgsUrl[i];
			
			String imgUrl = "http://www.baidu.com/img/bd_logo1.png";
			new MafbShareIt(activity, content, imgUrl).show();
		}else if(command.equals("getWebViewCore")){
			//WebView内核: Sys/X5
			result = MavExtends.webview.getWebViewCore();
		}else if(command.equals("hideKeybord")){
			// Requires the flag segment; "hideKeybord" alone throws
			// ArrayIndexOutOfBoundsException.
			activity.hideKeyboard("true".equals(msgsUrl[1]));
		}else if(command.equals("getContacts")){
			/**
			 * 获取联系人
			 */
			result = "[]";
			try {
				// "[]" is preset so a failure still returns a valid empty JSON array.
				result = activity.getContacts().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(command.equals("setting")){
			/**
			 * 设置
			 */
			try {
				// Invalid JSON is logged and no settings are applied.
				JSONObject value = new JSONObject(params);
				activity.setting(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Commands that only post messages, and unknown command names, return null here.
		return result;
	}
}
