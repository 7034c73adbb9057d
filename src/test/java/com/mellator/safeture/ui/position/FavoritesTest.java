/*
 * Each test first installs fake contacts, each given as an id, a name and phone numbers, and then
 * drives the favorites screens. Checking a number must store it in DbAdapter and send it to the
 * stub server. friendsOnServer reads the server's copy back through the application's server
 * proxy. The last test seeds the database directly and checks how ServerHelper.setFriends trims
 * favorites against the contacts.
 */
package com.mellator.safeture.ui.position;

import static com.mellator.TestSupport.await;
import static com.mellator.TestSupport.awaitDialog;
import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.mainScreen;
import static com.mellator.TestSupport.navigate;
import static com.mellator.TestSupport.register;
import static com.mellator.TestSupport.runFor;
import static com.mellator.TestSupport.settle;
import static com.mellator.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.mellator.AppTest;
import com.mellator.FakeContacts;
import com.mellator.common.SafetureApplication;
import com.mellator.common.db.DbAdapter;
import com.mellator.common.model.Favorite;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;
import com.mellator.safeture.server.ServerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Favorites, a favorite's numbers and invitations, and the contacts list. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends AppTest {

    /**
     * The application context, used for the database, registration and server calls.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Rebuilds the list's child views without waiting, so callers await the fragment first.
     */
    private static ListView shownList(Activity main) {
        ListView list = main.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Calls settle() after the click, so the click's database and server work has run before the
     * caller asserts.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        settle();
    }

    /**
     * Waits on the getFriends result and returns the friends array as a JSON string, so tests can
     * compare it exactly.
     */
    private static String friendsOnServer(Context context) throws Exception {
        return await(((SafetureApplication) context.getApplicationContext()).getServerProxy().getFriends()).getJSONArray("friends").toString();
    }

    @Test
    public void favoritesSetSharingAndAliasAndAddAPickedContact() {
        FakeContacts.install(new Object[] {7L, "Bertil", new String[] {"+46 70 111 22 33"}});
        Activity main = mainScreen();
        navigate(main, R.id.tracking);
        awaitFragment(main, R.id.frame, TrackingFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_add_friends);
        awaitFragment(main, R.id.frame, FavoritesFragment.class);
        shownList(main);

        // The private mode button turns friend sharing off in the preferences.
        main.findViewById(R.id.private_mode_button).performClick();
        assertFalse(PrefsUtil.getFriendSharing(main));
        EditText alias = main.findViewById(R.id.favorites_alias_edit);
        alias.setText("Me");
        // The Done editor action is what saves the alias to the preferences.
        alias.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Me", PrefsUtil.getAlias(main));

        // The second add-friends click starts a contact picker. Its result URI is fed back, and
        // the picked contact opens in FavoriteItemFragment.
        shadowOf(main).clickMenuItem(R.id.action_add_friends);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/700")));
        awaitFragment(main, R.id.frame, FavoriteItemFragment.class);
        assertTrue(texts(shownList(main)).contains("Bertil"));
    }

    @Test
    public void checkedNumbersAreSharedAndInvited() throws Exception {
        FakeContacts.install(new Object[] {7L, "Bertil", new String[] {"+46 70 111 22 33", "08-123 456"}});
        MainActivity main = (MainActivity) mainScreen();
        main.onOpenFavoriteItem(7L);
        awaitFragment(main, R.id.frame, FavoriteItemFragment.class);
        ListView numbers = shownList(main);
        // The list shows the name, then each number's label and value.
        assertTrue(texts(numbers).containsAll(Arrays.asList("Bertil", "Mobile", "+46 70 111 22 33", "Work", "08-123 456")));

        // Row 1 is the first number. Once it is checked, the server holds the digits only, so "+46
        // 70 111 22 33" becomes "46701112233".
        tap(numbers, 1);
        assertEquals("[\"46701112233\"]", friendsOnServer(main));
        DbAdapter db = new DbAdapter(main).open();
        // The favorite is enabled, and only the checked number is stored.
        assertTrue(db.getFavorite(7L).isEnabled());
        assertEquals(Arrays.asList("+46 70 111 22 33"), db.getPhoneNumbersForContact(7L));
        db.close();

        shownList(main).findViewById(R.id.invite_button).performClick();
        // The invite dialog's first text is its title. Pressing its positive button sends the
        // invite SMS to the checked number.
        assertEquals("Invite friend", awaitDialog().get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        SmsManager sms = SmsManager.getDefault();
        assertEquals("+46 70 111 22 33", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(main.getString(R.string.invite_sms_text), shadowOf(sms).getLastSentTextMessageParams().getText());
    }

    @Test
    public void contactsListOpensTheChosenContact() {
        FakeContacts.install(new Object[] {7L, "Bertil", new String[] {"+46 70 111 22 33"}},
                new Object[] {8L, "Cecilia", new String[] {"070 222 33 44"}});
        MainActivity main = (MainActivity) mainScreen();
        main.onOpenAddContactFragment();
        awaitFragment(main, R.id.frame, ContactsFragment.class);
        ListView contacts = shownList(main);
        assertEquals(Arrays.asList("Bertil", "Cecilia"), texts(contacts));

        tap(contacts, 1);
        awaitFragment(main, R.id.frame, FavoriteItemFragment.class);
        assertTrue(texts(shownList(main)).contains("Cecilia"));
    }

    @Test
    public void sharingKeepsTheEnabledFavoritesStillInTheContacts() throws Exception {
        FakeContacts.install(new Object[] {7L, "Bertil", new String[] {"+46 70 111 22 33"}},
                new Object[] {8L, "Cecilia", new String[] {"070 222 33 44"}},
                new Object[] {9L, "David", new String[] {"070 555 66 77"}});
        register(context);
        DbAdapter db = new DbAdapter(context).open();
        // Favorites 7, 8 and 10 are enabled and 9 is disabled. Contact 10 is not among the
        // installed contacts, and favorite 8 gets no stored numbers.
        long[] ids = {7, 8, 9, 10};
        boolean[] enabled = {true, true, false, true};
        for (int i = 0; i < ids.length; i++) {
            Favorite favorite = new Favorite();
            favorite.setContactId(ids[i]);
            favorite.setName("f" + i);
            favorite.setEnabled(enabled[i]);
            db.addOrUpdateFavorite(favorite);
        }
        db.updatePhoneNumbersForContact(7, Arrays.asList("+46 70 111 22 33", "+46 70 999 99 99"));
        db.updatePhoneNumbersForContact(9, Arrays.asList("070 555 66 77"));
        db.updatePhoneNumbersForContact(10, Arrays.asList("070 000 00 00"));

        SafetureApplication app = (SafetureApplication) context;
        new ServerHelper(app.getLogger(), app.getServerProxy()).setFriends(context);
        settle();
        // Only 7's number that is still in the contacts goes to the server. Its other number, "+46
        // 70 999 99 99", is not in the contacts and is dropped from the database.
        assertEquals("[\"46701112233\"]", friendsOnServer(context));
        assertEquals(Arrays.asList("+46 70 111 22 33"), db.getPhoneNumbersForContact(7));
        // The enabled favorites 8 (no stored numbers) and 10 (not in the contacts) are removed.
        // The disabled favorite 9 keeps its number unchanged.
        assertNull(db.getFavorite(8));
        assertEquals(Arrays.asList("070 555 66 77"), db.getPhoneNumbersForContact(9));
        assertNull(db.getFavorite(10));
        db.close();
    }
}
