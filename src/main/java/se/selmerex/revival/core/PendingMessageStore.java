/*
 * Stores pending messages in a SQLite table and reads them back through the `RevivalDatabase`
 * helper. Each public method opens its own helper and database, does one task, and closes the
 * database in `finally`. Writers take `PendingMessage` objects; readers return rebuilt
 * `PendingMessage` arrays. Failures are caught inside each method and reported as -1, 0, false or
 * null rather than thrown.
 */
package se.selmerex.revival.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;

import se.selmerex.revival.store.RevivalDatabase;
import se.selmerex.revival.store.RevivalStore;

/**
 * The Revival store for Pending Messages.
 * 
 * Store management for Android SQLite database system.
 */

public class PendingMessageStore implements RevivalStore  {
	
	private Context context = null;
	
	/**
	 * The SQL methods below build their statements from this name, and other code may reference it
	 * directly because it is public.
	 */
	public static final String TABLE_NAME = "pendingmessage";
	
	/**
	 * The column order (`id`, `timestamp`, `message`, `title`, `counter`, `messageid`) must match
	 * the index constants `PendingMessage._ID` through `MESSAGE_ID` (0 to 5), because
	 * `getPendingMessages` reads the columns by position.
	 */
	private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
	                                           "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	                                           "timestamp INTEGER NOT NULL, " +
	                                           "message BLOB NOT NULL, " +
	                                           "title VARCHAR," +
	                                           "counter INTEGER NOT NULL," +
	                                           "messageid VARCHAR NOT NULL);";
	
	/**
	 * The `id` column is left out, so SQLite assigns it through `AUTOINCREMENT`.
	 */
	private static final String TABLE_INSERT = "INSERT INTO " + TABLE_NAME + " (timestamp, message, title, counter, messageid) VALUES (?,?,?,?,?)";
	
	public static void onCreateStore(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
	}
	
	/**
	 * This reruns the same `CREATE TABLE IF NOT EXISTS`, so an existing table and its rows are
	 * left as they are, whatever the version numbers.
	 */
	public static void onUpgradeStore(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(TABLE_CREATE);
	}
	
	 public PendingMessageStore(Context context) {
		 this.context = context;
	 }
	 
	 /**
	  * Get the total count of pending messages.
	  * 
	  * @param context Application context.
	  * @return Total message count, or -1 on failure.
	  */
	 public int getPendingMessageCount(Context context) {
		 
		 SQLiteStatement query = null;
		 SQLiteDatabase db = null;
		 RevivalDatabase dbhelper = null;
		 // -1 stays as the result if any step throws before the count is read.
		 int pending_msg_count = -1;
		 
		 try {
			 dbhelper = new RevivalDatabase(context);
			
			 db = dbhelper.getReadableDatabase();
			
			 // `COUNT(*)` returns a single row and column, which `simpleQueryForLong` needs. The
			 // long result is narrowed to an int.
			 query = db.compileStatement("SELECT COUNT(*) FROM " + TABLE_NAME);
			
			 pending_msg_count = (int)query.simpleQueryForLong();

		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
	         if (db != null) {
	             db.close();
	         }
	      }
		 
		 return pending_msg_count;
	 }
	 public PendingMessage[] getPendingMessages(String[][] whereClause) {
		 
		 // The outer array must have exactly two rows. Row 0, column 0 holds the where clause and
		 // row 1 holds its arguments; for example, `{{"counter < ?"}, {"5"}}` becomes the clause
		 // `counter < ?` with the argument `5`.
		 if (whereClause.length != 2)
			 return null;
		 
		 return getPendingMessages(whereClause[0][0], whereClause[1]);
	 }
	 /**
	  * Get PendingMessages from store based on where clause.
	  * 
	  * @param whereClause, the complete where clause including 'AND's or "OR's
	  * @param args array with arguments to be injected in whereClause
	 */
	 public PendingMessage[] getPendingMessages(String whereClause, String[] args) {
		 
		 ArrayList<PendingMessage> messageList = null;
		 SQLiteDatabase db = null;
		 Cursor c = null;
		 PendingMessage[] messages = null;
		 RevivalDatabase dbhelper = null;
		 
		 try {
			 dbhelper = new RevivalDatabase(context);
			 db = dbhelper.getReadableDatabase();
			 messageList = new ArrayList<PendingMessage>();
			 // Passing null columns selects every column in table order, which is what lets the
			 // loop below read by the `PendingMessage` index constants.
			 c = db.query(TABLE_NAME, null, whereClause, args, null, null, null);
			 
			 if (c != null) {
				 if(c.moveToFirst()) {
					 do {
						 int id = c.getInt(PendingMessage._ID);
						 long datetime = c.getLong(PendingMessage.TIME_STAMP);
						 byte[] message = c.getBlob(PendingMessage.MESSAGE);
						 int count = c.getInt(PendingMessage.COUNTER);
						 String title = c.getString(PendingMessage.TITLE);
						 String messageid = c.getString(PendingMessage.MESSAGE_ID);
						 
						 // `createInstance` also replaces the shared static instance, so after the
						 // loop `PendingMessage.getInstance()` holds the last row read.
						 PendingMessage msg = PendingMessage.createInstance(id, datetime, message, title, count, messageid);
						 if (msg != null) {
							 messageList.add(msg);
						 }
						 
					 } while(c.moveToNext());
					 
					 // When no row matches, `messages` stays null rather than becoming an empty
					 // array, so callers must treat null as both "none found" and "failed".
					 if (messageList.size() > 0) {
						 messages = new PendingMessage[messageList.size()];
						 messageList.toArray(messages);
					 }
				 }

			 }
		 } catch (Exception e) {
			 Engine engine = Engine.getInstance();
			 if (engine != null) {
				 engine.writeToRevivalLog(5, e.toString());
			 } 
			 // The `finally` block still closes the cursor and database before this null is
			 // returned.
			 return null;
		 } finally {
			 if (c != null) {
				 c.close();
			 }
			 if (db != null) {
				 db.close();
			 }
		 }			

		 return messages;
	 }
		 
