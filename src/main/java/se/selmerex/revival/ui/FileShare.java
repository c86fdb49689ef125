/*
 * Shows the shared folders and files from the FileShareManager singleton as a list, one folder
 * level at a time. refreshFileShareList fills the adapter with the children of one folder and
 * stores that folder as currentFolder. Item clicks, the back key and the home button use
 * currentFolder to move down and up the tree. The activity registers as the manager's listener in
 * onCreate and clears it in onDestroy. Manager callbacks are posted to the UI thread, where a new
 * folder tree rebuilds the list at the same folder and a single file change updates the stored
 * file and redraws the list if that file is visible.
 */
package se.selmerex.revival.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import se.selmerex.archive.ArchiveNode;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.plugin.storage.fileshare.FileShareManager;
import se.selmerex.revival.plugin.storage.fileshare.FileShareResource;
import se.selmerex.revival.plugin.storage.fileshare.OnFileShareListener;
import se.selmerex.revival.plugin.storage.fileshare.SharedFile;
import se.selmerex.revival.plugin.storage.fileshare.SharedFolder;

public class FileShare extends AppCompatActivity implements AdapterView.OnItemClickListener, OnFileShareListener {

	/**
	 * Draws each folder or file row. The constructor looks up all row view ids and status strings
	 * by name once, so getView does not repeat the lookups.
	 */
	private class FileShareListAdapter extends ArrayAdapter<FileShareResource> {

		private Activity context;
		private int fileShareRowId;
		private int iconId;
		private int downloadFileIconId;
		private int titleId;
		private int descriptionId;
		private int timestampId;
		/**
		 * Status texts for the description line of a file row; getView picks one from the file's
		 * download state.
		 */
		private String downloading;
		private String manualDownload;
		private String waitingToDownload;
		private String waitingForContent;

		public FileShareListAdapter(Activity context) {
			super(context, ResourceLocator.layout.get(FileShare.this, "filesharerow"));
			this.context = context;

			fileShareRowId = ResourceLocator.layout.get(context, "filesharerow");
			iconId = ResourceLocator.id.get(context, "fileshareicon");
			downloadFileIconId = ResourceLocator.id.get(context, "downloadfileicon");
			titleId = ResourceLocator.id.get(context, "title");
			descriptionId = ResourceLocator.id.get(context, "description");
			timestampId = ResourceLocator.id.get(context, "timestamp");
			downloading = ResourceLocator.getString(context, "downloading");
			manualDownload = ResourceLocator.getString(context, "manual_download");
			waitingToDownload = ResourceLocator.getString(context, "waiting_to_download");
			waitingForContent = ResourceLocator.getString(context, "waiting_for_content");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			FileShareResource fileShareResource = getItem(position);

		    // Reuses a recycled row when the list offers one and inflates a new row only when it
		    // does not.
		    row = convertView;
		    if (row == null) {
		        LayoutInflater inflater = context.getLayoutInflater();
		        row = inflater.inflate(fileShareRowId, null, false);
		    }

	    	ImageView iconView = (ImageView) row.findViewById(iconId);
	    	iconView.setImageResource(fileShareResource.getIconResource(FileShare.this)); //return a resource id that contains an icon
	    	TextView titleTextView = (TextView) row.findViewById(titleId);
	    	String description;

	    	titleTextView.setText(fileShareResource.getName());
	    	// A folder row shows the folder's own description and always hides the download icon.
	    	if (fileShareResource instanceof SharedFolder) {
	    		((TextView) row.findViewById(descriptionId)).setText(((SharedFolder) fileShareResource).getDescription());
	    		row.findViewById(downloadFileIconId).setVisibility(View.INVISIBLE);
	    	} else {
	    		SharedFile sharedFile = (SharedFile) fileShareResource;
	    		// The checks run in order: downloading wins over a failed sync, and a failed sync
	    		// wins over having content. For example, a file that has content but is not in
	    		// sync reads waitingToDownload and is enabled, while a file with no content is
	    		// disabled and reads waitingForContent.
	    		if (sharedFile.isDownloading()) {
					row.setEnabled(false);
	    			description = downloading;
	    		} else if (sharedFile.hasSyncFailed()) {
	    			description = manualDownload;
	    		} else if (sharedFile.hasContent()) {
	    			row.setEnabled(true);
	    			if (sharedFile.isInSync()) {
	    				description = "";
	    			} else {
		    			description = waitingToDownload;
	    			}
	    		} else {
					row.setEnabled(false);
	    			description = waitingForContent;
	    		}

	    		((TextView) row.findViewById(descriptionId)).setText(description);
	    		// The icon marks files whose sync failed, which is the state where onItemClick
	    		// starts a new sync.
	    		row.findViewById(downloadFileIconId).setVisibility(sharedFile.hasSyncFailed() ? View.VISIBLE : View.INVISIBLE);
	    	}

	    	long timestamp = fileShareResource.getModified(); //fall back to created when no modified time is set
	    	if (timestamp == 0) {
	    		timestamp = fileShareResource.getCreated();
	    	}
	    	// When neither time is set, the timestamp view is left as it is; %tF formats the date
	    	// as year-month-day.
	    	if (timestamp != 0) {
	    		((TextView) row.findViewById(timestampId)).setText(String.format("%tF", new Date(timestamp)));
	    	}

	    	return row;
		}
	}

	private String documentsTitle;
	FileShareListAdapter fileShareListAdapter = null;
	/**
	 * The folder whose children the list shows. It is null before the first refresh, and
	 * onBackPressed and the change callbacks work from it.
	 */
	private SharedFolder currentFolder = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		documentsTitle = ResourceLocator.getString(this, "documents");
		setContentView(ResourceLocator.layout.get(this, "listviewgeneral"));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(documentsTitle);
		actionBar.setDisplayHomeAsUpEnabled(true);

