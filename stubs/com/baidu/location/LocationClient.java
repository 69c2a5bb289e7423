// Stand-in for the Baidu Location SDK's LocationClient, not the vendor's code: reports the platform LocationManager's newest last known location (address from android.location.Geocoder).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            report();
            if (option.getScanSpan() >= 1000) handler.postDelayed(this, option.getScanSpan());
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        started = true;
        handler.removeCallbacks(tick);
        // Runs the first report at once, so without needAddress the listeners are called before
        // start() returns, unlike the Baidu SDK, which answers in later callbacks.
        tick.run();
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }

    private void report() {
        final Location last = lastKnownLocation();
        if (last == null) return;
        if (!option.isNeedAddress()) {
            deliver(new BDLocation(last.getLatitude(), last.getLongitude(), null));
            return;
        }
        new Thread(() -> {
            final BDLocation location = new BDLocation(last.getLatitude(), last.getLongitude(), addressOf(last));
            handler.post(() -> {
                if (started) deliver(location); // after stop() the SDK reports nothing more
            });
        }).start();
    }

    private void deliver(BDLocation location) {
        for (BDLocationListener listener : new ArrayList<>(listeners)) listener.onReceiveLocation(location);
    }

    /**
     * Reads only the cached last known fix of each provider and never asks for a new one, unlike
     * the Baidu SDK, which obtains a position itself; with no cached fix nothing is reported.
     */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            if (!providers.contains(provider)) continue;
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            } catch (SecurityException e) {
                // Without the location permission the real SDK reports nothing either.
            }
        }
        return newest;
    }

    // null when Geocoder finds nothing, as an SDK without an address answer gives.
    private String addressOf(Location location) {
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list == null || list.isEmpty()) return null;
            Address a = list.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) sb.append(a.getAddressLine(i));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
