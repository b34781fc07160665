/*
 * Touch-driven drawing surface: each finger-down starts a new Path and pairs it with a Paint that
 * captures the current pen colour and width. Later moves and the lift extend that path, and onDraw
 * replays every pair in order. The two lists stay index-aligned, so a stroke's style is fixed when
 * it starts and setPenStyle affects only new strokes. saveImage reuses onDraw on an offscreen
 * bitmap over white before writing a JPEG, and doClear empties both lists.
 */
package com.velvirel.exts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 手写板：触摸笔画画线，可清除，可保存为白底 JPEG。
 */
public class MafbHwbView extends View {
  /**
   * Parallel to paints: entry i of each list forms one stroke, so both lists must always be added
   * to and cleared together.
   */
  private final ArrayList<Path> paths = new ArrayList<Path>();
  private final ArrayList<Paint> paints = new ArrayList<Paint>();
  private int penColor = Color.BLACK;
  private float penWidth = 5;
  private Path currentPath = null;

  public MafbHwbView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * 设置笔的颜色（#rrggbb）和宽度，null 时为黑色、5 像素
   */
  public void setPenStyle(String color, String width) {
    // A null or unparsable argument leaves the current value unchanged, so it is black and 5 only
    // until a valid style has been set.
    if (color != null) {
      try {
        penColor = Color.parseColor(color);
      } catch (Exception e) {
      }
    }
    if (width != null) {
      try {
        penWidth = Float.parseFloat(width);
      } catch (Exception e) {
      }
    }
  }

  public void doClear() {
    paths.clear();
    paints.clear();
    // Dropping currentPath stops later MOVE events from extending a stroke that is no longer in
    // the lists.
    currentPath = null;
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        currentPath = new Path();
        currentPath.moveTo(event.getX(), event.getY());
        // A Paint is created per stroke so that earlier strokes keep their own colour and width
        // after the pen style changes.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(penColor);
        paint.setStrokeWidth(penWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paths.add(currentPath);
        paints.add(paint);
        break;
      case MotionEvent.ACTION_MOVE:
      // UP also adds its point, so the last segment ends where the finger lifted; any other action
      // only triggers a redraw.
      case MotionEvent.ACTION_UP:
        if (currentPath != null) {
          currentPath.lineTo(event.getX(), event.getY());
        }
        break;
    }
    invalidate();
    // Returning true claims the gesture, so MOVE and UP events keep arriving for this stroke.
    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    for (int i = 0; i < paths.size(); i++) {
      canvas.drawPath(paths.get(i), paints.get(i));
    }
  }

  /**
   * 把所画内容以白底 JPEG 写入 fileName
   */
  public void saveImage(String fileName) {
    // Width and height are clamped to at least 1 because a view that has not been laid out reports
    // 0, and createBitmap rejects a zero size.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // Without the white fill, undrawn pixels would be transparent, and JPEG cannot store
    // transparency.
    canvas.drawColor(Color.WHITE);
    onDraw(canvas);
    try {
      FileOutputStream out = new FileOutputStream(fileName);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      out.close();
    } catch (IOException e) {
      // A write failure is only logged; the caller gets no signal.
      e.printStackTrace();
    }
  }
}
