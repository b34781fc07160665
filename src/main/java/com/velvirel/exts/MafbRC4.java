/*
 * A single private routine both encrypts and decrypts. Its key schedule fills a 256-entry
 * permutation from the UTF-8 key bytes, and each data byte is then XORed with the next keystream
 * byte. encry_RC4_string applies it to UTF-8 text and renders the result as lowercase two-digit
 * hex. decry_RC4 parses that hex back to bytes, applies the same routine and decodes the result as
 * UTF-8.
 */
package com.velvirel.exts;

import java.nio.charset.StandardCharsets;

/**
 * RC4 加密/解密，密文以十六进制字符串表示。
 */
public class MafbRC4 {

  /**
   * RC4 加密
   *
   * @param text 明文（UTF-8）
   * @param key  密钥
   * @return 十六进制密文
   */
  public static String encry_RC4_string(String text, String key) {
    byte[] data = RC4(text.getBytes(StandardCharsets.UTF_8), key);
    StringBuilder hex = new StringBuilder();
    for (byte b : data) {
      // Masking with 0xFF keeps negative bytes to two digits, so byte -1 prints "ff".
      hex.append(String.format("%02x", b & 0xFF));
    }
    return hex.toString();
  }

  /**
   * RC4 解密
   *
   * @param hex 十六进制密文
   * @param key 密钥
   * @return 明文
   */
  public static String decry_RC4(String hex, String key) {
    // The length is halved, so a trailing odd hex digit is ignored.
    byte[] data = new byte[hex.length() / 2];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
    }
    return new String(RC4(data, key), StandardCharsets.UTF_8);
  }

  private static byte[] RC4(byte[] data, String key) {
    byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
    int[] state = new int[256];
    for (int i = 0; i < 256; i++) {
      state[i] = i;
    }
    int j = 0;
    for (int i = 0; i < 256; i++) {
      // Key bytes repeat cyclically: with a 3-byte key, state index 3 uses key byte 0 again.
      j = (j + state[i] + (keyBytes[i % keyBytes.length] & 0xFF)) & 0xFF;
      int t = state[i];
      state[i] = state[j];
      state[j] = t;
    }
    byte[] out = new byte[data.length];
    int x = 0;
    j = 0;
    for (int k = 0; k < data.length; k++) {
      x = (x + 1) & 0xFF;
      j = (j + state[x]) & 0xFF;
      int t = state[x];
      state[x] = state[j];
      state[j] = t;
      out[k] = (byte) (data[k] ^ state[(state[x] + state[j]) & 0xFF]);
    }
    return out;
  }
}
