/*
 * Callbacks a WorkManager makes when work starts and when it runs out.
 */
package se.selmerex.revival.work;

public interface WorkManagerListener
{
	public void onWorkManagerHasWork();
	public void onWorkManagerNoMoreWork( boolean delayFired );
}
