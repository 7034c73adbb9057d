/*
 * Checks the core ServerProxy calls against the test server. It covers calls refused before
 * registration or with a wrong password, the status of a fresh registration, the message cache for
 * a region, and phone number validation through a registration SMS that the server receives. Most
 * tests call register first, and promises are resolved with await.
 */
package com.mellator.common.server;

import static com.mellator.TestSupport.await;
import static com.mellator.TestSupport.register;
import static com.mellator.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mellator.AppTest;
import com.mellator.common.SafetureApplication;
import com.mellator.common.model.Message;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.sms.PhoneStatusMessage;
import com.mellator.common.util.PrefsUtil;

import org.jdeferred.Promise;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerProxyTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ServerProxy proxy = ((SafetureApplication) context).getServerProxy();

    /**
     * await turns a rejected promise into an AssertionError starting with "rejected". If the call
     * succeeds, fail's error is caught here too, and the prefix check then fails the test.
     */
    private static void assertRejected(Promise<?, ?, ?> promise) {
        try {
            await(promise);
            fail("the server accepted the call");
        } catch (AssertionError expected) {
            assertTrue(expected.getMessage().startsWith("rejected"));
        }
    }

    @Test
    public void registeredDeviceReadsItsDaysLeftAndStatus() throws Exception {
        // No API password is stored yet, so the call is refused.
        assertRejected(proxy.getDaysLeft());
        register(context);
        assertFalse(PrefsUtil.getApiPassword(context).isEmpty());

        // A fresh registration has zero days left and no validated phone number.
        assertEquals(Integer.valueOf(0), await(proxy.getDaysLeft()));
        JSONObject status = await(proxy.getStatus());
        assertFalse(status.getBoolean("validPhoneNumber"));
        assertEquals("", PrefsUtil.getPhoneNumber(context));
    }

    @Test
    public void encryptedCallsCarryThePasswordAndAWrongOneIsRefused() {
        register(context);
        // The first call succeeds, so the refusal below comes from the changed password alone.
        await(proxy.getStatus());
        PrefsUtil.setPassword(context, "not-the-password");
        assertRejected(proxy.getStatus());
    }

    @Test
    public void messagesOfARegionComeFromTheAppsCacheWhenTheMd5IsUnchanged() throws Exception {
        register(context);
        List<Message> messages = await(proxy.getMessagesForRegion("2", true));
        assertEquals(1, messages.size());
        assertEquals(2001, messages.get(0).getKey());

        // A cache file with the current MD5 but a different description and severity 1, so the
        // results show which source each call used.
        String cached = "{\"md5\":\"" + PrefsUtil.getMessageMd5(context) + "\",\"receiverMessages\":{\"2001\":"
                + "{\"severity\":1,\"webLink\":\"\",\"description\":\"from the cache\",\"lastPublicationTime\":\"\",\"epochTime\":1}}}";
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath("messages.json"))) {
            out.write(cached.getBytes("UTF-8"));
        }
        // With true and an unchanged MD5 the cached entry is returned; with false the server's
        // entry, of severity 2, comes back.
        assertEquals("from the cache", await(proxy.getMessagesForRegion("2", true)).get(0).getDescription());
        assertEquals(2, await(proxy.getMessagesForRegion("2", false)).get(0).getSeverity());
    }

    @Test
    public void registrationSmsValidatesThePhoneNumber() throws Exception {
        register(context);
        String text = new PhoneStatusMessage(context, PhoneStatus.createAndInitialize(context, false)).getSmsString();
        // The server receives the phone's status text as an SMS from the spaced number; the stored
        // number afterwards keeps only its digits, 46701234567.
        server().receiveSms("+46 70 123 45 67", "+46700000100", text);

        JSONObject status = await(proxy.getStatus());
        assertTrue(status.getBoolean("validPhoneNumber"));
        assertTrue(PrefsUtil.isInitialSMSReceived(context));
        assertEquals("46701234567", PrefsUtil.getPhoneNumber(context));
    }
}
