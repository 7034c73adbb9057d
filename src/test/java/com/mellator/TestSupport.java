package com.mellator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mellator.common.SafetureApplication;
import com.mellator.common.model.Receiver;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;

import gwsstub.GwsServer;

import org.jdeferred.Promise;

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
}
