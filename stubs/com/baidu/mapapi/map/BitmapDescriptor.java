// Stand-in for the Baidu Map SDK's BitmapDescriptor, not the vendor's code: a marker image; MapView draws markers as dots, so it holds nothing.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    public void recycle() {
    }
}
