/*
 * Picasso transformation that keeps the top height rows of an image at full width and drops the
 * rows below them.
 */
package de.lorbevex.ekz.onleihe.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

public class CropBottomTransformation implements Transformation {
  private int height;

  public CropBottomTransformation(int height) {
    this.height = height;
  }

  @Override
  public Bitmap transform(Bitmap source) {
    Rect sourceCutoutRect = new Rect(0, 0, source.getWidth(), height);
    Rect destRect = new Rect(0, 0, source.getWidth(), height);
    Bitmap target = Bitmap.createBitmap(source.getWidth(), height, Bitmap.Config.ARGB_8888);
    new Canvas(target).drawBitmap(source, sourceCutoutRect, destRect, null);
    // Picasso expects the source bitmap to be recycled when a transformation returns a new bitmap.
    source.recycle();
    return target;
  }

  @Override
  public String key() {
    // Because the key includes height, Picasso caches each crop height separately.
    return "CropBottomTransformation(height=" + height + ")";
  }
}
