/*
 * Builds and walks the folder level of an archive's node tree, where each folder holds a singly
 * linked list of children (childNodes, followed through nextNode) that may be folders, files or
 * streams. Nodes are added by name, found by type, totalled and counted. A folder writes itself
 * and then its subtree depth-first, and read takes child records back until one is flagged as last
 * on its level. explode copies the tree onto disk, creating directories and checking that each
 * resulting path stays under the target folder, with one copy buffer passed down the recursion.
 */
package se.selmerex.archive;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import se.selmerex.util.Util;

public class FolderNode extends ArchiveNode {
	// node types: 1 = folder, 2 = stream, 3 = file
	protected FolderNode(String name, ArchiveNode parent) {
		super(name, parent, NODE_TYPE_FOLDER);
	}
	
	/**
	 * Does not look for an existing folder of the same name; addFolderPath is the method that does
	 * that lookup before creating.
	 */
	public FolderNode addFolder(String name) throws RevivalArchiveException {
		if (name==null || name.length()==0)
			throw new RevivalArchiveException("Folder name must be supplied");
		
		return new FolderNode(name, this);
	}
	
	public FileNode addFile(String name) throws RevivalArchiveException {
		if (name==null || name.length()==0)
			throw new RevivalArchiveException("File name must be supplied");
		
		return new FileNode(name, this);
	}
	
	public StreamNode addStream(String name, IArchiveStream stream) throws RevivalArchiveException {
		if (name==null || name.length()==0)
			throw new RevivalArchiveException("Stream name must be supplied");
		
		return new StreamNode(name, stream, this);
	}
	
	/**
	 * Walks or creates one folder per path segment below this folder and returns the deepest; an
	 * empty path returns this folder itself. Empty segments from leading, trailing or doubled
	 * separators are skipped, so "a//b/" gives a, then b. Existing children are matched
	 * case-insensitively and only among folder nodes, so "Docs" is reused for "docs", but a file
	 * named "b" does not stop a folder "b" from being created.
	 */
	public FolderNode addFolderPath(String folderName) throws RevivalArchiveException {
		if (folderName == null) {
			throw new RevivalArchiveException("Folder path must not be null");
		}
		if (folderName.length() == 0) {
			return this;
		}
		
		String[] names = folderName.split("[\\/]");
		
		FolderNode current = this;
		for (int i=0;i<names.length;i++) {
			if (TextUtils.isEmpty(names[i])) {
				continue;
			}
			
			FolderNode temp = null;
			for (ArchiveNode node = current.childNodes;
				node != null;
				node = node.nextNode) {
				if (node.nodeType == NODE_TYPE_FOLDER && node.name.equalsIgnoreCase(names[i])) {
					temp = (FolderNode) node;
					break;
				}
			}
			
			if (temp == null) {
				temp = current.addFolder(names[i]);
				if (temp==null) {
					return current;
				}
			}
			
			current = temp;
		}
		
		return current;
	}
	
	/**
	 * Each find method passes the node type it wants to findNode and casts the result to that node
	 * class.
	 */
	public FileNode findFile(String fileName, boolean recursive) {
		return (FileNode) findNode(fileName, NODE_TYPE_FILE, recursive);
	}
	
	public StreamNode findStream(String streamName, boolean recursive) {
		return (StreamNode) findNode(streamName, NODE_TYPE_STREAM, recursive);
	}
	
	public FolderNode findFolder(String folderName, boolean recursive) {
		return (FolderNode) findNode(folderName, NODE_TYPE_FOLDER, recursive);
	}
	
	/**
	 * The 51200-byte (50 KB) buffer is allocated once here and reused for every file that the
	 * whole recursion copies.
	 */
	public void explode(String folderPath, boolean includeSelf) throws RevivalArchiveException {
		byte[] buffer = new byte[51200];
		
		internalExplode(folderPath, includeSelf, buffer);
	}
	
	/**
	 * Sums the content sizes of all descendants. File nodes are cast to StreamNode, so files and
	 * streams both report through getStreamSize, and folders add nothing of their own.
	 */
	public long getTotalSize() {
		long size = 0;
		
		for (ArchiveNode node = childNodes; node != null; node = node.nextNode) {
			if (node.nodeType == NODE_TYPE_FILE || node.nodeType == NODE_TYPE_STREAM) {
				size += ((StreamNode)node).getStreamSize();
			} else if (node.nodeType == NODE_TYPE_FOLDER) {
				size += ((FolderNode)node).getTotalSize();
			}
		}
		
		return size;
	}
	
	/**
	 * Counts every descendant, folders included, but not this folder: a folder holding two files
	 * and a subfolder with one file gives 4.
	 */
	public int getCount() {
		int count = 0;
		
		for (ArchiveNode node = childNodes; node != null; node = node.nextNode) {
			count++;
			
			if (node.nodeType == NODE_TYPE_FOLDER) {
				count += ((FolderNode)node).getCount();
			}
		}
		
		return count;
	}
	
