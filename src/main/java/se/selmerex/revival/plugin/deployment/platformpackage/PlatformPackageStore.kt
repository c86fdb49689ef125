/*
 * Persists platform packages as rows of one SQLite table, keeping each package's serialized bytes
 * beside its type, status, timestamps and extra fields. Every method builds its own
 * RevivalDatabase helper, opens a database, and closes it in a finally block, so no connection is
 * shared between calls. Reads see only rows with archived = 0; remove and a Rejected result set
 * that flag instead of deleting the row. Reads rebuild objects through platformPackageFromCursor,
 * which decodes the blob and then applies the column values over it. A row starts as Accepted from
 * add and is moved on by update with a result, and only Success rows count as installed.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.ByteArrayInputStream
import java.util.Calendar
import java.util.Date
import kotlin.jvm.JvmStatic
import se.selmerex.revival.RevivalException
import se.selmerex.revival.store.RevivalDatabase
import se.selmerex.revival.store.RevivalStore

/**
 * Holds only the context; each operation creates a fresh RevivalDatabase helper from it.
 */
class PlatformPackageStore(private val context: Context) : RevivalStore {

    /**
     * True only when a non-archived row with this packageId has status Success; any database error
     * is printed and reported as false instead of thrown.
     */
    fun contains(packageId: String): Boolean {
        var found = false
        val revivalDatabase = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = revivalDatabase.readableDatabase
            // EXISTS yields a single row holding 1 or 0, so column 0 of the first row decides the
            // result; the status name is written into the SQL text while packageId is bound as a
            // parameter.
            val select = "SELECT EXISTS (SELECT * FROM $TABLE_NAME WHERE packageId = ? AND archived = 0 AND status = '${PackageStatus.Success}' LIMIT 1)"

            val cursor = db.rawQuery(select, arrayOf(packageId))

            if(cursor != null) cursor.moveToFirst()

            if(cursor != null && cursor.getInt(0) == 1) {
                found = true
            }

            cursor?.close()
        }
        catch (error: Exception) {
            error.printStackTrace()
        }
        finally {
            db?.close()
        }

