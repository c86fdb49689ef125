/*
 * Holds the folder nodes of a file-share tree and builds the tree: each folder creates its child
 * folders and files, handing itself over as their parent. The searches and the sync list walk the
 * children through getChildNodes and getNextNode, descending into subfolders depth first. A folder
 * reports the FileShareResource values it was given, a size of 0 and a fixed folder icon.
 */
package se.selmerex.revival.plugin.storage.fileshare;

import android.content.Context;

import java.util.ArrayList;

import se.selmerex.archive.ArchiveNode;
import se.selmerex.archive.FolderNode;
import se.selmerex.archive.RevivalArchiveException;
import se.selmerex.revival.ResourceLocator;

public class SharedFolder extends FolderNode implements FileShareResource
{
	private String id 			= null;
	private String parentId 	= null;
	private String description 	= null;
	private int flags 			= 0;
	private int attributes 		= 0;
	private long created 		= 0;
	private long modified 		= 0;
	private long checksum		= 0;
	
	
	/**
	 * The root folder of a file list.
	 */
	public SharedFolder(String id, String name, long checksum)
	{
		// A root has no parent, no description and zero times, and carries FOLDER_FLAG_ROOT.
		this(null, null, id, name, null, FOLDER_FLAG_ROOT, ATTRIBUTE_NONE, 0, 0, checksum);
	}
	
	/**
	 * A stored folder, not attached to a tree.
	 */
	public SharedFolder(String parentId, String id, String name, String description, int flags, int attributes, long created, long modified, long checksum)
	{
		// Only the given parentId links it to a parent; parentFolder is null.
		this(null, parentId, id, name, description, flags, attributes, created, modified, checksum);
	}
	
	private SharedFolder(SharedFolder parentFolder, String parentId, String id, String name, String description, int flags, int attributes, long created, long modified, long checksum)
	{
		super(name, parentFolder);
		
		this.id 			= id;
		// With a parent folder, that folder's id wins over the parentId argument, which addFolder
		// passes as null.
		this.parentId 		= (parentFolder != null) ? parentFolder.getId() : parentId;
		this.description 	= description;
		this.flags 			= flags;
		this.attributes 	= attributes;
		this.created 		= created;
		this.modified 		= modified;
		this.checksum 		= checksum;
	}
	
	public SharedFolder addFolder(String id, String name, String description, int attributes, long created, long modified) throws RevivalArchiveException
	{
		// Defaults flags to FOLDER_FLAG_NONE and checksum to 0.
		return addFolder(id, name, description, FOLDER_FLAG_NONE, attributes, created, modified, 0);
	}
	
	public SharedFolder addFolder(String id, String name, String description, int flags, int attributes, long created, long modified, long checksum) throws RevivalArchiveException
	{
		// Null and empty names are rejected with RevivalArchiveException; a name made only of
		// spaces is accepted.
		if (name == null || name.length() == 0)
			throw new RevivalArchiveException("Folder name must be supplied");
		
		// The child gets this folder as its parent and this folder's id as its parentId.
		return new SharedFolder(this, null, id, name, description, flags, attributes, created, modified, checksum);
	}
	
	public SharedFile addFile(String id, String name, int attributes, int size, long created, long modified, long checksum) throws RevivalArchiveException
	{
		// Defaults flags to FILE_FLAG_NONE and offset to 0.
		return addFile(id, name, FILE_FLAG_NONE, attributes, size, created, modified, 0, checksum);
	}
	
	public SharedFile addFile(String id, String name, int flags, int attributes, int size, long created, long modified, long offset, long checksum) throws RevivalArchiveException
	{
		if (name == null || name.length() == 0)
			throw new RevivalArchiveException("File name must be supplied");
		
		return new SharedFile(this, id, name, flags, attributes, size, created, modified, offset, checksum);
	}
	
	/**
	 * Returns the files in this folder and its subfolders that are marked sync but not in sync.
	 */
	public SharedFile[] getSharedFilesForSync()
	{
		ArrayList<SharedFile> sharedFiles = new ArrayList<SharedFile>();
		
		// Fills the list in tree order: children in sequence, with each subfolder's files at the
		// place where that subfolder stands.
		addSharedFilesForSync(sharedFiles);
		
		return sharedFiles.toArray(new SharedFile[sharedFiles.size()]);
	}
	
	private void addSharedFilesForSync(ArrayList<SharedFile> sharedFiles)
	{
		for (ArchiveNode node = getChildNodes(); node != null; node = node.getNextNode())
		{
			if (node instanceof SharedFolder)
			{
				((SharedFolder)node).addSharedFilesForSync(sharedFiles);
			}
			else if (node instanceof SharedFile)
			{
				SharedFile sharedFile = (SharedFile)node;
				
				// A file qualifies when its attributes contain the ATTRIBUTE_SYNC bit and isInSync
				// is false, so a sync file that is already in sync is skipped.
				if ((sharedFile.getAttributes() & ATTRIBUTE_SYNC) > 0 && !sharedFile.isInSync())
					sharedFiles.add(sharedFile);
			}
		}
	}
	
	/**
	 * Returns this folder or the subfolder with the id, or null.
	 */
	public SharedFolder findSharedFolderById(String id)
	{
		// A folder without an id never matches itself, but its subfolders are still searched.
		if (this.id != null && this.id.equals(id))
			return this;
		
		for (ArchiveNode node = getChildNodes(); node != null; node = node.getNextNode())
		{
			if (node instanceof SharedFolder)
			{
				// The first match in child order is returned, so with duplicate ids the earliest
				// subtree wins.
				SharedFolder sharedFolder = ((SharedFolder)node).findSharedFolderById(id);
				
				if (sharedFolder != null)
					return sharedFolder;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the file with the id in this folder or its subfolders, or null.
	 */
	public SharedFile findSharedFileById(String id)
	{
		// Unlike findSharedFolderById, this folder itself is never a match; only files below it
		// are.
		for (ArchiveNode node = getChildNodes(); node != null; node = node.getNextNode())
		{
			SharedFile sharedFile = null;
			
			if (node instanceof SharedFolder)
				sharedFile = ((SharedFolder)node).findSharedFileById(id);
			else if (node instanceof SharedFile && ((SharedFile)node).getId().equals(id))
				sharedFile = (SharedFile)node;
			
			if (sharedFile != null)
				return sharedFile;
		}
		
		return null;
	}
	
	public String getParentId()
	{
		return parentId;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public int getFlags()
	{
		return flags;
	}
	
	@Override
	public int getAttributes()
	{
		return attributes;
	}
	
	@Override
	public int getSize()
	{
		// A folder has no size of its own; 0 is reported whatever it contains.
		return 0;
	}
	
	@Override
	public long getCreated()
	{
		return created;
	}
	
	@Override
	public long getModified()
	{
		return modified;
	}
	
	@Override
	public long getChecksum()
	{
		return checksum;
	}
	
	@Override
	public int getIconResource(Context context)
	{
		return ResourceLocator.drawable.get(context, "folder_blue_dot");
	}
}