	private void internalExplode(String folderPath, boolean includeSelf, byte[] buffer) throws RevivalArchiveException {
		if (folderPath==null)
			throw new RevivalArchiveException("Root folder must not be null");

		// The target directory is created when missing; each child folder's directory is created
		// by its own recursive call, which starts here.
		File temp = new File(folderPath);
		if (!temp.exists()) {
			temp.mkdirs();
		}
		
		String tempFolderPath = folderPath;
		// With includeSelf, this folder's own name becomes a directory under folderPath; without
		// it, the children go straight into folderPath.
		if (includeSelf) {
			tempFolderPath = Util.combinePath(folderPath, name);
			
			// remove trailing : from folder name if present
			if (tempFolderPath.length() > 0 && tempFolderPath.charAt(tempFolderPath.length()-1)==':') {
				tempFolderPath = tempFolderPath.substring(0, tempFolderPath.length()-1);
			}
			
			// Checked before mkdirs, so a name that resolves outside folderPath fails before any
			// directory is made for it.
			checkInsideFolder(folderPath, tempFolderPath);
			
			File tempFolder = new File(tempFolderPath);
			if (!tempFolder.exists()) {
				tempFolder.mkdirs();
			}
		}
		
		for (ArchiveNode node = childNodes; node != null; node = node.nextNode) {
			// Each child path is checked against this folder's directory before anything is
			// written, so a name such as "../x" ends the export with an exception.
			String path = Util.combinePath(tempFolderPath, node.name);
			checkInsideFolder(tempFolderPath, path);
			
			if (node.nodeType == NODE_TYPE_FILE || node.nodeType == NODE_TYPE_STREAM) {
				StreamNode snode = (StreamNode)node;
				IArchiveStream stream = snode.getStream();
				
				FileArchiveStream fileStream = FileArchiveStream.create(path, IArchiveStream.STREAM_MODE_CREATE | IArchiveStream.STREAM_MODE_WRITE);
				int read;
				// Copies until read reports 0 or a negative count; both streams are then freed.
				while ((read=stream.read(buffer, 0, buffer.length))>0) {
					fileStream.write(buffer, 0, read);
				}
				
				fileStream.free();
				stream.free();
				
				// only add attributes to file nodes
				if (node.nodeType == NODE_TYPE_FILE) {
					FileNode fnode = (FileNode) snode;
					FileNodeInfo finfo = fnode.getFileInfo();
					
					ArchiveInternal.setFileAttributes(new File(fileStream.getFilePath()), finfo);
				}
			} else if (node.nodeType == NODE_TYPE_FOLDER) {
				FolderNode fnode = (FolderNode) node;
				
				// includeSelf is false because path already ends with the child folder's name.
				fnode.internalExplode(path, false, buffer);
			}
		}
	}
	
	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links. The target
	 * may equal the base or start with the base plus a separator; the separator keeps "/out/ab"
	 * from passing as inside "/out/a". Failures to resolve a path are wrapped as
	 * RevivalArchiveException.
	 */
	private static void checkInsideFolder(String folderPath, String path) throws RevivalArchiveException {
		try {
			String base = new File(folderPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new RevivalArchiveException("Node path is outside of target folder: " + path);
			}
		} catch (IOException e) {
			throw new RevivalArchiveException(e);
		}
	}
	
	@Override
	public void write(IArchiveStream stream) throws RevivalArchiveException {
		super.write(stream);
		
		for (ArchiveNode node = childNodes; node != null; node = node.nextNode) {
			node.write(stream);
		}
	}

	@Override
	public void read(IArchiveStream stream) throws RevivalArchiveException {
		byte[] buffer = new byte[512];
		
		if (stream == null) {
			throw new RevivalArchiveException("Stream must not be null");
		}
		
		ArchiveInternal.NodeHeader header;
		ArchiveNode node;
		do {
			stream.read(buffer, 0, ArchiveInternal.NodeHeader.getSize());
			
			header = ArchiveInternal.NodeHeader.fromBytes(buffer);
			// flag 4: content is excluded
			if ((header.flags & 4) > 0) {
				stream.setExcludeContent(true);
			}
			
			// A zero nameLength leaves the name empty, which addFolder, addFile and addStream all
			// reject with an exception.
			String name = "";
			if (header.nameLength > 0) {
				stream.read(buffer, 0, header.nameLength);
				try {
					name = new String(buffer, 0, header.nameLength, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			
			switch (header.type) {
				case NODE_TYPE_FOLDER:
					node = addFolder(name);
					break;
					
				case NODE_TYPE_FILE:
					node = addFile(name);
					break;
					
				case NODE_TYPE_STREAM:
					node = addStream(name, null);
					break;
					
				default:
					// An unknown type stops the whole read with an exception rather than skipping
					// the record.
					throw new RevivalArchiveException("Encountered unknown node type: " + header.type);
			}
			
			// flag 1: folder has children, flag 2: last node on this level
			if (header.type != NODE_TYPE_FOLDER || ((header.flags & 1) > 0)) {
				node.read(stream);
			}
		} while ((header.flags & 2)==0);
	}
}
