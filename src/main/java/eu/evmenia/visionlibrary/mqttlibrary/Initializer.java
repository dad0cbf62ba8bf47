/*
 * Captures a Context at startup. When the system creates this ContentProvider it calls onCreate,
 * which stores getContext() in a static field that getInitializerContext returns. The query,
 * insert, update, delete and getType methods are stubs returning null or 0.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class Initializer extends ContentProvider {
    /**
     * Static so any code can reach it without an instance; it is null until onCreate has run.
     */
    private static Context _context = null;
    public boolean onCreate() {
        _context = super.getContext();
        return false;
    }
    public static Context getInitializerContext() {
        return _context;
    }
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){ return null; }
    public String getType(Uri uri){ return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; };
    public int delete(Uri uri, String selection, String[] selectionArgs){ return 0; };
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){ return 0; };
}
