/*
 * Stand-in for the device's JPEG encoder, which Robolectric lacks: a Robolectric shadow of
 * YuvImage.compressToJpeg that encodes the NV21 frame with javax.imageio at the given quality.
 * Compiled with the tests only.
 */
package com.velmeren.camerafocushook;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
  @RealObject private YuvImage realYuvImage;

  @Implementation
  protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
    byte[] nv21 = realYuvImage.getYuvData();
    int width = realYuvImage.getWidth();
    int height = realYuvImage.getHeight();
    if (nv21.length < width * height * 3 / 2) {
      return false;
    }
    BufferedImage image =
        new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
    // The rectangle is not checked against the image, unlike Android, which throws
    // IllegalArgumentException for a rectangle that does not fit it.
    for (int y = rectangle.top; y < rectangle.bottom; y++) {
      for (int x = rectangle.left; x < rectangle.right; x++) {
        // Rows are taken width bytes apart and the YuvImage's strides are ignored, whereas
        // Android's encoder reads rows by those strides.
        int luma = nv21[y * width + x] & 0xff;
        // NV21: after the luma plane, one V, U pair for each 2x2 block.
        int chroma = width * height + (y / 2) * width + (x & ~1);
        int v = (nv21[chroma] & 0xff) - 128;
        int u = (nv21[chroma + 1] & 0xff) - 128;
        int r = clamp(luma + 1.402 * v);
        int g = clamp(luma - 0.344 * u - 0.714 * v);
        int b = clamp(luma + 1.772 * u);
        image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
      }
    }
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality(quality / 100f);
    try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
      writer.setOutput(out);
      writer.write(null, new IIOImage(image, null, null), param);
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      writer.dispose();
    }
  }

  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }
}