		fileShareListAdapter = new FileShareListAdapter(this); //fill with items from FileShareManager

		ListView listView = (ListView) findViewById(ResourceLocator.id.get(this, "listviewgeneral"));
	    listView.setOnItemClickListener(this);
	    listView.setAdapter(fileShareListAdapter);

		// If no manager exists, the list stays empty and onResume closes the activity.
		FileShareManager fileShareManager = FileShareManager.getInstance();
		if (fileShareManager != null) {
			refreshFileShareList(fileShareManager.getSharedFolders());
			// Registering lets later manager callbacks update the list; onDestroy removes the
			// listener so the manager no longer calls back into a destroyed activity.
			fileShareManager.setFileShareListener(this);
		}
	}

	@Override
	public void onDestroy() {
		FileShareManager fileShareManager = FileShareManager.getInstance();
		if (fileShareManager != null) {
			fileShareManager.setFileShareListener(null);
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		FileShareManager fileShareManager = FileShareManager.getInstance();
		// finish only schedules the close, so super.onResume is still called afterwards.
		if (fileShareManager == null) {
			finish();
		}

		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileShareResource fileShareResource = (FileShareResource) parent.getItemAtPosition(position);
		if (fileShareResource != null) {
	    	// A folder opens in place. A file opens only when it is in sync, and a new sync starts
	    	// when the last one failed; in any other state the click does nothing.
	    	if (fileShareResource instanceof SharedFolder) {
	    		refreshFileShareList((SharedFolder) fileShareResource);
	    	} else {
				FileShareManager fileShareManager = FileShareManager.getInstance();
				if (fileShareManager != null) {
					SharedFile sharedFile = (SharedFile) fileShareResource;
					if (sharedFile.isInSync()) {
						fileShareManager.viewSharedFile(this, (SharedFile) fileShareResource);
					} else if (sharedFile.hasSyncFailed()) {
						fileShareManager.syncSharedFile(sharedFile);
					}
				} else {
					finish();
				}
	    	}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Back moves up one folder level at a time and closes the activity only at the root, or at
		// once when no folder is shown.
		if (currentFolder != null && !currentFolder.isRootNode()) {
			refreshFileShareList((SharedFolder) currentFolder.getParentNode());
		} else {
			finish();
		}
	}

	/**
	 * Clears the list and refills it from the folder's linked children: the first child, then each
	 * next sibling. A null folder leaves the list empty and currentFolder null. If an exception
	 * occurs, it is printed and the list keeps whatever was added before it.
	 */
	private void refreshFileShareList(SharedFolder rootFolder) {
		currentFolder = rootFolder;
		try {
			fileShareListAdapter.clear();
			if (rootFolder == null) {
				return;
			}
			ActionBar actionBar = getSupportActionBar();
			if (rootFolder.isRootNode()) {
				actionBar.setTitle(documentsTitle);
				if (!rootFolder.hasChildren()) {
					UserInteract.showToast(this, ResourceLocator.getString(this, "no_documents"), Toast.LENGTH_LONG);
				}
			} else {
				actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
				// A subfolder is titled with its full path minus the first five characters.
				actionBar.setTitle(rootFolder.getFullPath().substring(5));
			}
	
			ArchiveNode node = rootFolder.getChildNodes();
			while (node != null) {
				fileShareListAdapter.add((FileShareResource) node);
				node = node.getNextNode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the list from a new tree but stays in the same folder, by looking up the current
	 * folder by id in that tree. When no folder has been shown yet, the new root is shown; a null
	 * tree is ignored.
	 */
	private void internalOnSharedFileList(SharedFolder rootFolder) {
		SharedFolder refreshList = null;
		if (rootFolder != null) {
			if (currentFolder != null) {
				refreshList = rootFolder.findSharedFolderById(currentFolder.getId());
			} else {
				refreshList = rootFolder;
			}
			refreshFileShareList(refreshList);
		}
	}

	/**
	 * Copies a changed file into the matching file of the tree that is shown, then redraws the
	 * list if that file is in it.
	 */
	private void internalOnSharedFileChanged(SharedFile sharedFile) {
		ArchiveNode rootFolder;

		if (sharedFile == null) {
			return;
		}
		if (currentFolder == null) {
			return;
		}

		//find root folder
		rootFolder = currentFolder;
		// Climbs parent links up to the root. A null parent ends the climb, and the change is then
		// ignored.
		while (!rootFolder.isRootNode()) {
			rootFolder = rootFolder.getParentNode();
			if (rootFolder == null) {
				break;
			}
		}
		if (rootFolder == null || !(rootFolder instanceof SharedFolder)) {
			return;
		}

		//find shared file
		SharedFile existingSharedFile = ((SharedFolder) rootFolder).findSharedFileById(sharedFile.getId());
		if (existingSharedFile == null) {
			return;
		}

		//update from new shared file
		if (existingSharedFile != sharedFile) {
			existingSharedFile.updateFromCopy(sharedFile);
		}

		//update shared file in list, no notification of a modified item unless the file exists in the list
		int count = fileShareListAdapter.getCount();
		for(int i = 0; i < count; i++) {
			FileShareResource fileShareResource = fileShareListAdapter.getItem(i);
			if (fileShareResource != null && fileShareResource instanceof SharedFile) {
				if (fileShareResource.getId().equals(sharedFile.getId())) {
					fileShareListAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	public void onSharedFileList(final SharedFolder rootFolder) {
		// Posts the work to the UI thread, because it changes the adapter and the action bar.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				internalOnSharedFileList(rootFolder);
			}
		});
	}

	@Override
	public void onSharedFileChanged(final SharedFile sharedFile) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				internalOnSharedFileChanged(sharedFile);
			}
		});
	}

}
