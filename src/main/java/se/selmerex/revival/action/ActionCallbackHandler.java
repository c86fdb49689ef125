/*
 * Runs a dedicated looper thread that delivers action callbacks to one listener, away from the
 * caller's thread. start() spawns the thread, and its run() prepares a Looper, creates the
 * ActionHandler and loops. handleCallback() wraps its arguments in an ActionMessage and posts it;
 * the listener is then invoked on that thread. stop() quits the looper, waits up to one second,
 * and interrupts the thread if it is still alive.
 */
package se.selmerex.revival.action;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ActionCallbackHandler implements Runnable {

    private static final int ACTION_MESSAGE_ID = 1;

    private OnActionCallbackListener onActionCallbackListener;
    private ActionHandler actionHandler;
    private Thread thread;

    public ActionCallbackHandler(OnActionCallbackListener listener) {
        actionHandler = null;
        thread = null;
        // A null listener is kept as null, and posted messages are then silently dropped in
        // handleMessage.
        onActionCallbackListener = null;

        if(listener != null) {
            onActionCallbackListener = listener;
        }
    }

    public void start() {
        // A second start() while a thread exists does nothing; after stop() clears the thread,
        // start() creates a new one.
        if(thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        if(thread != null) {
            if(actionHandler != null) {
                // Quitting the looper lets Looper.loop() in run() return so the thread can finish;
                // messages still queued are discarded.
                actionHandler.getLooper().quit();
                actionHandler = null;
            }
            try {
                // The wait is bounded at 1000 ms, then the thread is interrupted if still alive;
                // an InterruptedException from join is ignored.
                thread.join(1000);
                if(thread.isAlive()) {
                    thread.interrupt();
                }
            }
            catch(InterruptedException ex) {
            }
            thread = null;
        }
    }

    /**
     * Returns false until run() has created actionHandler on the new thread, so a call made right
     * after start() can fail. Otherwise it returns the result of sendMessage.
     */
    public synchronized boolean handleCallback(Action action, int notifyCode, int result, long duration) {
        if(actionHandler == null) {
            return false;
        }
        return actionHandler.sendMessage(actionHandler.obtainMessage(ACTION_MESSAGE_ID, new ActionMessage(action, notifyCode, result, duration)));
    }

    public void run() {
        Looper.prepare();
        // The Handler must be created after Looper.prepare so it binds to this worker thread's
        // looper.
        actionHandler = new ActionHandler(this);
        Looper.loop();
    }

    private static class ActionHandler extends Handler {

        /**
         * The weak reference keeps the handler from holding the outer object alive.
         */
        private final WeakReference<ActionCallbackHandler> handler;

        public ActionHandler(ActionCallbackHandler handler) {
            this.handler = new WeakReference<ActionCallbackHandler>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            ActionCallbackHandler callbackHandler = handler.get();

            switch(msg.what) {
                case ACTION_MESSAGE_ID: {
                    if(callbackHandler.onActionCallbackListener != null) {
                        ActionMessage am = (ActionMessage)msg.obj;
                        callbackHandler.onActionCallbackListener.onActionCallback(am.action, am.notifyCode, am.result, am.duration);
                    }
                    break;
                }
                default: {
                    // Message codes other than ACTION_MESSAGE_ID get the default Handler
                    // behaviour.
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Holds the four handleCallback arguments while they cross to the worker thread.
     */
    private class ActionMessage {
        public Action action;
        public int notifyCode;
        public int result;
        public long duration;

        public ActionMessage(Action action, int notifyCode, int result, long duration) {
            this.action = action;
            this.notifyCode = notifyCode;
            this.result = result;
            this.duration = duration;
        }
    }
}
