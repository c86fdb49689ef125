package se.selmerex.revival.core;

/**
 * 
 * Persistent medium for messages.
 *
 */

public class PendingMessage {
	
	/**
	 * Fields follow the pendingmessage table columns. The index constants below give their
	 * positions in a full-row cursor: id 0, timestamp 1, message 2, title 3, counter 4, messageid
	 * 5.
	 */
	private int id;
	private long datetime;
	private int counter;
	/**
	 * The array is kept as passed to the constructor, so later changes to the caller's array show
	 * through getMessage.
	 */
	private byte[] message;
	private String title;
	private String messageid;
	
	/** Column index for "_ID". */
	public static final int _ID          = 0;
	/** Column index for "timestamp". */
	public static final int TIME_STAMP   = 1;
	/** Column index for "message". */
	public static final int MESSAGE      = 2;
	/** Column index for "title". */
	public static final int TITLE        = 3;
	/** Column index for "counter". */
	public static final int COUNTER      = 4;	
	/** Column index for "messageid". */
	public static final int MESSAGE_ID      = 5;

	public static final int MESSAGE_COUNTER      = 5;
	
	/** 7 days in milliseconds. */
	public static final long OLD_MESSAGES_BY_DAYS = (24 * 3600 * 1000) * 7;
	
	private PendingMessage() {};
	
	/**
	 * Every createInstance call replaces this shared reference. getInstance returns only the most
	 * recently created message, or null before the first call.
	 */
	private static PendingMessage instance = null;
	
	public PendingMessage(int id, long datetime, byte[] message, String title, int counter, String messageid) {
		this.id = id;
		this.counter = counter;
		this.title = title;
		this.message = message;
		this.datetime = datetime;
		this.messageid = messageid;
	}
	
	/**
	 * Get Id.
	 * 
	 * @return id
	 */
	public int getId() { return id; }
	
	/**
	 * Get Datetime.
	 * 
	 * @return datetime
	 */
	public long getDatetime() { return datetime; }
	
	/**
	 * Get message.
	 * 
	 * @return message (byte[])
	 */
	public byte[] getMessage() { return message; }
	
	/**
	 * Get title.
	 * 
	 * @return title
	 */
	public String getTitle() { return title; }
	
	/**
	 * Get message counter.
	 * 
	 * @return counter
	 */
	public int getCounter() { return counter; }
	
	/**
	 * Get message id.
	 * 
	 * @return message id
	 */
	public String getMessageId() { return messageid; }
	
	
	/**
	 * Create instance of pending message.
	 * 
	 * @param id
	 * @param datetime
	 * @param message
	 * @param title
	 * @param counter
	 * @param messageid
	 * @return instance
	 */
	public static PendingMessage createInstance(int id, long datetime, byte[] message, String title, int counter, String messageid) {
		instance = new PendingMessage(id, datetime, message, title, counter, messageid);
		return instance;
	}
	
	/**
	 * Get instance of pending message.
	 * 
	 * @return instance
	 */
	public static PendingMessage getInstance() {
		return instance;
	}
	
	/**
	 * Increment the message counter.
	 */
	public void setCounter() {
		// This changes only this object. The new count reaches the table only through
		// PendingMessageStore.update.
		counter++;
	}
}
