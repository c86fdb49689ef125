package se.selmerex.revival;

// Called on the scheduler's thread when a schedule is due
public interface OnSchedulerEventListener {
  void onSchedulerEvent(Schedule schedule);
}
