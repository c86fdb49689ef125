/*
 * Keeps a shared folder tree in two SQLite tables, one row per folder and one per file, and
 * rebuilds the tree from them. In normalizeSharedFolders, stored rows are snapshotted into
 * id-keyed maps. The incoming tree is walked, inserting unknown ids and updating known ones. Rows
 * whose ids the tree no longer holds are deleted, with file content on disk. The result is a fresh
 * tree from getSharedFolders. Each database step opens its own RevivalDatabase connection and
 * closes it in finally, and exceptions are printed rather than thrown. Public instance methods
 * except deleteFileShare are synchronized.
 */
package se.selmerex.revival.plugin.storage.fileshare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import se.selmerex.archive.ArchiveNode;
import se.selmerex.archive.RevivalArchiveException;
import se.selmerex.revival.store.RevivalDatabase;
import se.selmerex.revival.store.RevivalStore;
import se.selmerex.util.FileSystem;

public class FileShareStore implements RevivalStore
{
	/** Table dirs **/
	private static final String TABLE_NAME_DIRS 			= "fileshare_dirs";
	/**
	 * Folder rows are found by dir_id, not by the autoincrement id. getFolders reads every column
	 * by position (1 is dir_id through 9 is checksum), so adding or reordering columns here must
	 * be matched there.
	 */
	private static final String TABLE_CREATE_DIRS			= "CREATE TABLE " + TABLE_NAME_DIRS + " (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"dir_id STRING, " +
			"parentdir_id STRING, " +
			"name STRING, " +
			"description STRING, " +
			"flags INT, " +
			"attributes INT, " +
			"created INT, " +
			"modified INT, " +
			"checksum INT);";
	
	/**
	 * addFolder binds these placeholders by position, 1 for dir_id through 9 for checksum, so this
	 * column list and those bind calls must stay in the same order.
	 */
	private static final String TABLE_INSERT_DIRS		= 
			"INSERT INTO " + TABLE_NAME_DIRS + " " +
			"(dir_id, parentdir_id, name, description, flags, attributes, created, modified, checksum) " +
			"VALUES (?,?,?,?,?,?,?,?,?)";
	
	
	/** Table files **/
	private static final String TABLE_NAME_FILES			= "fileshare_files";
	/**
	 * getFiles reads this table by column position, 1 for file_id through 10 for checksum, so the
	 * column order here must match its indices.
	 */
	private static final String TABLE_CREATE_FILES			= "CREATE TABLE " + TABLE_NAME_FILES + " (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"file_id STRING, " +
			"dir_id STRING, " +
			"name STRING, " +
			"flags INT, " +
			"attributes INT, " +
			"size INT, " +
			"created INT, " +
			"modified INT, " +
			"offset INT, " +
			"checksum INT);";
	private static final String TABLE_INSERT_FILES			= 
			"INSERT INTO " + TABLE_NAME_FILES + " " +
			"(file_id, dir_id, name, flags, attributes, size, created, modified, offset, checksum) " +
			"VALUES (?,?,?,?,?,?,?,?,?,?)";
	
	
	/**
	 * Only the context is kept; each operation builds a new RevivalDatabase from it and closes the
	 * connection before returning.
	 */
	private Context	context;
	
	
	/**
	 * Creates the folder table and then the file table; neither statement checks whether the table
	 * already exists.
	 */
	public static void onCreateStore(SQLiteDatabase db)
	{	
		db.execSQL(TABLE_CREATE_DIRS);
		db.execSQL(TABLE_CREATE_FILES);
	}
	
