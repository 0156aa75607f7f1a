// Stand-in for Play services' Projection: Web Mercator between points and screen pixels for a
// camera and a view size (256 dp for the whole world at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final int width_;
    private final int height_;
    private final double worldSize_;
    private final double centerX_;
    private final double centerY_;

    /**
     * Public here and built from a camera and view size, whereas Play services hands out a
     * Projection only through the map.
     */
    public Projection(CameraPosition camera, int width, int height, float density) {
        width_ = width;
        height_ = height;
        worldSize_ = 256 * density * Math.pow(2, camera.zoom);
        centerX_ = worldX(camera.target);
        centerY_ = worldY(camera.target);
    }

    private double worldX(LatLng point) {
        return (point.longitude + 180) / 360 * worldSize_;
    }

    private double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, point.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize_;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(worldX(point) - centerX_ + width_ / 2.0),
                (int) Math.round(worldY(point) - centerY_ + height_ / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (centerX_ + point.x - width_ / 2.0) / worldSize_;
        double y = (centerY_ + point.y - height_ / 2.0) / worldSize_;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height_)),
                fromScreenLocation(new Point(width_, 0))));
    }
}
