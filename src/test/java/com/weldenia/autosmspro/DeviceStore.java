/*
 * Serves one in-memory SQLite database through three Robolectric-registered content providers, so
 * app code that queries SMS, conversations and contacts gets the rows a test put in. Tests seed it
 * with addSms, addPhone, addData and addGroup, and read it back with rawQuery. App code reaches it
 * through query, insert, delete and update, where table maps each URI to a table, a view or a
 * subquery. install must run before the app touches these authorities. All three provider
 * instances share the first instance's database, so a row written through one authority is visible
 * through the others.
 */
package com.weldenia.autosmspro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the device's SMS store (authorities "sms" and "mms-sms") and Contacts provider
 * ("com.android.contacts"), which nothing answers under Robolectric. One in-memory database: an
 * sms table, and a data table whose column names are the ContactsContract ones (data1 is the
 * number, e-mail, event date or group row id; data2 the type).
 */
public class DeviceStore extends ContentProvider {
    /**
     * Created in onCreate; install then overwrites it on the second and third instances so that
     * all three share one database.
     */
    private SQLiteDatabase db;

    /** Registers the stand-in for the three authorities and returns it. */
    public static DeviceStore install() {
        DeviceStore store = Robolectric.setupContentProvider(DeviceStore.class, "sms");
        // Each setupContentProvider call builds a new instance whose onCreate makes its own empty
        // database; assigning store.db replaces that database, so mms-sms reads the same rows as
        // sms.
        Robolectric.setupContentProvider(DeviceStore.class, "mms-sms").db = store.db;
        Robolectric.setupContentProvider(DeviceStore.class, ContactsContract.AUTHORITY).db = store.db;
        return store;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives only as long as this object, so each
        // test starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, body TEXT, type INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " locked INTEGER DEFAULT 0, service_center TEXT, subject TEXT)");
        // The view folds each thread into one row, where msg_count counts its messages and date is
        // the newest. Under SQLite's rule for bare columns beside a single max(), snippet, address
        // and body come from that newest row.
        db.execSQL("CREATE VIEW conversations AS SELECT thread_id, body AS snippet, count(*) AS msg_count,"
                + " max(date) AS date, address, body FROM sms GROUP BY thread_id");
        // addData stores contact_id and raw_contact_id as the same value, giving one raw contact
        // per contact.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER,"
                + " display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER)");
        // Only ids and titles go here; membership is a data row of the GroupMembership mimetype
        // whose data1 holds the group id.
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)");
        return true;
    }

    /** Stores a message as the SMS app would: type 1 inbox, 2 sent. Returns its thread id. */
    public long addSms(String address, String body, long date, int type) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("type", type);
        // The thread is looked up before the insert. On an empty table the first address gets
        // thread 1, and later messages to that address reuse it.
        v.put("thread_id", threadId(address));
        db.insert("sms", null, v);
        // Looking up again after the insert finds the row just written, so the id returned is the
        // one stored.
        return threadId(address);
    }

    public void addPhone(int contactId, String name, String number, int type) {
        addData(contactId, name, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, type);
    }

    public void addData(int contactId, String name, String mimetype, String data1, int data2) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("raw_contact_id", contactId);
        v.put("display_name", name);
        v.put("mimetype", mimetype);
        v.put("data1", data1);
        v.put("data2", data2);
        db.insert("data", null, v);
    }

    public void addGroup(int groupId, String title, int... contactIds) {
        db.execSQL("INSERT INTO groups (_id, title) VALUES (?, ?)", new Object[]{groupId, title});
        for (int id : contactIds) {
            // The member must already have a data row from addPhone or addData, because its
            // display name is copied from the first row found. The membership row keeps the group
            // id as text in data1.
            Cursor c = db.rawQuery("SELECT display_name FROM data WHERE contact_id = ?", new String[]{"" + id});
            c.moveToFirst();
            addData(id, c.getString(0), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "" + groupId, 0);
            c.close();
        }
    }

    public Cursor rawQuery(String sql, String... args) {
        // Lets a test read any table directly, for example to check what app code wrote.
        return db.rawQuery(sql, args);
    }

    private long threadId(String address) {
        // Only an exact match on the address string reuses a thread; addresses that differ only in
        // formatting get separate threads.
        Cursor c = db.rawQuery("SELECT thread_id FROM sms WHERE address = ?", new String[]{address});
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (id == -1) {
            // ifnull covers the empty table, where max is null and the first thread is 1;
            // otherwise a new thread is numbered one past the highest.
            c = db.rawQuery("SELECT ifnull(max(thread_id), 0) + 1 FROM sms", null);
            c.moveToFirst();
            id = c.getLong(0);
            c.close();
        }
        return id;
    }

    private String table(Uri uri) {
        // getPath can be null, so an empty path is used instead and every prefix test below just
        // fails.
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (uri.getAuthority().equals(ContactsContract.AUTHORITY)) {
            if (path.startsWith("/groups")) return "groups";
            if (path.startsWith("/data/phones")) return "(SELECT * FROM data WHERE mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "')";
            if (path.startsWith("/data/emails")) return "(SELECT * FROM data WHERE mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')";
            if (path.startsWith("/contacts")) return "(SELECT contact_id AS _id, display_name FROM data GROUP BY contact_id)";
            // Dashes and spaces are stripped from both the stored number and the last path
            // segment, so a lookup for 555-1234 finds a stored 5551234. sqlEscapeString quotes the
            // number for the SQL text.
            if (path.startsWith("/phone_lookup/")) {
                return "(SELECT contact_id AS _id, display_name, data1 AS number FROM data WHERE mimetype = '"
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND replace(replace(data1, '-', ''), ' ', '') = "
                        + android.database.DatabaseUtils.sqlEscapeString(uri.getLastPathSegment().replace("-", "").replace(" ", "")) + ")";
            }
            // Any other contacts path reads the whole data table.
            return "data";
        }
        // A URI under sms whose path starts with /conversations is also served here.
        if (uri.getAuthority().equals("mms-sms") || path.startsWith("/conversations")) {
            // /conversations/12 yields the single messages of thread 12; a bare /conversations, or
            // any mms-sms path, yields the per-thread view.
            if (path.matches("/conversations/\\d+")) return "(SELECT * FROM sms WHERE thread_id = " + uri.getLastPathSegment() + ")";
            return "conversations";
        }
        // Every other sms path, including inbox or sent subpaths, reads the whole sms table, with
        // no filtering by type.
        return "sms";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Answers with one row holding the thread id for the recipient query parameter, without
        // writing anything; an unknown address gets the next unused id.
        if ("/threadID".equals(uri.getPath())) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"_id"});
            c.addRow(new Object[]{threadId(uri.getQueryParameter("recipient"))});
            return c;
        }
        // Photo requests get null, so callers find no contact picture.
        if (uri.getPath() != null && uri.getPath().endsWith("/photo")) {
            return null;
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        // The statement is built as text from the joined projection, the source from table, and
        // the caller's selection and sort as given; only args are bound.
        sql.append(projection == null ? "*" : String.join(", ", projection)).append(" FROM ").append(table(uri));
        if (selection != null) sql.append(" WHERE ").append(selection);
        if (sort != null) sql.append(" ORDER BY ").append(sort);
        return db.rawQuery(sql.toString(), args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copying the values keeps the additions of type and thread_id out of the caller's object.
        ContentValues v = new ContentValues(values);
        String box = uri.getLastPathSegment();
        if (!v.containsKey("type")) v.put("type", "inbox".equals(box) ? 1 : "sent".equals(box) ? 2 : "draft".equals(box) ? 3 : 1);
        // Without an address, thread_id is left unset.
        if (!v.containsKey("thread_id") && v.containsKey("address")) v.put("thread_id", threadId(v.getAsString("address")));
        return Uri.withAppendedPath(Uri.parse("content://sms"), "" + db.insert("sms", null, v));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // /conversations/5 deletes every message of thread 5 and /17 deletes message 17; any other
        // URI uses the caller's selection.
        if (uri.getPath() != null && uri.getPath().matches("/conversations/\\d+")) {
            return db.delete("sms", "thread_id = ?", new String[]{uri.getLastPathSegment()});
        }
        if (uri.getPath() != null && uri.getPath().matches("/\\d+")) {
            return db.delete("sms", "_id = ?", new String[]{uri.getLastPathSegment()});
        }
        return db.delete("sms", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates always go to the sms table with the caller's selection, whatever the URI.
        return db.update("sms", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
