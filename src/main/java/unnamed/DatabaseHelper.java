/*
 * Creates both tables when the file is first opened. The stores share one writable connection
 * through ensureOpen, which reopens it after a store has closed it.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the app's single SQLite file and its schema: the pkeys table read by PairingKeyStore and
 * the eventslog table read by EventLogStore. The stores read columns by index, so the column order
 * below must not change.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "evikey.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when this number is raised above the version stored in the
     * file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Columns: 0 id, 1 Base64 HMAC of the uid, 2 encoded key, 3 type, 4 version, 5 date in
     * milliseconds, 6 name.
     */
    private static final String CREATE_PKEYS = "CREATE TABLE pkeys ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "uid TEXT, "
            + "key BLOB, "
            + "type INTEGER, "
            + "version INTEGER, "
            + "date INTEGER, "
            + "pname TEXT)";

    /**
     * Columns: 0 id, 1 Base64 HMAC of the uid, 2 event type, 3 date in milliseconds, 4 longitude,
     * 5 latitude.
     */
    private static final String CREATE_EVENTSLOG = "CREATE TABLE eventslog ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "uid TEXT, "
            + "type INTEGER, "
            + "date INTEGER, "
            + "long REAL, "
            + "lat REAL)";

    /**
     * The connection the stores work on. Every store method closes it when done and reopens it
     * with ensureOpen.
     */
    protected SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        // The null argument selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so if the second statement fails,
        // neither table is created.
        db.execSQL(CREATE_PKEYS);
        db.execSQL(CREATE_EVENTSLOG);
    }

    /**
     * Version 1 is the only schema so far. Nothing is dropped, since losing a pairing key would
     * lock the user out of the key.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the database for writing, creating the file and tables on first use.
     */
    protected SQLiteDatabase openDatabase() {
        // getWritableDatabase runs onCreate or onUpgrade as needed and returns the same connection
        // until it is closed.
        return getWritableDatabase();
    }

    /**
     * Reopens database if it was never opened or a previous store method closed it.
     */
    protected void ensureOpen() {
        // The null check covers the first call; isOpen covers a connection that a store closed.
        if (database == null || !database.isOpen()) {
            database = openDatabase();
        }
    }
}
