package se.selmerex.revival.event;

/**
 * Holds the values of one events row; the defaults apply only until filled.
 */
public class EventInfo {
	// Event code
	public int event = EventManager.EVENT_CODE_NONE;
	// New data string
	public String newValue = null;
	// Old data string
	public String oldValue = null;
	// Timestamp
	public long timeStamp = 0;
	// Event status flags
	public int eventFlags = EventManager.EVENT_FLAG_NONE; 
}
