package com.mellator;

import org.junit.Before;

/**
 * Base of the app's tests: each test starts as a new process of the app would, without the
 * process-wide state that earlier tests left (local broadcast receivers, location fixes, the location
 * reporting rounds, the region data and the alarms' intents).
 */
public abstract class AppTest {

    @Before
    public void freshProcess() throws ReflectiveOperationException {
        reset(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        reset(com.mellator.common.location.LocationService.class, "currentLocation", "previousLocation");
        reset(com.mellator.safeture.location.LocationHandler.class, "handler", "round");
        reset(com.mellator.safeture.model.Region.class, "instance");
        reset(com.mellator.common.alarm.AlarmHandler.class, "checkEventsBroadcastIntent", "checkCountryBroadcastIntent");
    }

    private static void reset(Class<?> type, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