	public static void onUpgradeStore(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	public FileShareStore(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Returns the checksum of the root folder, or 0 if there is none.
	 */
	synchronized public long getFileShareChecksum()
	{
		// Stays 0 when no row has the root bit or when the query throws, so 0 cannot be told apart
		// from a stored checksum of 0.
		long returnValue = 0;
		
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {          
    		RevivalDatabase revivalDatabase = new RevivalDatabase(context);
            db = revivalDatabase.getReadableDatabase();
        
            String table 			= TABLE_NAME_DIRS;
        	String[] columns 		= { "checksum" };
        	// SQLite treats any nonzero result as true, so rows whose flags have bit 1 set match:
        	// flags 3 gives 3 & 1 = 1 and matches, flags 2 gives 0 and does not.
        	String selection 		= "flags & " + FileShareResource.FOLDER_FLAG_ROOT;
        	String[] selectionArgs 	= null;
        	String groupBy 			= null;
        	String having 			= null;
        	String orderBy 			= null;
        	String limit 			= null;
        	
        	cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        
        	if (cursor != null && cursor.moveToFirst())
    		{
	        	// The break keeps only the first matching row; with no orderBy, SQLite decides
	        	// which row comes first if several carry the root bit.
	        	do
	        	{
        			returnValue = cursor.getLong(0);
	        		
        			break;
					
	        	} while (cursor.moveToNext());
    		}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {           
            if (cursor != null)
                cursor.close();
            
            if (db != null)
                db.close();
        }
        
        return returnValue;
	}
	
	/**
	 * Returns the number of files not yet in sync.
	 */
	synchronized public int getFilesToSyncCount()
	{
		int returnValue = 0;

		SQLiteDatabase db = null;
		Cursor cursor = null;
	    
		try
	    {
			RevivalDatabase revivalDatabase = new RevivalDatabase(context);
			db = revivalDatabase.getReadableDatabase();
	
			// Counts rows whose in-sync bit (2) is clear, whatever their other bits: flags 5 (has
			// content and sync failed) gives 5 & 2 = 0 and is counted, flags 3 is not.
			String query = "SELECT COUNT(*) FROM " + TABLE_NAME_FILES + " WHERE (flags & " + FileShareResource.FILE_FLAG_INSYNC + ") = 0";
			String[] selectionArgs = null;
			
			cursor = db.rawQuery(query, selectionArgs);
			
			if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0)
			{
				returnValue = cursor.getInt(0);
			}
		}
	    catch (Exception e)
	    {
			e.printStackTrace();
		}
	    finally
	    {
	        if (cursor != null)
	            cursor.close();
	        
	        if (db != null)
	            db.close();
	    }


		return returnValue;
	}
	
	/**
	 * Stores the given folder tree, removes entries no longer present and
	 * returns the stored tree.
	 */
	synchronized public SharedFolder normalizeSharedFolders(SharedFolder sharedFolderRoot)
	{
		SharedFolder returnValue = null;
		
		// A null tree, or one whose top node is not a root node, leaves the database untouched and
		// returns null.
		if (sharedFolderRoot != null && sharedFolderRoot.isRootNode())
		{
			// Both snapshots are taken before any write, so they hold only what was stored
			// earlier. The writes below decide between insert and update from them, and the
			// removal loops compare them against the incoming tree.
			LinkedHashMap<String, SharedFolder> folders = getFolders();
			LinkedHashMap<String, SharedFile> files = getFiles();
			
			normalizeSharedFolders(sharedFolderRoot, folders, files);
			
			ArrayList<String> dirsToRemove = new ArrayList<String>();
			ArrayList<String> filesToRemove = new ArrayList<String>();
			
			// Remove folders
			for (SharedFolder sharedFolder : folders.values())
			{
				// A stored folder is removed when the incoming tree has no folder with its id at
				// any depth. Folders added during this call are not in the snapshot, so they are
				// never candidates.
				SharedFolder tmpSharedFolder = sharedFolderRoot.findSharedFolderById(sharedFolder.getId());
				
				if (tmpSharedFolder == null)
					dirsToRemove.add(sharedFolder.getId());
			}
			
			if (dirsToRemove.size() > 0)
			{
				removeFolders(dirsToRemove.toArray(new String[dirsToRemove.size()]));
			}
			
			// Remove files
			for (SharedFile sharedFile : files.values())
			{
				// Files are compared the same way; removeFiles also deletes each removed file's
				// content from disk.
				SharedFile tmpSharedFile = sharedFolderRoot.findSharedFileById(sharedFile.getId());
				
				if (tmpSharedFile == null)
					filesToRemove.add(sharedFile.getId());
			}
			
			if (filesToRemove.size() > 0)
			{
				removeFiles(filesToRemove.toArray(new String[filesToRemove.size()]));
			}
			
			// The result is re-read from the database rather than returning the input, so a file
			// whose checksum did not change carries its stored flags and offset, not the incoming
			// ones.
			returnValue = getSharedFolders();
		}
		
		return returnValue;
	}
	
	/**
	 * Builds the stored folder tree, or returns null if there is no root folder.
	 */
	synchronized public SharedFolder getSharedFolders()
	{
		SharedFolder returnValue = null;
		
		// Both maps come back ordered by name without regard to case, so child folders and files
		// are offered to addFolder and addFile in that order.
		LinkedHashMap<String, SharedFolder> sharedFolders = getFolders();
		LinkedHashMap<String, SharedFile> sharedFiles = getFiles();
		
		for (SharedFolder sharedFolder : sharedFolders.values())
		{
			// Only the first folder with the root bit becomes the tree root; any other flagged
			// folder stays in the map as an ordinary folder.
			if ((sharedFolder.getFlags() & FileShareResource.FOLDER_FLAG_ROOT) > 0)
			{
				// Remove root folder
				returnValue = sharedFolders.remove(sharedFolder.getId());
				
				// Breaking right after remove ends the for-each before its iterator is used again,
				// which would otherwise throw ConcurrentModificationException.
				break;
			}
		}
		
		if (returnValue != null)
		{
			// Build folder structure
			try
			{
				// Folders are built completely before any file is attached, because
				// buildFolderStructure casts every child node to SharedFolder.
				buildFolderStructure(returnValue, sharedFolders);
				
				// Add files
				for (SharedFile sharedFile : sharedFiles.values())
				{
					// A file whose folder id is not found anywhere in the built tree is left out
					// of the result, though its row stays in the table.
					SharedFolder parentFolder = returnValue.findSharedFolderById(sharedFile.getFolderId());
					
					if (parentFolder != null)
					{
						parentFolder.addFile(	
								sharedFile.getId(), 
								sharedFile.getName(), 
								sharedFile.getFlags(), 
								sharedFile.getAttributes(), 
								sharedFile.getSize(), 
								sharedFile.getCreated(), 
								sharedFile.getModified(), 
								sharedFile.getOffset(),
								sharedFile.getChecksum());
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Empties both tables over one connection; unlike removeFiles, it leaves the content files on
	 * disk in place.
	 */
	public void deleteFileShare()
	{
		RevivalDatabase revivalDatabase = new RevivalDatabase(context);
	    SQLiteDatabase db = null;
	    
	    try
	    {
	    	db = revivalDatabase.getWritableDatabase();
	        
	    	db.delete(TABLE_NAME_FILES, 	null, null);
	    	db.delete(TABLE_NAME_DIRS, 		null, null);
	    }
	    catch (Exception e)
	    {
			e.printStackTrace();
		}
	    finally
	    {
	        if (db != null)
	            db.close();
	    }
	}
	
	/**
	 * Adds as children of sharedFolder every folder in the map whose parent id equals its id, then
	 * recurses into each child, so the tree grows depth-first from the root. Each level scans the
	 * whole map, and a folder whose parent chain never reaches the root is never added. Example:
	 * rows A (root), B with parent A and C with parent B give B under A, then C under B on the
	 * recursive call.
	 */
	private void buildFolderStructure(SharedFolder sharedFolder, LinkedHashMap<String, SharedFolder> sharedFolders) throws RevivalArchiveException
	{
		for (SharedFolder tmpSharedFolder : sharedFolders.values())
		{
			if (tmpSharedFolder.getParentId().equals(sharedFolder.getId()))
			{
				sharedFolder.addFolder(tmpSharedFolder.getId(), 
						tmpSharedFolder.getName(), 
						tmpSharedFolder.getDescription(), 
						tmpSharedFolder.getFlags(), 
						tmpSharedFolder.getAttributes(), 
						tmpSharedFolder.getCreated(), 
						tmpSharedFolder.getModified(),
						tmpSharedFolder.getChecksum());
			}
		}
		
		// Check children's children
		if (sharedFolder.hasChildren())
		{
			// Children form a linked list: getChildNodes gives the first, getNextNode the next,
			// until null.
			ArchiveNode tmpArchiveNode = sharedFolder.getChildNodes();
			
			while (tmpArchiveNode != null)
			{
				buildFolderStructure((SharedFolder)tmpArchiveNode, sharedFolders);
				
				tmpArchiveNode = tmpArchiveNode.getNextNode();
			}
		}
	}
	
	/**
	 * Writes one folder and everything below it. The folder row is inserted if its id is absent
	 * from the snapshot and otherwise updated unconditionally. Then each child folder recurses and
	 * each child file is compared with its stored copy.
	 */
	private void normalizeSharedFolders(SharedFolder sharedFolder, LinkedHashMap<String, SharedFolder> sharedFolders, LinkedHashMap<String, SharedFile> sharedFiles)
	{
		SharedFolder tmpSharedFolder = sharedFolders.get(sharedFolder.getId());
		
		if (tmpSharedFolder == null)
		{
			addFolder(sharedFolder);
		}
		else
		{
			updateFolder(sharedFolder);
		}
		
		ArchiveNode tmpArchiveNode = sharedFolder.getChildNodes();
		
		while (tmpArchiveNode != null) 
		{
			if (tmpArchiveNode instanceof SharedFolder)
			{
				normalizeSharedFolders((SharedFolder)tmpArchiveNode, sharedFolders, sharedFiles);
			}
			else
			{
				// Any child that is not a SharedFolder is cast to SharedFile.
				SharedFile sharedFileNew = (SharedFile)tmpArchiveNode;
				SharedFile sharedFileOld = sharedFiles.get(sharedFileNew.getId());
				
				if (sharedFileOld == null)
				{
					addFile(sharedFileNew);
				}
				else
				{
					// Only a changed checksum triggers a write. Stored 100 and incoming 101 clears
					// the in-sync and sync-failed bits, and through setInSync(false) resets the
					// offset to 0, before updating the row. Equal checksums leave the stored row,
					// including its flags and offset, untouched.
					if (sharedFileNew.getChecksum() != sharedFileOld.getChecksum())
					{
						sharedFileNew.setInSync(false);
						sharedFileNew.setSyncFailed(false);
						
						updateFile(sharedFileNew);
					}
				}
			}
			
			tmpArchiveNode = tmpArchiveNode.getNextNode();
		}
	}
	
	/**
	 * Deletes folder rows only, one statement per id over a single connection; file rows are
	 * handled by removeFiles on the caller's separate id list.
	 */
	private void removeFolders(String[] ids)
	{
		if (ids != null && ids.length != 0)
		{
			RevivalDatabase revivalDatabase = new RevivalDatabase(context);
		    SQLiteDatabase db = null;
		    
		    try
		    {
		    	db = revivalDatabase.getWritableDatabase();
		        
		    	for (int t = 0; t < ids.length; t++)
		    	{
		    		String whereClause = "dir_id = ?";
		    		db.delete(TABLE_NAME_DIRS, whereClause, new String[] { String.valueOf(ids[t]) });
		    	}
		    }
		    catch (Exception e)
		    {
				e.printStackTrace();
			}
		    finally
		    {
		        if (db != null)
		            db.close();
		    }
		}
	}
	
	/**
	 * Removes the files from the database and their content from disk.
	 */
	private void removeFiles(String[] ids)
	{
		// A null or empty id list does nothing. Rows are deleted first, then each file at the
		// share folder path plus "/" plus its id, so id abc under /data/share gives
		// /data/share/abc.
		if (ids != null && ids.length != 0)
		{
			RevivalDatabase revivalDatabase = new RevivalDatabase(context);
		    SQLiteDatabase db = null;
		    
		    try
		    {
		    	db = revivalDatabase.getWritableDatabase();
		        
		    	for (int t = 0; t < ids.length; t++)
		    	{
		    		String whereClause = "file_id = ?";
		    		db.delete(TABLE_NAME_FILES, whereClause, new String[] { String.valueOf(ids[t]) });
		    	}
		    }
		    catch (Exception e)
		    {
				e.printStackTrace();
			}
		    finally
		    {
		        if (db != null)
		            db.close();
		    }
		    
		    try
		    {
		    	// With no FileShareManager instance the content files stay on disk while their
		    	// rows are already gone, and a failure here does not undo the row deletions.
		    	FileShareManager fileShareManager = FileShareManager.getInstance();
		    	
		    	if (fileShareManager != null)
		    	{
		    		String folderPath = fileShareManager.getFileShareFolderPath();
		    		String filePath;
		    		
		    		for (int t = 0; t < ids.length; t++)
		    		{
		    			filePath = folderPath + "/" + ids[t];
		    			
		    			FileSystem.deleteFile(filePath);
		    		}
		    	}
		    }
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Inserts one folder row through a prepared statement, binding by the positions of
	 * TABLE_INSERT_DIRS.
	 */
	private void addFolder(SharedFolder sharedFolder)
	{
		RevivalDatabase revivalDatabase = new RevivalDatabase(context);
	    SQLiteDatabase db = null;
	    
	    try
	    {
	    	db = revivalDatabase.getWritableDatabase();
	        
	        SQLiteStatement statement = db.compileStatement(TABLE_INSERT_DIRS);
	        
	        if (statement != null)
	        {
	        	String value;
	        	
	            // Parameters skipped below stay unbound after clearBindings and are stored as
	            // NULL, which is how a missing parent id or description is written.
	            statement.clearBindings();
	            
	            // Id and name are bound without a null check, so both must be non-null; otherwise
	            // bindString throws, the catch prints it and no row is inserted.
	            statement.bindString(1, sharedFolder.getId());
	            
	            value = sharedFolder.getParentId();
	            if (value != null)
	            	statement.bindString(2, value);
	            
	            value = sharedFolder.getName();
	            statement.bindString(3, value);
	            
	            value = sharedFolder.getDescription();
	            if (value != null)
	            	statement.bindString(4, value);
	            
	            statement.bindLong(5, sharedFolder.getFlags());
	            statement.bindLong(6, sharedFolder.getAttributes());
	            statement.bindLong(7, sharedFolder.getCreated());
	            statement.bindLong(8, sharedFolder.getModified());
	            statement.bindLong(9, sharedFolder.getChecksum());
	            
	            statement.executeInsert();
	        }
	    }
	    catch (Exception e)
	    {
			e.printStackTrace();
		}
	    finally
	    {
	        if (db != null)
	            db.close();
	    }
	}
	
	/**
	 * Inserts one file row in the column order of TABLE_INSERT_FILES; id, folder id and name are
	 * bound without null checks and must be non-null.
	 */
	private void addFile(SharedFile sharedFile)
	{
		RevivalDatabase revivalDatabase = new RevivalDatabase(context);
	    SQLiteDatabase db = null;
	    
	    try
	    {
	    	db = revivalDatabase.getWritableDatabase();
	        
	        SQLiteStatement statement = db.compileStatement(TABLE_INSERT_FILES);
	        
	        if (statement != null)
	        {
	        	String value;
	        	
	            statement.clearBindings();
	            
	            statement.bindString(1, sharedFile.getId());
	            
	            value = sharedFile.getFolderId();
	            statement.bindString(2, value);
	            
	            value = sharedFile.getName();
	            statement.bindString(3, value);
	            
	            statement.bindLong(4, sharedFile.getFlags());
	            statement.bindLong(5, sharedFile.getAttributes());
	            statement.bindLong(6, sharedFile.getSize());
	            statement.bindLong(7, sharedFile.getCreated());
	            statement.bindLong(8, sharedFile.getModified());
	            statement.bindLong(9, sharedFile.getOffset());
	            statement.bindLong(10, sharedFile.getChecksum());
	            
	            statement.executeInsert();
	        }
	    }
	    catch (Exception e)
	    {
			e.printStackTrace();
		}
	    finally
	    {
	        if (db != null)
	            db.close();
	    }
	}
	
	/**
	 * Rewrites parent id, name, description, flags, modified time and checksum of the row with
	 * this dir_id. Attributes and created time keep their stored values, and nothing changes if
	 * the id is not stored.
	 */
	private void updateFolder(SharedFolder sharedFolder)
	{
		RevivalDatabase revivalDatabase = new RevivalDatabase(context);
	    SQLiteDatabase db = null;
	    
	    try
	    {
	    	db = revivalDatabase.getWritableDatabase();
	        
	        String table = TABLE_NAME_DIRS;
            String description;
            
            ContentValues values = new ContentValues();
            
            description = sharedFolder.getDescription();
            // A null description is written as an empty string here, whereas addFolder stores it
            // as NULL.
            if (description == null)
            	description = "";
            
            values.put("parentdir_id", 	sharedFolder.getParentId());
            values.put("name", 			sharedFolder.getName());
            values.put("description", 	description);
            values.put("flags", 		sharedFolder.getFlags());
            values.put("modified", 		sharedFolder.getModified());
            values.put("checksum", 		sharedFolder.getChecksum());
            
            String whereClause = "dir_id = ?";
            
            db.update(table, values, whereClause, new String[] { String.valueOf(sharedFolder.getId()) });
	    }
	    catch (Exception e)
	    {
			e.printStackTrace();
		}
	    finally
	    {
	        if (db != null)
	            db.close();
	    }
	}
	
	/**
	 * Public and synchronized, so it can be called on its own; when reached from
	 * normalizeSharedFolders the lock is already held, and Java monitors are reentrant. Attributes
	 * and created time are not written.
	 */
	synchronized public void updateFile(SharedFile sharedFile)
	{
		RevivalDatabase revivalDatabase = new RevivalDatabase(context);
	    SQLiteDatabase db = null;
	    
	    try
	    {
	    	db = revivalDatabase.getWritableDatabase();
	        
	        String table = TABLE_NAME_FILES;
            
            ContentValues values = new ContentValues();
            
            values.put("dir_id", 		sharedFile.getFolderId());
            values.put("name", 			sharedFile.getName());
            values.put("size", 			sharedFile.getSize());
            values.put("flags", 		sharedFile.getFlags());
            values.put("modified", 		sharedFile.getModified());
            values.put("offset", 		sharedFile.getOffset());
            values.put("checksum", 		sharedFile.getChecksum());
            
            String whereClause = "file_id = ?";
            
            db.update(table, values, whereClause, new String[] { String.valueOf(sharedFile.getId()) });
	    }
	    catch (Exception e)
	    {
			e.printStackTrace();
		}
	    finally
	    {
	        if (db != null)
	            db.close();
	    }
	}
	
	/**
	 * Returns all stored folders keyed by id, or null on error.
	 */
	private LinkedHashMap<String, SharedFolder> getFolders()
	{
		// Loads every folder row into a map keyed by dir_id, in name order ignoring case; an empty
		// table gives an empty map.
		LinkedHashMap<String, SharedFolder> returnValue = new LinkedHashMap<String, SharedFolder>();
		
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {          
    		RevivalDatabase revivalDatabase = new RevivalDatabase(context);
            db = revivalDatabase.getReadableDatabase();
        
            String table 			= TABLE_NAME_DIRS;
        	String[] columns 		= null; // All
        	String selection 		= null;
        	String[] selectionArgs 	= null;
        	String groupBy 			= null;
        	String having 			= null;
        	String orderBy 			= "name COLLATE NOCASE ASC";
        	String limit 			= null;
        	
        	cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        
        	if (cursor != null && cursor.moveToFirst())
    		{
	        	do
	        	{
	        		// Column 0, the autoincrement id, is skipped; the rest follow the table's
	        		// column order.
	        		String dirId		= cursor.getString(1);
	        		String parentDirId	= cursor.getString(2);
	        		String name			= cursor.getString(3);
	        		String description	= cursor.getString(4);
	        		int flags			= cursor.getInt(5);
	        		int attributes		= cursor.getInt(6);
	        		long created		= cursor.getLong(7);
	        		long modified		= cursor.getLong(8);
	        		long checksum		= cursor.getLong(9);
	        		
	        		SharedFolder sharedFolder = new SharedFolder(parentDirId, dirId, name, description, flags, attributes, created, modified, checksum);
	        		
	        		// If two rows share a dir_id, the later row's object wins while keeping the
	        		// map position of the first.
	        		returnValue.put(dirId, sharedFolder);
					
	        	} while (cursor.moveToNext());
    		}
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            returnValue = null;
        }
        finally
        {           
            if (cursor != null)
                cursor.close();
            
            if (db != null)
                db.close();
        }
        
        return returnValue;
	}
	
	/**
	 * Returns all stored files keyed by id, or null on error.
	 */
	private LinkedHashMap<String, SharedFile> getFiles()
	{
		// Same as getFolders for the file table, keyed by file_id; an empty table gives an empty
		// map.
		LinkedHashMap<String, SharedFile> returnValue = new LinkedHashMap<String, SharedFile>();
		
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {          
    		RevivalDatabase revivalDatabase = new RevivalDatabase(context);
            db = revivalDatabase.getReadableDatabase();
        
            String table 			= TABLE_NAME_FILES;
        	String[] columns 		= null; // All
        	String selection 		= null;
        	String[] selectionArgs 	= null;
        	String groupBy 			= null;
        	String having 			= null;
        	String orderBy 			= "name COLLATE NOCASE ASC";
        	String limit 			= null;
        	
        	cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        
        	if (cursor != null && cursor.moveToFirst())
    		{
	        	do
	        	{
	        		String fileId		= cursor.getString(1);
	        		String dirId		= cursor.getString(2);
	        		String name			= cursor.getString(3);
	        		int flags			= cursor.getInt(4);
	        		int attributes		= cursor.getInt(5);
	        		// Size is read as an int, while offset and checksum are read as longs.
	        		int size 			= cursor.getInt(6);
	        		long created		= cursor.getLong(7);
	        		long modified		= cursor.getLong(8);
	        		long offset			= cursor.getLong(9);
	        		long checksum		= cursor.getLong(10);
	        		
	        		SharedFile sharedFile = new SharedFile(dirId, fileId, name, flags, attributes, size, created, modified, offset, checksum);
	        		
	        		returnValue.put(fileId, sharedFile);
					
	        	} while (cursor.moveToNext());
    		}
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            returnValue = null;
        }
        finally
        {           
            if (cursor != null)
                cursor.close();
            
            if (db != null)
                db.close();
        }
        
        return returnValue;
	}
}
