package se.selmerex.revival;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import java.util.ArrayList;

public class Scheduler {
    /**
     * Minimum interval between runs, in milliseconds. It also keeps intervals non-zero for the
     * modulo test in findScheduleByInterval.
     */
    public static final int SCHEDULER_MIN_INTERVAL = 500; // 500 msec

    private ArrayList<OnSchedulerEventListener> listeners;
    private ArrayList<Schedule> schedules;

    private Handler handler = null;
    private Thread thread = null;
    private Context context = null;

    public Scheduler(Context context) {
        this.context = context;
        listeners = new ArrayList<OnSchedulerEventListener>();
        schedules = new ArrayList<Schedule>();
    }

    public void addListener(OnSchedulerEventListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnSchedulerEventListener listener) {
        synchronized (this) {
            if (listeners.contains(listener))
                listeners.remove(listener);
        }
    }

    public void removeAllListeners() {
        synchronized (this) {
            listeners.clear();
        }
    }

    public void removeAllSchedules() {
        if (isStarted()) {
            // Every schedule message uses what 0, so this drops all pending runs at once.
            handler.removeMessages(0);
        }
        schedules.clear();
    }

    /**
     * Installs a new schedule to the scheduler. If the scheduler has
     * already been started the schedule will be activated at once,
     * otherwise the schedules will be activated when the scheduler is
     * started.
     * Make sure that the interval between successive runs is not smaller
     * than a scheduler is allowed to run. If so, the minimum allowed
     * intervall will be installed instead.
     *
     * The schedule has been installed as reoccuring.
     */
    public Schedule installSchedule(int interval, Object tag) {
        return installSchedule(interval, tag, true);
    }

    /**
     * Installs a new schedule to the scheduler. If the scheduler has
     * already been started the schedule will be activated at once,
     * otherwise the schedules will be activated when the scheduler is
     * started.
     * Make sure that the interval between successive runs is not smaller
     * than a scheduler is allowed to run. If so, the minimum allowed
     * intervall will be installed instead.
     */
    public synchronized Schedule installSchedule(int interval, Object tag, boolean reoccuring) {
        interval = interval < SCHEDULER_MIN_INTERVAL ? SCHEDULER_MIN_INTERVAL : interval;

        Schedule retVal = new Schedule(interval, tag, reoccuring);
        // When stopped, the schedule is only stored and internalStart posts it later. When sending
        // fails because the looper is quitting, nothing is stored and null is returned.
        if(!isStarted() || handler.sendMessageDelayed(handler.obtainMessage(0, retVal), interval))
            schedules.add(retVal);
        else
            retVal = null;

        return retVal;
    }

    public void uninstallSchedule(Schedule schedule) {
        if (isStarted()) {
            // Removes only the pending message that carries this schedule as its obj.
            handler.removeMessages(0, schedule);
        }

        if (schedules.contains(schedule))
            schedules.remove(schedule);
    }

    public Schedule findScheduleByInterval(int interval, boolean matchMod) {
        synchronized (this) {
            for (Schedule schedule : schedules) {
                // With matchMod, a schedule also matches when its interval divides the one asked
                // for. For example, a 1000 ms schedule matches 3000 but not 1000+500. The first
                // match in install order wins.
                if(schedule.interval == interval ||
                        (matchMod && interval > schedule.interval && interval % schedule.interval == 0))
                    return schedule;
            }
        }
        return null;
    }

    public boolean isStarted() {
        // With start(true), the handler is created on the new thread, so this can still be false
        // just after start returns.
        return handler != null;
    }

    public int getScheduleCount() {
        return schedules.size();
    }

    public void start() {
        start(true);
    }

    /**
     * With runInOwnThread false, the calling thread must already have a Looper, because the
     * Handler is bound to it.
     */
    public void start(boolean runInOwnThread) {
        if (runInOwnThread) {
            // Only one looper thread is kept. A second start while it is alive does nothing.
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The looper must exist before internalStart creates the Handler. loop()
                        // blocks until stop quits it.
                        Looper.prepare();
                        internalStart();
                        Looper.loop();
                    }
                });
                thread.start();
            }
        } else
            internalStart();
    }

    public void stop() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // Only a looper this scheduler created is quit. A caller's looper is left running.
            if (thread != null)
                handler.getLooper().quit();
            handler = null;
        }

        if (thread != null) {
            try {
                // Waits at most 3000 ms.
                thread.join(3000); // Wait for it to die within 3 seconds
                if (thread.isAlive()) {
                    // It don't cooperate so now we interrupt.. (Sorry man!)
                    thread.interrupt();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    /**
     * Synchronized so that schedules cannot be installed or removed while the initial runs are
     * being posted.
     */
    private synchronized void internalStart() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Listeners run while the scheduler lock is held. Calls from other threads block
                // until they return.
                synchronized (Scheduler.this) {
                    if(msg.obj != null) {
                        PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                        // A partial wake lock keeps the CPU awake while listeners run.
                        PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "schedueler");
                        wakeLock.acquire();
                        Schedule schedule = (Schedule)msg.obj;
                        if(schedule != null) {
                            for (OnSchedulerEventListener listener : listeners) {
                                listener.onSchedulerEvent(schedule);
                            }
                            // Reschedule once per event, not once per listener
                            if (schedule.reoccuring) {
                                // The next run is posted after the listeners finish, so each
                                // period is the interval plus the listener time.
                                handler.sendMessageDelayed(handler.obtainMessage(0, schedule), schedule.interval);
                            } else {
                                // One-shot schedules are removed from the list after their single
                                // run.
                                uninstallSchedule(schedule);
                            }
                        }
                        wakeLock.release();
                    }
                    return true;
                }
            }
        });

        // Schedule untill next interval for all schedules
        for (Schedule schedule : schedules)
            handler.sendMessageDelayed(handler.obtainMessage(0, schedule), schedule.interval);
    }
}
