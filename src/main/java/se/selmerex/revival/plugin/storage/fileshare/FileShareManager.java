/*
 * Keeps a local copy of a server's shared folder tree on the device. It asks the server for a file
 * list and parses the XML reply into SharedFolder and SharedFile objects, which FileShareStore
 * keeps. It then downloads the files that the tree reports for sync through the engine, one
 * request at a time. A single instance holds the run's state: the download queue, the file in
 * flight and the id of its request message. onDownloadFileResponse matches replies against that id
 * and moves the queue on through synchronizeNextFile. viewSharedFile copies a downloaded file to a
 * folder a viewer app can reach and opens it.
 */
package se.selmerex.revival.plugin.storage.fileshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.selmerex.archive.RevivalArchiveException;
import se.selmerex.revival.Compability;
import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.RemoteFileCopyInfo;
import se.selmerex.revival.RemoteFileCopyResult;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.plugin.IRevivalOutQueue;
import se.selmerex.revival.plugin.IRevivalPluginHost;
import se.selmerex.revival.work.WorkManager;
import se.selmerex.util.FileSystem;
import se.selmerex.util.Util;
import se.selmerex.util.Xml;

public class FileShareManager {

	/**
	 * Subfolder of the private "data" directory where downloaded contents are stored, each file
	 * under its id.
	 */
	private static final String FILESHARE_FOLDER = "fileshare";
	private static final String DIRECTORY_NODE_NAME = "directory";
	private static final String FILE_NODE_NAME = "file";

	/**
	 * Set only by the first createInstance call and cleared by uninitialize.
	 */
	private static FileShareManager instance = null;
	private IRevivalPluginHost pluginHost = null;

	/**
	 * Null when no sync run is active; synchronizeSharedFiles creates it and synchronizeNextFile
	 * sets it back to null once it drains.
	 */
	private LinkedList<SharedFile> downloadQueue = null; 
	/**
	 * The file whose download request is outstanding, or null between downloads.
	 */
	private SharedFile nextFileToDownload = null;
	/**
	 * Id of the outstanding downloadfile request; replies with any other reply-from id are
	 * ignored.
	 */
	private UUID downloadMessageId = null;
	private OnFileShareListener onFileShareListener = null;

	private FileShareManager(IRevivalPluginHost pluginHost) {

		this.pluginHost = pluginHost;

		initialize();
	}

	/**
	 * Only the first call builds the instance, so later calls ignore their host argument until
	 * uninitialize clears it.
	 */
	public static FileShareManager createInstance(IRevivalPluginHost pluginHost) {

		if(instance == null)
			instance = new FileShareManager(pluginHost);

		return getInstance();
	}

	public static FileShareManager getInstance() {

		return instance;
	}

	/**
	 * On first run this creates the fileshare folder. On later runs it empties the viewable folder
	 * instead, because the viewSharedFile copies there are not needed again.
	 */
	private void initialize() {

		Context context = pluginHost.getContext();
		String path = context.getDir("data", Context.MODE_PRIVATE).getPath() + "/" + FILESHARE_FOLDER;

		File file = new File(path);

		if(!file.exists()) {

			file.mkdir();

		} else {
			// Crude way of "cleaning up" the documents copied for 3rd party viewer apps
			String viewableFolderPath = getViewableFolderPath();

			if(viewableFolderPath != null)
				FileSystem.deleteRecursive(new File(viewableFolderPath), false);
		}			
	}

	/**
	 * Only the static reference is cleared; this object's queue and listener fields are left as
	 * they are.
	 */
	public void uninitialize() {

		instance = null;
	}

	public synchronized SharedFolder getSharedFolders() {

		FileShareStore fileShareStore = new FileShareStore(pluginHost.getContext());
		return fileShareStore.getSharedFolders();
	}

