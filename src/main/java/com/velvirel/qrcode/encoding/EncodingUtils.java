/*
 * Encodes text as a QR code at the requested size, with high error correction and a two-module
 * quiet zone. It paints each matrix cell black or white into an ARGB bitmap and, when a logo is
 * given, draws the logo over the centre; any exception yields null.
 */
package com.velvirel.qrcode.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;

/**
 * 
 * @类说明: 生成二维码图片
 *
 */
public class EncodingUtils {
	/**
	 * 
	 * @方法说明: 生成二维码
	 * @参数: text 内容
	 * @参数: width 宽
	 * @参数: height 高
	 * @参数: logo 中间的图标，null 时不加
	 * @返回值: Bitmap，失败时为 null
	 */
	public static Bitmap createQRCode(String text, int width, int height, Bitmap logo) {
		try {
			HashMap<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// Level H keeps the most redundancy of the ZXing levels, which matters because the
			// centred logo hides the modules beneath it.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			hints.put(EncodeHintType.MARGIN, 2);
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Index y*width+x is row-major, matching the stride of width that setPixels
					// below reads with.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			if (logo != null) {
				// 图标占二维码的五分之一，居中
				int logoWidth = width / 5, logoHeight = height / 5;
				// For a 300x300 code the logo is 60x60, and its rect runs from 120 to 180 on both
				// axes.
				int left = (width - logoWidth) / 2, top = (height - logoHeight) / 2;
				new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight), null);
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
