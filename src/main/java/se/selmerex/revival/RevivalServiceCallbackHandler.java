package se.selmerex.revival;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

// This class is used to send messages between the main context and a client's context
// space, much alike a messaging service. It ensures that results and messages can be
// sent from the main context and received in the client's context
public abstract class RevivalServiceCallbackHandler extends Handler {
  /**
   * The handler runs on the looper of the thread that creates it, so a subclass must be created on
   * a thread with a Looper.
   */
  private static final int REVIVAL_NOTIFY = 0;

  // Revival service callback that forwards notifications to this handler, to be handled
  // in the client's context space
  private IRevivalServiceCallback revivalServiceCallback = new IRevivalServiceCallback.Stub() {
    @Override
    public void onRevivalNotify(int notifyType, int code,String message) throws RemoteException {
      sendRevivalNotifyAsMessage(notifyType,code,message);
      return;
    }
  };

  // Accessors
  public IRevivalServiceCallback getRevivalServiceCallback() {
    return revivalServiceCallback;
  }

  /**
   * Called on the handler's thread, never on the binder thread.
   */
  public abstract void onRevivalNotify(int notifyType,int code,String message);

  // Handle messages in the client's context space
  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      case REVIVAL_NOTIFY:
        // arg1 carries the notify type and arg2 the code, as packed in sendRevivalNotifyAsMessage.
        onRevivalNotify(message.arg1,message.arg2,(String) message.obj);
        break;

      default:
        super.handleMessage(message);
        break;
    }

    return;
  }

  // Send a message to the handler to handle in the client's context space
  private void sendRevivalNotifyAsMessage(int notifyType, int code,String message) {
    // Takes a pooled Message already targeted at this handler.
    Message msg = obtainMessage(REVIVAL_NOTIFY);
    msg.arg1 = notifyType;
    msg.arg2 = code;
    msg.obj = message;

    sendMessage(msg);
    return;
  }
}
