/*
 * Stand-in for the phone's own SMS provider (content://sms), which Robolectric does not have:
 * an SQLite table with the columns the app queries. A message inserted without a thread id gets
 * the thread of its address, a new one for a new address, as a phone's provider does.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class SmsProvider extends ContentProvider {

    public static final String AUTHORITY = "sms";
    static final int TYPE_DRAFT = 3;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " address TEXT, person INTEGER, date INTEGER, protocol INTEGER,"
                        + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                        + " subject TEXT, body TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return helper.getReadableDatabase().query("sms", projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if ("draft".equals(uri.getLastPathSegment())) {
            row.put("type", TYPE_DRAFT);
        }
        Long threadId = row.getAsLong("thread_id");
        if ((threadId == null || threadId == 0) && row.getAsString("address") != null) {
            row.put("thread_id", threadOf(row.getAsString("address")));
        }
        long id = helper.getWritableDatabase().insert("sms", null, row);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete("sms", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a null type in this stub, whereas the phone's SMS provider returns MIME
        // types for its message URIs.
        return null;
    }

    private long threadOf(String address) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.query("threads", new String[] {"_id"}, "address = ?",
                new String[] {address}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues thread = new ContentValues();
        thread.put("address", address);
        return db.insert("threads", null, thread);
    }

    /** sms/N is one message, sms/conversations/N one thread; other paths are all messages. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String where = null;
        if (path.size() == 1 && path.get(0).matches("\\d+")) {
            where = "_id = " + path.get(0);
        } else if (path.size() == 2 && path.get(0).equals("conversations")) {
            where = "thread_id = " + Long.parseLong(path.get(1));
        }
        if (where == null) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }
}
