package se.selmerex.revival.event;

/**
 * This interface is used for getting call backs from the event manager
 * when system events occur.
 */
public interface OnAlertEventListener {
	
	/**
	 * This call back is made with an event code and the
	 * objects for new and old values.
	 * @param p_event the event code.
	 * @param p_newstring the new status.
	 * @param p_oldstring the old status.
	 */
	public void onAlertEvent(int p_event, Object p_newstring, Object p_oldstring);
}
