package com.dalrarel.browser.start;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the device's geocoder. It knows the places the host put on its map
 * (Host.placeDevice) and finds the ones near a point, as every Geocoder of the app asks it.
 */
@Implements(Geocoder.class)
public class ShadowHostGeocoder {
    private static final List<Address> places = new ArrayList<Address>();

    public static synchronized void addPlace(Address address) {
        places.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports a geocoder present, so the app does not skip the lookup.
        return true;
    }

    /** The known places within about 50 km, nearest first. */
    @Implementation
    protected synchronized List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        for (Address place : places) {
            // A 0.5 degree box, not a circle. 0.5° of latitude is about 55 km, while 0.5° of
            // longitude at latitude 40 is about 43 km.
            if (Math.abs(place.getLatitude() - latitude) < 0.5 && Math.abs(place.getLongitude() - longitude) < 0.5) {
                found.add(place);
            }
        }
        // Distance is in degrees, which is enough to order nearby places. The sort is stable, so
        // ties keep the order the places were added in.
        found.sort((a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        // A maxResults of 0 gives an empty list. found is new on each call, so its view is not
        // shared.
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    private static double distance(Address place, double latitude, double longitude) {
        return Math.hypot(place.getLatitude() - latitude, place.getLongitude() - longitude);
    }

    @Resetter
    public static synchronized void reset() {
        places.clear();
    }
}