	 /**
	  * Update PendingMessage in database.
	  * Concurrent updates against the message queue are synchronized. 
	  * 
	  * @param message Updated message
	  */
	 public synchronized int update(PendingMessage message) {

		 ContentValues values = null;
		 String whereclause = null;
		 SQLiteDatabase db = null;
		 RevivalDatabase dbhelper = null;
		 int ret = 0;
		 
		 try {
			 dbhelper = new RevivalDatabase(context);
			
			 db = dbhelper.getWritableDatabase();
			
			 values = new ContentValues();
			
			 values.put("counter", message.getCounter());
			
			 whereclause = "id = " + message.getId();
			
             ret = db.update(PendingMessageStore.TABLE_NAME, values, whereclause, null);
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
			 if (db != null) {
				 db.close();
			 }
		 }
		 
		 // Returns the number of rows updated: 1 when the id exists, 0 when it does not or when
		 // the update failed.
		 return ret;
	 }
	 
	 /**
	  * Remove PendingMessages matching the where clauses specified in a string array.
	  * 
	  * @param keyvalue String array with where clauses.
	  * @return 0 on failure else the number of affected rows.
	  */
	 public int remove(String[] keyvalue) {

		 SQLiteDatabase db = null;
		 int ret = 0;
		 int count = 0;
		 RevivalDatabase dbhelper = null;
		 
		 // A null or empty array deletes nothing and returns 0 without opening the database.
		 if (keyvalue == null || keyvalue.length == 0) {
			 return ret;
		 }    
		 try {
			 dbhelper = new RevivalDatabase(context);
			
			 db = dbhelper.getWritableDatabase();
			
			 // Each string is a separate where clause with no arguments, and the rows deleted are
			 // summed. For example, `{"counter > 5", "id = 3"}` deleting 2 and then 1 rows returns
			 // 3. If one delete throws, the total so far is returned.
			 for(String key : keyvalue) {
			 
				 ret = db.delete(TABLE_NAME, key, null);
				
				 count += ret;
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
	         if (db != null) {
	             db.close();
	         }
	      }
		 
		 return count;
	 }
	 
	 /**
	  * Write PendingMessage to database.
	  * 
	  * @param message PendingMessage to store.
	  * @return false on failure, else true.
	  */
	 public boolean add(PendingMessage message) {
		 
		 SQLiteDatabase db = null;
		 SQLiteStatement insert = null;
		 boolean ret = false;
		 RevivalDatabase dbhelper = null;
		 
		 try {
			 dbhelper = new RevivalDatabase(context);
			
			 db = dbhelper.getWritableDatabase();
			
			 insert = db.compileStatement(TABLE_INSERT);
			
			 if (insert != null) {
				
				 insert.clearBindings();
				
				 // The stored timestamp is the current clock time, not `message.getDatetime()`.
				 insert.bindLong(1, Calendar.getInstance().getTimeInMillis());
				
				 // A null message, a negative counter or a null message id leaves that parameter
				 // unbound, so it is NULL. That breaks a `NOT NULL` constraint; the resulting
				 // exception is caught and `add` returns false. A null title is allowed.
				 byte[] msg = message.getMessage();
				 if (msg != null) {
					 insert.bindBlob(2, msg);
				 }

				 String title = message.getTitle();
				 if (title != null) {
					 insert.bindString(3, title);
				 }
				
				 int counter = message.getCounter();
				 if (counter >= 0) {
					 insert.bindLong(4, counter);
				 }
				 
				 String messageid = message.getMessageId();
				 if (messageid != null) {
					 insert.bindString(5, messageid);
				 }
				
				 if (insert.executeInsert() != -1) {
					 ret = true;
				 }
			
			 }	
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
	         if (db != null) {
	             db.close();
	         }
	      }
		  
		 return ret;
	 }
	 
	 /**
	  * Delete all pending messages.
	  * 
	  * @param whereClause the where clause.
	  */
	 public void deleteAllPendingMessages(String whereClause) {
		 SQLiteDatabase db = null;
		 RevivalDatabase dbhelper = null;
		 
		 try {
			 dbhelper = new RevivalDatabase(context);
			
			 db = dbhelper.getWritableDatabase();
			 
			 // With a null where clause, `SQLiteDatabase.delete` removes every row in the table.
			 db.delete(PendingMessageStore.TABLE_NAME, whereClause, null);
			 
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
	         if (db != null) {
	             db.close();
	         }
	      }
	 }
}
