/*
 * Scales a bitmap down, keeping its aspect ratio, until it fits within a maximum width and height;
 * a bitmap already inside both limits is returned unchanged.
 */
package net.talnerix.androidcommon;

import android.graphics.Bitmap;

import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.SimpleResource;

public class BitmapSizeClamper extends SimpleResource<Bitmap, Bitmap> {
  private final int maxWidth;
  private final int maxHeight;

  public BitmapSizeClamper(int maxWidth, int maxHeight) {
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
  }

  @Override
  protected Bitmap get(Bitmap original, RequestData requestData)
      throws ReceiverException {
    // The ratio comes from the original size and is used in both steps. 800x600 into 400x400 gives
    // ar 1.33, so 400x300, and the height check then passes. 300x900 gives 133x400. Math.max keeps
    // each side at least 1 pixel.
    float ar = (float) original.getWidth() / (float) original.getHeight();

    if (original.getWidth() > maxWidth) {
      original = Bitmap.createScaledBitmap(original, maxWidth,
          Math.max(1, (int) (maxWidth / ar)), false);
    }
    if (original.getHeight() > maxHeight) {
      return Bitmap.createScaledBitmap(original, Math.max(1, (int) (maxHeight * ar)),
          maxHeight, false);
    }
    return original;
  }
}
