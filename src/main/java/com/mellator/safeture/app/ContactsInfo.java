/*
 * Static helpers over the contacts provider. readAllContacts runs one query on the contacts table.
 * readAllContactIds reuses it, so it has the same filter and order. getPhoneNumbersForContact
 * queries the phone data rows of one contact id. Each method closes the cursor it opened and
 * returns an empty collection when the resolver returns no cursor.
 */
package com.mellator.safeture.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.mellator.safeture.ui.position.ContactInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's contacts and their phone numbers from the contacts provider.
 */
public class ContactsInfo {

    /**
     * The contacts that have a phone number, by name.
     */
    public static List<ContactInfo> readAllContacts(Context context) {
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        // The provider applies the HAS_PHONE_NUMBER=1 filter and sorts by display name. The
        // projection order fixes the column indexes read below: 0 is the id and 1 is the name.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, ContactsContract.Contacts.DISPLAY_NAME);
        // A null cursor gives an empty list instead of an exception.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactInfo contact = new ContactInfo();
                contact.setPhoneContactID(cursor.getLong(0));
                contact.setContactName(cursor.getString(1));
                contacts.add(contact);
            }
            cursor.close();
        }
        return contacts;
    }

    public static List<Long> readAllContactIds(Context context) {
        List<Long> ids = new ArrayList<Long>();
        // Only the ids are kept, in the same name order as readAllContacts.
        for (ContactInfo contact : readAllContacts(context)) {
            ids.add(contact.getPhoneContactID());
        }
        return ids;
    }

    /**
     * The contact's phone numbers by their label ("Mobile", "Work", ...); a label that repeats gets
     * a number after it, so that each phone number keeps its own entry.
     */
    public static Map<String, String> getPhoneNumbersForContact(Context context, long contactId) {
        Map<String, String> numbers = new LinkedHashMap<String, String>();
        ContentResolver resolver = context.getContentResolver();
        // The projection fixes the indexes read below: 0 is the number, 1 is the type and 2 is the
        // custom label.
        Cursor cursor = resolver.query(Phone.CONTENT_URI, new String[] {Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                Phone.CONTACT_ID + "=?", new String[] {String.valueOf(contactId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String label = Phone.getTypeLabel(context.getResources(), cursor.getInt(1), cursor.getString(2)).toString();
                String key = label;
                // The first free key wins. For three "Mobile" rows the keys are "Mobile", "Mobile
                // 2" and "Mobile 3". The LinkedHashMap keeps them in cursor order.
                for (int i = 2; numbers.containsKey(key); i++) {
                    key = label + " " + i;
                }
                numbers.put(key, cursor.getString(0));
            }
            cursor.close();
        }
        return numbers;
    }
}
