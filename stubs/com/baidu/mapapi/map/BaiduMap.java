// Stand-in for the Baidu Map SDK's BaiduMap, not the vendor's code: keeps overlays, map status, type, UI settings and listeners for MapView.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView view;
    private final List<OverlayOptions> overlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private MapStatus status = new MapStatus(null, 12f);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapStatusChangeListener statusListener;
    private OnMapClickListener clickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    /**
     * The listener set here is never called in this stub, while the Baidu SDK calls it when the
     * map is tapped.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /**
     * Jumps to the new status and calls start, change and finish back to back before returning,
     * unlike the Baidu SDK, which animates the change.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        status = update.apply(status);
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(status);
            statusListener.onMapStatusChange(status);
            statusListener.onMapStatusChangeFinish(status);
        }
        view.invalidate();
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
        view.invalidate();
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    MapStatus getStatus() {
        return status;
    }

    List<OverlayOptions> getOverlays() {
        return overlays;
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }
}
