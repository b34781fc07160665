/*
 * Static helpers for hashing, number parsing, telephony, network status, Base64, AES and hex
 * conversion, Unicode unescaping, colours, JSON and image files. Helpers that need a Context or a
 * handler take it from MavExtends.activity, so they depend on that field being set. Many helpers
 * catch failures and return a fallback instead of throwing: "" for md5 and AES, null for
 * identifiers when permission is denied, def for numbers, and black for colours. The shared hex
 * formatter emits uppercase, and md5 lowercases its result.
 */
package com.velvirel.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.velvirel.exts.MavExtends;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @类说明: 公共函数（静态方法），上下文取自 MavExtends.activity。
 *
 */
public class Functions {

	/**
	 * 
	 * @方法说明: MD5 摘要（UTF-8）
	 * @返回值: String 32 位小写十六进制
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The shared formatter emits uppercase, so the result is lowercased here to give the
			// 32-character lowercase form.
			return BytesToHex(digest.digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * 
	 * @方法说明: 字符串转整数，不是整数时返回 def
	 */
	public static int StringToInt(String s, int def) {
		try {
			// trim allows surrounding spaces, so " 42 " gives 42; null, "4.5" or an out-of-range
			// value returns def.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
	public static int StringToInt(String s) {
		return StringToInt(s, 0);
	}
	/**
	 * 
	 * @方法说明: 拨打电话（交给 BaseActivity.handler 的 case 1）
	 */
	public static void callTel(String number) {
		// Only posts a message, so the caller gets no result from the call itself.
		Message msg = new Message();
		msg.what = 1;
		msg.obj = number;
		MavExtends.activity.handler.sendMessage(msg);
	}
	/**
	 * 
	 * @方法说明: 发送短信，超过 70 字时分条发送
	 * @返回值: String "true" 或错误信息
	 */
	public static String sendSms(String number, String text) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// Texts of up to 70 characters go as one message; an 80-character text takes the
			// branch below, where divideMessage splits it into parts.
			if (text.length() <= 70) {
				smsManager.sendTextMessage(number, null, text, null, null);
			} else {
				smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(text), null, null);
			}
			return "true";
		} catch (Exception e) {
			// Any failure, including a null text, returns the exception's message instead of
			// "true", and that message may itself be null.
			return e.getMessage();
		}
	}
	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) MavExtends.activity.getSystemService(Context.TELEPHONY_SERVICE);
	}
	/**
	 * 
	 * @方法说明: 设备ID（IMEI），无权限时返回 null
	 */
	public static String getDeviceId() {
		// Missing permission throws SecurityException, which becomes null; other exceptions still
		// propagate.
		try {
			return getTelephonyManager().getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}
	public static String getPhoneNumber1() {
		try {
			return getTelephonyManager().getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}
	public static String getSubscriberId() {
		try {
			return getTelephonyManager().getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}
	public static String getAndroidId() {
		return Settings.Secure.getString(MavExtends.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	/**
	 * 
	 * @方法说明: 生成新的随机设备ID
	 */
	public static String genDeviceId() {
		// Removing the dashes leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) MavExtends.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
	public static boolean getNetworkAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		// No active network gives null and so false; available and connected are separate checks
		// on the same info.
		return info != null && info.isAvailable();
	}
	public static boolean getNetworkConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	/**
	 * 
	 * @方法说明: 网络类型，如 WIFI、MOBILE；无网络时返回 ""
	 */
	public static String getNetworkType() {
		NetworkInfo info = getActiveNetworkInfo();
		return (info == null) ? "" : info.getTypeName();
	}
	public static String Base64Encode(String s) {
		// NO_WRAP keeps the output on one line with no trailing newline.
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
	public static String Base64Decode(String s) {
		return new String(Base64.decode(s, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}
	private static SecretKeySpec AesKey(String key, int bit) {
		// Arrays.copyOf pads with zero bytes or truncates to bit/8 bytes: for bit 128, a 5-byte
		// key becomes 16 bytes with 11 zeros. A bit value other than 128, 192 or 256 gives an
		// invalid AES key, and both callers then return "".
		return new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), bit / 8), "AES");
	}
	/**
	 * 
	 * @方法说明: AES/ECB/PKCS5Padding 加密，密钥按 bit/8 字节补零或截断
	 * @返回值: String 十六进制密文，失败时为 ""
	 */
	public static String AesEncryptToHex(String text, String key, int bit) {
		try {
			// With PKCS5 padding the output is always a whole number of 16-byte blocks, so a
			// 5-byte text encrypts to 16 bytes, or 32 hex characters.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, AesKey(key, bit));
			return BytesToHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * 
	 * @方法说明: AES 解密十六进制密文，密钥错误或密文无效时返回 ""
	 */
	public static String AesDecryptFromHex(String hex, String key, int bit) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, AesKey(key, bit));
			// HexStringToBytes accepts either letter case, so lowercase hex also decrypts.
			return new String(cipher.doFinal(HexStringToBytes(hex)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * 
	 * @方法说明: 把 \\uXXXX 转义还原为字符
	 */
	public static String ascii2utf8(String s) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
				try {
					out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			// A failed escape copies only the backslash here, and the 'u' is then handled on the
			// next pass.
			out.append(s.charAt(i++));
		}
		return out.toString();
	}
	/**
	 * 
	 * @方法说明: "#rrggbb" 或 "#aarrggbb" 转颜色值，无效时为黑色
	 */
	public static int HtmlColorToColor(String s) {
		try {
			return Color.parseColor(s);
		} catch (Exception e) {
			return Color.BLACK;
		}
	}
	public static JSONObject parseJSONObject(String s) throws JSONException {
		// Null or blank input gives an empty object rather than a parse error; other invalid text
		// still throws JSONException.
		if (s == null || s.trim().equals("")) {
			return new JSONObject();
		}
		return new JSONObject(s);
	}
	private static String BytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking keeps negative bytes to two digits, so -1 becomes "FF".
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}
	public static String NfcBytesToHexString(byte[] bytes) {
		return BytesToHex(bytes);
	}
	public static byte[] HexStringToBytes(String hex) {
		// An odd-length string drops its last digit, and a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
	/**
	 * 
	 * @方法说明: 删除目录下以 prefix 开头的文件
	 */
	public static void deleteFiles(String folder, String prefix) {
		// listFiles returns null when the folder is missing or is not a directory, which ends the
		// call quietly.
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only files directly in the folder are matched; subdirectories are skipped and the
			// result of delete is ignored.
			if (file.isFile() && file.getName().startsWith(prefix)) {
				file.delete();
			}
		}
	}
	private static void writeJpeg(Bitmap bitmap, String dst) throws IOException {
		// decodeFile returns null for a missing or unreadable image, and that is reported here as
		// an IOException.
		if (bitmap == null) {
			throw new IOException("无法读取图片");
		}
		FileOutputStream out = new FileOutputStream(dst);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}
	/**
	 * 
	 * @方法说明: 按 inSampleSize 缩小图片并存为 JPEG
	 */
	public static void ImageScale(String src, String dst, int scale) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder rounds inSampleSize down to a power of two, so 3 decodes at half size and 4
		// at a quarter.
		options.inSampleSize = scale;
		writeJpeg(BitmapFactory.decodeFile(src, options), dst);
	}
	/**
	 * 
	 * @方法说明: 缩放图片到指定宽度（height 为 0 时按比例）并存为 JPEG
	 */
	public static void ImageScale(String src, String dst, int width, int height) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(src);
		if (bitmap == null) {
			throw new IOException("无法读取图片");
		}
		if (height == 0) {
			// Multiplying before dividing keeps the aspect in integer math: a 1200×800 image at
			// width 300 gives 800*300/1200 = 200, and never less than 1.
			height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		}
		writeJpeg(Bitmap.createScaledBitmap(bitmap, width, height, true), dst);
	}
}
