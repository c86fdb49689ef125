/*
 * Tracks named units of background work and keeps the CPU awake while any are pending, holding one
 * reference-counted partial wake lock once per work item. When the first item begins, the listener
 * hears onWorkManagerHasWork. When the last one ends, it hears onWorkManagerNoMoreWork(false) at
 * once. After a quiet delay with no new work, it hears onWorkManagerNoMoreWork(true) from a daemon
 * timer thread, and a second, timed wake lock covers that delay. One shared instance is made by
 * createInstance and torn down by deleteInstance.
 */
package se.selmerex.revival.work;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkManager
{
	/**
	 * Replaced by each createInstance call and cleared by deleteInstance, so getInstance returns
	 * null before creation or after deletion.
	 */
	private static WorkManager instance = null;
	
	private PowerManager.WakeLock wakeLock = null;
	private PowerManager.WakeLock delayWakeLock = null;
	
	private Timer delayTimer = null;
	private TimerTask delayTimerTask = null;
	
	private WorkManagerListener listener = null;
	
	/**
	 * Quiet period in milliseconds before the delayed no-more-work callback; zero or less skips
	 * the timer and clears workInProgress at once.
	 */
	private int noMoreWorkDelay = 60000;
	private boolean workInProgress = false;
	
	private AtomicInteger workCount;
	/**
	 * Names of work in progress; beginWork and endWork are matched by name, not by how often they
	 * are called.
	 */
	private ArrayList<String> workList = null;
	
	
	/**
	 * 
	 * @param context
	 * @param listener
	 */
	private WorkManager(Context context, WorkManagerListener listener) 
	{
		this.listener = listener;
		
		PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
		wakeLock=powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "revival.work.wakelock" );
		wakeLock.setReferenceCounted(true);
		
		delayWakeLock=powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "revival.work.delaywakelock" );
		
		workCount = new AtomicInteger(0);
		workList = new ArrayList<String>();
	}

	
	/**
	 * 
	 * @param context
	 * @param listener
	 */
	public static WorkManager createInstance(Context context, WorkManagerListener listener)
	{
		instance = new WorkManager(context, listener);
		
		return instance;
	}
	
	
	public static WorkManager getInstance() 
	{
		return instance;
	}


	private int getWorkCount()
	{
		return workCount.get();
	}
	
	
	/**
	 * 
	 * @param delay
	 */
	public synchronized void setNoMoreWorkDelay( int delay )
	{
		this.noMoreWorkDelay = delay;
	}


	/**
	 * 
	 * @param work
	 */
	public synchronized void beginWork( String work )
	{
		// A name already in progress is ignored, so repeated beginWork for one name takes the wake
		// lock only once.
		if( !workList.contains( work ) )
		{
			workList.add( work );
			
			workCount.incrementAndGet();
			
			wakeLock.acquire();
			
			if( delayWakeLock.isHeld() )
				delayWakeLock.release();
			
			// Only the step from zero to one item notifies the listener and cancels a pending
			// delayed callback, so that callback can no longer report no more work.
			if( getWorkCount() == 1 )
			{
				this.workInProgress = true;
				
				if( delayTimerTask != null )
					delayTimerTask.cancel();
				
				if( listener != null )
					listener.onWorkManagerHasWork();
			}
		}
	}


	/**
	 * 
	 * @param work
	 */
	public synchronized void endWork( String work )
	{
		
		if( workList.contains( work ) )
		{
			workList.remove( work );
			
			if( wakeLock.isHeld() )
				wakeLock.release();
			
			if( getWorkCount() > 0 )
			{
				if( workCount.decrementAndGet() == 0 )
				{
					// The timeout covers the quiet delay plus five seconds, e.g. 60000 + 5000 =
					// 65000 ms with the default, so the CPU stays awake until the timer fires even
					// if nothing releases this lock.
					delayWakeLock.acquire( noMoreWorkDelay + 5000 );
					
					if( listener != null )
						listener.onWorkManagerNoMoreWork( false );
					
					if( noMoreWorkDelay > 0 )
					{
						if( delayTimer != null )
						{
							delayTimer.cancel();
							delayTimer = null;
						}
							
						// Notify the listener once the delay has passed without new work
						delayTimer = new Timer( true );	// Run as daemon
						delayTimer.schedule( createTimerTask(), noMoreWorkDelay );
					}
					else
						workInProgress=false;
				}
			}
		}
	}
	
	
	private synchronized void endAllWork()
	{
		// Turn off our work wakelock if we did any actual work
		if( wakeLock.isHeld() )
		{
			// With counting off, one release drops every outstanding acquire at once; counting is
			// then restored for later beginWork calls.
			wakeLock.setReferenceCounted( false );
			wakeLock.release();
			wakeLock.setReferenceCounted( true );
		}
		
		if( delayWakeLock.isHeld() )
			delayWakeLock.release();
		
		if( delayTimer != null )
		{
			if( delayTimerTask != null )
				delayTimerTask.cancel();
			
			delayTimer.cancel();
			delayTimer=null;
		}
		
		workList.clear();
		
		workInProgress = false;
	}
	
	
	public synchronized void deleteInstance() 
	{
		endAllWork();
		
		listener = null;
		
		instance = null;
	}
	

	/**
	 * 
	 * @param delayFired
	 */
	public synchronized void synthesizeNoMoreWork(boolean delayFired)
	{
		if( listener != null )
			listener.onWorkManagerNoMoreWork( delayFired );
	}
	
	
	/**
	 * 
	 * @return boolean True if the work manager knows of work in progress, false otherwise
	 */
	public synchronized boolean hasMoreWork()
	{
		return workInProgress;
	}

	
	/**
	 * Cancels the previously created task so only the newest schedule can deliver the delayed
	 * callback.
	 */
	private TimerTask createTimerTask()
	{
		if( delayTimerTask != null )
			delayTimerTask.cancel();

		delayTimerTask = new TimerTask() 
		{				
			public void run() 
			{
				// Are we still here? Then nothing new has begun.
				if( listener != null )
				{
					workInProgress=false;
					
					// Tell the parent that we have nothing to do.
					try 
					{
						// Runs on the timer thread; exceptions from the listener are caught and
						// printed so they do not escape run.
						listener.onWorkManagerNoMoreWork( true );
					}
					catch( Exception ex ) { ex.printStackTrace(); }
				}
			}
		};
		
		return( delayTimerTask );
	}
}