        return found
    }

    @Throws(RevivalException::class)
    fun loadInstalled(): List<String> {
        val result = ArrayList<String>()
        val revivalDatabase = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = revivalDatabase.readableDatabase
            val select = "SELECT packageId FROM $TABLE_NAME WHERE archived = 0 AND status = '${PackageStatus.Success}'"

            // use closes the cursor even when reading throws, before the finally closes the
            // database.
            db.rawQuery(select, null).use { cursor ->
                if(cursor.moveToFirst()) {
                    do {
                        val packageId = cursor.getString(cursor.getColumnIndex("packageId"))
                        result.add(packageId)
                    } while (cursor.moveToNext())
                }
            }
        }
        catch (error: Exception) {
            throw RevivalException(error)
        }
        finally {
            db?.close()
        }

        return result
    }

    /**
     * Same filter as loadInstalled but returns decoded packages; the cast to T is unchecked, so an
     * element of another subtype fails only where the caller uses it as T. Errors are wrapped in
     * RevivalException.
     */
    fun <T : PlatformPackage> loadInstalledPackages(): List<T> {
        val result = ArrayList<T>()
        val revivalDatabase = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = revivalDatabase.readableDatabase
            // SELECT * supplies every column platformPackageFromCursor reads.
            val select = "SELECT * FROM $TABLE_NAME WHERE archived = 0 AND status = '${PackageStatus.Success}'"

            db.rawQuery(select, null).use { cursor ->
                if(cursor.moveToFirst()) {
                    do {
                        result.add(platformPackageFromCursor(cursor) as T)
                    } while (cursor.moveToNext())
                }
            }
        }
        catch (error: Exception) {
            throw RevivalException(error)
        }
        finally {
            db?.close()
        }

        return result
    }

    @Throws(RevivalException::class)
    fun <T : PlatformPackage> loadInstalledByType(packageType: PackageType): List<T> {
        val result = ArrayList<T>()
        val revivalDatabase = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = revivalDatabase.readableDatabase
            // These nine columns are exactly what platformPackageFromCursor reads; loadActive and
            // load use the same list, so a new column read there must be added to all three.
            val select = "SELECT type, status, modified, uninstallInfo, extra1, extra2, extra3, dataFormat, data FROM $TABLE_NAME WHERE archived = 0 AND status = '${PackageStatus.Success}' AND type = '$packageType'"

            db.rawQuery(select, null).use { cursor ->
                if(cursor.moveToFirst()) {
                    do {
                        result.add(platformPackageFromCursor(cursor) as T)
                    } while (cursor.moveToNext())
                }
            }
        }
        catch (error: Exception) {
            throw RevivalException(error)
        }
        finally {
            db?.close()
        }

        return result
    }

    @Throws(RevivalException::class)
    fun loadActive(): List<PlatformPackage> {
        val result = ArrayList<PlatformPackage>()
        val revivalDatabase = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = revivalDatabase.readableDatabase
            val select = "SELECT type, status, modified, uninstallInfo, extra1, extra2, extra3, dataFormat, data FROM $TABLE_NAME WHERE archived = 0 AND (status = '${PackageStatus.Accepted}' OR status = '${PackageStatus.AwaitingUser}' OR status = '${PackageStatus.Pending}' OR status = '${PackageStatus.Running}')"

            db.rawQuery(select, null).use { cursor ->
                if(cursor.moveToFirst()) {
                    do {
                        result.add(platformPackageFromCursor(cursor))
                    } while (cursor.moveToNext())
                }
            }
        }
        catch (error: Exception) {
            throw RevivalException(error)
        }
        finally {
            db?.close()
        }

        return result
    }

    @Throws(RevivalException::class)
    fun load(packageId: String): PlatformPackage {
        val revivalDatabase = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = revivalDatabase.readableDatabase
            // With no ORDER BY, if several live rows share the id, which one LIMIT 1 returns is up
            // to SQLite.
            val select = "SELECT type, status, modified, uninstallInfo, extra1, extra2, extra3, dataFormat, data FROM $TABLE_NAME WHERE packageId = ? AND archived = 0 LIMIT 1"

            return db.rawQuery(select, arrayOf(packageId)).use { cursor ->
                if(cursor.moveToFirst()) platformPackageFromCursor(cursor)
                else throw Exception("No package with id '$packageId' found in package store")
            }
        }
        catch (error: Exception) {
            throw RevivalException(error)
        }
        finally {
            db?.close()
        }
    }

    /**
     * Inserts a new row as Accepted with status code 0, empty message, flags 0 and archived 0;
     * returns false on any exception or when the insert reports -1.
     */
    fun add(platformPackage: PlatformPackage, dataFormat: PackageDataFormat, packageData: ByteArray): Boolean {
        var success = false
        val revivalDatabase = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = revivalDatabase.writableDatabase

            val insertStatement = db.compileStatement(TABLE_INSERT)

            insertStatement.clearBindings()
            insertStatement.bindString(1, platformPackage.id)
            insertStatement.bindString(2, platformPackage.packageType.toString())
            insertStatement.bindString(3, PackageStatus.Accepted.toString())
            insertStatement.bindLong(4, 0)
            insertStatement.bindString(5, "")
            // Index 6 is created, set to now in milliseconds, while index 7, modified, stays 0
            // until an update stamps it.
            insertStatement.bindLong(6, Calendar.getInstance().timeInMillis)
            insertStatement.bindLong(7, 0)
            insertStatement.bindLong(8, 0)
            insertStatement.bindString(9, platformPackage.name)
            insertStatement.bindString(10, platformPackage.description)
            insertStatement.bindString(11, platformPackage.extra.uninstallInfo)
            insertStatement.bindString(12, platformPackage.extra.extra1)
            insertStatement.bindString(13, platformPackage.extra.extra2)
            insertStatement.bindString(14, platformPackage.extra.extra3)
            insertStatement.bindLong(15, 0)
            // The enum name is stored as text even though the column is declared INT; SQLite keeps
            // non-numeric text as text there, and platformPackageFromCursor reads it back with
            // getString.
            insertStatement.bindString(16, dataFormat.toString())
            insertStatement.bindBlob(17, packageData)

            val row = insertStatement.executeInsert()

            // executeInsert returns -1 when no row was inserted.
            if(row.toInt() == -1) {
                success = false
            } else {
                success = true
            }
        }
        catch (error: Exception) {
            error.printStackTrace()
        }
        finally {
            db?.close()
        }

        return success
    }

    /**
     * Replaces name, description and payload of the live row and resets it to Accepted, clearing
     * status code, message, uninstallInfo and extras, so it matches what add writes except for
     * created and flags. True when at least one row changed.
     */
    fun update(platformPackage: PlatformPackage, dataFormat: PackageDataFormat, packageData: ByteArray): Boolean {
        var success = false
        val sqlHelper = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = sqlHelper.writableDatabase

            val values = ContentValues()
            values.put("name", platformPackage.name)
            values.put("description", platformPackage.description)
            values.put("dataFormat", dataFormat.toString())
            values.put("data", packageData)
            values.put("modified", Calendar.getInstance().timeInMillis)
            values.put("status", PackageStatus.Accepted.toString())
            values.put("statusCode", 0)
            values.put("statusMessage", "")
            values.put("uninstallInfo", "")
            values.put("extra1", "")
            values.put("extra2", "")
            values.put("extra3", "")

            val selection = "packageId = ? AND archived = 0"

            val row = db.update(TABLE_NAME, values, selection, arrayOf(platformPackage.id))

            success = row > 0
        }
        catch (error: Exception) {
            error.printStackTrace()
        }
        finally {
            db?.close()
        }

        return success
    }

    /**
     * Records an outcome: status, code, message, a fresh modified time and the package's current
     * extra values; the blob is not rewritten, which is why reads take these fields from columns.
     */
    fun update(platformPackage: PlatformPackage, result: PackageResult): Boolean {
        var success = false
        val sqlHelper = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = sqlHelper.writableDatabase
            val values = ContentValues()
            values.put("status", result.status.toString())
            values.put("statusCode", result.statusCode)
            values.put("statusMessage", result.message)
            values.put("modified", Calendar.getInstance().timeInMillis)
            values.put("uninstallInfo", platformPackage.extra.uninstallInfo)
            values.put("extra1", platformPackage.extra.extra1)
            values.put("extra2", platformPackage.extra.extra2)
            values.put("extra3", platformPackage.extra.extra3)

            // A Rejected result also archives the row, removing it from every read in this class.
            if(result.status == PackageStatus.Rejected) {
                values.put("archived", 1)
            }

            // Because archived = 0 is part of the selection, updating an already archived package
            // matches nothing and returns false.
            val selection = "packageId = ? AND archived = 0"

            val row = db.update(TABLE_NAME, values, selection, arrayOf(platformPackage.id))

            success = row > 0
        }
        catch (error: Exception) {
            error.printStackTrace()
        }
        finally {
            db?.close()
        }

        return success
    }

    /**
     * Soft delete: marks the live row archived and stamps modified, leaving its data in the table;
     * false when no live row had this id.
     */
    fun remove(packageId: String): Boolean {
        var success = false
        val sqlHelper = RevivalDatabase(context)
        var db: SQLiteDatabase? = null

        try {
            db = sqlHelper.writableDatabase
            val values = ContentValues()
            values.put("archived", 1)
            values.put("modified", Calendar.getInstance().timeInMillis)

            val selection = "packageId = ? AND archived = 0"

            val row = db.update(TABLE_NAME, values, selection, arrayOf(packageId))

            success = row > 0
        }
        catch (error: Exception) {
            error.printStackTrace()
        }
        finally {
            db?.close()
        }

        return success
    }

    /**
     * Deletes every row, archived or not, and returns how many went; on an error it prints it and
     * returns 0.
     */
    fun deletePackages(): Int {
        val revivalDatabase = RevivalDatabase(context)
        var number = 0
        var db: SQLiteDatabase? = null

        try {
            db = revivalDatabase.writableDatabase
            number = db.delete(TABLE_NAME, null, null)
        }
        catch (error: Exception) {
            error.printStackTrace()
        }
        finally {
            db?.close()
        }

        return number
    }

    @Throws(Exception::class)
    private fun platformPackageFromCursor(cursor: Cursor): PlatformPackage {
        val dataFormat = enumFromString<PackageDataFormat>(cursor.getString(cursor.getColumnIndex("dataFormat")))
        val intermediate = IntermediatePackage(ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("data"))), dataFormat)
        val typedPlatformPackage = intermediate.emitTypedPackage()
        typedPlatformPackage.status = enumFromString(cursor.getString(cursor.getColumnIndex("status")))
        val packageType = enumFromString<PackageType>(cursor.getString(cursor.getColumnIndex("type")))

        // A row whose type column disagrees with the decoded package aborts the read instead of
        // returning a mislabelled object.
        if(packageType != typedPlatformPackage.packageType) throw Exception("Package type ${packageType} does not match package type found in package: ${typedPlatformPackage.packageType}")

        typedPlatformPackage.modified = Date(cursor.getLong(cursor.getColumnIndex("modified")))
        typedPlatformPackage.extra.uninstallInfo = cursor.getString(cursor.getColumnIndex("uninstallInfo"))
        typedPlatformPackage.extra.extra1 = cursor.getString(cursor.getColumnIndex("extra1"))
        typedPlatformPackage.extra.extra2 = cursor.getString(cursor.getColumnIndex("extra2"))
        typedPlatformPackage.extra.extra3 = cursor.getString(cursor.getColumnIndex("extra3"))

        return typedPlatformPackage
    }

    @Throws(Exception::class)
    private inline fun <reified T : Enum<T>> enumFromString(value: String, defaultValue: T? = null): T =
            enumValues<T>().find { it.name == value }
                    ?: defaultValue ?: throw Exception("$value is not defined in enum")

    companion object {
        private const val TABLE_NAME = "platformPackages"
        private const val TABLE_CREATE = "CREATE TABLE $TABLE_NAME (id INTEGER PRIMARY KEY AUTOINCREMENT, packageId TEXT, type TEXT, status TEXT, statusCode INT, statusMessage TEXT, created INT, modified INT, flags INT, name TEXT, description TEXT, uninstallInfo TEXT, extra1 TEXT, extra2 TEXT, extra3 TEXT, archived INT DEFAULT 0, dataFormat INT, data BLOB);"
        // Lists 17 columns, all but the autoincrement id, in the order add binds indexes 1 to 17.
        private const val TABLE_INSERT = "INSERT INTO $TABLE_NAME (packageId, type, status, statusCode, statusMessage, created, modified, flags, name, description, uninstallInfo, extra1, extra2, extra3, archived, dataFormat, data) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        @JvmStatic
        fun onCreateStore(db: SQLiteDatabase) {
            db.execSQL(TABLE_CREATE)
        }

        @JvmStatic
        fun onUpgradeStore(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL(TABLE_CREATE)
        }
    }
}
