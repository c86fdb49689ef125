/*
 * Exception type for Revival code that can carry an error code (-1 when none is given), a tag
 * object and a wrapped exception.
 */
package se.selmerex.revival;

// This class is used solely for wrapping exceptions and errors that may occur in the Revival context
public class RevivalException extends Exception {
  private static final long serialVersionUID = 1L;
  private int code = -1;
  private Object tag = null;
  private Exception innerException = null;

  public RevivalException() { }

  /**
   * Copies only the message from e and keeps e in innerException rather than as the Throwable
   * cause, so getCause returns null; a null e throws NullPointerException.
   */
  public RevivalException(Exception e) {
    super(e.getMessage());
    innerException = e;
    return;
  }

  public RevivalException(String message) {
    super(message);
    return;
  }

  public RevivalException(String message,int errorCode,Object tag) {
    super(message);
    code = errorCode;
    this.tag = tag;
    return;
  }

  /**
   * Sets the standard Throwable cause and leaves innerException null, unlike the Exception
   * constructor above.
   */
  public RevivalException(String message,Throwable throwable) {
    super(message,throwable);
    return;
  }

  public RevivalException(RevivalStatus status) {
    super((String) status.getMessage());
    return;
  }

  public RevivalException(String message,int errorCode) {
    this(message,errorCode,null);
    return;
  }

  public int getErrorCode() {
    return code;
  }

  public Object getTag() {
    return tag;
  }

  public Exception getInnerException() {
    return innerException;
  }
}
