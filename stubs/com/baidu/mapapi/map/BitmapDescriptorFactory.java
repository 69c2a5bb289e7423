// Stand-in for the Baidu Map SDK's BitmapDescriptorFactory, not the vendor's code: descriptors from image resources.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor();
    }
}
