/*
 * Checks value commands sent through AppRule: platform facts, MD5, base64, unicode-escape
 * decoding, RC4 and AES round trips and cached data. It also calls the static conversion helpers
 * of Functions directly.
 */
package com.velvirel.mobile;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.velvirel.exts.MafbRC4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {
	private AppRule app;

	@Before
	public void start() {
		app = AppRule.start();
	}

	@Test
	public void platformAndCore() {
		assertEquals("android", app.command("platform", ""));
		assertEquals("false", app.command("isVirtualDevice", ""));
		assertEquals("Sys", app.command("getWebViewCore", ""));
	}

	@Test
	public void digestsAndCodings() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", app.command("md5", "abc"));
		// Base64 works on UTF-8 bytes: 3 for each Chinese character plus 3 for " ab" makes 9
		// bytes, which is 12 characters with no padding.
		assertEquals("5L2g5aW9IGFi", app.command("base64/encode", "你好 ab"));
		assertEquals("你好 ab", app.command("base64/decode", "5L2g5aW9IGFi"));
		assertEquals("中a", app.command("ascii2utf8", "\\u4e2da"));
		// An escape with too few hex digits is left as written.
		assertEquals("\\u12", app.command("ascii2utf8", "\\u12"));
	}

	@Test
	public void rc4RoundTrip() {
		String hex = app.command("rc4/encry/Key", "Plaintext");
		// RC4 output is lowercase hex, two digits per byte: 9 plaintext bytes give 18 digits.
		assertEquals("bbf316e8d940af0ad3", hex);
		assertEquals("Plaintext", app.command("rc4/decry/Key", hex));
		assertNotEquals("Plaintext", MafbRC4.decry_RC4(hex, "Other"));
	}

	@Test
	public void aesRoundTripAndWrongKey() {
		String hex = app.command("aes_128/encrypt_128/secret", "数据 data");
		// The text is 11 UTF-8 bytes and fills one 16-byte block, which is 32 uppercase hex
		// digits.
		assertTrue(hex.matches("[0-9A-F]{32}"));
		assertEquals("数据 data", app.command("aes_128/decrypt_128/secret", hex));
		// Decrypting with the wrong key answers an empty string instead of throwing.
		assertEquals("", app.command("aes_128/decrypt_128/wrong", hex));
		// the key is cut or zero-padded to 16 bytes
		assertEquals(hex, app.command("aes_128/encrypt_128/secret\0\0\0", "数据 data"));
	}

	@Test
	public void cachedData() {
		assertEquals("false", app.command("hasData/k", ""));
		app.command("saveData/k", "v1");
		assertEquals("true", app.command("hasData/k", ""));
		// With "false" getData only reads; with "true" it also removes the entry, so hasData turns
		// false.
		assertEquals("v1", app.command("getData/k/false", ""));
		assertEquals("v1", app.command("getData/k/true", ""));
		assertEquals("false", app.command("hasData/k", ""));
		assertNull(app.command("getData/k/false", ""));
	}

	@Test
	public void conversionRules() throws Exception {
		// A leading space still parses, while trailing letters give 0. A null input returns the
		// given default.
		assertEquals(12, Functions.StringToInt(" 12"));
		assertEquals(0, Functions.StringToInt("12a"));
		assertEquals(7, Functions.StringToInt(null, 7));
		assertEquals(Color.rgb(0x12, 0x34, 0x56), Functions.HtmlColorToColor("#123456"));
		// Eight digits read as AARRGGBB, and six digits give an opaque color.
		assertEquals(0x80FF0000, Functions.HtmlColorToColor("#80ff0000"));
		assertEquals(Color.BLACK, Functions.HtmlColorToColor(null));
		// Null or unparsable input falls back to black.
		assertEquals(Color.BLACK, Functions.HtmlColorToColor("red!"));
		assertEquals("00FF7F80", Functions.NfcBytesToHexString(Functions.HexStringToBytes("00ff7f80")));
		// A blank string parses to an empty object instead of failing.
		assertEquals(0, Functions.parseJSONObject(" ").length());
	}
}
