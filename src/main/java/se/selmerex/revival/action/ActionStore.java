/*
 * Persists Action objects in the SQLite table "actions" through RevivalDatabase. Every public
 * method opens a fresh helper and closes it in a finally block, so no connection outlives a call.
 * Writes turn an Action into a row with toValues; reads turn each row back through
 * ActionFactory.createInstance using the cursor positions of COLUMNS. Exceptions are printed and
 * reported as -1, null, false or 0 instead of being thrown.
 */
package se.selmerex.revival.action;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import se.selmerex.revival.store.RevivalDatabase;
import se.selmerex.revival.store.RevivalStore;

/**
 * The Revival store for the user's actions.
 */
public class ActionStore implements RevivalStore {

    private static final String TABLE_NAME = "actions";

    /**
     * Column order here and in COLUMNS must match the cursor indexes 0 to 14 read in
     * getPendingActions.
     */
    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, category INTEGER, flags INTEGER, status INTEGER, " +
            "priority INTEGER, title TEXT, version TEXT, created INTEGER, modified INTEGER, icon BLOB, intent TEXT, " +
            "packageid TEXT, action TEXT, data BLOB);";

    private static final String[] COLUMNS = { "id", "type", "category", "flags", "status", "priority", "title", "version",
            "created", "modified", "icon", "intent", "packageid", "action", "data" };

    private Context context;

    public static void onCreateStore(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    /**
     * Only creates the table when it is missing; an existing table keeps its columns unchanged.
     */
    public static void onUpgradeStore(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(TABLE_CREATE);
    }

    public ActionStore(Context context) {
        this.context = context;
    }

    /**
     * @return the number of pending actions, or -1 on failure.
     */
    public int getPendingActionCount() {
        RevivalDatabase dbhelper = new RevivalDatabase(context);
        try {
            return (int) DatabaseUtils.queryNumEntries(dbhelper.getReadableDatabase(), TABLE_NAME, "status = " + Action.STATUS_PENDING);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            dbhelper.close();
        }
    }

    public Action[] getPendingActions(int category) {
        return getPendingActions(category, Action.ACTION_ANY);
    }

    /**
     * @return the pending actions of a category and type (255 = any), most urgent first, or null if there are none.
     */
    public Action[] getPendingActions(int category, int type) {
        // Filters are appended as integer literals and skipped for the ANY values; category 3 with
        // ACTION_ANY gives "status = <pending> AND category = 3".
        String where = "status = " + Action.STATUS_PENDING;
        if (category != Action.CATEGORY_ANY) {
            where += " AND category = " + category;
        }
        if (type != Action.ACTION_ANY) {
            where += " AND type = " + type;
        }
        ArrayList<Action> actions = new ArrayList<Action>();
        RevivalDatabase dbhelper = new RevivalDatabase(context);
        Cursor c = null;
        try {
            // Sorted by ascending priority, then by ascending creation time among equal
            // priorities.
            c = dbhelper.getReadableDatabase().query(TABLE_NAME, COLUMNS, where, null, null, null, "priority, created");
            while (c.moveToNext()) {
                Action action = ActionFactory.createInstance(context, c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3),
                        c.getInt(4), c.getInt(5), c.getString(6), c.getString(7), c.getLong(8), c.getLong(9), c.getBlob(10),
                        c.getString(11), c.getString(12), c.getString(13), c.getBlob(14));
                // Rows the factory cannot turn into an Action are skipped rather than failing the
                // whole read.
                if (action != null) {
                    actions.add(action);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            dbhelper.close();
        }
        // Returns null both when nothing matched and when the query threw.
        return actions.isEmpty() ? null : actions.toArray(new Action[actions.size()]);
    }

    /**
     * Stores a new pending action and gives it its id.
     */
    public boolean add(Action action) {
        // toValues already sets status to pending and modified to now; created is added only here,
        // so a new row gets the same time in both columns.
        long now = System.currentTimeMillis();
        ContentValues values = toValues(action, now);
        values.put("created", now);
        RevivalDatabase dbhelper = new RevivalDatabase(context);
        try {
            long id = dbhelper.getWritableDatabase().insert(TABLE_NAME, null, values);
            if (id != -1) {
                // The row id comes from the AUTOINCREMENT key and is narrowed to int.
                action.id = (int) id;
                action.status = Action.STATUS_PENDING;
                action.created = now;
                action.modified = now;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbhelper.close();
        }
        return false;
    }

    /**
     * Puts newAction in the place of the stored oldAction.
     */
    public boolean replace(Action oldAction, Action newAction) {
        long now = System.currentTimeMillis();
        RevivalDatabase dbhelper = new RevivalDatabase(context);
        try {
            // toValues has no created column, so the stored creation time of the old row is kept,
            // and newAction copies the old id and creation time only if a row was actually
            // updated.
            if (dbhelper.getWritableDatabase().update(TABLE_NAME, toValues(newAction, now), "id = " + oldAction.getId(), null) > 0) {
                newAction.id = oldAction.getId();
                newAction.status = Action.STATUS_PENDING;
                newAction.created = oldAction.getCreated();
                newAction.modified = now;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbhelper.close();
        }
        return false;
    }

    public boolean remove(Action action) {
        // False when no row has that id or when the delete failed.
        return delete("id = " + action.getId()) > 0;
    }

    public void deleteActions() {
        // A null where clause deletes every row in the table.
        delete(null);
    }

    private int delete(String where) {
        RevivalDatabase dbhelper = new RevivalDatabase(context);
        try {
            return dbhelper.getWritableDatabase().delete(TABLE_NAME, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbhelper.close();
        }
        // Reached only when the delete threw.
        return 0;
    }

    private ContentValues toValues(Action action, long now) {
        Intent intent = action.getIntent();
        ContentValues values = new ContentValues();
        values.put("type", action.getAction());
        values.put("category", action.getCategory());
        values.put("flags", action.getFlags());
        values.put("status", Action.STATUS_PENDING);
        values.put("priority", action.getPriority());
        values.put("title", action.getTitle());
        values.put("version", action.getVersion());
        values.put("modified", now);
        values.put("icon", action.getIconAsByteArray(context));
        // Stored as an intent: URI string so it can be parsed back; null when the action has no
        // intent.
        values.put("intent", intent != null ? intent.toUri(Intent.URI_INTENT_SCHEME) : null);
        values.put("packageid", action.getPackageId());
        values.put("action", action.getText());
        values.put("data", action.getData());
        return values;
    }
}
