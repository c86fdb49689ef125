package se.selmerex.revival;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

// Appends time-stamped lines to a log file in the application's files folder. The file is kept
// under MAX_SIZE by dropping its older half. Shared by all threads (and instances) of the process
public class Logger {
  private static final int MAX_SIZE = 256 * 1024;   // EngineSettings.loggingMaxSize's default
  /**
   * Static so every Logger in the process shares one lock, as they may write the same file.
   */
  private static final Object lock = new Object();

  private final File file;
  private OutputStream out = null;

  public Logger(Context context,String fileName) {
    file = new File(context.getFilesDir(),fileName);
    return;
  }

  public void writeToLog(int severity,String message) {
    // Date, time with milliseconds, severity in brackets, then the message.
    byte[] line = String.format(Locale.US,"%1$tF %1$tT.%1$tL [%2$d] %3$s\n",new Date(),severity,message)
        .getBytes(StandardCharsets.UTF_8);

    synchronized (lock) {
      try {
        // Trims before writing, so the file stays within MAX_SIZE unless one line alone is larger
        // than half of it.
        if (file.length() + line.length > MAX_SIZE)
          dropOlderHalf();

        // Opened lazily in append mode, since dropOlderHalf and resetLog close it.
        if (out == null)
          out = new FileOutputStream(file,true);

        out.write(line);
        out.flush();
      } catch (IOException e) {
        // Write errors are printed and dropped; the caller is never told.
        e.printStackTrace();
      }
    }

    return;
  }

  // Empties the log
  public void resetLog() {
    synchronized (lock) {
      uninitialize();
      file.delete();
    }

    return;
  }

  // Closes the file; a later write opens it again
  public void uninitialize() {
    synchronized (lock) {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

        out = null;
      }
    }

    return;
  }

  // Keeps the newest half of the file, starting at a line
  private void dropOlderHalf() throws IOException {
    // The append stream must be closed before the file is rewritten under it.
    uninitialize();

    try (RandomAccessFile raf = new RandomAccessFile(file,"rw")) {
      // At most MAX_SIZE / 2 = 131072 bytes, e.g. a 300 KiB file keeps its last 128 KiB.
      byte[] tail = new byte[(int) Math.min(raf.length(),MAX_SIZE / 2)];
      raf.seek(raf.length() - tail.length);
      raf.readFully(tail);

      int start = 0;
      while (start < tail.length && tail[start++] != '\n');

      // Truncates and then writes from the start, so the kept tail replaces the whole file.
      raf.setLength(0);
      raf.write(tail,start,tail.length - start);
    }

    return;
  }
}
