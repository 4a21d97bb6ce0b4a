/*
 * Canvas subclass that draws straight into the bitmap given to its constructor.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class BitmapCanvas extends Canvas {
  public BitmapCanvas(Bitmap bitmap) {
    super(bitmap);
  }
}
