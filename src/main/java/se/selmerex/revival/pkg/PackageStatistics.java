/*
 * Pairs caller-supplied data with PackageStats that the statistics monitor fills in later; stats
 * stay null until a successful callback arrives.
 */
package se.selmerex.revival.pkg;

import android.content.pm.PackageStats;

public class PackageStatistics {
	private Object data = null;
	private PackageStats stats = null;
	
	public PackageStatistics(Object data) {
		this.data = data;
	}
	
	public Object getData() {
		return data;
	}
	
	public long getPackageSize() {
		long size = 0;
		if (stats != null) {
			// Sums code and data sizes only, and returns 0 before stats are set.
			size = stats.codeSize + stats.dataSize;
		}
		return size;
	}
	
	public PackageStats getStats() {return stats;}
	
	void setStats(PackageStats stats) {
		this.stats = stats;
	}
}
