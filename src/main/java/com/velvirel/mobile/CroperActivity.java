/*
 * Shows a decoded image file in CropView with a movable crop frame whose aspect ratio matches the
 * requested output size, and on confirm writes the framed region, scaled to that size, as a JPEG.
 * The frame is kept in bitmap pixel coordinates, and the view converts touch deltas from screen
 * pixels using the same scale that onDraw applies. The activity returns RESULT_OK with the output
 * path on success, and RESULT_CANCELED when the image cannot be decoded or back is pressed.
 */
package com.velvirel.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.FileOutputStream;

/**
 * 
 * @类说明: 图片裁剪：显示 url 指定的图片和宽高比为 width:height 的裁剪框（拖动移动），
 * 确定后把框内部分缩放为 width × height，以 JPEG 写入 cropImagePath，并以 photoTempPath 返回该路径。
 *
 */
public class CroperActivity extends Activity {
	private CropView cropView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_croper);
		final int width = getIntent().getIntExtra("width", 150);
		final int height = getIntent().getIntExtra("height", 150);
		final String cropImagePath = getIntent().getStringExtra("cropImagePath");
		cropView = (CropView) findViewById(R.id.croper_view);
		Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("url"));
		// A missing or undecodable file ends the activity before the view gets an image.
		if (bitmap == null) {
			Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		cropView.setImage(bitmap, width, height);

		Button croper_ok = (Button) findViewById(R.id.croper_ok);
		croper_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					FileOutputStream out = new FileOutputStream(cropImagePath);
					cropView.crop(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					Intent intent = new Intent();
					intent.putExtra("photoTempPath", cropImagePath);
					setResult(RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					// On a write failure the activity stays open and shows a toast, so the user
					// can try again.
					Toast.makeText(CroperActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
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

	/**
	 * 显示图片与裁剪框；裁剪框以图片像素为单位保存，居中，尽量大。
	 */
	public static class CropView extends View {
		/**
		 * Null until setImage is called; onDraw and onTouchEvent do nothing before then.
		 */
		private Bitmap bitmap = null;
		/**
		 * Kept in bitmap pixels rather than view pixels, so crop() can use it directly.
		 */
		private final RectF frame = new RectF();
		private final Paint framePaint = new Paint();
		/**
		 * Previous touch position in view pixels, updated on every event so each MOVE uses the
		 * delta since the last event.
		 */
		private float lastX, lastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(4);
			framePaint.setColor(Color.YELLOW);
		}

		void setImage(Bitmap bitmap, int width, int height) {
			this.bitmap = bitmap;
			// The smaller ratio makes the frame as large as fits: for a 1000×600 image and 150×150
			// output, scale = min(6.67, 4) = 4, giving a 600×600 frame at left 200, top 0.
			float scale = Math.min((float) bitmap.getWidth() / width, (float) bitmap.getHeight() / height);
			float w = width * scale, h = height * scale;
			float left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
			frame.set(left, top, left + w, top + h);
			invalidate();
		}

		Bitmap crop(int width, int height) {
			// Rounding can push the frame a pixel past the edge, so width and height are clamped
			// to what remains of the bitmap and to at least 1.
			Bitmap part = Bitmap.createBitmap(bitmap, Math.round(frame.left), Math.round(frame.top),
					Math.max(1, Math.min(Math.round(frame.width()), bitmap.getWidth() - Math.round(frame.left))),
					Math.max(1, Math.min(Math.round(frame.height()), bitmap.getHeight() - Math.round(frame.top))));
			// The region is stretched to width×height; its aspect already matches because the
			// frame was built from the same ratio.
			return Bitmap.createScaledBitmap(part, width, height, true);
		}

		/* 图片适应视图的缩放比例 */
		private float scale() {
			// Before layout the view has zero size, so 1 is returned instead of a zero scale.
			if (getWidth() == 0 || getHeight() == 0) {
				return 1;
			}
			// Fits the whole bitmap inside the view: a 1000-pixel-wide image in a 500-pixel-wide
			// view gets 0.5 if the height allows it.
			return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null) {
				return;
			}
			float scale = scale();
			canvas.save();
			// Scaling the canvas draws the bitmap and the frame in bitmap coordinates together, so
			// the frame lines up with the image.
			canvas.scale(scale, scale);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.drawRect(frame, framePaint);
			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (bitmap == null) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float scale = scale();
				// Screen deltas are divided by scale to become bitmap pixels: at scale 0.5, a
				// 10-pixel drag moves the frame 20.
				float dx = (event.getX() - lastX) / scale, dy = (event.getY() - lastY) / scale;
				// Clamping keeps the frame inside the bitmap; the frame is only ever offset, never
				// resized.
				dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
				dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
				frame.offset(dx, dy);
				invalidate();
			}
			// Also recorded on DOWN, so the first MOVE measures from where the finger landed.
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
	}
}
