package com.mellator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.PlayStore;
import com.mellator.common.SafetureApplication;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.sms.PhoneStatusMessage;
import com.mellator.common.model.Receiver;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;
import com.mellator.safeture.server.ServerHelper;

import gwsstub.GwsServer;

import org.jdeferred.Promise;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.mellator.safeture.SplashActivity;

/** Shared by the tests: the running server stand-in, and waiting for the app's promises. */
public final class TestSupport {

    private TestSupport() {
    }

    public static GwsServer server() {
        try {
            return GwsServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the promise is settled; returns what it resolved with, or throws what it was rejected with. */
    public static <D> D await(Promise<D, ?, ?> promise) {
        idleUntil(() -> !promise.isPending());
        final Object[] result = new Object[2];
        promise.done(d -> result[0] = d).fail(f -> result[1] = f);
        if (result[1] != null) {
            throw new AssertionError("rejected: " + result[1], result[1] instanceof Throwable ? (Throwable) result[1] : null);
        }
        @SuppressWarnings("unchecked")
        D done = (D) result[0];
        return done;
    }

    public interface Condition {
        boolean holds();
    }

    /**
     * Runs the app, its clock moving on in steps of 0.1 s while its background work goes on, until the
     * condition holds (at most 300 s on its clock).
     */
    public static void idleUntil(Condition condition) {
        for (int round = 0; !condition.holds(); round++) {
            if (round == 3000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Registers the device with the server and stores the receiver and SMS gateways as the welcome screen does. */
    public static Receiver register(Context context) {
        server();
        SafetureApplication app = (SafetureApplication) context;
        Receiver receiver = await(app.getServerProxy().registerDeviceAsConsumer());
        PrefsUtil.setReceiver(context, receiver);
        PrefsUtil.setPassword(context, Util.createPassword(context));
        await(new ServerHelper(app.getLogger(), app.getServerProxy()).getSMSGateway(context));
        PrefsUtil.setInitialized(context);
        return receiver;
    }

    /** Starts the app as the launcher does and returns the screen the splash hands on to. */
    public static Activity launch() {
        return follow(splash());
    }

    /** Starts the app's launcher activity, the splash screen. */
    public static Activity splash() {
        server();
        FakeMap.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Waits until the activity starts another, and returns that one's class. */
    public static Class<?> nextStarted(Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return classOf(shadowOf(from).getNextStartedActivity());
    }

    /** Does the platform's part when an activity starts another: waits for the start and creates the new one. */
    public static Activity follow(Activity from) {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(next[0]);
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's own number, as the network gives it to the SMS it sends. */
    public static final String OWN_NUMBER = "+46701234567";

    /**
     * Does the network's part: the SMS the app sent last, if any, reaches its destination, the server
     * stand-in's gateway. Returns whether the server took it.
     */
    public static boolean deliverSms() {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        if (sent == null) {
            return false;
        }
        sms.clearLastSentTextMessageParams();
        try {
            server().receiveSms(OWN_NUMBER, sent.getDestinationAddress(), sent.getText());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Lets the app run for the given time on its clock, its server calls going on meanwhile. */
    public static void runFor(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the view with the given id. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the container shows a fragment of the given type, and returns it. */
    public static <T extends Fragment> T awaitFragment(Activity activity, int containerId, Class<T> type) {
        idleUntil(() -> type.isInstance(((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(containerId)));
        return type.cast(((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(containerId));
    }

    /** Waits until a dialog shows, and returns its texts. */
    public static List<String> awaitDialog() {
        idleUntil(() -> !dialogTexts().isEmpty());
        return dialogTexts();
    }

    /** The texts the view shows, itself and inside it. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** The texts of the dialog on screen, or none. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    /**
     * Does the platform's part for the store: shows the purchase screen the app started for a result
     * and hands its result back to the app.
     */
    public static void storeAnswers(Activity activity) {
        final Intent[] buy = new Intent[1];
        idleUntil(() -> (buy[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Activity store = Robolectric.buildActivity(PlayStore.class, buy[0]).create().get();
        shadowOf(activity).receiveResult(buy[0], shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    /** The registration SMS the app builds reaches the server's default gateway from the given number. */
    public static void registrationSmsFrom(Context context, String number) throws Exception {
        server().receiveSms(number, "+46700000100",
                new PhoneStatusMessage(context, PhoneStatus.createAndInitialize(context, false)).getSmsString());
    }

    /**
     * A registered user with paid time: registers the device, the registration SMS reaches the server,
     * and the store, let to sell by this call, sells a subscription that the server registers.
     */
    public static void registerPaid(Context context) {
        register(context);
        ServerProxy proxy = ((SafetureApplication) context).getServerProxy();
        try {
            registrationSmsFrom(context, OWN_NUMBER);
            String payload = await(proxy.getDeveloperPayload("subscription_30")).getString("developerPayload");
            PlayStore.setSelling(true);
            Activity store = Robolectric.buildActivity(PlayStore.class, PlayStore.getBuyIntent(context, "subscription_30", payload)).create().get();
            Intent bought = shadowOf(store).getResultIntent();
            String purchase = bought.getStringExtra(PlayStore.INAPP_PURCHASE_DATA);
            await(proxy.addReceipt(purchase, bought.getStringExtra(PlayStore.INAPP_DATA_SIGNATURE)));
            PlayStore.consumePurchase(new org.json.JSONObject(purchase).getString("purchaseToken"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            PlayStore.setSelling(false);
        }
        await(proxy.getDaysLeft());
        await(proxy.getStatus());
    }

    /** A registered user with paid time starts the app and lands on the main screen's alerts. */
    public static Activity mainScreen() {
        registerPaid(RuntimeEnvironment.getApplication());
        Activity main = launch();
        awaitFragment(main, com.mellator.safeture.R.id.frame, com.mellator.safeture.ui.home.AlertsFragment.class);
        return main;
    }

    /** Chooses the drawer item with the given id. */
    public static void navigate(Activity main, int itemId) {
        android.support.design.widget.NavigationView drawer = main.findViewById(com.mellator.safeture.R.id.navigation);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does the platform's part for services: waits until the app starts a service of the given type
     * and runs each one it has started (services of other types are left out of the test).
     */
    public static void runStartedServices(Class<? extends android.app.Service> type) {
        final boolean[] ran = new boolean[1];
        idleUntil(() -> {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (classOf(started) == type) {
                    Robolectric.buildService(type, started).create().startCommand(0, 1);
                    ran[0] = true;
                }
            }
            return ran[0];
        });
    }

    /** A fresh fix at the given place, with the given accuracy in metres. */
    public static android.location.Location fix(String provider, double latitude, double longitude, float accuracy) {
        android.location.Location location = new android.location.Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Another phone, registered and validated with the given number, that shares its positions (latitude,
     * longitude, ...; more than one as a follow-me-home trail) with OWN_NUMBER under the given alias. The
     * app is then a fresh install again.
     */
    public static void friendSharingWithMe(Context context, String number, String alias, double... positions) {
        register(context);
        ServerProxy proxy = ((SafetureApplication) context).getServerProxy();
        try {
            registrationSmsFrom(context, number);
            await(proxy.setAlias(alias));
            await(proxy.setFriends(java.util.Arrays.asList(OWN_NUMBER)));
            if (positions.length > 2) {
                await(proxy.startFollowMeHome());
            }
            for (int i = 0; i < positions.length; i += 2) {
                PhoneStatus status = PhoneStatus.createAndInitialize(context, true);
                status.setLatitude(String.valueOf(positions[i]));
                status.setLongitude(String.valueOf(positions[i + 1]));
                proxy.setPhoneStatus(status);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        context.getSharedPreferences("gws_preferences", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Holds the server calls that the app makes from now on back until {@link #answer} releases them. */
    public static java.util.concurrent.CountDownLatch holdServerCalls() {
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Releases the held server calls and waits until they are answered, their answers not yet handled. */
    public static void answer(java.util.concurrent.CountDownLatch held) {
        held.countDown();
        java.util.concurrent.CountDownLatch reached = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(reached::countDown);
        try {
            if (!reached.await(60, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new AssertionError("server calls not answered");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the server calls the app has made so far are answered and handled. */
    public static void settle() {
        final boolean[] done = new boolean[1];
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        idleUntil(() -> done[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
