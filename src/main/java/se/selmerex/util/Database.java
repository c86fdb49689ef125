package se.selmerex.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * This class contains various helper methods to make database work easy. 
 * 
 */
public final class Database
{
	
	/**
	 * Retrieves the names of all columns in a database table.
	 * This is normally done when preparing the putValueSafe method.
	 * 
	 * @param resolver The activity or service's content resolver
	 * @param contentUri Uri for the table
	 * @return
	 */
	public static String [] getTableColumnNames( ContentResolver resolver, Uri contentUri )
	{
		String columns[] = null;
		Cursor cursor = null;
		// Asking for _id -1 is expected to match no rows, yet the cursor still reports the table's
		// columns, which is all that is used. Returns null if the query throws or yields no
		// cursor.
		String search[] = { "-1" };
		
		try
		{
			cursor = resolver.query( contentUri, null, "_id = ?", search, null );
			if( cursor != null )
				columns = cursor.getColumnNames();
		}
		catch( Exception ex ) 
		{ 
			// Invalid calls should fail silently 
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}
		
		return columns;
	}	
	
	
	/**
	 * Puts a single value in to a ContentValues object but ensures that the column exists before doing so
	 * 
	 * @param columnName Name of column in the database table
	 * @param value The database value
	 * @param values The ContentValues object holding valuyes to be inserted in to the database
	 * @param availableColumnNames An array of available columns for this table
	 * @return
	 */
	public static boolean putValueSafe( String columnName, int value, ContentValues values, String availableColumnNames[] )
	{
		// The int is stored as its decimal text, so 42 becomes "42".
		return( putValueSafe( columnName, String.valueOf( value ), values, availableColumnNames ) );
	}
	
	
	/**
	 * Puts a single value in to a ContentValues object but ensures that the column exists before doing so
	 * 
	 * @param columnName Name of column in the database table
	 * @param value The database value (must be a String, will be converted automatically if needed)
	 * @param values The ContentValues object holding valuyes to be inserted in to the database
	 * @param availableColumnNames An array of available columns for this table
	 * @return boolean True if the value was allowed to be added. False if it was NOT allowed to be added.
	 */
	public static boolean putValueSafe( String columnName, String value, ContentValues values, String availableColumnNames[] )
	{
		boolean failed = true;
		
		// An empty column name or a null values or column list returns false and leaves values
		// untouched.
		if( !TextUtils.isEmpty( columnName ) && values != null && availableColumnNames != null )
		{
			for( String name: availableColumnNames )
		    {
				// Column names are compared case-sensitively.
				if( name.equals( columnName ) )
				{
					values.put( columnName, value );
					failed = false;
					break;
				}
			}
		}
		
		return( failed == false );
	}
	
	
	/**
	 * cannot be instantiated
	 */
	private Database()
	{
	}

}
