/*
 * Turns package broadcast intents into a bit-flag action plus a package name and passes them to
 * two kinds of subscribers held in static lists. The first kind is listeners registered with an
 * action mask. The second is one-shot waiters blocked in waitForPackageChange. onBroadcast strips
 * the URI scheme, maps the intent action to a flag and calls onPackageChanged, which signals
 * waiters before calling listeners. Waiters match on both the mask and the exact package name,
 * while listeners match on the mask only. Each list is guarded by synchronizing on the list
 * itself.
 */
package se.selmerex.revival.pkg;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class PackageMonitor implements OnPackageChangeListener {

	/**
	 * Each action flag is a distinct single bit, so callers can OR flags into a filter. NONE is
	 * zero, so an unmapped intent action never passes the filter test in either notify method.
	 */
	public static final int ACTION_PACKAGE_NONE = 0;
	public static final int ACTION_PACKAGE_INSTALL = (1 << 0);
	public static final int ACTION_PACKAGE_ADDED = (1 << 1);
	public static final int ACTION_PACKAGE_REMOVED = (1 << 2);
	public static final int ACTION_PACKAGE_REPLACED = (1 << 3);
	public static final int ACTION_PACKAGE_CHANGED = (1 << 4);
	public static final int ACTION_PACKAGE_RESTARTED = (1 << 5);
	public static final int ACTION_PACKAGE_DATA_CLEARED = (1 << 6);
	/**
	 * ALL sets bits 0 through 7, which covers all seven flags above.
	 */
	public static final int ACTION_PACKAGE_ALL = 0xFF;
	
	/**
	 * These lists are static, so registrations are shared by every instance, and each list also
	 * serves as its own lock.
	 */
	private static final ArrayList<ListenerContainer> listeners;
	private static final ArrayList<WaiterContainer> waiters;
	
	private static PackageMonitor monitorInstance = null;
	
	static {
		listeners = new ArrayList<ListenerContainer>();
		waiters = new ArrayList<WaiterContainer>();
	}
	
	private PackageMonitor() {
		// empty
	}
	
	/**
	 * The instance is created on first use; the receiver reaches onBroadcast through it.
	 */
	public static PackageMonitor getInstance() {
		if (monitorInstance == null) monitorInstance = new PackageMonitor();
		return monitorInstance;
	}
	
	void onBroadcast(Intent intent) {
		if (intent == null) return;
		
		// Parsing is skipped when nobody is subscribed; these size checks run without taking the
		// list locks.
		if (hasWaiters() || hasListeners()) {
			boolean replacing = false;
			int action = ACTION_PACKAGE_NONE;
			String app = intent.getDataString();
			
			// For example, "package:com.example.app" becomes "com.example.app"; data without that
			// prefix is passed on unchanged.
			if (!TextUtils.isEmpty(app) && app.startsWith("package:")) app = app.substring("package:".length());
						
			String intentAction = intent.getAction();
			if (intentAction != null) {
				switch (intentAction) {
				case Intent.ACTION_PACKAGE_ADDED:
					action = ACTION_PACKAGE_ADDED;
					// Only ADDED and REMOVED read EXTRA_REPLACING, which marks the event as one
					// half of an update rather than a fresh install or uninstall.
					replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
					break;
				case Intent.ACTION_PACKAGE_CHANGED:
					action = ACTION_PACKAGE_CHANGED;
					break;
				case Intent.ACTION_PACKAGE_DATA_CLEARED:
					action = ACTION_PACKAGE_DATA_CLEARED;
					break;
				case Intent.ACTION_PACKAGE_INSTALL:
					action = ACTION_PACKAGE_INSTALL;
					break;
				case Intent.ACTION_PACKAGE_REMOVED:
					action = ACTION_PACKAGE_REMOVED;
					replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
					break;
				case Intent.ACTION_PACKAGE_REPLACED:
					action = ACTION_PACKAGE_REPLACED;
					break;
				case Intent.ACTION_PACKAGE_RESTARTED:
					action = ACTION_PACKAGE_RESTARTED;
					break;
				}
			}
			
			// This still runs when the action is unmapped or the name is null; with NONE no filter
			// matches, and the mask test comes first, so nothing is delivered.
			onPackageChanged(app, action, replacing);
		}
	}
	
	public void addListener(OnPackageChangeListener listener, int actionFilter) {
		synchronized(listeners) {
			listeners.add(new ListenerContainer(listener, actionFilter));
		}
	}
	
	public void removeListener(OnPackageChangeListener listener) {
		synchronized(listeners) {
			Iterator<ListenerContainer> it = listeners.iterator();
			ListenerContainer container;
			
			while (it.hasNext()) {
				container = it.next();
				// Only the first registration of this listener is removed, so one added twice
				// needs two calls. Breaking right after the remove keeps the iterator from
				// advancing over the changed list.
				if (container.listener.equals(listener)) {
					listeners.remove(container);
					break;
				}
			}
		}
	}
	
	/**
	 * Registers a waiter, then blocks on it for up to timeout milliseconds (zero means no limit,
	 * as with Object.wait). Returns true only if a matching package and flag arrived in that
	 * window; an earlier change is not seen. The method is synchronized on the monitor, so
	 * concurrent callers block one after another.
	 */
	public synchronized boolean waitForPackageChange(String app, int action, long timeout) {
		WaiterContainer container = new WaiterContainer(app, action); 
		synchronized (waiters) {
			waiters.add(container);
		}
		
		try {
			synchronized (container) {
				container.wait(timeout);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		finally {
			// The waiter is removed in finally, so a timed-out or interrupted waiter does not stay
			// listed and match later events.
			removeWaiter(container);
		}
		// The flag is read instead of trusting the wait, since wait also returns on timeout,
		// interrupt or a spurious wakeup.
		return container.notified;
	}
	
	@Override
	public void onPackageChanged(String app, int action, boolean replacing) {
		// Waiters go first, so a blocked caller is signalled before listener callbacks run on this
		// thread.
		notifyWaiters(app, action);
		notifyListeners(app, action, replacing);
	}
	
	private boolean hasListeners() {
		return listeners.size() > 0;
	}
	
	private boolean hasWaiters() {
		return waiters.size() > 0;
	}
	
	private void removeWaiter(WaiterContainer waiter) {
		synchronized(waiters) {
			Iterator<WaiterContainer> container = waiters.iterator();
			WaiterContainer cont;
			
			while (container.hasNext()) {
				cont = container.next();
				if (cont.equals(waiter)) {
					waiters.remove(cont);
					break;
				}
			}
		}
	}
	
	private void notifyWaiters(String app, int action) {
		synchronized(waiters) {
			Iterator<WaiterContainer> container = waiters.iterator();
			WaiterContainer cont;
			
			while (container.hasNext()) {
				cont = container.next();
				// Example: a filter of ADDED|REPLACED (binary 1010) and action REPLACED (1000)
				// gives 1000 > 0, so the waiter matches if the names are equal. Matched waiters
				// stay listed; the waiting thread removes its own.
				if ((cont.filter & action) > 0 && cont.packageName.equals(app)) {
					cont.notified = true;
					synchronized(cont) {
						cont.notifyAll();
					}
				}
			}
		}
	}
	
	private void notifyListeners(String app, int action, boolean replacing) {
		synchronized(listeners) {
			Iterator<ListenerContainer> it = listeners.iterator();
			ListenerContainer container;
			while (it.hasNext()) {
				container = it.next();
				if ((container.filter & action) > 0) {
					// Callbacks run on the broadcasting thread while it holds the listeners lock.
					container.listener.onPackageChanged(app, action, replacing);
				}
			}
		}
	}
		
	/**
	 * Holds the action mask that both subscriber kinds share.
	 */
	private class FilterContainer {
		public int filter;
		
		public FilterContainer(int filter) {
			this.filter = filter;
		}
	}
	
	private class ListenerContainer extends FilterContainer {
		public OnPackageChangeListener listener = null;
		
		public ListenerContainer(OnPackageChangeListener listener, int filter) {
			super(filter);
			this.listener = listener;
		}
		
	}
	
	private class WaiterContainer extends FilterContainer {
		public String packageName = null;
		/**
		 * Set once a matching event arrives and never reset.
		 */
		public boolean notified = false;
		
		public WaiterContainer(String packageName, int filter) {
			super(filter);
			this.packageName = packageName;
		}
	}
}
