package com.mellator;

import org.junit.Before;

/**
 * Base of the app's tests: each test starts as a new process of the app would, without the
 * process-wide state that earlier tests left (local broadcast receivers, location fixes).
 */
public abstract class AppTest {

    @Before
    public void freshProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        for (String name : new String[] {"currentLocation", "previousLocation"}) {
            java.lang.reflect.Field field = com.mellator.common.location.LocationService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
