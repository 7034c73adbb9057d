/*
 * Checks ServerProxy calls against the test server, each test starting from the device that the
 * @Before method registers. Results come from a call's return value, from await on a returned
 * promise, or from data written with persist and read back through DbAdapter. Some tests clear the
 * API password first, so the later checks show whether a call stored a fresh one.
 */
package com.mellator.common.server;

import static com.mellator.TestSupport.await;
import static com.mellator.TestSupport.OWN_NUMBER;
import static com.mellator.TestSupport.register;
import static com.mellator.TestSupport.registrationSmsFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mellator.AppTest;
import com.mellator.common.SafetureApplication;
import com.mellator.common.db.DbAdapter;
import com.mellator.common.db.EmergencyNumberTable.CountryCodeType;
import com.mellator.common.model.EmergencyButtonEventLog;
import com.mellator.common.model.Receiver;
import com.mellator.common.model.Setting;
import com.mellator.common.util.PrefsUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The server calls that no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
public class ServerProxyOtherCallsTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ServerProxy proxy = ((SafetureApplication) context).getServerProxy();

    @Before
    public void registered() {
        register(context);
    }

    @Test
    public void registerNewReceiverIssuesAnotherKeyAndPasswords() throws Exception {
        Receiver first = PrefsUtil.getReceiver(context);
        // Cleared so the final check can only pass if registerNewReceiver stores a new API
        // password.
        PrefsUtil.setApiPassword(context, "");
        Receiver second = proxy.registerNewReceiver();
        // Keys are numeric strings; a key larger than the first receiver's shows that a new
        // receiver was issued.
        assertTrue(Integer.parseInt(second.getReceiverKey()) > Integer.parseInt(first.getReceiverKey()));
        assertNotNull(second.getPasswordHashSeed());
        assertTrue(PrefsUtil.getApiPassword(context).length() > 0);
    }

    @Test
    public void emergencyDataIsFetchedAndPersisted() throws Exception {
        // Both lists are written to the local database before it is opened for the lookups below.
        proxy.getEmergencyNumberList().persist(context);
        proxy.getEmergencyButtonList().persist(context);
        DbAdapter db = new DbAdapter(context).open();
        try {
            assertEquals("112", db.getEmergencyNumber(CountryCodeType.ISOCODE, "SE", "police").getEmergencyNumber());
            assertEquals("999", db.getEmergencyNumber(CountryCodeType.MCC, "234", "fire").getEmergencyNumber());
            assertEquals(2, db.getAllEmergencyButtons().size());
        } finally {
            db.close();
        }
        // No assertion follows; this call only has to complete without throwing.
        proxy.setEmergency(new EmergencyButtonEventLog(context, null, 1, "16120000"));
    }

    @Test
    public void emergencyNumbersWithAnEmptyCodeGroupKeepTheOthers() {
        String json = "{\"errorNo\":\"0\",\"errorText\":\"\",\"emergencyPhoneNumbers\":{\"mcc\":"
                + "{\"240\":{\"police\":\"112\",\"fire\":\"112\",\"medical\":\"112\"}},\"isoCode2\":{}}}";
        // Parsed directly, without a server call; the empty isoCode2 group must not stop the mcc
        // entries from being stored.
        JsonProcessor.getEmergencyNumberList(json).persist(context);
        DbAdapter db = new DbAdapter(context).open();
        assertEquals("112", db.getEmergencyNumber(CountryCodeType.MCC, "240", "fire").getEmergencyNumber());
        db.close();
    }

    @Test
    public void plainCallsCarryTextBeyondLatin1() throws Exception {
        registrationSmsFrom(context, "+46709999999");
        PrefsUtil.setApiPassword(context, "");
        await(proxy.setAlias("\u0141ucja"));
        await(proxy.setFriends(Arrays.asList(OWN_NUMBER)));
        // Clearing this preferences file drops the first registration, so the next register makes
        // a second device that reads the first one's alias.
        context.getSharedPreferences("gws_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        register(context);
        registrationSmsFrom(context, OWN_NUMBER);
        JSONObject friends = await(proxy.getPositionsFromFriends()).getJSONObject("friends");
        assertEquals("\u0141ucja", friends.getJSONObject("46709999999").getString("name"));
    }

    @Test
    public void settingsRedirectActiveFlagAndFriends() throws Exception {
        Setting setting = proxy.getSettings();
        assertEquals(20, setting.getShowMaxNumberOfRecentOutputMessages());
        assertEquals("https://localhost:18443/guide", proxy.getRedirectWebLink());

        assertTrue(proxy.setReceiverActive(0));
        assertEquals(Integer.valueOf(0), proxy.getReceiverActive());
        assertTrue(proxy.setReceiverActive(1));
        assertEquals(Integer.valueOf(1), proxy.getReceiverActive());

        // The second list removes friends. "0046701112233" and "+46 70 111 22 33" reduce to the
        // same digits, so that friend cancels out and only 46704445566 remains, stored without the
        // plus, the spaces or the 00.
        await(proxy.updateFriends(new ArrayList<>(Arrays.asList("+46 70 111 22 33", "0046 70 444 55 66")),
                new ArrayList<>(Arrays.asList("0046701112233"))));
        JSONObject friends = await(proxy.getFriends());
        assertEquals("[\"46704445566\"]", friends.getJSONArray("friends").toString());
    }

    @Test
    public void redeemCodeIsRefused() {
        // await reports a refusal as an AssertionError starting with "rejected"; fail's own error
        // does not start that way, so the check in the catch then fails the test.
        try {
            await(proxy.redeemCode("FREE-YEAR"));
            fail("a code was accepted");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().startsWith("rejected"));
        }
    }
}
