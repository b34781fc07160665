/*
 * Robolectric tests for MainActivity's hardware commands: Bluetooth, serial ports, NFC, location,
 * a vendor scan service and QR codes. Each test arms the matching shadow service and issues
 * commands through AppRule. It then waits on the javascript: URLs the app loads back into the web
 * view, because some answers arrive after background work.
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	private AppRule app;

	@Before
	public void start() {
		app = AppRule.start();
	}

	/**
	 * Fails with the awaited prefix as its message when AppRule.waitFor gives up after its 200
	 * rounds.
	 */
	private void waitFor(String url) throws Exception {
		assertNotNull(url, app.waitFor(url));
	}

	@Test
	public void bluetoothConnectWriteReceiveClose() throws Exception {
		// Writing before any connection exists returns false.
		assertFalse(app.activity.BlueToothWrite("[1]"));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("Printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
		// The test answers the connect command's device choice by selecting menu item 0 of group
		// 1, then expects both status 2 and status 3 to be loaded.
		app.command("bluetooth/connect", "{\"title\":\"选择设备\"}");
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(1);
		app.activity.onMenuItemSelected(0, item);
		waitFor("javascript:BluetoothDevice.onStatus(3);");
		assertTrue(app.loaded.contains("javascript:BluetoothDevice.onStatus(2);"));

		// The socket is reached by reflection through bluetoothService.connectedThread, so the
		// test can read its shadow output stream and feed its input stream directly.
		BluetoothService service = ReflectionHelpers.getField(app.activity, "bluetoothService");
		BluetoothSocket socket = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "connectedThread"), "socket");
		app.command("bluetooth/write", "[1,2,255]");
		// A JSON byte array goes out as raw bytes, and plain text goes out as the two bytes 0xBA
		// 0xC3 for 好, making five bytes in all.
		app.command("bluetooth/write", "好");
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[5];
		// read may return fewer bytes than asked for, so the loop accumulates until all five are
		// in.
		for (int n = 0; n < 5; ) {
			n += sent.read(bytes, n, 5 - n);
		}
		assertArrayEquals(new byte[] {1, 2, (byte) 255, (byte) 0xBA, (byte) 0xC3}, bytes);
		shadowOf(socket).getInputStreamFeeder().write(new byte[] {0x41, (byte) 0xBA, (byte) 0xC3, (byte) 0xFF});
		shadowOf(socket).getInputStreamFeeder().flush();
		String received = app.waitFor("javascript:application.onBluetoothReceive(");
		// The receive callback carries the decoded text starting "A好", and it ends with every
		// received byte in lowercase hex, 0xFF included.
		assertTrue(received, received.startsWith("javascript:application.onBluetoothReceive(\"A好") && received.endsWith(",[0x41,0xba,0xc3,0xff]);"));
		app.command("bluetooth/close", "");
		waitFor("javascript:BluetoothDevice.onStatus(0);");
	}

	@Test
	public void serialPortCreateOpenReceiveSendClose() throws Exception {
		// The serialport.dir property points the app at a temporary folder, where the file ttyS3
		// already holds "AB" to be read as COM3.
		File folder = Files.createTempDirectory("tty").toFile();
		System.setProperty("serialport.dir", folder.getPath());
		FileOutputStream device = new FileOutputStream(new File(folder, "ttyS3"));
		device.write("AB".getBytes());
		device.close();
		// The port is created as com3 and opened as COM3, and both succeed; a second open also
		// answers "true".
		assertEquals("true", app.command("serialPort/create/com3", "{\"speed\":9600,\"bits\":8,\"stopBits\":1}"));
		assertEquals("true", app.command("serialPort/open/COM3", ""));
		assertEquals("true", app.command("serialPort/open/COM3", ""));
		// Advances the main looper's clock by 100 ms before waiting for the callback that carries
		// the two bytes read from the file.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		waitFor("javascript:application.serialPortReceive(\"COM3\",\"AB\",[0x41,0x42]);");
		app.command("serialPort/send/COM3", "[67,68]");
		app.command("serialPort/close/COM3", "");
		// Sending [67,68] appends "CD" to the file, so after close it reads "ABCD".
		assertEquals("ABCD", new String(Files.readAllBytes(new File(folder, "ttyS3").toPath())));
		assertEquals("true", app.command("serialPort/create/COM4", "{\"speed\":9600,\"bits\":8,\"stopBits\":1}"));
		// COM4 can be created but not opened, because no ttyS4 file exists; the name TTY is
		// refused already at creation.
		assertEquals("false", app.command("serialPort/open/COM4", ""));
		assertEquals("false", app.command("serialPort/create/TTY", "{\"speed\":9600,\"bits\":8,\"stopBits\":1}"));
	}

	@Test
	public void nfcStartTagAndCardErrors() throws Exception {
		// With NFC hardware and feature declared, nfc/start answers "false" while the adapter is
		// disabled. Once the adapter is enabled it answers "true" and makes MainActivity the
		// adapter's enabled activity.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.activity.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app.activity);
		shadowOf(adapter).setEnabled(false);
		assertEquals("false", app.command("nfc/start", ""));
		shadowOf(adapter).setEnabled(true);
		assertEquals("true", app.command("nfc/start", ""));
		assertSame(app.activity, shadowOf(adapter).getEnabledActivity());

		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] {4, 0});
		// The mock tag carries NFC-A and MIFARE Classic; its id bytes 01 AB 20 7F are expected
		// back as the uppercase hex tagId "01AB207F".
		Tag tag = Tag.createMockTag(new byte[] {0x01, (byte) 0xAB, 0x20, 0x7F},
				new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC}, new Bundle[] {nfcA, new Bundle()}, 0);
		app.activity.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		app.controller.pause().resume();
		String touch = app.waitFor("javascript:NfcDevice.onTouch(");
		// The JSON argument is cut from just after the first '(' up to the closing ");", so
		// "javascript:NfcDevice.onTouch({...});" leaves "{...}".
		JSONObject info = new JSONObject(touch.substring(touch.indexOf('(') + 1, touch.length() - 2));
		assertEquals("01AB207F", info.getString("tagId"));
		assertEquals("TYPE_CLASSIC", info.getString("tagType"));
		assertEquals(16, info.getInt("sectorCount"));
		assertEquals("true", app.command("nfc/mifareOpen", ""));
		// Reading sector 1 with an empty key A yields a JSON error. Writing NDEF text to this tag
		// yields the error "Tag不支持NDEF".
		assertTrue(new JSONObject(app.command("nfc/mifareReadBlock", "{\"sectorIndex\":1,\"keyA\":\"\"}")).has("error"));
		assertEquals("Tag不支持NDEF", new JSONObject(app.command("nfc/writeNdefText", "hi")).getString("error"));
		app.command("nfc/mifareClose", "");
		app.command("nfc/stop", "");
		assertNotNull(shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void locationFromTheNetworkOrGps() throws Exception {
		String config = "{\"accessKey\":\"k\",\"openGps\":%s,\"coorType\":\"bd09ll\",\"prodName\":\"p\",\"scanSpan\":0,\"poiEnable\":false}";
		// With no last known location set, the first start loads no location callback.
		app.command("location/start", String.format(config, "false"));
		app.idle();
		assertFalse(app.loaded.get(app.loaded.size() - 1).contains("onLocationCallback"));
		LocationManager manager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		// Both providers then report the same point. Without GPS the callback carries locType 161;
		// with openGps true it carries locType 61 and a mapInfo status of -1.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		app.command("location/start", String.format(config, "false"));
		String url = app.waitFor("javascript:application.onLocationCallback(");
		JSONObject location = new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 2)).getJSONObject("location");
		assertEquals(161, location.getInt("locType"));
		assertEquals(31.23, location.getDouble("latitude"), 1e-9);
		// Clearing the log lets waitFor find the GPS callback instead of the earlier network one.
		app.loaded.clear();
		app.command("location/start", String.format(config, "true"));
		url = app.waitFor("javascript:application.onLocationCallback(");
		JSONObject gps = new JSONObject(url.substring(url.indexOf('(') + 1, url.length() - 2));
		assertEquals(61, gps.getJSONObject("location").getInt("locType"));
		assertEquals(-1, gps.getJSONObject("mapInfo").getInt("status"));
		app.command("location/stop", "");
	}

	@Test
	public void scannerServiceOfC5000() throws Exception {
		// Until the scan service is listed as running, the command answers with the error
		// "未检测到扫描服务".
		assertEquals("未检测到扫描服务", new JSONObject(app.command("scan_c5000", "{}")).getString("error"));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName("com.android.scanservice", "com.android.scanservice.ScanService");
		ActivityManager manager = (ActivityManager) app.activity.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setServices(Collections.singletonList(running));
		// Once the service is running, scandevice "on" succeeds and is sent as the broadcast
		// com.android.scanservice.scan.on.
		assertTrue(new JSONObject(app.command("scan_c5000", "{\"scandevice\":\"on\"}")).getBoolean("success"));
		assertEquals("com.android.scanservice.scan.on", shadowOf(app.activity.getApplication()).getBroadcastIntents().get(0).getAction());
		// A scan result arrives as a com.android.scancontext broadcast, whose Scan_context and
		// Scan_type extras become the data and type of the page callback.
		app.activity.sendBroadcast(new Intent("com.android.scancontext").putExtra("Scan_context", "6901234567892").putExtra("Scan_type", "EAN13"));
		waitFor("javascript:application.onDeviceScanCallback({\"data\":\"6901234567892\",\"type\":\"EAN13\"});");
	}

	@Test
	public void qrCodeRoundTripAndAnImageWithout() throws Exception {
		// createQRCode answers with the file path plus a "?t=" suffix, so the path is cut at that
		// suffix before it is compared and scanned.
		String image = app.command("createQRCode", "{\"barText\":\"https://example.org/?q=二维码\",\"barImage\":\"code.jpg\"}");
		String path = image.substring(0, image.indexOf("?t="));
		assertEquals(app.activity.getStorePath() + "/images/code.jpg", path);
		// An empty barImage falls back to images/qrcode.jpg under the store path.
		assertTrue(app.command("createQRCode", "{\"barText\":\"x\",\"barImage\":\"\"}").startsWith(app.activity.getStorePath() + "/images/qrcode.jpg?t="));
		app.command("scanBarCodeFromImage", path);
		waitFor("javascript:application.scanBarCodeResult();");
		assertEquals("https://example.org/?q=二维码", app.command("getData/BarCode/false", ""));
		app.loaded.clear();
		File blank = new File(app.activity.getStorePath(), "blank.jpg");
		FileOutputStream out = new FileOutputStream(blank);
		// A blank 90x90 JPEG holds no code; the scan still calls back but leaves the BarCode value
		// empty.
		android.graphics.Bitmap.createBitmap(90, 90, android.graphics.Bitmap.Config.RGB_565).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		app.command("scanBarCodeFromImage", blank.getPath());
		waitFor("javascript:application.scanBarCodeResult();");
		assertEquals("", app.command("getData/BarCode/false", ""));
	}
}
