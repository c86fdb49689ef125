/*
 * Starts and stops the single FileShareManager and routes incoming messages to it by verb. start
 * creates the manager bound to the plugin host, and stop clears it. onRevivalMessage forwards
 * requests for syncfilelist and syncfileshare, and replies for getfilelist and downloadfile.
 * Backup and restore are only logged, and any other verb is ignored.
 */
package se.selmerex.revival.plugin.storage;

import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.core.RevivalPlugin;
import se.selmerex.revival.plugin.storage.fileshare.FileShareManager;

public class StoragePlugin extends RevivalPlugin {

	public static final int USER_SERVICE_ENABLED	= 1;
	public static final int USER_SERVICE_HIDDEN 	= 2;

	@Override
	public String getDescription() {

		return ResourceLocator.getString("storage_description");
	}

	@Override
	public String getFriendlyName() {

		return "Storage";
	}

	@Override
	public String getFriendlyNameLocalized() {

		return ResourceLocator.getString("storage");
	}

	@Override
	public String getId() {

		return "6DB26939-7B59-422d-A9F7-E1B8C4330094";
	}

	@Override
	public String getVersion() {

		return "5.6.1";
	}

	@Override
	public boolean start() {

		// createInstance reuses an existing manager, so a second start keeps the first instance
		// and its host.
		FileShareManager.createInstance(this.getPluginHost());
		return true;
	}

	@Override
	public boolean stop() {

		FileShareManager fileShareManager = FileShareManager.getInstance();

		// uninitialize clears the static instance, so messages that arrive after stop find null
		// and are dropped by the null checks below.
		if(fileShareManager != null)
			fileShareManager.uninitialize();

		return true;
	}

	@Override
	public void onRevivalMessage(IRevivalMessage message) {

		// Lowercasing makes the verb match case-insensitive, so "SyncFileList" reaches the
		// syncfilelist case.
		switch(message.getVerb().toLowerCase()) {

		case "backup":
		case "restore":

			// These verbs get no reply; the request is only written to the log.
			Engine.getInstance().writeToRevivalLog(5, "Backup/Restore feature not supported");
			break;

		case "syncfilelist":
			if(!message.isReplyMessage()) {
				FileShareManager fileShareManager = FileShareManager.getInstance();

				if(fileShareManager != null)
					fileShareManager.syncFileList(message);
			}
			break;

		case "syncfileshare":
			if(!message.isReplyMessage()) {
				FileShareManager fileShareManager = FileShareManager.getInstance();

				if(fileShareManager != null)
					fileShareManager.syncFileShare(message);
			}
			break;

		case "getfilelist":
			if(message.isReplyMessage()) {
				FileShareManager fileShareManager = FileShareManager.getInstance();

				if(fileShareManager != null)
					fileShareManager.onFileListResponse(message);
			}
			break;	

		case "downloadfile":
			if(message.isReplyMessage()) {

				// Only download replies tagged "fileshare" belong to the manager, which sets that
				// tag on each downloadfile request it sends; other download replies are left
				// alone.
				if(message.getTag() != null && message.getTag() instanceof String) {
					String tag = (String)message.getTag();

					 if(tag.equals("fileshare")) {

						 FileShareManager fileShareManager = FileShareManager.getInstance();
						 if(fileShareManager != null)
							 fileShareManager.onDownloadFileResponse(message);
					 }						 
				}  
			}
			break;
		}			
	}
}
