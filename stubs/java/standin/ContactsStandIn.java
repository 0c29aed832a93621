package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * Stand-in for the phone's contacts provider (the host, Robolectric, has none), registered for
 * the authority com.android.contacts by the start and the tests. It answers the queries the app
 * makes: a picked contact (contacts/ID), its photo (contacts/ID/photo), its numbers
 * (data/phones) and its events (data), from rows put in with insert on contacts and data.
 */
public class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts (_id integer primary key, display_name text,"
                + " has_phone_number integer default 0, last_time_contacted integer default 0, photo blob)");
        db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text,"
                + " data1 text, data2 integer, data3 text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if (path.get(0).equals("contacts")) {
            if (path.size() == 3) {
                qb.setTables("(select _id, photo as data15 from contacts where photo is not null)");
            } else {
                qb.setTables("contacts");
            }
            if (path.size() > 1) {
                selection = and("_id = ?", selection);
                selectionArgs = prepend(path.get(1), selectionArgs);
            }
        } else if (path.size() == 2 && path.get(1).equals("phones")) {
            qb.setTables("data join contacts on contacts._id = data.contact_id");
            selection = and("mimetype = ?", selection);
            selectionArgs = prepend(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, selectionArgs);
        } else {
            qb.setTables("data");
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static String and(String clause, String selection) {
        return selection == null ? clause : clause + " and (" + selection + ")";
    }

    private static String[] prepend(String arg, String[] args) {
        String[] all = new String[(args == null ? 0 : args.length) + 1];
        all[0] = arg;
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = db.insertOrThrow(table, null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
