/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves. A device
 * service: start() asks Android's own LocationManager for the last known place and, when the
 * option asks for an address, Geocoder for its city, then tells the listeners on a thread of its
 * own. Nothing is reported while the device knows no place.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();

    public LocationClient(Context context) {
        mContext = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Location location = lastKnownLocation();
                if (location == null) {
                    return;
                }
                String city = null;
                if (mOption.mIsNeedAddress) {
                    try {
                        List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            city = addresses.get(0).getLocality();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                BDLocation result = new BDLocation(location.getLatitude(), location.getLongitude(), city);
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(result);
                }
            }
        }).start();
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
