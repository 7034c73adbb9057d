/*
 * Exercises the database adapter on Robolectric's SQLite: messages are added, updated, marked read
 * and deleted; favorites are saved again by contact id and keep their phone numbers; emergency
 * numbers are looked up by code type; received SMS are stored and deleted. Each test opens its own
 * adapter and closes it afterwards.
 */
package com.mellator.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.mellator.AppTest;
import com.mellator.common.db.EmergencyNumberTable.CountryCodeType;
import com.mellator.common.model.EmergencyNumber;
import com.mellator.common.model.Favorite;
import com.mellator.common.model.Message;
import com.mellator.common.model.ReceivedSms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest extends AppTest {

    private DbAdapter db;

    @Before
    public void open() {
        db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        db.close();
    }

    private static Message message(int key, int severity, String text, long epoch) {
        Message message = new Message(severity, "https://example.org/" + key, text, "Dec 16", epoch);
        message.setKey(key);
        return message;
    }

    @Test
    public void messagesAreAddedUpdatedAndMarkedRead() {
        ArrayList<Message> messages = new ArrayList<>(Arrays.asList(message(1, 1, "old", 100), message(2, 3, "new", 200)));
        // Only the keys of newly added messages come back: both here, none on the second call
        // below, where message 1 is updated in place.
        assertEquals(Arrays.asList(1, 2), db.addOrUpdateMessages(messages));

        messages.set(0, message(1, 2, "changed", 100));
        assertTrue(db.addOrUpdateMessages(messages).isEmpty());
        assertEquals("changed", db.getReceiverMessageKey(1).getDescription());
        assertEquals(2, db.getReceiverMessageKey(1).getSeverity());

        // Key 2 goes through both updateMessageAsRead and insertReadMessage; isEventRead is then
        // true for it and false for message 1, which had neither.
        assertTrue(db.updateMessageAsRead(2));
        db.insertReadMessage(2);
        assertTrue(db.isEventRead(2));
        assertFalse(db.isEventRead(1));

        // Both messages are still there before the delete: marking one read removes nothing.
        Cursor cursor = db.getAllMessagesAsCursor();
        assertEquals(2, cursor.getCount());
        cursor.close();
        assertTrue(db.deleteMessage(1));
        assertNull(db.getReceiverMessageKey(1));
    }

    @Test
    public void favoritesKeepTheirPhoneNumbers() {
        Favorite favorite = new Favorite();
        favorite.setContactId(42L);
        favorite.setName("Anna");
        favorite.setEnabled(true);
        db.addOrUpdateFavorite(favorite);
        favorite.setEnabled(false);
        // Saving the same contact id again updates it: one favorite remains, and it is disabled.
        db.addOrUpdateFavorite(favorite);
        db.updatePhoneNumbersForContact(42L, Arrays.asList("+46 70 123 45 67", "070 765 43 21"));

        assertEquals(1, db.getFavorites().length);
        assertFalse(db.getFavorite(42L).isEnabled());
        assertEquals("Anna", db.getFavorite(42L).getName());
        assertEquals(2, db.getPhoneNumbersForContact(42L).size());

        // The number is removed by the same string it was stored with; the other number remains.
        db.removePhoneNumberForContact(42L, "070 765 43 21");
        assertEquals(Arrays.asList("+46 70 123 45 67"), db.getPhoneNumbersForContact(42L));
        db.deleteFavorite(42L);
        assertNull(db.getFavorite(42L));
    }

    @Test
    public void emergencyNumbersAndReceivedSmsAreStored() {
        // The first argument picks the code type, so each lookup passes the matching
        // CountryCodeType along with the code and the service.
        db.insertEmergencyNumber(new EmergencyNumber("isocode", "SE", "police", "112"));
        db.insertEmergencyNumber(new EmergencyNumber("mcc", "240", "police", "113"));
        assertEquals("112", db.getEmergencyNumber(CountryCodeType.ISOCODE, "SE", "police").getEmergencyNumber());
        assertEquals("113", db.getEmergencyNumber(CountryCodeType.MCC, "240", "police").getEmergencyNumber());

        db.addReceivedSms(new ReceivedSms("+4670", "hello", "+4600", 1000L, 2000L, "240", "01"));
        List<ReceivedSms> stored = db.getReceivedSmss();
        assertEquals(1, stored.size());
        assertEquals("hello", stored.get(0).getBody());
        // Deleting by the object read back empties the table again.
        assertTrue(db.deleteReceivedSms(stored.get(0)));
        assertTrue(db.getReceivedSmss().isEmpty());
    }
}
