/*
 * Stands in for the platform's Geocoder under Robolectric: it reports a geocoder as present and
 * answers every reverse lookup with a single address whose first line is STREET, whatever the
 * coordinates or result limit.
 */
package com.mellator;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The geocoding backend, the host's part: every place is at one street address. */
@Implements(Geocoder.class)
public class FixedGeocoder {

    public static final String STREET = "Drottninggatan 1, Stockholm";

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /**
     * Latitude, longitude and maxResults are ignored, so even zero asks get one address.
     */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, STREET);
        return Collections.singletonList(address);
    }
}
