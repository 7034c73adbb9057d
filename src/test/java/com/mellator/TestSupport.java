package com.mellator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.mellator.common.SafetureApplication;
import com.mellator.common.model.Receiver;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;

import gwsstub.GwsServer;

import org.jdeferred.Promise;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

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

    /** Runs the main looper, with background work going on, until the condition holds (at most 20 s). */
    public static void idleUntil(Condition condition) {
        for (int round = 0; !condition.holds(); round++) {
            if (round == 2000) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Registers the device with the server and stores the receiver as the welcome screen does. */
    public static Receiver register(Context context) {
        server();
        Receiver receiver = await(((SafetureApplication) context).getServerProxy().registerDeviceAsConsumer());
        PrefsUtil.setReceiver(context, receiver);
        PrefsUtil.setPassword(context, Util.createPassword(context));
        return receiver;
    }

    /** Starts the app as the launcher does and returns the screen the splash hands on to. */
    public static Activity launch() {
        server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        return follow(splash);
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

    /** The fragment shown in the given container once the looper has run. */
    public static Fragment fragmentIn(Activity activity, int containerId) {
        final Fragment[] shown = new Fragment[1];
        idleUntil(() -> (shown[0] = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(containerId)) != null);
        return shown[0];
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
}
