/*
 * Holds one GIF frame, as a bitmap or an image name, with its delay and a link to the next frame.
 */
package com.velvirel.exts;

import android.graphics.Bitmap;

public class MafbGifFrame {
  public Bitmap image;

  public String imageName = null;

  public MafbGifFrame nextFrame = null;

  public int delay;

  public MafbGifFrame(Bitmap im, int del) {
    image = im;
    delay = del;
  }

  public MafbGifFrame(String im, int del) {
    imageName = im;
    delay = del;
  }
}
