// Stand-in for the Baidu Map SDK's MapStatusUpdateFactory, not the vendor's code: builds the two updates the app uses.
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {
    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate(null, zoom);
    }

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status, status.zoom);
    }
}
