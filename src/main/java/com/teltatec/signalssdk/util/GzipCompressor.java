/*
 * Gzips a byte array in memory and returns the compressed bytes, or null when compression throws.
 */
package com.teltatec.signalssdk.util;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipCompressor {

  @Nullable
  public byte[] compress(byte[] data) throws IOException {
    GZIPOutputStream gzip = null;
    byte[] compressed;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      gzip = new GZIPOutputStream(out);
      gzip.write(data);
      gzip.flush();
      // Closing writes the gzip trailer, so the buffer is read only after it; the second close in
      // finally has no further effect on the already closed stream.
      gzip.close();
      compressed = out.toByteArray();

    } catch (Exception e) {
      Logger.warnWithException(e, "gzip failed. something went wrong");
      return null;
    } finally {
      if (gzip != null) {
        gzip.close();
      }
    }
    return compressed;
  }

}
