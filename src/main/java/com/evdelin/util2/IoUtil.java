package com.evdelin.util2;

import com.evdelin.app.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class IoUtil {
  public static int readFully(InputStream inputStream, byte[] to) throws IOException {
    int count = 0;
    // Safety limit on the number of reads.
    for (int i = 1000; ; i--) {
      if (i <= 0 || count >= to.length) {
        return count;
      }
      int read = inputStream.read(to, count, (to.length - count));
      if (read < 0) {
        break;
      }
      count += read;
    }
    if (count == 0) {
      return -1;
    }
    return count;
  }

  /**
   * Tries to write the entire ByteBuffer to the specified file. If the file does not exist,
   * it will be created. Can also append to an existing file.
   * @param file File to write to.
   * @param data Buffer to write.
   * @param append Whether we should append if the file already exists.
   * @throws IOException
   */
  public static void writeBuffer(File file, ByteBuffer data, boolean append) throws IOException {

    FileChannel fc = null;

    try {
      FileOutputStream fos = new FileOutputStream(file, append);
      fc = fos.getChannel();
      fc.write(data);
    }
    finally {
      if (fc != null) {
        org.apache.commons.io.IOUtils.closeQuietly(fc);
      }
    }
  }

  /**
   * Encodes a string for a url.
   */
  public static String urlEncode(String input) {
    try {
      String encoded = URLEncoder.encode(input, "UTF-8");
      encoded = encoded.replaceAll("\\.", "%2E");
      encoded = encoded.replaceAll("\\*", "%2A");
      return encoded;
    } catch (UnsupportedEncodingException e) {
      BaseApplication.assertFail();
      return input;
    }
  }
}
