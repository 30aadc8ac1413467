/*
 * STAND-IN: replaces the device's contacts provider (authority com.android.contacts), which every
 * phone has and Robolectric has not. Written from the queries de.norsavex.sl.databases
 * .PhoneContactsHelper makes (ContactsContract.Contacts and ContactsContract.CommonDataKinds.Phone);
 * it is not Android's provider. Rows live in an in-memory SQLite database, the callers' selections
 * run on it as SQL. A host or test adds rows through the resolver: insert(Contacts.CONTENT_URI,
 * {display_name}) and insert(Phone.CONTENT_URI, {contact_id, data1 = number, data2 = type}).
 * Register it as the host: Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
    }

    private SQLiteOpenHelper db;

    @Override
    public boolean onCreate() {
        // no name: the database is kept in memory
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
                d.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT, data2 INTEGER)");
                d.execSQL("CREATE VIEW contacts AS SELECT _id, display_name,"
                        + " EXISTS (SELECT 1 FROM phones p WHERE p.contact_id = c._id) AS has_phone_number"
                        + " FROM raw_contacts c");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri, boolean forWrite) {
        switch (URIS.match(uri)) {
            case CONTACTS:
                return forWrite ? "raw_contacts" : "contacts";
            case PHONES:
                return "phones";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.getReadableDatabase().query(table(uri, false), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.getWritableDatabase().insertOrThrow(table(uri, true), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.getWritableDatabase().update(table(uri, true), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.getWritableDatabase().delete(table(uri, true), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return table(uri, false).equals("contacts") ? ContactsContract.Contacts.CONTENT_TYPE
                : ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
    }
}
