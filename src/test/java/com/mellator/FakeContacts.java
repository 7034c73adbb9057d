/*
 * Read-only contacts provider for tests, backed by two static maps keyed by contact id, one for
 * names and one for phone number lists. install fills the maps and registers the provider under
 * the contacts authority. query answers three URI shapes: the contacts table, a contact's phones,
 * and a single data row. Every row is built by row, which fills only the projection columns it
 * knows and leaves the others null. Because the maps are static, each install replaces the
 * previous contacts.
 */
package com.mellator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts, the host's part: a contacts provider with the contacts a test gives. Each
 * phone number is a data row with id contactId * 100 + its index.
 */
public class FakeContacts extends ContentProvider {

    /**
     * LinkedHashMaps keep insertion order, and query returns rows in that order whatever sortOrder
     * asks for.
     */
    private static final Map<Long, String> names = new LinkedHashMap<>();
    private static final Map<Long, List<String>> numbers = new LinkedHashMap<>();

    /** Installs the provider with these contacts: id, name, then the contact's numbers. */
    public static void install(Object[]... contacts) {
        names.clear();
        numbers.clear();
        for (Object[] contact : contacts) {
            // Each entry must be {Long, String, String[]}. An int literal for the id is boxed as
            // an Integer and makes the cast throw.
            add((Long) contact[0], (String) contact[1], (String[]) contact[2]);
        }
        // Registers the provider under ContactsContract.AUTHORITY, so ContentResolver queries made
        // by the app code reach this class.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    private static void add(long id, String name, String... phoneNumbers) {
        names.put(id, name);
        numbers.put(id, new ArrayList<>(List.of(phoneNumbers)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("contacts") && path.size() == 1) {
            for (Map.Entry<Long, String> contact : names.entrySet()) {
                // Only an "_id=N" selection filters. Any other selection, such as
                // HAS_PHONE_NUMBER=1, returns every contact, including those without numbers.
                if (selection == null || !selection.startsWith("_id=") || selection.equals("_id=" + contact.getKey())) {
                    row(cursor, projection, contact.getKey(), contact.getKey(), null, 0);
                }
            }
        } else if (path.get(0).equals("data") && path.get(1).equals("phones")) {
            long id = Long.parseLong(args[0]);
            for (int i = 0; numbers.containsKey(id) && i < numbers.get(id).size(); i++) {
                // Data ids follow contactId * 100 + index. Contact 7 with two numbers gives rows
                // 700 (mobile) and 701 (work): only the first number is TYPE_MOBILE. The mapping
                // stays reversible while a contact has fewer than 100 numbers.
                row(cursor, projection, id, id * 100 + i, numbers.get(id).get(i), i == 0 ? Phone.TYPE_MOBILE : Phone.TYPE_WORK);
            }
        } else if (path.get(0).equals("data")) {
            long dataId = Long.parseLong(path.get(1));
            // Reverses the id scheme by integer division, so data row 701 belongs to contact 7.
            row(cursor, projection, dataId / 100, dataId, null, 0);
        }
        return cursor;
    }

    private static void row(MatrixCursor cursor, String[] projection, long contactId, long id, String number, int type) {
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            switch (projection[i]) {
                case ContactsContract.Contacts._ID: values[i] = id; break;
                case ContactsContract.Contacts.DISPLAY_NAME: values[i] = names.get(contactId); break;
                case ContactsContract.Data.CONTACT_ID: values[i] = contactId; break;
                case Phone.NUMBER: values[i] = number; break;
                case Phone.TYPE: values[i] = type; break;
                // Columns such as Phone.LABEL are returned as null.
                default: values[i] = null;
            }
        }
        cursor.addRow(values);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported, so a test that writes through the provider fails with an
        // exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
