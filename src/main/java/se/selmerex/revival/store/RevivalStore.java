package se.selmerex.revival.store;

/**
 * Marks a class that keeps its table in the RevivalDatabase. Such a class has the static methods
 * onCreateStore(SQLiteDatabase) and onUpgradeStore(SQLiteDatabase, int, int) that RevivalDatabase calls.
 */
public interface RevivalStore {
}
