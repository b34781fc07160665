/*
 * Reads an image file, turns its ARGB pixels into a luminance source, binarizes it and asks
 * ZXing's multi-format reader for the barcode text; an unreadable file and a failed decode both
 * come back as the empty string.
 */
package com.velvirel.qrcode.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashMap;

/**
 * 
 * @类说明: 从图片文件中识别条码
 *
 */
public class DecodeImage {
	/**
	 * 
	 * @方法说明: 识别图片中的条码
	 * @参数: path 图片路径
	 * @返回值: String 条码内容，未识别时为 ""
	 */
	public String scanningImage(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// BitmapFactory gives null for a missing or undecodable file, so the method returns before
		// any pixel buffer is allocated.
		if (bitmap == null) {
			return "";
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		HashMap<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			return new MultiFormatReader().decode(binaryBitmap, hints).getText();
		} catch (Exception e) {
			return "";
		}
	}
}
