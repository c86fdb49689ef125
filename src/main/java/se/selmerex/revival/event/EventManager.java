package se.selmerex.revival.event;

import android.content.Context;

public class EventManager {

	// Event flags
	public static final int EVENT_FLAG_NONE = 0;
	public static final int EVENT_FLAG_DELIVERED = 1;

	// Event groups
	public static final int EVENT_GROUP_NONE = 0 << 16;
	/**
	 * The group occupies bits 16 and up; the unique code uses the low 16 bits.
	 */
	public static final int EVENT_GROUP_SECURITY = 1 << 16;

	// Event codes
	public static final int EVENT_CODE_NONE = 0;
	public static final int EVENT_CODE_DEVICEADMIN = 0x01;
	// Security events (format: 0x00yyzzzz, yy=group, zzzz=unique code)
	public static final int EVENT_DEVICEADMIN = EVENT_GROUP_SECURITY + EVENT_CODE_DEVICEADMIN;

	// Singleton class
	private static EventManager eventManager = null;

	// Alert listener
	private OnAlertEventListener eventListener = null;

	// Application context
	private Context context = null;

	// State variables.
	private boolean hasUndeliveredEvents = false;

	/**
	 * This is the constructor of the event manager.
	 * @param p_context application context.
	 */
	private EventManager(Context p_context) {
		context = p_context;
		EventDatabase t_ed = null;
		try {
			t_ed = new EventDatabase(p_context);
			// Read from the database only here; afterwards only logEvent and markAsDelivered
			// change it.
			hasUndeliveredEvents = t_ed.hasUndeliveredEvents();
		} catch(Exception e) { e.printStackTrace(); }
		finally { if(t_ed != null) t_ed.close(); }
	}

	/**
	 * This create the singleton instance if it does not exist already.
	 * @param p_context the application context.
	 */
	public static void create(Context p_context) { 
		// Not synchronized; the first caller's context is kept and later contexts are ignored.
		if(eventManager == null) eventManager = new EventManager(p_context);
	}

	/**
	 * This returns the singleton instance of this class.
	 * @return the event manager.
	 */
	public static EventManager getInstance() {
		// Null until create has been called.
		return eventManager;
	}

	/**
	 * This method returns true if there are 'undelivered' events not
	 * yet queried.
	 * @return true if there are events.
	 */
	public boolean hasEvents() {
		return hasUndeliveredEvents;
	}

	/**
	 * This method returns the undelivered events logged before.
	 * @return an array of events.
	 */
	public EventInfo[] getEvents() {
		EventInfo[] t_ret = null;
		// Uses the cached flag, so the database is not read while it is false.
		if(hasEvents()) {
			EventDatabase t_ed = null;
			try {
				t_ed = new EventDatabase(context);
				t_ret = t_ed.getEvents(); 
			} catch(Exception e) { e.printStackTrace(); }
			finally { if(t_ed != null) t_ed.close(); }
		}
		return t_ret;
	}

	/**
	 * This method sets an alert event listener.
	 * @param p_listener the listener.
	 */
	public void setAlertEventListener(OnAlertEventListener p_listener) {
		eventListener = p_listener;
	}

	/**
	 * This method delivers the event with 'event' code, marking
	 * the events as delivered internally. It cannot be queried again
	 * from the client.
	 * @param p_event the event to mark as delivered.
	 */
	public synchronized void markAsDelivered(int p_event) {
		EventDatabase t_ed = null;
		try {
			t_ed = new EventDatabase(context);
			t_ed.markAsDelivered(p_event);
			// Cleared even if rows with other codes stay undelivered. hasEvents and getEvents then
			// report nothing until the next logEvent.
			hasUndeliveredEvents = false;
		} catch(Exception e) { e.printStackTrace(); }
		finally { if(t_ed != null) t_ed.close(); }
	}			

	/**
	 * This method stores a system event and makes a call to a given
	 * OnAlertEventListener if there is one.
	 * @param p_event the event to log.
	 * @param p_newstring the new string status.
	 * @param p_oldstring the old string status, e.g. the previous status.
	 */
	public synchronized void logEvent(int p_event, Object p_newstring, Object p_oldstring) {		
		EventDatabase t_ed = null;
		try {
			t_ed = new EventDatabase(context);
			// A null argument throws here; the event is not stored, but the listener is still
			// called.
			t_ed.writeEvent(p_event, p_newstring.toString(), p_oldstring.toString());
			hasUndeliveredEvents = true;
		} catch(Exception e) { e.printStackTrace(); }
		finally { if(t_ed != null) t_ed.close(); }
		// Runs after the write attempt, whether it succeeded, and while this manager's lock is
		// held.
		if(eventListener != null) eventListener.onAlertEvent(p_event, p_newstring, p_oldstring);
	}

	/**
	 * This method checks if an specific event is already logged.
	 * This can be used to determine if an event was 'consumed' already.
	 * @param p_code the event to check for.
	 * @param p_newstring the new value the event must have.
	 * @param p_oldstring the old value the event must have.
	 * @return true if it is logged, false otherwise.
	 */
	public synchronized boolean isEventLogged(int p_code, String p_newstring, String p_oldstring) {
		boolean t_ret = false;
		EventDatabase t_ed = null;
		try {
			t_ed = new EventDatabase(context);
			t_ret = t_ed.isEventLogged(p_code, p_newstring, p_oldstring); 
		} catch(Exception e) { e.printStackTrace(); }
		finally { if(t_ed != null) t_ed.close(); }
		return t_ret;
	}

	/**
	 * This method deletes all events from the database.
	 */
	public synchronized void deleteEvents() {
		EventDatabase t_ed = null;
		try {
			t_ed = new EventDatabase(context);
			// Leaves hasUndeliveredEvents as it was.
			t_ed.deleteEvents();
		} catch(Exception e) { e.printStackTrace(); }
		finally { if(t_ed != null) t_ed.close(); }
	}
}
