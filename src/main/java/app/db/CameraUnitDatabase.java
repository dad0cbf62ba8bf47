/*
 * Stores camera units in one SQLite table whose positions must be unique. Methods that open the
 * database themselves close it before returning, so calls never share a connection. Rows become
 * CameraUnit objects through readCameraUnit. Removal deletes a row and then shifts later positions
 * down by one, and a swap parks one row at -1 because positions are UNIQUE. Older schemas reach
 * version 3 through the upgrade steps called from onUpgrade.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CameraUnitDatabase extends SQLiteOpenHelper {
    public CameraUnitDatabase(Context context) {
        // Version 3 is the current schema; a lower stored version makes the helper call onUpgrade,
        // and a missing database makes it call onCreate.
        super(context, "EvmeniaIPCamViewerDB", null, 3);
    }

    /**
     * Adds the overlay column with default 0, so existing rows stay valid under NOT NULL.
     */
    public final void upgradeToVersion2( SQLiteDatabase db ) {
        final String ADD_OVERLAY_COLUMN =
                "ALTER TABLE CameraUnit ADD COLUMN cu_overlay INTEGER NOT NULL DEFAULT 0;";
        db.execSQL( ADD_OVERLAY_COLUMN );
    }

    /**
     * Brings the table to version 3 by adding the transport column to the existing table, renaming
     * that table, creating the new layout and copying the rows across. The old table must have a
     * cu_protocol column, which is copied into cu_videoProtocol. Primary keys are copied as well,
     * so stored ids stay the same.
     */
    public final void upgradeToVersion3( SQLiteDatabase db ) {
        db.beginTransaction();
        // Added before the copy so the SELECT below can read it; old rows get 0.
        final String ADD_TRANSPORT_PROTOCOL_COLUMN =
                "ALTER TABLE CameraUnit ADD COLUMN cu_transportProtocol INTEGER NOT NULL DEFAULT 0;";
        db.execSQL( ADD_TRANSPORT_PROTOCOL_COLUMN );

        final String RENAME_TABLE =
                "ALTER TABLE CameraUnit RENAME TO CameraUnit_old;";
        db.execSQL( RENAME_TABLE );

        // Must stay identical to createTable so that upgraded and newly created databases have the
        // same layout.
        final String CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS CameraUnit(" +
                        "cu_primaryKey INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "cu_name TEXT, " +
                        "cu_IP TEXT NOT NULL, " +
                        "cu_port INTEGER NOT NULL, " +
                        "cu_path TEXT NOT NULL, " +
                        "cu_username TEXT, " +
                        "cu_password TEXT, " +
                        "cu_transportProtocol INTEGER NOT NULL DEFAULT 0, " +
                        "cu_videoProtocol INTEGER NOT NULL DEFAULT 0, " +
                        "cu_SSL BOOLEAN, " +
                        "cu_position INTEGER NOT NULL UNIQUE, " +
                        "cu_frameDelay INTEGER, " +
                        "cu_overlay INTEGER NOT NULL DEFAULT 0" +
                        ");";
        db.execSQL( CREATE_TABLE );

        final String TRANSFER_DATA =
                "INSERT INTO CameraUnit(" +
                        "cu_primaryKey, " +
                        "cu_name, " +
                        "cu_IP, " +
                        "cu_port, " +
                        "cu_path, " +
                        "cu_username, " +
                        "cu_password, " +
                        "cu_transportProtocol, " +
                        "cu_videoProtocol, " +
                        "cu_SSL, " +
                        "cu_position, " +
                        "cu_frameDelay, " +
                        "cu_overlay" +
                ") SELECT " +
                        "cu_primaryKey, " +
                        "cu_name, " +
                        "cu_IP, " +
                        "cu_port, " +
                        "cu_path, " +
                        "cu_username, " +
                        "cu_password, " +
                        "cu_transportProtocol, " +
                        "cu_protocol, " +
                        "cu_SSL, " +
                        "cu_position, " +
                        "cu_frameDelay, " +
                        "cu_overlay " +
                        "FROM CameraUnit_old;";
        // Positions are copied unchanged, so the UNIQUE constraint on the new table holds only if
        // they were unique before.
        db.execSQL(TRANSFER_DATA);

        final String DROP_TABLE =
                "DROP TABLE CameraUnit_old;";
        db.execSQL( DROP_TABLE );
        // Marked successful only after the old table is dropped, so endTransaction commits the
        // whole rebuild.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
        this.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps run in order and each is guarded by the old version: from version 1 both run,
        // and from version 2 only the version 3 step runs.
        if( oldVersion < 2 ) upgradeToVersion2(db);
        if( oldVersion < 3 ) upgradeToVersion3(db);
    }

    /**
     * IF NOT EXISTS means a repeated call leaves an existing table alone.
     */
    public void createTable( SQLiteDatabase db ) {
        final String CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS CameraUnit(" +
                        "cu_primaryKey INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                        "cu_name TEXT, " +
                        "cu_IP TEXT NOT NULL, " +
                        "cu_port INTEGER NOT NULL, " +
                        "cu_path TEXT NOT NULL, " +
                        "cu_username TEXT, " +
                        "cu_password TEXT, " +
                        "cu_transportProtocol INTEGER NOT NULL DEFAULT 0, " +
                        "cu_videoProtocol INTEGER NOT NULL DEFAULT 0, " +
                        "cu_SSL BOOLEAN, " +
                        "cu_position INTEGER NOT NULL UNIQUE, " +
                        "cu_frameDelay INTEGER, " +
                        "cu_overlay INTEGER NOT NULL DEFAULT 0" +
                        ");";
        db.execSQL( CREATE_TABLE );
    }

    /**
     * The unit's id is not written, because AUTOINCREMENT assigns cu_primaryKey. The caller must
     * supply an unused position, since cu_position is UNIQUE and a clash makes insert return -1
     * instead of throwing.
     */
    public void insertCameraUnit( CameraUnit cameraUnit ) {
        final SQLiteDatabase db = this.getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put("cu_name", cameraUnit.getName() );
        values.put("cu_IP", cameraUnit.getIp() );
        values.put("cu_port", cameraUnit.getPort() );
        values.put("cu_path", cameraUnit.getPath() );
        values.put("cu_username", cameraUnit.getUsername() );
        values.put("cu_password", cameraUnit.getPassword() );
        values.put("cu_transportProtocol", cameraUnit.getTransportProtocol());
        values.put("cu_videoProtocol", cameraUnit.getVideoProtocol());
        // The boolean is stored as 1 or 0, which readCameraUnit compares with the string "1".
        values.put("cu_SSL", cameraUnit.isSsl() );
        values.put("cu_position", cameraUnit.getPosition() );
        values.put("cu_frameDelay", cameraUnit.getFrameDelay() );
        values.put("cu_overlay", cameraUnit.getOverlay() );
        db.insert( "CameraUnit", null, values);

        db.close();
    }

    /**
     * Expects the cursor to sit on a row that has every column of the table, as SELECT * returns.
     * Building each unit also resolves its host through the CameraUnit constructor.
     */
    public final CameraUnit readCameraUnit( Cursor c ) {
        return new CameraUnit(
                c.getInt( c.getColumnIndex("cu_primaryKey") ),
                c.getString( c.getColumnIndex("cu_name") ),
                c.getString( c.getColumnIndex("cu_IP") ),
                c.getInt( c.getColumnIndex("cu_port") ),
                c.getString( c.getColumnIndex("cu_path") ),
                c.getString( c.getColumnIndex("cu_username") ),
                c.getString( c.getColumnIndex("cu_password") ),
                c.getInt( c.getColumnIndex("cu_transportProtocol") ),
                c.getInt( c.getColumnIndex("cu_videoProtocol") ),
                c.getString( c.getColumnIndex("cu_SSL") ).equals("1"),
                c.getInt( c.getColumnIndex("cu_position") ),
                c.getInt( c.getColumnIndex("cu_frameDelay") ),
                c.getInt( c.getColumnIndex("cu_overlay") )
        );
    }

    /**
     * Deletes the row only and leaves other positions as they are; removeCameraUnit is the call
     * that also closes the gap.
     */
    public void deleteCameraUnit( int id ) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String DELETE_CAMERA_UNIT = "cu_primaryKey = ?";
        final String[] whereArgs = {String.valueOf(id)};
        db.delete("CameraUnit", DELETE_CAMERA_UNIT, whereArgs);
        db.close();
    }

    /**
     * The position is read before the delete because the row is gone afterwards. For example, with
     * positions 1 to 4, removing the unit at 2 moves 3 and 4 down to 2 and 3.
     */
    public void removeCameraUnit( int id ) {
        CameraUnit deletedUnit = getCameraUnit(id);
        int deletedUnitPos = deletedUnit.getPosition();
        deleteCameraUnit( id );
        decrementPositionsAfter(deletedUnitPos);
    }

    /**
     * Returns null, not an empty array, when the table has no rows; otherwise it returns the units
     * ordered by position.
     */
    public CameraUnit[] getAllCameraUnits() {
        final SQLiteDatabase db = this.getWritableDatabase();

        final String GET_ALL_CAMERA_UNITS = "SELECT * FROM CameraUnit ORDER BY cu_position";
        CameraUnit[] cameraUnits = null;

        Cursor c = db.rawQuery( GET_ALL_CAMERA_UNITS, null );

        if (c.getCount() != 0) {

            cameraUnits = new CameraUnit[c.getCount()];
            int i = 0;

            if (c.moveToFirst()) {

                do {
                    cameraUnits[i] = readCameraUnit(c);
                    i++;
                } while (c.moveToNext());

            }
        }
        c.close();
        db.close();
        return cameraUnits;
    }

    /**
     * Returns null when no row has that key.
     */
    public CameraUnit getCameraUnit( int primaryKey ) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String GET_ITEM_CAMERA_UNIT = "SELECT * FROM CameraUnit WHERE cu_primaryKey = ?";
        CameraUnit cameraUnit = null;
        String[] selectionArgs = {String.valueOf( primaryKey )};
        Cursor c = db.rawQuery( GET_ITEM_CAMERA_UNIT, selectionArgs );
        if ( c.getCount() != 0) {
            c.moveToFirst();
            cameraUnit = readCameraUnit( c );
        }
        c.close();
        db.close();
        return cameraUnit;
    }

    /**
     * COUNT(*) always yields one row, so the count check only guards the read.
     */
    public int getCameraUnitCount() {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String COUNT_CAMERA_UNITS = "SELECT COUNT(*) FROM CameraUnit";
        int cameraUnitCount = 0;
        Cursor c = db.rawQuery( COUNT_CAMERA_UNITS, null );
        if ( c.getCount() != 0) {
            c.moveToFirst();
            cameraUnitCount = c.getInt(0);
        }
        c.close();
        db.close();
        return cameraUnitCount;
    }

    /**
     * Returns the highest stored position; the initial 1 is used only if the query returns no row.
     */
    public int getMaxPosition() {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String GET_MAX_POSITION = "SELECT MAX(cu_position) FROM CameraUnit";
        int maxPosition = 1;
        Cursor c = db.rawQuery( GET_MAX_POSITION, null );
        if ( c.getCount() != 0) {
            c.moveToFirst();
            maxPosition = c.getInt(0);
        }
        c.close();
        db.close();
        return maxPosition;
    }

    /**
     * Shifts every unit above the given position down by one. Rows are read in ascending order and
     * updated one at a time in that order, so each target value is already free. With 3 and 4 left
     * after removing 2, 3 becomes 2 before 4 becomes 3; the reverse order would hit the UNIQUE
     * constraint.
     */
    public void decrementPositionsAfter( int position ) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final String GET_LOWER_PRIMARY_KEYS = "SELECT * FROM CameraUnit WHERE cu_position > ? ORDER BY cu_position";
        String[] selectionArgs = { String.valueOf( position ) };
        CameraUnit[] lowerPrimaryKeys = null;
        Cursor c = db.rawQuery( GET_LOWER_PRIMARY_KEYS, selectionArgs );
        if ( c.getCount() != 0) {
            lowerPrimaryKeys = new CameraUnit[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    lowerPrimaryKeys[i] = readCameraUnit(c);
                    i++;
                } while (c.moveToNext());
            }
        }
        c.close();
        if( lowerPrimaryKeys != null && lowerPrimaryKeys.length != 0 ) {
            String decrementSql = "UPDATE CameraUnit SET cu_position = cu_position - 1 WHERE cu_primaryKey = ?";
            for( int i = 0; i < lowerPrimaryKeys.length; i++ ) {
                String[] args = {String.valueOf(lowerPrimaryKeys[i].getId())};
                db.execSQL( decrementSql, args );
            }
        }
        db.close();
    }

    /**
     * Both units are read before any update, because their original positions are still needed
     * after the first update has changed one of them. For example, A at 2 and B at 5 go A to -1,
     * then B to 2, then A to 5.
     */
    public void swapPositions( int positionPrimaryKey, int swapPrimaryKey ) {
        CameraUnit position = getCameraUnit( positionPrimaryKey );
        CameraUnit swap = getCameraUnit( swapPrimaryKey );
        final SQLiteDatabase db = this.getWritableDatabase();

        // Park the first unit at -1 so the UNIQUE position constraint holds during the swap
        final String negativeLine =
        "UPDATE CameraUnit SET cu_position = ? WHERE cu_primaryKey = ?";
        String[] negativeIt = {String.valueOf(-1), String.valueOf( position.getId() )};
        db.execSQL( negativeLine, negativeIt );

        String[] swapPositionToMain = {String.valueOf(position.getPosition()), String.valueOf( swap.getId() )};
        db.execSQL( negativeLine, swapPositionToMain );

        String[] mainPositionToSwap = {String.valueOf(swap.getPosition()), String.valueOf( position.getId() )};
        db.execSQL( negativeLine, mainPositionToSwap );

        db.close();
    }
}
