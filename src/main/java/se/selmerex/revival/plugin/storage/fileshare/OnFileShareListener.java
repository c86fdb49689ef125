package se.selmerex.revival.plugin.storage.fileshare;

/**
 * Callbacks for a full shared file list and for single file updates.
 */
public interface OnFileShareListener 
{
	/**
	 * 
	 * @param sharedFolder First folder node.
	 */
	void onSharedFileList(SharedFolder sharedFolder);
	
	/**
	 * 
	 * @param sharedFile Updated shared file.
	 */
	void onSharedFileChanged(SharedFile sharedFile);
}
