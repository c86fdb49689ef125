package se.selmerex.revival;

// Follows a file transfer to or from the server
public interface OnRemoteFileCopyListener {
  void onFileCopyStart(int size,boolean upload);

  // Returns false to cancel the transfer
  boolean onFileCopyProgress(int bytesTotal);

  void onFileCopyEnd();

  void onFileCopyError(String message,int code);
}
