/*
 * Wraps an input stream so each read reports the running byte total to a listener, and stops the
 * copy when the listener returns false. Once the stream is canceled, either through cancel() or by
 * the listener, every later read throws IOException.
 */
package se.selmerex.revival;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Stream that implements a callback after each read
public class RemoteFileCopyInputStream extends FilterInputStream {
  private OnRemoteFileCopyListener listener = null;
  private int bytesReadTotal = 0;
  private boolean canceled = false;

  public RemoteFileCopyInputStream(InputStream in,OnRemoteFileCopyListener listener) {
    super(in);
    this.listener = listener;
    return;
  }

  @Override
  public int read() throws IOException {
    if (canceled)
      throw new IOException();

    int bytesRead = super.read();

    if (bytesRead != -1)
      updateProgress(1);

    return bytesRead;
  }

  @Override
  public int read(@NonNull byte[] buffer, int offset, int count) throws IOException {
    if (canceled)
      throw new IOException();

    int bytesRead = super.read(buffer,offset,count);

    updateProgress(bytesRead);

    return bytesRead;
  }

  @Override
  public int read(@NonNull byte[] buffer) throws IOException {
    if (canceled)
      throw new IOException();

    // Reads the wrapped stream directly because FilterInputStream.read(byte[]) would call
    // read(byte[], int, int) and count the same bytes twice.
    int bytesRead = in.read(buffer);

    updateProgress(bytesRead);

    return bytesRead;
  }

  // Cancel a read operation
  public void cancel() {
    canceled = true;
    return;
  }

  // Determine if the read operation has been canceled
  public boolean isCanceled() {
    return canceled;
  }

  private void updateProgress(int bytesRead) {
    if (listener != null) {
      // End of stream (-1) and zero-byte reads add nothing, but the listener is still called with
      // the unchanged total.
      if (bytesRead > 0)
        bytesReadTotal += bytesRead;

      // A false return only sets the flag, so the read that reported still returns its bytes and
      // the next read throws.
      if (!listener.onFileCopyProgress(bytesReadTotal))
        cancel();
    }

    return;
  }
}
