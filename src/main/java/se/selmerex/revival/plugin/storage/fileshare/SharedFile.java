/*
 * Represents one file as a node in the archive tree, holding its stored metadata and a flags
 * bitmask for content and sync state. One constructor attaches the node under a SharedFolder and
 * takes the folder id from it. The other leaves it detached with a given folder id, as
 * FileShareStore does when reading rows. The sync setters keep the bits consistent: marking
 * in-sync clears the failure bit, clearing in-sync resets the offset to 0, and a failure also
 * clears in-sync.
 */
package se.selmerex.revival.plugin.storage.fileshare;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import se.selmerex.archive.ArchiveNode;
import se.selmerex.archive.FileNode;
import se.selmerex.revival.ResourceLocator;

public class SharedFile extends FileNode implements FileShareResource
{
	private String id 			= null;
	private String folderId 	= null;
	private int flags 			= 0;
	private int attributes 		= 0;
	private int size 			= 0;
	private long checksum		= 0;
	private long created 		= 0;
	private long modified 		= 0;
	private long offset 		= 0;
	
	/**
	 * Held only in memory: neither store table has a column for it, and updateFromCopy is the only
	 * code here that carries it to another object.
	 */
	private boolean isDownloading = false;
	
	
	protected SharedFile(String name, ArchiveNode parentNode) 
	{
		super(name, parentNode);
	}
	
	protected SharedFile(SharedFolder sharedFolder, String id, String name, int flags, int attributes, int size, long created, long modified, long offset, long checksum)
	{
		this(name, sharedFolder);
		
		this.id 			= id;
		this.flags 			= flags;
		this.attributes 	= attributes;
		this.size 			= size;
		this.created 		= created;
		this.modified 		= modified;
		this.offset 		= offset;
		this.checksum 		= checksum;
		
		if (sharedFolder != null)
		{
			this.folderId = sharedFolder.getId();
		}
	}
	
	/**
	 * folderId is set after delegating because the delegated constructor leaves it null when given
	 * no folder.
	 */
	protected SharedFile(String folderId, String id, String name, int flags, int attributes, int size, long created, long modified, long offset, long checksum)
	{
		this((SharedFolder)null, id, name, flags, attributes, size, created, modified, offset, checksum);
		
		this.folderId = folderId;
	}
	
	/**
	 * Copies the state of a file with the same id into this one.
	 */
	public void updateFromCopy(SharedFile sharedFile)
	{
		// Copies nothing unless the ids match; id and folder id themselves are never copied, and
		// this object's id must be non-null.
		if (id.equals(sharedFile.id))
		{
			this.flags 			= sharedFile.flags;
			this.attributes 	= sharedFile.attributes;
			this.size 			= sharedFile.size;
			this.created 		= sharedFile.created;
			this.modified 		= sharedFile.modified;
			this.name 			= sharedFile.name;
			this.offset 		= sharedFile.offset;
			this.checksum 		= sharedFile.checksum;
			this.isDownloading 	= sharedFile.isDownloading;
		}
	}
	
	public String getFolderId()
	{
		return folderId;
	}
	
	/**
	 * Marks whether the file is currently downloading. 
	 * 
	 * @param isDownloading
	 * @see isDownloading()
	 */
	public void setDownloading(boolean isDownloading)
	{
		this.isDownloading = isDownloading;
	}
	
	/**
	 * @return
	 * @see setDownloading(boolean)
	 */
	public boolean isDownloading()
	{
		return isDownloading;
	}
	
	public void setInSync(boolean fileInSync)
	{
		// Example: flags 7 (content, in sync, failed) become 3 when set in sync; flags 3 become 1
		// with offset 0 when cleared.
		if (fileInSync)
		{
			this.flags &= ~FILE_FLAG_SYNCFAILED;
			this.flags |= FILE_FLAG_INSYNC;
		}
		else
		{
			this.flags &= ~FILE_FLAG_INSYNC;
			this.setOffset(0);
		}
	}
	
	public void setSyncFailed(boolean hasSyncFailed)
	{
		if (hasSyncFailed)
		{
			// Failure implies not in sync: flags 3 become 1 with offset 0, then 5.
			this.setInSync(false);
			this.flags |= FILE_FLAG_SYNCFAILED;
		}
		else
		{
			this.flags &= ~FILE_FLAG_SYNCFAILED; 
		}
	}
	
	public boolean isInSync()
	{
		return (flags & FileShareResource.FILE_FLAG_INSYNC) > 0;
	}
	
	public boolean hasSyncFailed()
	{
		return (this.flags & FILE_FLAG_SYNCFAILED) > 0;
	}
	
	public void setHasContent()
	{
		this.flags |= FILE_FLAG_HASCONTENT;
	}
	
	public boolean hasContent()
	{
		return (this.flags & FILE_FLAG_HASCONTENT) > 0;
	}
	
	public void setOffset(long offset)
	{
		this.offset = offset;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	/**
	 * Returns the MIME type for the file extension, or an empty string if unknown.
	 */
	public String getMimeType()
	{
		String returnValue = "";
		
		// The extension is what follows the last dot, lowercased, so Report.PDF looks up pdf; a
		// name without a dot returns an empty string without a lookup.
		int ix = this.getName().lastIndexOf('.');
		
		if (ix != -1)
		{
			String extension = this.getName().substring((ix + 1)).toLowerCase(Locale.US);
			
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			
			returnValue = mimeTypeMap.getMimeTypeFromExtension(extension);
			
			if (returnValue == null)
			{
				returnValue = "";
			}
		}
		
		return returnValue;
	}


	/* (non-Javadoc)
	 * @see se.selmerex.revival.plugin.storage.fileshare.FileShareResource#getId()
	 */
	@Override
	public String getId()
	{
		return id;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.revival.plugin.storage.fileshare.FileShareResource#getFlags()
	 */
	@Override
	public int getFlags() 
	{
		return flags;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.revival.plugin.storage.fileshare.FileShareResource#getAttributes()
	 */
	@Override
	public int getAttributes() 
	{
		return attributes;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.revival.plugin.storage.fileshare.FileShareResource#getSize()
	 */
	@Override
	public int getSize() 
	{
		return size;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.revival.plugin.storage.fileshare.FileShareResource#getCreated()
	 */
	@Override
	public long getCreated() 
	{
		return created;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.revival.plugin.storage.fileshare.FileShareResource#getModified()
	 */
	@Override
	public long getModified() 
	{
		return modified;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.revival.plugin.storage.fileshare.FileShareResource#getChecksum()
	 */
	@Override
	public long getChecksum() 
	{
		return checksum;
	}

	/* (non-Javadoc)
	 * @see se.selmerex.revival.plugin.storage.fileshare.FileShareResource#getIconResource(android.content.Context)
	 */
	@Override
	public int getIconResource(Context context)
	{
		// Every file returns the same drawable, looked up by name at call time.
		return ResourceLocator.drawable.get(context, "document_blue_dot");
	}
}
