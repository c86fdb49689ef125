/*
 * Holds one timer entry: its delay in milliseconds, a caller tag, and whether it repeats.
 */
package se.selmerex.revival;

public class Schedule {
    public int interval = 0;
    public Object tag;
    public boolean reoccuring;
    Schedule(int interval, Object tag, boolean repeatable) {
        this.interval = interval;
        this.tag = tag;
        this.reoccuring = repeatable;
    }
}
