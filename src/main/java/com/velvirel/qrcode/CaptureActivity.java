/*
 * Camera scanner that opens the camera in onResume and releases it in onPause; the preview starts
 * once both the camera and the surface exist, whichever arrives second. Each preview frame goes to
 * the zxing reader, limited by the barcodeType hints. The first successful decode sets a flag so
 * later frames are ignored, returns the text under result code R.id.return_scan_result and
 * finishes. Frames that fail to decode throw and are skipped.
 */
package com.velvirel.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.velvirel.mobile.R;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * 
 * @类说明: 扫描条码：相机预览，逐帧识别，识别成功后返回 BarCode。
 * 附加参数 flashlight 为 1 时打开闪光灯；barcodeType 为 1 时只识别二维码，为 2 时只识别一维码，其他为全部格式。
 *
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera = null;
	private SurfaceHolder surfaceHolder = null;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Set after the first success, so frames still delivered before finish() takes effect are
	 * ignored.
	 */
	private boolean decoded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		surfaceView.getHolder().addCallback(this);

		// With no POSSIBLE_FORMATS hint, the reader tries every format it supports.
		HashMap<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		int barcodeType = getIntent().getIntExtra("barcodeType", 0);
		if (barcodeType == 1) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		} else if (barcodeType == 2) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
					BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
					BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		}
		// Tells the reader to decode byte content as UTF-8.
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		reader.setHints(hints);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If open fails, the exception is only logged and camera stays null, so onPause and
			// surfaceCreated skip it.
			camera = Camera.open();
			if (getIntent().getIntExtra("flashlight", 0) == 1) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(parameters);
			}
			camera.setPreviewCallback(this);
			// If the surface is not ready yet, surfaceCreated starts the preview later.
			if (surfaceHolder != null) {
				startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed before release so that no frame is delivered for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		// Mirror of onResume: whichever of camera and surface arrives last starts the preview.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	/* 预览帧（NV21）识别，亮度取 Y 平面 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (decoded || data == null) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The crop rectangle (0, 0, width, height) covers the whole frame, and false leaves it
			// unmirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			decoded = true;
			Intent intent = new Intent();
			intent.putExtra("BarCode", result.getText());
			// A layout id is used as the result code, so the caller must match on
			// R.id.return_scan_result rather than RESULT_OK.
			setResult(R.id.return_scan_result, intent);
			finish();
		} catch (Exception e) {
			// 本帧未识别到条码，继续下一帧
		} finally {
			// reset clears the state that decodeWithState keeps, after every frame whether or not
			// it decoded.
			reader.reset();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
