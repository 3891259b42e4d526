/*
 * Static one-line forwarders that construct, cast, read from or assign through platform and media
 * types, each handing its arguments straight to the wrapped call. They keep no state, so they can
 * be called in any order.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaParser.InputReader;

import androidx.media3.ui.DefaultTimeBar;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.List;

/** Static wrappers around newer platform APIs. */
public final class ApiModelHelper {
  public static void noOp() {}
  public static void noOp2() {}

  public static FileSystemException newFileSystemException(String message) {
    return new FileSystemException(message);
  }

  public static InputReader asInputReader(Object object) {
    // A non-InputReader argument throws ClassCastException here, while null passes through
    // unchanged.
    return (InputReader) object;
  }

  public static long getReaderLength(InputReader inputReader) {
    return inputReader.getLength();
  }

  public static int readBytes(InputReader inputReader, byte[] bytes, int offset, int length)
      throws IOException {
    // Returns whatever count the reader reports, and any IOException reaches the caller unchanged.
    return inputReader.read(bytes, offset, length);
  }

  public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
    options.inPreferredColorSpace = colorSpace;
  }

  /**
   * The raw List goes to the time bar unchecked.
   */
  public static void setSystemGestureExclusionRects(DefaultTimeBar timeBar, List rects) {
    timeBar.setSystemGestureExclusionRects(rects);
  }
}
