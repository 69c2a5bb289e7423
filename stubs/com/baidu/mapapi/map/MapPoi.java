// Stand-in for the Baidu Map SDK's MapPoi, not the vendor's code: a point of interest's position.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    private LatLng position;

    public LatLng getPosition() {
        return position;
    }
}