	public synchronized void deleteFileShare() {

		FileShareStore fileShareStore = new FileShareStore(pluginHost.getContext());

		//Delete all files from store
		fileShareStore.deleteFileShare();
		//Delete all file shares files from local folder
		try {

			FileSystem.deleteRecursive(new File(getFileShareFolderPath()), false);

		} catch(Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * A zero checksum never matches, so it always counts as out of sync: 0x1A against stored 0x1A
	 * gives true, and 0 against anything gives false.
	 */
	public synchronized boolean isFileListInSync(long checksum){

		FileShareStore fileShareStore = new FileShareStore(pluginHost.getContext());
		long storedChecksum = fileShareStore.getFileShareChecksum();			

		return (checksum != 0 && storedChecksum == checksum);
	}

	public synchronized boolean isFileShareInSync() {

		FileShareStore fileShareStore = new FileShareStore(pluginHost.getContext());
		int filesToSync = fileShareStore.getFilesToSyncCount();			

		return filesToSync == 0;
	}	

	public String getFileShareFolderPath() {

		return pluginHost.getContext().getDir("data", Context.MODE_PRIVATE).getPath() + "/" + FILESHARE_FOLDER;
	}

	/**
	 * Returns a private cache subfolder on Nougat or later. On older versions it returns a hidden
	 * folder on external storage, but only when that storage is mounted and write permission is
	 * granted; otherwise it returns null.
	 */
	public String getViewableFolderPath() {

		String rootPath = null;		
		String folderPath = null;

		if(Compability.isNougatOrLater()) {
			// The viewer gets a content URI (see viewSharedFile), so the copy stays in private storage
			File folder = new File(pluginHost.getContext().getCacheDir(), FILESHARE_FOLDER);
			folder.mkdirs();
			folderPath = folder.getPath();

		} else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && ContextCompat.checkSelfPermission(pluginHost.getContext(),
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			File dir = Environment.getExternalStorageDirectory();

			if(dir != null) {
				rootPath = dir.getAbsolutePath();
				folderPath = rootPath + "/revival/.fileshare";

				File folder = new File(folderPath);

				if(!folder.exists())
					folder.mkdirs();

				// mkdirs can fail silently, so existence is checked again and null signals there
				// is no usable folder.
				if(!folder.exists())
					folderPath = null;
			}
		}

		return folderPath;
	}

	/**
	 * The private copy is named by file id, so it is copied to viewable/<id>/<name> and the viewer
	 * sees the real file name. The isInsideFolder checks reject an id or name that resolves
	 * outside these folders, such as a name of "../x".
	 */
	public void viewSharedFile(Activity activity, SharedFile sharedFile) {

		if(sharedFile != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);	

			String mime = sharedFile.getMimeType(); 
			File source = new File(getFileShareFolderPath() + "/" + sharedFile.getId());

			if(source.exists() && isInsideFolder(new File(getFileShareFolderPath()), source)) {

				try {
					String path = getViewableFolderPath() + "/" + sharedFile.getId();
					File dir = new File(path);

					path += "/" +  sharedFile.getName();

					File file = new File(path);

					// Only the per-id folder is made here; getViewableFolderPath has already
					// created its parent.
					if(isInsideFolder(dir, file) && !dir.exists())
						dir.mkdir();

					if(isInsideFolder(dir, file) && FileSystem.copyFile(source, file)) {

						// Any failure while building the intent or starting the activity is caught
						// here, and a generic toast and a log entry follow.
						try {
							intent.setFlags(Intent.FLAG_FROM_BACKGROUND | Intent.FLAG_ACTIVITY_NEW_TASK);
							if (Compability.isNougatOrLater()) {
								// Only the viewer may read the private copy, through a content URI
								intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileshare", file), mime);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							} else {
								intent.setDataAndType(Uri.fromFile(file), mime);
							}

							activity.startActivity(intent);
						} catch(Exception e) {
 							UserInteract.showToast(activity, "Cannot display file", Toast.LENGTH_SHORT);
							pluginHost.writeToLog(5, e.getMessage() + " " + sharedFile.getName());
						}

					} else {					
						UserInteract.showToast(activity, "Failed to copy shared file '" + sharedFile.getName() + "'", Toast.LENGTH_SHORT);
					}

				} catch(ActivityNotFoundException e) {
					UserInteract.showToast(activity, "No viewer application found for '" + sharedFile.getName() + "'", Toast.LENGTH_SHORT);
				} 

			} else {
				UserInteract.showToast(activity, "Shared file '" + sharedFile.getName() + "' not found", Toast.LENGTH_SHORT);
			}							
		}
	}	

	/**
	 * A newly set listener is told at once about the file in flight, so it can show the current
	 * download.
	 */
	public synchronized void setFileShareListener(OnFileShareListener onFileShareListener) {

		this.onFileShareListener = onFileShareListener;

		if(onFileShareListener != null && nextFileToDownload!=null) {
			onFileShareListener.onSharedFileChanged(nextFileToDownload);
		}			
	}

	/**
	 * Only a Long payload starts a file-list request; any other payload is ignored.
	 */
	public synchronized void syncFileList(IRevivalMessage message) {

		Object payload = message.getPayload();

		if(payload instanceof Long) {

			long checksum = (long)payload;
			syncFileList(checksum);			
		}
	}

	public synchronized void syncFileShare(IRevivalMessage message) {

		synchronizeSharedFiles();
	}

	/**
	 * The failed flag is cleared and stored first because verifySharedFileForDownload rejects
	 * failed files.
	 */
	public synchronized void syncSharedFile(SharedFile sharedFile) {

		if(sharedFile != null && !sharedFile.isInSync()) {

			sharedFile.setSyncFailed(false);

			FileShareStore fileShareStore = new FileShareStore(pluginHost.getContext());
			fileShareStore.updateFile(sharedFile);

			synchronizeSharedFiles(new SharedFile[]{ sharedFile });
		}
	}

	/**
	 * Parses the getfilelist reply. It stores the tree, tells the listener and queues the files to
	 * sync, but only when the list checksum differs from the stored one; an empty checksum
	 * attribute does nothing. RevivalExceptions are logged, and other exceptions are only printed.
	 */
	public synchronized void onFileListResponse(IRevivalMessage message) {

		try {
			Element xmlPayload = Xml.elementFromMessagePayload(message, true);

			if(xmlPayload == null)
				throw new RevivalException("Invalid file list response");

			Element path = Xml.findFirstElementByName("path", xmlPayload);

			if(path == null)
				throw new RevivalException("Mandatory node 'path' is missing");

			String strChecksum = path.getAttribute("checksum");

			if(!TextUtils.isEmpty(strChecksum)) {					
				long checksum = Util.hexStringToLong(strChecksum);

				if(!isFileListInSync(checksum)) {

					SharedFolder root = parseFileList(path, checksum);

					FileShareStore fileShareStore = new FileShareStore(pluginHost.getContext());
					// The store's normalized tree replaces the freshly parsed one before it is
					// used.
					root = fileShareStore.normalizeSharedFolders(root);

					if(root != null && root.hasChildren()) {

						if(onFileShareListener != null) {
							onFileShareListener.onSharedFileList(root);
						}

						SharedFile[] sharedFilesToSync = root.getSharedFilesForSync();

						synchronizeSharedFiles(sharedFilesToSync);
					}

				} else {
					pluginHost.writeToLog(5, "Synchronization done. All documents are already up to date");
				}				
			}

		} catch(RevivalException e) {

			pluginHost.writeToLog(5, "Failed to synchronize file list (" + e.getErrorCode() + " - " + e.getMessage() + ")");

		} catch(Exception e) {

			e.printStackTrace();
		}			
	}

	/**
	 * Handles replies to the outstanding downloadfile request. Result 1 marks the file done, 2
	 * records progress and 3 marks it failed; any other result is ignored. Both 1 and 3 go on to
	 * the next queued file.
	 */
	public synchronized void onDownloadFileResponse(IRevivalMessage message) {

		if(nextFileToDownload != null && downloadMessageId != null && downloadMessageId.compareTo(message.getReplyFromMessageId()) == 0) {
			RemoteFileCopyResult copyFileResult = null;

			Object payload = message.getPayload();

			if(payload != null && payload instanceof RemoteFileCopyResult) {					
				copyFileResult = (RemoteFileCopyResult)payload;
			}

			switch(message.getMessageResult()) {

			// Succeeded
			case 1:

				FileShareStore fileShareStore = new FileShareStore(pluginHost.getContext());

				// The offset goes back to 0 so that a later download of this file starts at the
				// beginning.
				nextFileToDownload.setInSync(true);
				nextFileToDownload.setHasContent();
				nextFileToDownload.setDownloading(false);
				nextFileToDownload.setOffset(0);
				fileShareStore.updateFile(nextFileToDownload);

				if(onFileShareListener != null)
					onFileShareListener.onSharedFileChanged(nextFileToDownload);

				synchronizeNextFile();
				break;

			// In progress
			case 2:

				// The store is written only when the byte count changed. The saved offset goes
				// into RemoteFileCopyInfo.offset when the file is requested again.
				if(copyFileResult != null && copyFileResult.bytesMoved != nextFileToDownload.getOffset()) {

					fileShareStore = new FileShareStore(pluginHost.getContext());

					nextFileToDownload.setOffset(copyFileResult.bytesMoved);
					fileShareStore.updateFile(nextFileToDownload);				
				}

				break;

			// Failed
			case 3:

				pluginHost.writeToLog(1, "Failed to download shared file '" + nextFileToDownload.getFullPath() + "'");

				fileShareStore = new FileShareStore(pluginHost.getContext());

				// A failed file is skipped by verifySharedFileForDownload in later runs until
				// syncSharedFile clears the flag; its offset is still kept.
				nextFileToDownload.setSyncFailed(true);
				nextFileToDownload.setDownloading(false);

				if(copyFileResult != null && copyFileResult.bytesMoved != nextFileToDownload.getOffset()) {

					nextFileToDownload.setOffset(copyFileResult.bytesMoved);
				}

				fileShareStore.updateFile(nextFileToDownload);

				if(onFileShareListener != null)
					onFileShareListener.onSharedFileChanged(nextFileToDownload);

				synchronizeNextFile();
				break;
			}
		}
	}

	/**
	 * Asks the default server for the whole tree, expanded with its hierarchy; the reply is
	 * handled by onFileListResponse.
	 */
	private void syncFileList(long checksum) {

		IRevivalOutQueue outQueue = pluginHost.getOutQueue();					
		IRevivalMessage message = outQueue.createMessage();

		message.setVerb("getfilelist");
		message.setDestination(RevivalIdentifier.SERVER_DEFAULT);
		message.setWantReply(true);

		message.setPayload("<path node=\"root\" expand=\"True\" hierarchy=\"True\"/>", -1, 0);

		pluginHost.writeToLog(5, "Synchronizing documents");
		outQueue.putMessage(message);
	}

	/**
	 * The first directory element under path becomes the root, carrying the list checksum. Any
	 * failure, including bad numbers deeper in the tree, is wrapped in a RevivalException, which
	 * onFileListResponse logs.
	 */
	private SharedFolder parseFileList(Element path, long checksum) throws RevivalException {					

		try {

			SharedFolder root = null;				
			Element directory = Xml.findFirstElementByName(DIRECTORY_NODE_NAME, path);

			if(directory == null)
				throw new Exception("No top level directory node found");

			String name = null;
			String id = directory.getAttribute("id");

			name = directory.getAttribute("name");
			root = new SharedFolder(id, name, checksum);

			parseNextDirectory(directory, root);

			return root;

		} catch(Exception e) {

			throw new RevivalException(e);
		}
	}

	/**
	 * Walks one directory's children and recurses into subdirectories. It skips non-elements,
	 * elements with no child nodes (such as a self-closing element) and elements missing an id or
	 * name. Created and lastwrite hold Windows file times that are converted to Unix time; zero
	 * stays zero.
	 */
	private void parseNextDirectory(Element directory, SharedFolder parent) throws RevivalException, RevivalArchiveException {			

		int attributes = 0;
		long createdAt = 0, modifiedAt = 0;

		NodeList nodes = directory.getChildNodes();

		for(int i = 0; i < nodes.getLength(); i++) {				

			Node node = nodes.item(i);				
			if(node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes()) {					

				String nodeName = node.getNodeName();
				Element resource = (Element)node;					

				String id = resource.getAttribute("id");
				String name = resource.getAttribute("name");					

				if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {

					// Reset for each element so a sibling's times are not carried over.
					createdAt = modifiedAt = 0;

					attributes = parseFileAttributes(resource.getAttribute("fattrib"));

					String strCreated = resource.getAttribute("created");

					if(!TextUtils.isEmpty(strCreated)) {
						createdAt = Long.parseLong(strCreated);

						if(createdAt != 0)
							createdAt = Util.windowsFileTimeToUnixTime(createdAt);
					}

					String strWritten = resource.getAttribute("lastwrite");

					if(!TextUtils.isEmpty(strWritten)) {						
						modifiedAt = Long.parseLong(strWritten);

						if(modifiedAt != 0)
							modifiedAt = Util.windowsFileTimeToUnixTime(modifiedAt);
					}					

					if(nodeName.equals(DIRECTORY_NODE_NAME)) {

						String description;
						
						Element descriptionNode = Xml.findFirstElementByName("description", resource);

						// A missing or empty description becomes "".
						if(descriptionNode == null || TextUtils.isEmpty(description = Xml.getElementTextValue(descriptionNode)))
							description = "";

						SharedFolder child = parent.addFolder(id, name, description, attributes, createdAt, modifiedAt);

						parseNextDirectory(resource, child);

					} else if(nodeName.equals(FILE_NODE_NAME)) {

						int size = 0;						
						long checksum = 0;

						String strSize = resource.getAttribute("size");

						// Parsed as int, so a size above Integer.MAX_VALUE throws and aborts the
						// whole list parse.
						if(!TextUtils.isEmpty(strSize))
							size = Integer.parseInt(strSize);

						String strChecksum = resource.getAttribute("checksum");

						if(!TextUtils.isEmpty(strChecksum))							
							checksum = Util.hexStringToLong(strChecksum);

						parent.addFile(id, name, attributes, size, createdAt, modifiedAt, checksum);												
					}
				}				
			}
		}			
	}

	/**
	 * Matches substrings case-insensitively: "Sync,Share" sets both flags, while "readonly" or an
	 * empty string gives 0.
	 */
	private int parseFileAttributes(String strAttributes) {

		int attributes = 0;

		if(!TextUtils.isEmpty(strAttributes)) {

			strAttributes = strAttributes.toLowerCase(Locale.US);

			// Local sync flag
			if(strAttributes.contains("sync")) {

				attributes |= FileShareResource.ATTRIBUTE_SYNC;
			}

			// Sharing allowed flag
			if(strAttributes.contains("share")) {
				attributes |= FileShareResource.ATTRIBUTE_SHARE;
			}
		}

		return attributes;
	}

	/**
	 * Resumes syncing from the stored tree without asking the server; it does nothing unless the
	 * store returns a root node with children.
	 */
	private void synchronizeSharedFiles() {			

		FileShareStore fileShareStore = new FileShareStore(pluginHost.getContext());

		SharedFolder root = fileShareStore.getSharedFolders();

		if(root != null && root.isRootNode()) {

			if(root.hasChildren()) {					

				SharedFile[] sharedFilesToSync = root.getSharedFilesForSync();

				if(sharedFilesToSync != null && sharedFilesToSync.length > 0) {

					synchronizeSharedFiles(sharedFilesToSync);
				}
			}				
		}			
	}

	/**
	 * The run starts only when there was no queue, or the queue was empty with nothing in flight;
	 * otherwise new files are just appended to the running queue. If nothing passes verification,
	 * synchronizeNextFile finds the queue empty and ends the work at once.
	 */
	private synchronized void synchronizeSharedFiles(SharedFile[] sharedFilesToSync) {			

		boolean beginSync = false;

		if(downloadQueue == null) {

			downloadQueue = new LinkedList<SharedFile>();
			beginSync = true;

		} else {

			if(nextFileToDownload != null)
				beginSync = false;
			else if(downloadQueue.size() == 0)
				beginSync = true;
		}				

		if(sharedFilesToSync.length > 0) {

			for(SharedFile sf : sharedFilesToSync) {

				if(verifySharedFileForDownload(sf)) {

					downloadQueue.add(sf);
				}
			}

			if(beginSync) {
				// Paired with endWork in synchronizeNextFile, which runs when the queue drains.
				WorkManager.getInstance().beginWork("sharedfiles");
				synchronizeNextFile();
			}
		}
	}

	/**
	 * Rejects failed files, ids whose local path falls outside the fileshare folder, the file in
	 * flight and any id already queued.
	 */
	private boolean verifySharedFileForDownload(SharedFile sf) {

		if(sf.hasSyncFailed())
			return false;

		if(!isInsideFolder(new File(getFileShareFolderPath()), new File(getLocalFilePath(sf))))
			return false;

		if(nextFileToDownload != null && nextFileToDownload.getId().equals(sf.getId()))
			return false;				

		if(downloadQueue != null) {

			for(SharedFile queued : downloadQueue) {

				if(queued.getId().equals(sf.getId()))
					return false;
			}
		}			

		return true;
	}

	private String getLocalFilePath(SharedFile sharedFile) {

		return getFileShareFolderPath() + "/" + sharedFile.getId();
	}

	/**
	 * Canonical paths resolve ".." and links. The separator suffix stops "/x/fileshare2/a" from
	 * passing as inside "/x/fileshare", and the folder itself does not count as inside. An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {

		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();

			return filePath.startsWith(folderPath + File.separator);

		} catch(IOException e) {

			return false;
		}
	}

	/**
	 * Reads nextFileToDownload, which is the argument at its only call site, and strips the
	 * leading tree segment: "root/docs/a.pdf" becomes "docs/a.pdf".
	 */
	private String getRemoteFilePath(SharedFile sharedFile) {

		String path = nextFileToDownload.getFullPath();

		if(path.startsWith("root/"))
			return path.substring(5);

		return path;
	}

	/**
	 * Takes the next queued file and sends the engine a chunked, overwriting downloadfile request
	 * that resumes at the stored offset. When the queue is empty it clears all run state and ends
	 * the work.
	 */
	private synchronized void synchronizeNextFile() {			

		if(downloadQueue != null && (nextFileToDownload = downloadQueue.poll()) != null) {

			String localFilePath = getLocalFilePath(nextFileToDownload);
			String remoteFilePath = getRemoteFilePath(nextFileToDownload);
			
			nextFileToDownload.setDownloading(true);
			
			if(onFileShareListener != null)
				onFileShareListener.onSharedFileChanged(nextFileToDownload);

			RemoteFileCopyInfo remoteCopyFileInfo = new RemoteFileCopyInfo(localFilePath, remoteFilePath, RemoteFileCopyInfo.FLAG_OVERWRITE | RemoteFileCopyInfo.FLAG_CHUNKED);					

			remoteCopyFileInfo.checksum	= nextFileToDownload.getChecksum();
			remoteCopyFileInfo.size = nextFileToDownload.getSize();
			remoteCopyFileInfo.offset = nextFileToDownload.getOffset();		

			IRevivalOutQueue outQueue = pluginHost.getOutQueue();
			IRevivalMessage message = outQueue.createMessage();

			message.setVerb("downloadfile");
			message.setDestination(RevivalIdentifier.ENGINE);
			message.setWantReply(true);
			message.setTag("fileshare");

			message.setPayload(remoteCopyFileInfo, 0, 3);
			// Kept so onDownloadFileResponse can tell this request's replies from stale ones.
			downloadMessageId = message.getMessageId();
			outQueue.putMessage(message);

		} else {

			// A null queue makes the next synchronizeSharedFiles call start a fresh run.
			downloadQueue = null;
			nextFileToDownload = null;
			downloadMessageId = null;

			pluginHost.writeToLog(5, "Done synchronizing documents");
			WorkManager.getInstance().endWork("sharedfiles");
		}			
	}
}
