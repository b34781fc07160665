/*
 * Keeps a WebSocket connection to a push server and turns each incoming text message into a system
 * notification. Control arrives as broadcasts. Start opens a connection and schedules a repeating
 * alarm. Stop closes the connection and cancels the alarm. Each alarm tick (the state action)
 * sends a "@sync@/" keep-alive and reconnects if the socket has closed. pushwsc and pushUrl are
 * shared by the receiver, the alarm ticks and the PushClient callbacks. Opening and closing of the
 * socket are announced back through the connected and closed broadcasts.
 */
package com.velvirel.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class MafbGuardService extends Service {
	private static final String TAG = "PushService";
	public static final BaseActivity baseActivity = null;
	
	/**
	 * Command actions, the only ones mReceiver's filter accepts.
	 */
	public static final String PUSH_ACTION_START = "com.velvirel.push.start";
	public static final String PUSH_ACTION_STOP = "com.velvirel.push.stop";
	public static final String PUSH_ACTION_STATE = "com.velvirel.push.state";
	public static final String PUSH_ACTION_MSG = "com.velvirel.push.msg";
	
	/**
	 * Status actions sent out by sendPushInfo; the service itself does not listen for them.
	 */
	public static final String PUSH_ACTION_CONNECTED = "com.velvirel.push.connected";
	public static final String PUSH_ACTION_CLOSED = "com.velvirel.push.closed";
	// 只收本应用（同签名）发来的推送指令
	public static final String PUSH_PERMISSION = "com.velvirel.mobile.permission.PUSH";
	
	private PushClient pushwsc = null;
	private String pushUrl = null;
	/**
	 * Incremented after each notice, so every push message gets its own entry instead of replacing
	 * the last one.
	 */
	private int NOTICE_ID = 1000;
	
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive...");
			String action = intent.getAction();
			if (action.equals(PUSH_ACTION_START)) {
				pushUrl = intent.getStringExtra("url");
				pushServiceStart(pushUrl);
			} else if (action.equals(PUSH_ACTION_STOP)) {
				pushServiceStop();
				// With the reference cleared, later state ticks skip both the keep-alive and the
				// reconnect check.
				pushwsc = null;
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// Cancel finds the alarm only because this PendingIntent matches the one built in
				// pushServiceStart: same request code 0 and same action.
				am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(PUSH_ACTION_STATE), PendingIntent.FLAG_UPDATE_CURRENT));
			} else if (action.equals(PUSH_ACTION_STATE)) {
				Log.i(TAG, "pushTask..." + pushwsc);
				// The keep-alive goes out only if the socket is open, and its result is ignored.
				// The reconnect below handles the closed case.
				pushServiceSend("@sync@/");
				// Reconnection needs an existing client that has closed. After a stop, pushwsc is
				// null, so ticks still in flight cannot revive the connection.
				if (pushwsc != null && pushwsc.isClosed()) {
					Log.i(TAG, "pushTask...reconnect");
					try {
						pushwsc = null;
						pushwsc = new PushClient(new URI(pushUrl));
						pushwsc.connect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
    private void initFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PUSH_ACTION_START);
		filter.addAction(PUSH_ACTION_STOP);
		filter.addAction(PUSH_ACTION_STATE);
		// Only broadcasters holding PUSH_PERMISSION reach mReceiver. With a null handler,
		// onReceive runs on the main thread.
		registerReceiver(mReceiver, filter, PUSH_PERMISSION, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Starting PushService...");
		initFilter();
	}
	@Override
	public void onDestroy() {
		// The receiver is unregistered first, so no start or state broadcast can open a new socket
		// while the old one closes and the alarm is cancelled.
		unregisterReceiver(mReceiver);
		pushServiceStop();
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(this, 0, new Intent(PUSH_ACTION_STATE), PendingIntent.FLAG_UPDATE_CURRENT));
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * The broadcast carries no extras, so listeners learn only which state change happened.
	 */
	private void sendPushInfo(String action){
    	Intent intent = new Intent(action);
    	sendBroadcast(intent);
    }
	
	private void pushServiceStart(String url) {
		// Closing any existing client first keeps a repeated start from leaving two sockets open.
		pushServiceStop();
		
		Intent intent = new Intent(PUSH_ACTION_STATE);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The trigger time 5 is measured from boot and is already past, so the first tick fires at
		// once. Later ticks follow every 30000 ms and wake the device.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 5, 30000, sender);
		
		// replaces the scheme prefix (e.g. "http://" or "https://") with "ws://"
		pushUrl = "ws://" + url.trim().substring(url.trim().indexOf("://") + 3);
		try {
			// connect returns immediately. onOpen or onError arrives later on the client's own
			// thread.
			pushwsc = new PushClient(new URI(pushUrl));
			pushwsc.connect();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	private void pushServiceStop() {
		// Exceptions from close are ignored and the reference is kept, so later state ticks see a
		// closed client and reconnect.
		if (pushwsc!=null) { try { pushwsc.close(); } catch (Exception e) { } }
	}
	/**
	 * Returns true only when the message was handed to an open socket. A send failure closes the
	 * client, and the next state tick reconnects it.
	 */
	public boolean pushServiceSend(String message) {
		boolean connected = false;
		if (pushwsc!=null && pushwsc.isOpen()) {
			try {
				pushwsc.send(message);
				connected = true;
			} catch (Exception e) {
				pushServiceStop();
				e.printStackTrace(); 
			}
		} return connected;
	}
	
	/**
	 * Expects JSON whose "message" field is itself JSON text carrying optional title, message,
	 * led, sound, vibrate and soundFile. For example,
	 * {"message":"{\"title\":\"Hi\",\"sound\":true}"} gives a titled notice with sound. Text that
	 * does not parse produces no notification.
	 */
	private void showNotice(String noticeText){
		String title = "";
		String message = "";
		String soundFile = "";
		boolean useLed = false;
		boolean useSound = false;
		boolean useVibrate = false;
		
		try {
			JSONObject noticeJson = new JSONObject(noticeText);
			JSONObject messageJson = new JSONObject(noticeJson.getString("message"));
			if (messageJson.has("title")) { title = messageJson.getString("title"); }
			if (messageJson.has("message")) { message = messageJson.getString("message"); }
			if (messageJson.has("led")) { useLed = messageJson.getBoolean("led"); }
			if (messageJson.has("sound")) { useSound = messageJson.getBoolean("sound"); }
			if (messageJson.has("vibrate")) { useVibrate = messageJson.getBoolean("vibrate"); }
			if (messageJson.has("soundFile")) { soundFile = messageJson.getString("soundFile"); }
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = this.getApplication().getApplicationInfo().icon;
		notification.tickerText = title;
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL; //点击之后自动取消 
		if (useSound) { 
			notification.defaults |= Notification.DEFAULT_SOUND;
			if (!soundFile.equals("")) { notification.sound = Uri.parse(soundFile); }
		}
		if (useVibrate) { notification.defaults |= Notification.DEFAULT_VIBRATE; }
		if (useLed) { 
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}

		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, title, message, contentIntent);
		notification.contentIntent = contentIntent;
		// The id is used and then incremented: the first notice gets 1000, the next 1001.
		mNotificationManager.notify(NOTICE_ID ++, notification);
	}
	/**
	 * These callbacks run on the WebSocket library's thread and act on the service's fields
	 * through the enclosing instance.
	 */
	class PushClient extends WebSocketClient {
		public PushClient(URI serverURI) {
			super(serverURI);
		}
		@Override
		public void onOpen(ServerHandshake handshakedata) {
			Log.i(TAG, "connected...");
			sendPushInfo(PUSH_ACTION_CONNECTED);
		}
		@Override
		public void onMessage(String message) {
			Log.i(TAG, "message..." + message);
			showNotice(message);
		}
		@Override
		public void onClose(int code, String reason, boolean remote) {
			Log.i(TAG, "closed...");
			sendPushInfo(PUSH_ACTION_CLOSED);
			// Closes the service's current client through pushwsc but leaves the reference set, so
			// the next state tick reconnects.
			closeConnect();
		}
		@Override
		public void onError(Exception ex) {
			// Closing on error leads to onClose, which broadcasts the closed action.
			close();
		}
		private void closeConnect() {
			try { pushwsc.close(); } catch (Exception e) { 
				e.printStackTrace();
			}
		}
    }
}
