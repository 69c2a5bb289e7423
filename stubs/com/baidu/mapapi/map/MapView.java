// Stand-in for the Baidu Map SDK's MapView, not the vendor's code: a plain View drawing the overlays its BaiduMap keeps around the map target.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFF2EFE9);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Draws no map tiles, only circles and markers on a flat grid of degrees, and each marker as
     * the same blue dot whatever icon was set, unlike the Baidu SDK, which draws tiles and marker
     * images in its own projection.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        MapStatus status = map.getStatus();
        if (status.target == null) return;
        // Pixels per degree at this zoom level (256 px world tile at zoom 0).
        float scale = (float) (256 * Math.pow(2, status.zoom) / 360);
        for (OverlayOptions overlay : map.getOverlays()) {
            if (overlay instanceof CircleOptions) {
                CircleOptions c = (CircleOptions) overlay;
                float r = (float) (c.radius / 111320.0 * scale);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(c.fillColor);
                canvas.drawCircle(x(c.center, status, scale), y(c.center, status, scale), r, paint);
                if (c.stroke != null) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(c.stroke.strokeWidth);
                    paint.setColor(c.stroke.color);
                    canvas.drawCircle(x(c.center, status, scale), y(c.center, status, scale), r, paint);
                }
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF2F80ED);
        for (OverlayOptions overlay : map.getOverlays()) {
            if (overlay instanceof MarkerOptions) {
                LatLng p = ((MarkerOptions) overlay).position;
                canvas.drawCircle(x(p, status, scale), y(p, status, scale), 12 * getResources().getDisplayMetrics().density, paint);
            }
        }
    }

    private float x(LatLng p, MapStatus status, float scale) {
        return getWidth() / 2f + (float) (p.longitude - status.target.longitude) * scale;
    }

    private float y(LatLng p, MapStatus status, float scale) {
        return getHeight() / 2f - (float) (p.latitude - status.target.latitude) * scale;
    }
}
