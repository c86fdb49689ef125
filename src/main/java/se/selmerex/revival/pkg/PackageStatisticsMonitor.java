/*
 * Requests size statistics for each package through getPackageSizeInfo, which is found on the
 * PackageManager by reflection, and collects the results as they arrive asynchronously. Callers
 * request each package, wait for completion, then read the results, and reset clears the batch for
 * reuse. Each request stores a PackageStatistics keyed by package name. The shared observer stub
 * fills that entry in and counts callbacks, and waiters are woken once the count equals the map
 * size.
 */
package se.selmerex.revival.pkg;

import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.HashMap;

public class PackageStatisticsMonitor {

	private HashMap<String, PackageStatistics> packageStatsMap = null;
	private PackageManager packageManager = null;
	private Method getPackageSizeInfo = null;
	/**
	 * Counts callbacks whether or not they succeeded, and is compared with the map size to decide
	 * completion.
	 */
	private volatile int statsCompleted = 0;
	private final Object completedLock = new Object();
	
	private PackageStatisticsMonitor(PackageManager packageManager) {
		this.packageManager = packageManager;
	}
	
	private boolean initialize() {
		boolean result = true;
		try {
			getPackageSizeInfo = packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
			packageStatsMap = new HashMap<String, PackageStatistics>(100);
		}
		catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns null when the reflective lookup fails, so callers must check the result before use.
	 */
	public static PackageStatisticsMonitor createInstance(PackageManager packageManager) {
		PackageStatisticsMonitor monitor = new PackageStatisticsMonitor(packageManager);
		if (!monitor.initialize()) {
			monitor = null;
		}
		return monitor;
	}
	
	public boolean requestStatistics(String packageName, Object data) {
		boolean result = false;
		try {
			// The entry is stored before the call, so the callback, which may arrive on another
			// thread, can find it.
			packageStatsMap.put(packageName, new PackageStatistics(data));
			getPackageSizeInfo.invoke(packageManager, packageName, packageStatsObserverStub);
			result = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public PackageStatistics[] getStatistics() {
		PackageStatistics[] results = null;
		int count = packageStatsMap.size();
		// Returns null until every requested package has reported; for example, 3 requests with 2
		// callbacks gives null.
		if (count > 0 && count == statsCompleted) {
			results = new PackageStatistics[statsCompleted];
			packageStatsMap.values().toArray(results);
		}
		return results;
	}
	
	public void reset() {
		packageStatsMap.clear();
		statsCompleted = 0;
	}
	
	public boolean waitForCompletion(long timeout) {
		synchronized (completedLock) {
			// Waits only while requests are outstanding. Returns whether all have reported, which
			// is false after a timeout with callbacks still pending.
			if (packageStatsMap.size() > 0 && statsCompleted != packageStatsMap.size()) {
				try {
					completedLock.wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		return statsCompleted == packageStatsMap.size();
	}
	
	IPackageStatsObserver.Stub packageStatsObserverStub = new IPackageStatsObserver.Stub() {

		@Override
		public synchronized void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
			// A failed callback still counts toward completion but leaves that entry's stats null,
			// so its size reads as 0.
			if (succeeded) {
				PackageStatistics packageStats = packageStatsMap.get(stats.packageName);
				if (packageStats != null) {
					packageStats.setStats(stats);
				}
			}
			statsCompleted++;
			if (statsCompleted == packageStatsMap.size()) {
				synchronized(completedLock) {
					completedLock.notifyAll();
				}
			}
		}
		
	};
}
