package se.selmerex.revival.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import se.selmerex.revival.action.ActionStore;
import se.selmerex.revival.core.PendingMessageStore;
import se.selmerex.revival.plugin.storage.fileshare.FileShareStore;
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageStore;

/**
 * The database that holds the tables of the RevivalStore classes.
 */
public class RevivalDatabase extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade on existing databases; a new install only gets onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "revival.db";

	public RevivalDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Every store opens its own helper: one lock over all of them, so the tables are made once
	 * even when several threads open a new database at the same moment.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (RevivalDatabase.class) {
			return super.getWritableDatabase();
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		synchronized (RevivalDatabase.class) {
			return super.getReadableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database gets the tables of all four stores.
		PendingMessageStore.onCreateStore(db);
		FileShareStore.onCreateStore(db);
		ActionStore.onCreateStore(db);
		PlatformPackageStore.onCreateStore(db);
	}

	/**
	 * Not every store creates its table with IF NOT EXISTS: call a store's onUpgradeStore only
	 * when oldVersion is below the version that added the store.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only these two stores take part in upgrades.
		PendingMessageStore.onUpgradeStore(db, oldVersion, newVersion);
		FileShareStore.onUpgradeStore(db, oldVersion, newVersion);
	}
}
