/*
 * Runs its own looper thread and delivers policy callbacks to the listener on it: handleCallback
 * wraps the arguments in a message, and the thread's Handler unpacks it and calls
 * onPolicyCallback. Callbacks are accepted only between start and stop.
 */
package se.selmerex.revival.plugin.policyenforcement;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PolicyCallbackHandler implements Runnable {
	private static final int POLICY_MESSAGE_ID = 1;
	
	private Handler handler = null;
	private Thread thread = null;
	private OnPolicyCallbackListener onPolicyCallbackListener = null;
	
	public PolicyCallbackHandler(OnPolicyCallbackListener onPolicyCallbackListener) {
		this.onPolicyCallbackListener = onPolicyCallbackListener;
	}
	
	public void start() {
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}
	
	public void stop() {
		if (this.thread != null) {
			if (this.handler != null) {
				this.handler.getLooper().quit();
				this.handler = null;
			}
			
			try
			{
				// Waits up to one second for the loop to end after quit, then interrupts the
				// thread if it is still alive.
				this.thread.join(1000);
				if (this.thread.isAlive()) this.thread.interrupt();
			}
			catch (InterruptedException e) { };
			this.thread = null;
		}		
	}
	
	/**
	 * Returns false and drops the callback until run has created the handler, and again after stop
	 * clears it.
	 */
	public synchronized boolean handleCallback(Policy policy, int notifyCode, int result, long duration) {
		return (this.handler == null ? false : this.handler.sendMessage(this.handler.obtainMessage(POLICY_MESSAGE_ID, new PolicyMessage(policy, notifyCode, result, duration))));
	}
	
	public void run() {
		// Looper.prepare must come first, because the no-argument Handler binds to the current
		// thread's looper.
		Looper.prepare();
		
		this.handler = new Handler() {
			@Override public void handleMessage(Message msg) {
				switch(msg.what) {
					case POLICY_MESSAGE_ID:
						if (onPolicyCallbackListener != null) {
							PolicyMessage pm = (PolicyMessage)msg.obj;
							onPolicyCallbackListener.onPolicyCallback(pm.policy, pm.notifyCode, pm.result, pm.duration);
						}
						break;
					default:
						super.handleMessage(msg);
				}
			}
		};
		
		Looper.loop();
	}
	
	private class PolicyMessage {
		public Policy policy;
		public int notifyCode; 
		public int result; 
		public long duration; 
		
		public PolicyMessage(Policy policy, int notifyCode, int result, long duration) {
			this.policy = policy;
			this.notifyCode = notifyCode;
			this.result = result;
			this.duration = duration;
		}
	}
}
