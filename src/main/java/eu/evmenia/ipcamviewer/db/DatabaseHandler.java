/*
 * Keeps the camera list in one SQLite table, creating and migrating its schema and offering
 * insert, delete, lookup and reordering operations. Methods that run SQL on rows open the database
 * with getWritableDatabase and close it before returning. Composite methods such as swapPosition
 * and deleteCameraUnitAndShiftTrailing therefore finish each lookup before opening the database
 * again. Rows become CameraUnitDB objects through cursorToCameraUnitDB. The unique cu_position
 * column fixes the order in which reordering updates have to run.
 */
package eu.evmenia.ipcamviewer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Schema versions; the constructor passes V3, so SQLiteOpenHelper calls onCreate for a new
     * file and onUpgrade for one stored at 1 or 2.
     */
    public static final int DATABASE_VERSION_V1 = 1;
    public static final int DATABASE_VERSION_V2 = 2;
    public static final int DATABASE_VERSION_V3 = 3;

    private static final String DATABASE_NAME = "EvmeniaIPCamViewerDB";

    private static final String TABLE_CAMERA_UNIT = "CameraUnit";

    // CameraUnit table column names
    private static final String COLUMN_CU_PRIMARY_KEY = "cu_primaryKey";
    /**
     * Column names used by the insert, update, delete and query calls. The create and upgrade SQL
     * spells the same names out literally, so a rename must touch both places.
     */
    private static final String COLUMN_CU_NAME = "cu_name";
    private static final String COLUMN_CU_IP = "cu_IP";
    private static final String COLUMN_CU_PORT = "cu_port";
    private static final String COLUMN_CU_PATH = "cu_path";
    private static final String COLUMN_CU_USERNAME = "cu_username";
    private static final String COLUMN_CU_PASSWORD = "cu_password";
    private static final String COLUMN_CU_TRANSPORT_PROTOCOL = "cu_transportProtocol";
    private static final String COLUMN_CU_VIDEO_PROTOCOL = "cu_videoProtocol";
    private static final String COLUMN_CU_SSL = "cu_SSL";
    private static final String COLUMN_CU_POSITION = "cu_position";
    private static final String COLUMN_CU_FRAME_DELAY = "cu_frameDelay";
    private static final String COLUMN_CU_OVERLAY = "cu_overlay";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION_V3);
    } // End of DatabaseHandler()

    // Creates the CameraUnit table on first usage
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database gets the V3 layout directly, so no upgrade step runs for it.
        createCameraUnitTable(db);
        return;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are chained, not exclusive: a version 1 file runs both and a version 2 file
        // only the second, each moving the schema forward one version.
        if (oldVersion < DATABASE_VERSION_V2)
            upgradeDBfromVersion1toVersion2(db);
        if (oldVersion < DATABASE_VERSION_V3)
            upgradeDBfromVersion2toVersion3(db);

    }// End of onUpgrade()



    // DB Creation Methods
    public void createCameraUnitTable(SQLiteDatabase db) {
        // cu_position is NOT NULL UNIQUE, so no update statement may leave two rows on the same
        // position; swapPosition and shiftTrailing order their updates around this. Column
        // defaults come from CameraUnitDB constants.
        db.execSQL("CREATE TABLE IF NOT EXISTS CameraUnit(" +
                "cu_primaryKey INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "cu_name TEXT, " +
                "cu_IP TEXT NOT NULL, " +
                "cu_port INTEGER NOT NULL, " +
                "cu_path TEXT NOT NULL, " +
                "cu_username TEXT, " +
                "cu_password TEXT, " +
                "cu_transportProtocol INTEGER NOT NULL DEFAULT "+ CameraUnitDB.CAMERA_TRANSPORT_PROTOCOL_HTTP +", " +
                "cu_videoProtocol INTEGER NOT NULL DEFAULT "+ CameraUnitDB.CAMERA_VIDEO_PROTOCOL_SINGLE_IMAGE +", " +
                "cu_SSL BOOLEAN, " +
                "cu_position INTEGER NOT NULL UNIQUE, " +
                "cu_frameDelay INTEGER, " +
                "cu_overlay INTEGER NOT NULL DEFAULT "+ CameraUnitDB.CAMERA_DISABLED_OVERLAY +
                ");"
        );
    } // End of createCameraUnitTable()


    // DB Upgrade - Update Methods
    // Adds a CameraUnit overlay column into the CameraUnit database table.
    private void upgradeDBfromVersion1toVersion2(SQLiteDatabase db) {
        // A NOT NULL column added to a table that already has rows needs a default to fill those
        // rows.
        db.execSQL("ALTER TABLE CameraUnit " +
                "ADD COLUMN cu_overlay INTEGER NOT NULL DEFAULT "+ CameraUnitDB.CAMERA_DISABLED_OVERLAY +";"
        );
        return;
    } // End of upgradeDBfromVersion1toVersion2()

    // Adds the transport protocol column and rebuilds the table, copying the old cu_protocol values into cu_videoProtocol.
    private void upgradeDBfromVersion2toVersion3(SQLiteDatabase db) {
        // The steps form one transaction that commits only because setTransactionSuccessful runs
        // before endTransaction.
        db.beginTransaction();
        db.execSQL("ALTER TABLE CameraUnit " +
                "ADD COLUMN cu_transportProtocol INTEGER NOT NULL DEFAULT "+ CameraUnitDB.CAMERA_TRANSPORT_PROTOCOL_HTTP +";"
        );
        // Renaming first frees the name CameraUnit for the rebuilt table, while the old rows stay
        // readable for the copy below.
        db.execSQL("ALTER TABLE CameraUnit " +
                "RENAME TO CameraUnit_old;"
        );
        db.execSQL("CREATE TABLE IF NOT EXISTS CameraUnit(" +
                "cu_primaryKey INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "cu_name TEXT, " +
                "cu_IP TEXT NOT NULL, " +
                "cu_port INTEGER NOT NULL, " +
                "cu_path TEXT NOT NULL, " +
                "cu_username TEXT, " +
                "cu_password TEXT, " +
                "cu_transportProtocol INTEGER NOT NULL DEFAULT "+ CameraUnitDB.CAMERA_TRANSPORT_PROTOCOL_HTTP +", " +
                "cu_videoProtocol INTEGER NOT NULL DEFAULT "+ CameraUnitDB.CAMERA_VIDEO_PROTOCOL_SINGLE_IMAGE +", " +
                "cu_SSL BOOLEAN, " +
                "cu_position INTEGER NOT NULL UNIQUE, " +
                "cu_frameDelay INTEGER, " +
                "cu_overlay INTEGER NOT NULL DEFAULT "+ CameraUnitDB.CAMERA_DISABLED_OVERLAY +
                ");"
        );
        // Primary keys and positions are copied unchanged, so existing keys keep naming the same
        // cameras in the same order.
        db.execSQL("INSERT INTO CameraUnit(" +
                "cu_primaryKey, cu_name, cu_IP, cu_port, cu_path, cu_username, cu_password, cu_transportProtocol, cu_videoProtocol, cu_SSL, cu_position, cu_frameDelay, cu_overlay" +
                ") SELECT " +
                "cu_primaryKey, cu_name, cu_IP, cu_port, cu_path, cu_username, cu_password, cu_transportProtocol, cu_protocol, cu_SSL, cu_position, cu_frameDelay, cu_overlay" +
                " FROM CameraUnit_old" +
                ";"
        );
        // Dropped only after the copy, because the INSERT above reads from it.
        db.execSQL("DROP TABLE CameraUnit_old;");
        db.setTransactionSuccessful();
        db.endTransaction();

        return;
    } // End of upgradeDBfromVersion2toVersion3()

    // Builds a CameraUnitDB from the current row of the cursor
    private CameraUnitDB cursorToCameraUnitDB(Cursor cursor) {
        // Columns are looked up by name, so the order of SELECT * does not matter. cu_SSL, written
        // as a boolean by addCameraUnit, is read back as text and counts as true only when it
        // equals "1". The constructor used here also runs parseIP for every row.
        return new CameraUnitDB(
                cursor.getInt(cursor.getColumnIndex("cu_primaryKey")),
                cursor.getString(cursor.getColumnIndex("cu_name")),
                cursor.getString(cursor.getColumnIndex("cu_IP")),
                cursor.getInt(cursor.getColumnIndex("cu_port")),
                cursor.getString(cursor.getColumnIndex("cu_path")),
                cursor.getString(cursor.getColumnIndex("cu_username")),
                cursor.getString(cursor.getColumnIndex("cu_password")),
                cursor.getInt(cursor.getColumnIndex("cu_transportProtocol")),
                cursor.getInt(cursor.getColumnIndex("cu_videoProtocol")),
                cursor.getString(cursor.getColumnIndex("cu_SSL")).equals("1"),
                cursor.getInt(cursor.getColumnIndex("cu_position")),
                cursor.getInt(cursor.getColumnIndex("cu_frameDelay")),
                cursor.getInt(cursor.getColumnIndex("cu_overlay"))
        );
    } // End of cursorToCameraUnitDB()









    // Camera Unit Methods - Insert and Retrieve










    // CameraUnitDB Methods
    // Inserts a new CameraUnitDB into the database
    public void addCameraUnit(String name, String ip, int port, String path, String username, String password, int transportProtocol, int videoProtocol, boolean ssl, int position, int frameDelay, int overlay) {
        // Wraps the values in a keyless CameraUnitDB and hands it to the object overload.
        CameraUnitDB cameraUnitDB = new CameraUnitDB(name, ip, port, path, username, password, transportProtocol, videoProtocol, ssl, position, frameDelay, overlay);
        addCameraUnit(cameraUnitDB);
    } // End of addCameraUnit()

    // Inserts a new CameraUnitDB into the database
    public void addCameraUnit(CameraUnitDB cameraUnitDB) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The primary key is left out so AUTOINCREMENT assigns it. The position must not already
        // be used, because of the UNIQUE constraint.
        ContentValues values = new ContentValues();
        values.put(COLUMN_CU_NAME, cameraUnitDB.getName());
        values.put(COLUMN_CU_IP, cameraUnitDB.getIP());
        values.put(COLUMN_CU_PORT, cameraUnitDB.getPort());
        values.put(COLUMN_CU_PATH, cameraUnitDB.getPath());
        values.put(COLUMN_CU_USERNAME, cameraUnitDB.getUsername());
        values.put(COLUMN_CU_PASSWORD, cameraUnitDB.getPassword());
        values.put(COLUMN_CU_TRANSPORT_PROTOCOL, cameraUnitDB.getTransportProtocol());
        values.put(COLUMN_CU_VIDEO_PROTOCOL, cameraUnitDB.getVideoProtocol());
        values.put(COLUMN_CU_SSL, cameraUnitDB.isSSL());
        values.put(COLUMN_CU_POSITION, cameraUnitDB.getPosition());
        values.put(COLUMN_CU_FRAME_DELAY, cameraUnitDB.getFrameDelay());
        values.put(COLUMN_CU_OVERLAY, cameraUnitDB.getOverlay());

        db.insert(TABLE_CAMERA_UNIT, null, values);
        db.close(); // Closing database connection
    } // End of addCameraUnit()


    // Deletes CameraUnitDB from database
    public void deleteCameraUnit(int primaryKey) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_CAMERA_UNIT, COLUMN_CU_PRIMARY_KEY + " = ?", new String[]{String.valueOf(primaryKey)});
        db.close();
    } // End of deleteCameraUnit()

    // Deletes CameraUnitDB from database and shifts all trailing CameraUnitDB positions
    public void deleteCameraUnitAndShiftTrailing(int primaryKey) {
        // The position is read before the delete because the row is gone afterwards, so the key
        // must name an existing row. Example: deleting the camera at position 2 of 1..5 leaves
        // 1,3,4,5, and shiftTrailing(2) turns them into 1,2,3,4.
        int pos = getCameraUnitByPrimaryKey(primaryKey).getPosition();
        deleteCameraUnit(primaryKey);
        shiftTrailing(pos);
    } // End of deleteCameraUnitAndShiftTrailing()

    // Subtracts 1 from all CameraUnitDB's with positions higher than given position
    public void shiftTrailing(int position) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Rows come in ascending position so each decrement lands on a slot already free: after 2
        // is deleted, 3 moves to 2, then 4 to the freed 3, then 5 to 4. Descending order would
        // break the UNIQUE constraint on its first update.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMERA_UNIT + " WHERE " + COLUMN_CU_POSITION + " > ? ORDER BY " + COLUMN_CU_POSITION, new String[]{String.valueOf(position)});

        // All matching rows are collected before any update, so the loop works from a fixed list
        // of keys, not from a cursor over rows it is changing.
        CameraUnitDB cameraUnitDBs[];
        if(cursor.getCount() != 0) {
            cameraUnitDBs = new CameraUnitDB[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    cameraUnitDBs[i++] = cursorToCameraUnitDB(cursor);
                } while (cursor.moveToNext());
            }
        } else
            cameraUnitDBs = null;

        if(cameraUnitDBs != null && cameraUnitDBs.length != 0) {
            for (int i = 0; i < cameraUnitDBs.length; i++) {
                // One row per statement, matched by primary key, so the loop order is the order of
                // the uniqueness checks.
                db.execSQL("UPDATE " + TABLE_CAMERA_UNIT + " SET " + COLUMN_CU_POSITION + " = " + COLUMN_CU_POSITION + " - 1 WHERE " + COLUMN_CU_PRIMARY_KEY + " = ?", new String[]{String.valueOf(cameraUnitDBs[i].getPrimaryKey())});
            } // End for loop
        } // End if(cameraUnitDBs != null)

        cursor.close();
        db.close();
    } // End of shiftTrailing()


    // Takes positions of the two given CameraUnitDB's and swaps them
    public void swapPosition(int primaryKeyA, int primaryKeyB) {
        // Both rows are read before this method opens its own connection, because each lookup
        // closes the database when it is done.
        CameraUnitDB cameraUnitDBA = getCameraUnitByPrimaryKey(primaryKeyA);
        CameraUnitDB cameraUnitDBB = getCameraUnitByPrimaryKey(primaryKeyB);

        SQLiteDatabase db = this.getWritableDatabase();

        // A is parked at CAMERA_NO_POSITION first so that B can take A's position without two rows
        // sharing it. Example: A at 2 and B at 5 go A to -1, B to 2, then A to 5. The new
        // positions come from the objects read earlier, not from the rows being changed.
        db.execSQL("UPDATE " + TABLE_CAMERA_UNIT + " SET " + COLUMN_CU_POSITION + " = ? WHERE " + COLUMN_CU_PRIMARY_KEY + " = ?",
                new String[]{String.valueOf(CameraUnitDB.CAMERA_NO_POSITION), String.valueOf(cameraUnitDBA.getPrimaryKey())}
                );
        db.execSQL("UPDATE " + TABLE_CAMERA_UNIT + " SET " + COLUMN_CU_POSITION + " = ? WHERE " + COLUMN_CU_PRIMARY_KEY + " = ?",
                new String[]{String.valueOf(cameraUnitDBA.getPosition()), String.valueOf(cameraUnitDBB.getPrimaryKey())}
                );
        db.execSQL("UPDATE " + TABLE_CAMERA_UNIT + " SET " + COLUMN_CU_POSITION + " = ? WHERE " + COLUMN_CU_PRIMARY_KEY + " = ?",
                new String[]{String.valueOf(cameraUnitDBB.getPosition()), String.valueOf(cameraUnitDBA.getPrimaryKey())}
                );

        db.close();


    } // End of swapPosition



    // Delete all CameraUnitDBs from database
    public void deleteAllCameraUnits() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every row; the table itself and its AUTOINCREMENT counter
        // remain.
        db.delete(TABLE_CAMERA_UNIT, null, null);
        db.close();
    } // End of CameraUnitDB deleteAllCameraUnits()

    // Get and return all CameraUnitDBs in the database
    public CameraUnitDB[] getAllCameraUnits() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Stays null when the table is empty, so callers receive null rather than an empty array.
        CameraUnitDB cameraUnitDBs[] = null;

        // Sorted by cu_position, so array index order matches position order.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMERA_UNIT + " ORDER BY " + COLUMN_CU_POSITION, null);
        if(cursor.getCount() != 0) {
            cameraUnitDBs = new CameraUnitDB[cursor.getCount()];

            if (cursor.moveToFirst()) {
                int i = 0;
                do {
                    cameraUnitDBs[i++] = cursorToCameraUnitDB(cursor);
                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        db.close();
        return cameraUnitDBs;
    } // End of getAllCameraUnits()

    // Check the number of CameraUnitDBs in the database and return the total number as well as make sure there's no NULL pointer
    public int getCameraUnitCount() {
        SQLiteDatabase db = this.getWritableDatabase();

        // COUNT(*) always yields one row, so the result is the count itself, 0 for an empty table.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_CAMERA_UNIT, null);

        int count = 0;
        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();
        db.close();
        return count;
    } // End of getCameraUnitCount()

    // Get and return CameraUnitDB by primary key from the database
    public CameraUnitDB getCameraUnitByPrimaryKey(int primaryKey) {
        SQLiteDatabase db = this.getWritableDatabase();
        CameraUnitDB cameraUnitDB = null;

        // Returns null when no row has this key; the key is passed as a bound argument.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CAMERA_UNIT + " WHERE " + COLUMN_CU_PRIMARY_KEY + " = ?", new String[] {String.valueOf(primaryKey)});
        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            cameraUnitDB = cursorToCameraUnitDB(cursor);
        } // End if(cursor.getCount()

        cursor.close();
        db.close();
        return cameraUnitDB;
    } // End of getCameraUnitByPrimaryKey()








    // Utilities methods
    // Get and return the columnNames of the Camera Unit Table
    public String[] getCameraUnitsColumns() {
        SQLiteDatabase db = this.getWritableDatabase();
        String columnsNames[] = null;
        // The names come from the cursor, but the method returns null when the table has no rows,
        // even though its columns exist.
        Cursor cursor = db.query(TABLE_CAMERA_UNIT, null, null, null, null, null, null);
        if(cursor.getCount() != 0) {
            columnsNames = cursor.getColumnNames();
        }

        cursor.close();
        db.close();
        return columnsNames;
    } // End of getCameraUnitsColumns()

    public int getHighestPosition() {
        SQLiteDatabase db = this.getWritableDatabase();
        int maxPosition = 1;

        // MAX is an aggregate, so the cursor holds one row and its value replaces the starting 1.
        Cursor cursor = db.rawQuery("SELECT MAX(" + COLUMN_CU_POSITION + ") FROM " + TABLE_CAMERA_UNIT, null);
        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            maxPosition = cursor.getInt(0);
        }

        cursor.close();
        db.close();
        return maxPosition;
    } // End of getHighestPosition()

}
