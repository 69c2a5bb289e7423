// Stand-in for the Baidu Map SDK's MapStatusUpdate, not the vendor's code: a new status, or a new zoom for the current target.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    private final MapStatus status;
    private final float zoom;

    MapStatusUpdate(MapStatus status, float zoom) {
        this.status = status;
        this.zoom = zoom;
    }

    MapStatus apply(MapStatus current) {
        return status != null ? status : new MapStatus(current.target, zoom);
    }
}
