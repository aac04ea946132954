// Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
// which Robolectric lacks. Only the URIs and columns that ContactsCleanerPlugin uses, on SQLite:
// each raw contact is its own contact, a StructuredName row names it, a plain delete only marks a
// raw contact deleted, and a sync adapter's delete removes it with its data rows.
package phone.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        // The tables live in memory only and vanish with this provider, unlike the phone's stored
        // contacts database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
            + " account_name TEXT, account_type TEXT, display_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " raw_contact_id INTEGER NOT NULL, mimetype TEXT, data1 TEXT, data2 TEXT)");
        // As on the phone, the data table holds no name: the Data URIs read view_data, where each row
        // has its raw contact's contact id, name and deleted mark.
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id, raw_contacts.display_name,"
            + " raw_contacts.deleted FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only these three URIs match; item URIs like raw_contacts/5 and the contacts table throw,
        // though the phone serves them.
        switch (matcher.match(uri)) {
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                // A phone query finds no raw contact that is marked deleted.
                return db.query("view_data", projection,
                    DatabaseUtils.concatenateWhere("mimetype = ? AND deleted = 0", selection),
                    DatabaseUtils.appendSelectionArgs(new String[] { Phone.CONTENT_ITEM_TYPE },
                        selectionArgs == null ? new String[0] : selectionArgs),
                    null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (matcher.match(uri)) {
            case RAW_CONTACTS: {
                long id = db.insertOrThrow("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id = ?", new String[] { String.valueOf(id) });
                return ContentUris.withAppendedId(uri, id);
            }
            case DATA: {
                long id = db.insertOrThrow("data", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                    ContentValues name = new ContentValues();
                    // Only DISPLAY_NAME is copied, so a name given as given and family parts
                    // leaves display_name null; the phone's provider composes one.
                    name.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
                    db.update("raw_contacts", name, "_id = ?", new String[] { values.getAsString("raw_contact_id") });
                }
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (matcher.match(uri)) {
            case RAW_CONTACTS:
                if (!uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
                    ContentValues mark = new ContentValues();
                    mark.put("deleted", 1);
                    return db.update("raw_contacts", mark, selection, selectionArgs);
                }
                String where = selection == null ? "" : " WHERE " + selection;
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")", selectionArgs);
                return db.delete("raw_contacts", selection, selectionArgs);
            case DATA:
                return db.delete("data", selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The phone's provider updates raw contacts and data rows; this stub throws for every URI.
        throw new UnsupportedOperationException("Contacts are not updated here");
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type; the phone's provider reports one for each URI.
        return null;
    }
}
