package se.selmerex.revival;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

// This class is used to manage FIFO message callbacks for plugins.
public class RevivalMessageQueue implements Runnable {
  private static final int REVIVAL_MESSAGE_ID = 1;
  /**
   * Milliseconds to wait for the queue thread after quitting its looper.
   */
  private static final int THREAD_EXIT_TIMEOUT = 3000;

  private Handler handler = null;
  private Thread thread = null;
  private UUID queueLockId = null;
  private OnRevivalMessageListener onRevivalMessageListener = null;
  /**
   * Guarded by its own monitor, separate from the queue's monitor that guards handler creation.
   */
  private final ArrayList<WaitingReply> waitingReplies;

  // To manage synchronous reply messages in an asynchronous environment
  public class WaitingReply {
    public UUID id = null;
    public IRevivalMessage replyMessage = null;

    public WaitingReply(UUID id) {
      this.id = id;
      return;
    }
  }

  public RevivalMessageQueue(OnRevivalMessageListener listener,UUID queueLockId) {
    onRevivalMessageListener = listener;
    this.queueLockId = queueLockId;
    waitingReplies = new ArrayList<>();
    return;
  }

  public RevivalMessageQueue(OnRevivalMessageListener listener) {
    this(listener, null);
  }

  public void startMessageProcessing() {
    // Can be restarted after stopMessageProcessing, which resets thread to null.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }

    return;
  }

  public void stopMessageProcessing() {
    if (thread != null) {
      if (handler != null) {
        // Quitting ends Looper.loop in run and drops messages still pending.
        handler.getLooper().quit();
        handler = null;
      }

      try {
        // After 3 s the thread is interrupted, which does not stop a listener busy in
        // non-interruptible work.
        thread.join(THREAD_EXIT_TIMEOUT);

        if (thread.isAlive())
          thread.interrupt();
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }

      thread = null;
    }

    // Clears entries without notifying; threads in waitForReplyMessage still wait out their
    // timeout and get null.
    removeWaitingReply(null);

    return;
  }

  public void setQueueLockId(UUID id) {
    queueLockId = id;
    return;
  }

  public UUID getQueueLockId() {
    return queueLockId;
  }

  // Determines if the calling thread is the queue's execution thread
  public boolean isFromQueue() {
    // False when processing has not been started.
    return Thread.currentThread().equals(thread);
  }

  public synchronized boolean putMessage(IRevivalMessage message) {
    boolean handled = false;

    if (thread != null) {
      // The queue thread may not have created the handler yet; wait for it
      if (handler == null) {
        try {
          // Waiting releases this monitor so run can create the handler and call notifyAll; after
          // 2000 ms with no handler the message is rejected.
          wait(2000);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }

        if (handler == null)
          return handled;
      }

      // Only accept messages when there is no queue lock id, when the destination matches
      // the queue lock id, or when the wildcard UUID has been specified
      if (queueLockId == null || queueLockId.equals(message.getDestination()) ||
          message.getDestination().equals(RevivalIdentifier.ANY_DESTINATION)) {
        // A reply message releases a matching waiting reply; otherwise it is queued
        if (message.isReplyMessage() && releaseWaitingReplies(message))
          handled = true;
        else {
          // Messages reach the listener on the queue thread one at a time, in arrival order.
          handler.sendMessage(handler.obtainMessage(REVIVAL_MESSAGE_ID, message));

          handled = true;
        }
      }
    }

    return handled;
  }

  @Override
  public void run() {
    // The no-argument Handler binds to this thread's looper, so prepare must come first.
    Looper.prepare();

    synchronized (this) {
      handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
          switch (message.what) {
            case REVIVAL_MESSAGE_ID:
              if (onRevivalMessageListener != null)
                onRevivalMessageListener.onRevivalMessage((IRevivalMessage) message.obj);

              break;

            default:
              super.handleMessage(message);
              break;
          }
        }
      };

      // Wakes putMessage callers waiting for the handler.
      notifyAll();
    }

    // Blocks until stopMessageProcessing quits the looper.
    Looper.loop();
    return;
  }

  public IRevivalMessage waitForReplyMessage(UUID replyFromMessageId,long timeoutMs) {
    IRevivalMessage replyMessage = null;
    WaitingReply waitingReply;

    // Find-or-create happens under one lock so callers waiting on the same id share an entry.
    synchronized (waitingReplies) {
      waitingReply = findWaitingReplyById(replyFromMessageId);

      if (waitingReply == null)
        waitingReply = createWaitingReply(replyFromMessageId);
    }

    synchronized (waitingReply) {
      try {
        // A reply that arrived earlier, e.g. via prePopulateWaitingReply, is returned without
        // waiting; timeoutMs 0 waits with no limit.
        if (waitingReply.replyMessage == null)
          waitingReply.wait(timeoutMs);

        replyMessage = waitingReply.replyMessage;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      finally {
        // Always removed, so it returns null on timeout, and a late reply for this id is then
        // queued as an ordinary message.
        removeWaitingReply(waitingReply);
      }
    }

    return replyMessage;
  }

  // To pre-populate a reply in the case where it is received immediately after the request
  // that asked for the reply has returned. If the pre-populated reply is never received,
  // it will never be removed; so only use this method when a reply is ensured
  public WaitingReply prePopulateWaitingReply(UUID replyFromMessageId) {
    // A reply arriving before waitForReplyMessage is stored here, and that call returns it at
    // once.
    WaitingReply waitingReply = findWaitingReplyById(replyFromMessageId);

    if (waitingReply == null)
      waitingReply = createWaitingReply(replyFromMessageId);

    return waitingReply;
  }

  // Internal methods for managing reply messages
  private WaitingReply createWaitingReply(UUID id) {
    WaitingReply reply = new WaitingReply(id);

    // ArrayList.add always returns true, so the result is never null.
    if (!waitingReplies.add(reply))
      reply = null;

    return reply;
  }

  // Remove a single waiting reply, or pass 'null' to remove all waiting replies
  private boolean removeWaitingReply(WaitingReply waitingReply) {
    synchronized (waitingReplies) {
      if (waitingReply != null) {
        Iterator<WaitingReply> iterator = waitingReplies.iterator();

        while (iterator.hasNext()) {
          WaitingReply next = iterator.next();

          // Matched by UUID rather than identity; only the first entry with that id is removed.
          if (next.id.compareTo(waitingReply.id) == 0)
            return waitingReplies.remove(next);
        }

        return false;
      }
      else {
        waitingReplies.clear();
        return true;
      }
    }
  }

  private WaitingReply findWaitingReplyById(UUID replyFromMessageId) {
    synchronized (waitingReplies) {
      Iterator<WaitingReply> iterator = waitingReplies.iterator();

      while (iterator.hasNext()) {
        WaitingReply current = iterator.next();

        if (current.id.compareTo(replyFromMessageId) == 0)
          return current;
      }

      return null;
    }
  }

  private boolean releaseWaitingReplies(IRevivalMessage replyMessage) {
    boolean replyReleased = false;
    WaitingReply waitingReply = findWaitingReplyById(replyMessage.getReplyFromMessageId());

    if (waitingReply != null) {
      // Add the reply message to the first available waiting reply that match its UUID
      synchronized (waitingReply) {
        // The reply is stored under the entry's monitor, so a waiter still checking replyMessage
        // cannot miss it.
        waitingReply.replyMessage = replyMessage;
        waitingReply.notifyAll();

        replyReleased = true;
      }
    }

    return replyReleased;
  }
}
