/*
 * Persists logged status-change events in one SQLite table and answers queries about them. Each
 * write appends a row stamped with the current time and a not-delivered flag. Reads do one of
 * three things: test for any undelivered row, test for an exact code/new/old match, or return the
 * newest undelivered row per code. markAsDelivered flips the flags for one code so later reads
 * skip those rows. The data methods are synchronized on the instance, and several of them print
 * failures and return false or null instead of throwing.
 */
package se.selmerex.revival.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;

public class EventDatabase extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "event.db";
	private static final String EVENTS_TABLE_NAME = "events"; //$NON-NLS-1$
	private static final String EVENTS_TABLE_CREATE =
			"CREATE TABLE " + EVENTS_TABLE_NAME + " (id INT PRIMARY KEY ASC, event INT, newvalue TEXT, oldvalue TEXT, timestamp INT, eventflags INT);";
	/**
	 * Placeholders are bound by position in writeEvent: 1 code, 2 new value, 3 old value, 4 time,
	 * 5 flags.
	 */
	private static final String EVENTS_TABLE_INSERT =
			"INSERT INTO " + EVENTS_TABLE_NAME + " (event, newvalue, oldvalue, timestamp, eventflags) VALUES (?,?,?,?,?)";
	
	public EventDatabase(Context p_context) {
		super(p_context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public void close() {
		super.close();
	}

	/**
	 * The helper runs this only when the database has no schema yet, so the table is created on
	 * first open.
	 */
	public void onCreate(SQLiteDatabase p_db) {
		p_db.execSQL(EVENTS_TABLE_CREATE);
	}

	public void onUpgrade(SQLiteDatabase p_db, int p_old, int p_new) {
		
	}
	
	/**
	 * This method writes an event into the database.
	 * A timestamp is added automatically.
	 * @param p_event the event code.
	 * @param p_newstring the new status string value.
	 * @param p_oldstring the old status string value.
	 */
	public synchronized void writeEvent(int p_event, String p_newstring, String p_oldstring) {
		// Opening the database and compiling the statement sit outside the try, so failures there
		// reach the caller.
		SQLiteDatabase t_db = this.getWritableDatabase();
		SQLiteStatement t_statement = t_db.compileStatement(EVENTS_TABLE_INSERT);
		if(t_statement != null) {
			try {
				t_statement.clearBindings();
				t_statement.bindLong(1, (long)p_event);
				// bindString rejects null with IllegalArgumentException, which the catch below
				// prints, so a null value leaves no row written.
				t_statement.bindString(2, p_newstring);
				t_statement.bindString(3, p_oldstring);
				// Milliseconds since the epoch, the value getEvents sorts on.
				t_statement.bindLong(4, Calendar.getInstance().getTimeInMillis());
				// New rows start undelivered, so hasUndeliveredEvents and getEvents see them until
				// markAsDelivered runs for their code.
				t_statement.bindLong(5, EventManager.EVENT_FLAG_NONE);
				t_statement.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized boolean hasUndeliveredEvents() {
		String[] t_columns = {"id"};
		String[] t_args = {Integer.toString(EventManager.EVENT_FLAG_DELIVERED)};
		Cursor t_cursor = null;
		boolean t_ret = false;
		try {
			SQLiteDatabase t_db = this.getReadableDatabase();
			// Any flag value other than delivered counts, so only the first row matters.
			t_cursor = t_db.query(EVENTS_TABLE_NAME, t_columns, "eventflags != ?", t_args, null, null, null);
			if(t_cursor != null && t_cursor.moveToFirst()) t_ret = true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(t_cursor != null) t_cursor.close();
		}
		return t_ret;
	}
	
	public synchronized boolean isEventLogged(int p_code, String p_newstring, String p_oldstring) {
		String[] t_columns = {"id"};
		String[] t_args = {"" + p_code, p_newstring, p_oldstring};
		Cursor t_cursor = null;
		boolean t_ret = false;
		try {
			SQLiteDatabase t_db = this.getReadableDatabase();
			// Delivered and undelivered rows both match, and the values must be equal as strings.
			t_cursor = t_db.query(true, EVENTS_TABLE_NAME, t_columns, "event = ? AND newvalue = ? AND oldvalue = ?", t_args, null, null, null, null);
			if(t_cursor != null && t_cursor.moveToFirst()) t_ret = true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(t_cursor != null) t_cursor.close();
		}
		return t_ret;
	}
	
	/**
	 * This method returns all the events in the database that
	 * are not delivered.
	 * @return an array of EventInfo items.
	 */
	public synchronized EventInfo[] getEvents() {
		EventInfo[] t_ret = null;
		String[] t_columns = {"event", "newvalue", "oldvalue", "timestamp", "eventflags"};
		String[] t_args = {Integer.toString(EventManager.EVENT_FLAG_DELIVERED)};
		Cursor t_cursor = null;
		try {
			SQLiteDatabase t_db = this.getReadableDatabase();
			// Newest first, so the first row read for each code is the one kept.
			t_cursor = t_db.query(EVENTS_TABLE_NAME, t_columns, "eventflags != ?", t_args, null, null, "timestamp DESC");
			if(t_cursor != null && t_cursor.moveToFirst()) {
				int t_idx;
				int t_event = 0;
				ArrayList<EventInfo> t_list = new ArrayList<EventInfo>();
				do {						
					// Keep only the newest entry per event code
					t_event = t_cursor.getInt(0);
					// Linear scan of the kept entries, where -1 marks the code as already seen;
					// for example, rows (A,300), (B,200), (A,100) yield [A@300, B@200].
					for(t_idx = 0; t_idx < t_list.size(); t_idx++){
						if(t_list.get(t_idx).event == t_event){
							t_event = -1;
							break;
						}
					}
					if(t_event != -1){
						EventInfo t_info = new EventInfo();
						t_info.event = t_event;
						t_info.newValue = t_cursor.getString(1);
						t_info.oldValue = t_cursor.getString(2);
						t_info.timeStamp = t_cursor.getLong(3);
						t_info.eventFlags = t_cursor.getInt(4);
						t_list.add(t_info);
					}
				} while(t_cursor.moveToNext());
				// With no undelivered rows, or after an error, null is returned instead of an
				// empty array.
				if(t_list.size() > 0){
					t_ret = new EventInfo[t_list.size()];
					t_list.toArray(t_ret);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(t_cursor != null) t_cursor.close();
		}
		return t_ret;
	}
	
	/**
	 * This method marks the events with the given event code as delivered.
	 * @param p_event the event code.
	 */
	public synchronized void markAsDelivered(int p_event) {
		SQLiteDatabase t_db = this.getWritableDatabase();
		ContentValues t_values = new ContentValues();
		t_values.put("eventflags", EventManager.EVENT_FLAG_DELIVERED);
		// Only rows of this code that are still undelivered are updated, and other codes keep
		// their flags.
		String[] t_args = {Integer.toString(p_event), Integer.toString(EventManager.EVENT_FLAG_DELIVERED)};
		t_db.update(EVENTS_TABLE_NAME, t_values, "event = ? AND eventflags != ?", t_args);
	}
	
	/**
	 * This method deletes all the events from the database.
	 */
	public synchronized void deleteEvents() {
		SQLiteDatabase t_db = null;
		try {
			t_db = this.getWritableDatabase();
			t_db.delete(EVENTS_TABLE_NAME, null, null);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The helper reopens the database on its next getReadableDatabase or
			// getWritableDatabase call.
			if(t_db != null) t_db.close();
		}
	}
}
