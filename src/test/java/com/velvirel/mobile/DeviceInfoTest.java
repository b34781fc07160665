/*
 * Robolectric tests that drive MainActivity's device-information commands through the prompt
 * bridge of AppRule. Each test first seeds the shadowed telephony, settings, connectivity,
 * contacts or package services, then checks the strings the commands return.
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	private AppRule app;

	@Before
	public void start() {
		app = AppRule.start();
	}

	/**
	 * Each id command echoes the value set on the shadow telephony manager. Once the phone-state
	 * permission is withdrawn, getDeviceId comes back null, which AppRule.prompt gives when the
	 * prompt was not confirmed with a value.
	 */
	@Test
	public void phoneIds() {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		phone.setLine1Number("13800000000");
		phone.setSubscriberId("460001234567890");
		assertEquals("356938035643809", app.command("getDeviceId", ""));
		assertEquals("13800000000", app.command("getPhoneNumber1", ""));
		assertEquals("460001234567890", app.command("getSubscriberId", ""));
		phone.setReadPhoneStatePermission(false);
		assertNull(app.command("getDeviceId", ""));
	}

	@Test
	public void androidIdOrTheKeptId() {
		Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", app.command("getDeviceIdA", ""));
		// An empty ANDROID_ID makes getDeviceIdA fall back to the id kept in app data under
		// _sys_deviceId.
		Settings.Secure.putString(app.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		assertEquals(app.activity.dbManager.readAppData("_sys_deviceId"), app.command("getDeviceIdA", ""));
	}

	@Test
	public void network() {
		ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED));
		assertEquals("true", app.command("getNetworkAvailable", ""));
		assertEquals("true", app.command("getNetworkConnected", ""));
		assertEquals("WIFI", app.command("getNetworkType", ""));
		// A mobile network that is still connecting gives "false" for getNetworkConnected, while
		// getNetworkType still reports its name.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.CONNECTING));
		assertEquals("false", app.command("getNetworkConnected", ""));
		assertEquals("MOBILE", app.command("getNetworkType", ""));
		// With no active network, availability is "false" and the type is the empty string, not
		// null.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("false", app.command("getNetworkAvailable", ""));
		assertEquals("", app.command("getNetworkType", ""));
	}

	/**
	 * ShadowNetworkInfo.newInstance takes no type name, so the name the test expects back from
	 * getNetworkType is written into the mTypeName field by reflection.
	 */
	private static NetworkInfo network(int type, String name, NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	@Test
	public void contactsAndInstalledApps() {
		// No contacts provider is registered yet, so the command answers with an empty JSON array.
		assertEquals("[]", app.command("getContacts", ""));
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		// The one contact served by Contacts comes back with its two numbers joined by a comma, in
		// the order the cursor returned them.
		assertEquals("[{\"id\":\"7\",\"name\":\"Li Lei\",\"phones\":\"10086,10010\"}]", app.command("getContacts", ""));
		assertEquals("false", app.command("isInstalledApk/com.example.tool", ""));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.tool";
		shadowOf(app.activity.getPackageManager()).installPackage(info);
		assertEquals("true", app.command("isInstalledApk/com.example.tool", ""));
	}

	/** A contacts provider with one contact of two numbers. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Queries whose path starts with /data/phones expect the contact id as the first selection
		 * argument and return numbers only for id 7. Every other URI gets the single contact row
		 * with columns _id and display_name.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPath().startsWith("/data/phones")) {
				MatrixCursor phones = new MatrixCursor(new String[] {"data1"});
				if ("7".equals(args[0])) {
					phones.addRow(new Object[] {"10086"});
					phones.addRow(new Object[] {"10010"});
				}
				return phones;
			}
			MatrixCursor contacts = new MatrixCursor(new String[] {"_id", "display_name"});
			contacts.addRow(new Object[] {"7", "Li Lei"});
			return contacts;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
