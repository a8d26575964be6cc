/*
 * Decodes raw image bytes into a Bitmap, turning both decode failure and running out of memory
 * into a ReceiverException, so callers handle one error path.
 */
package net.talnerix.androidcommon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.SimpleResource;

public class BitmapAdapter extends SimpleResource<Bitmap, byte[]> {

  @Override
  public Bitmap get(byte[] bytes, RequestData requestData)
      throws ReceiverException {
    try {
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      // decodeByteArray returns null rather than throwing when the bytes are not a supported
      // image.
      if (bitmap == null) {
        throw new ReceiverException("Could not decode bitmap");
      }
      return bitmap;
    } catch (OutOfMemoryError e) {
      throw new ReceiverException("Out of memory decoding bitmap", e);
    }
  }

}
