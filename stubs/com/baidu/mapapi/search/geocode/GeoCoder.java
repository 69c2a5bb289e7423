// Stand-in for the Baidu Map SDK's GeoCoder, not the vendor's code: reverse geocoding through android.location.Geocoder, answered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.List;
import java.util.Locale;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng location = option.location;
        // Every call ends in a result on the main thread, with an empty address when Geocoder
        // finds nothing or fails, unlike the Baidu SDK, which marks such a result with an error
        // code.
        new Thread(() -> {
            final String address = addressOf(location);
            handler.post(() -> {
                if (listener != null) listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(address, location));
            });
        }).start();
        return true;
    }

    public void destroy() {
        listener = null;
    }

    // The real SDK takes its Context from SDKInitializer; the app's process-wide Application serves here. "" when nothing is found.
    private static String addressOf(LatLng location) {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1);
            if (list == null || list.isEmpty()) return "";
            Address a = list.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) sb.append(a.getAddressLine(i));
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
