/*
 * Covers the purchase step of registration and the billing screen, using the PlayStore fake. While
 * the store is not selling, a tapped product leaves the list in place and starts nothing. Once
 * selling is on, buying leads to the main screen. The billing test registers a paid account and
 * expects three products and an end date.
 */
package com.mellator.safeture.ui.registration;

import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.click;
import static com.mellator.TestSupport.deliverSms;
import static com.mellator.TestSupport.idleUntil;
import static com.mellator.TestSupport.registerPaid;
import static com.mellator.TestSupport.runFor;
import static com.mellator.TestSupport.storeAnswers;
import static com.mellator.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.android.vending.billing.PlayStore;
import com.mellator.AppTest;
import com.mellator.safeture.BillingActivity;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTest {

    /**
     * Turns selling off after each test, so the next test starts with a store that does not sell.
     */
    @After
    public void storeSellsNothing() {
        PlayStore.setSelling(false);
    }

    /**
     * Waits until the row exists and rebuilds the child views before clicking it.
     */
    private static void tapRow(ListView list, int position) {
        idleUntil(() -> list.getAdapter().getCount() > position);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void unpaidPurchaseStaysOnTheListThenABoughtOneLeadsToTheMainScreen() {
        Activity activity = RegistrationTest.registeredOnSmsScreen();
        click(activity, R.id.send_sms);
        deliverSms();
        awaitFragment(activity, R.id.registrationFrame, PurchaseFragment.class);
        ListView products = activity.findViewById(R.id.billing_list_2);

        tapRow(products, 0);
        storeAnswers(activity);
        // Even after 15 s of run time with the store not selling, the product list is still shown
        // and no activity has started.
        runFor(15000);
        assertTrue(activity.findViewById(R.id.billing_list_2).isShown());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PlayStore.setSelling(true);
        tapRow(products, 1);
        storeAnswers(activity);
        // With selling on, buying row 1 starts MainActivity, and afterwards the fake holds no
        // purchases.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PlayStore.getPurchases().isEmpty());
    }

    @Test
    public void billingScreenShowsTheEndDateAndTheProducts() {
        registerPaid(RuntimeEnvironment.getApplication());
        Activity billing = Robolectric.buildActivity(BillingActivity.class).setup().get();
        ListView products = billing.findViewById(R.id.billing_list_2);
        // The test waits for all three products before reading the rows.
        idleUntil(() -> products.getAdapter().getCount() == 3);
        shadowOf(products).populateItems();
        assertTrue(texts(products).contains("One year of travel alerts"));
        ListView period = billing.findViewById(R.id.billing_list_1);
        // The first billing list holds the period rows, including End date.
        shadowOf(period).populateItems();
        assertTrue(texts(period).contains("End date"));
    }
}
