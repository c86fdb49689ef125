package se.selmerex.revival;

// Used to communicate file transfer results between endpoints
public class RemoteFileCopyResult {
  /**
   * Defaults to an empty string, not null.
   */
  public String localFilePath = "";   // Android path to file
  public long bytesMoved = 0;
  public long checksum = 0;
  public long size = 0;
  public RevivalException error = null;

  public RemoteFileCopyResult() { }

  public RemoteFileCopyResult(String localFilePath,long size,
      long bytesMoved,long checksum,RevivalException error) {
    this.localFilePath = localFilePath;
    this.size = size;
    this.bytesMoved = bytesMoved;
    this.checksum = checksum;
    this.error = error;

    return;
  }

  public RemoteFileCopyResult(String localFilePath,long size,
      long bytesMoved,long checksum) {
    this(localFilePath, size, bytesMoved, checksum, null);
  }

  // Determine if the file transfer succeeded
  public boolean didSucceed() {
    // Depends only on error; bytesMoved is not compared with size.
    return error == null;
  }
}
