/*
 * Contract shared by file-share tree entries: an id, name, size, timestamps, checksum, an icon
 * lookup and two int bitmasks, flags for state and attributes for sharing options.
 */
package se.selmerex.revival.plugin.storage.fileshare;

import android.content.Context;

public interface FileShareResource
{
	/** Folder flags **/
	public static final int FOLDER_FLAG_NONE				= 0x00000000;
	public static final int FOLDER_FLAG_ROOT				= 0x00000001;
	
	/** File flags **/
	public static final int FILE_FLAG_NONE					= 0x00000000;
	/**
	 * Each constant is one bit, so values combine with |: HASCONTENT | INSYNC is 3.
	 * FOLDER_FLAG_ROOT uses the same bit 1, but only in folder flags.
	 */
	public static final int FILE_FLAG_HASCONTENT			= 0x00000001;
	public static final int FILE_FLAG_INSYNC				= 0x00000002;
	public static final int FILE_FLAG_SYNCFAILED			= 0x00000004;
	
	/** File/folder attributes **/
	public static final int ATTRIBUTE_NONE					= 0x00000000;
	public static final int ATTRIBUTE_SYNC					= 0x00000001;	// Sync with client
	public static final int ATTRIBUTE_SHARE					= 0x00000002;	// Allow sharing
	
	
	String getId();
	
	int getFlags();
	
	int getAttributes();
	
	String getName();
	
	int getSize();
	
	long getCreated();
	
	long getModified();
	
	long getChecksum();
	
	int getIconResource(Context context);
}
