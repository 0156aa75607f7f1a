// Stand-in for android-maps-extensions' GoogleMap (the map renderer is not rebuilt): a plain view
// that keeps the camera and the markers and shows each marker, or each cluster, as its icon at its
// projected place; a click on one goes to the marker click listener.
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    final FrameLayout view_;
    private final UiSettings uiSettings_ = new UiSettings();
    private final List<Marker> markers_ = new ArrayList<Marker>();
    private CameraPosition camera_ = new CameraPosition(new LatLng(0, 0), 2);
    private ClusteringSettings clustering_;
    private OnMarkerClickListener onMarkerClickListener_;
    private OnCameraChangeListener onCameraChangeListener_;
    private int mapType_;
    private boolean trafficEnabled_;

    GoogleMap(Context context) {
        view_ = new FrameLayout(context);
        setMapType(MAP_TYPE_NORMAL);
        // Markers are placed again once the view has its size.
        view_.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings_;
    }

    public void setClustering(ClusteringSettings clusteringSettings) {
        clustering_ = clusteringSettings;
        refresh();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener_ = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener_ = listener;
    }

    /** Moves the camera at once, then tells the camera change listener. */
    public void animateCamera(CameraUpdate update) {
        camera_ = update.applyTo(camera_);
        refresh();
        if (onCameraChangeListener_ != null) {
            onCameraChangeListener_.onCameraChange(camera_);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera_;
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the options' position and icon reach the marker here, while the library applies
        // every marker option it is given.
        Marker marker = new Marker(this, options.position_, options.icon_);
        markers_.add(marker);
        refresh();
        return marker;
    }

    /** The markers added and not removed; clusters are not among them. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers_);
    }

    public void setMapType(int mapType) {
        mapType_ = mapType;
        // Here the map type only sets a background colour, while the library's map switches the
        // imagery it draws.
        view_.setBackgroundColor(mapType == MAP_TYPE_SATELLITE ? 0xFF4A5D3A : 0xFFEAE6DF);
    }

    public int getMapType() {
        return mapType_;
    }

    /** The plain view draws no traffic layer; the setting is only kept. */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled_ = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled_;
    }

    /** Before the view is laid out, the screen's size stands for the view's. */
    public Projection getProjection() {
        DisplayMetrics metrics = view_.getResources().getDisplayMetrics();
        return new Projection(camera_, view_.getWidth() > 0 ? view_.getWidth() : metrics.widthPixels,
                view_.getHeight() > 0 ? view_.getHeight() : metrics.heightPixels, metrics.density);
    }

    void remove(Marker marker) {
        markers_.remove(marker);
        refresh();
    }

    /**
     * Shows the markers again. With clustering on, markers of one cluster group whose places fall
     * in one grid cell of the world at the current zoom are shown as one cluster marker.
     */
    void refresh() {
        view_.removeAllViews();
        Projection projection = getProjection();
        Point origin = projection.toScreenLocation(new LatLng(0, 0));
        double cellSize = clustering_ == null ? 0
                : clustering_.clusterSize_ * view_.getResources().getDisplayMetrics().density;
        Map<Object, List<Marker>> cells = new LinkedHashMap<Object, List<Marker>>();
        for (Marker marker : markers_) {
            Point point = projection.toScreenLocation(marker.position_);
            Object cell = cellSize <= 0 ? marker : marker.clusterGroup_ + " "
                    + Math.floor((point.x - origin.x) / cellSize) + " " + Math.floor((point.y - origin.y) / cellSize);
            if (!cells.containsKey(cell)) {
                cells.put(cell, new ArrayList<Marker>());
            }
            cells.get(cell).add(marker);
        }
        for (List<Marker> markers : cells.values()) {
            Marker shown = markers.get(0);
            if (markers.size() > 1) {
                double latitude = 0;
                double longitude = 0;
                for (Marker marker : markers) {
                    latitude += marker.position_.latitude;
                    longitude += marker.position_.longitude;
                }
                ClusterOptions options = clustering_.clusterOptionsProvider_.getClusterOptions(markers);
                shown = new Marker(this, new LatLng(latitude / markers.size(), longitude / markers.size()), options.icon_);
                shown.anchorU_ = options.anchorU_;
                shown.anchorV_ = options.anchorV_;
                shown.markers_ = markers;
            }
            show(shown, projection.toScreenLocation(shown.position_));
        }
    }

    private void show(final Marker marker, Point point) {
        ImageView image = new ImageView(view_.getContext());
        // A marker with no icon shows no picture here, where the library draws its default marker.
        if (marker.icon_ != null) {
            marker.icon_.applyTo(image);
        }
        Drawable icon = image.getDrawable();
        if (icon != null) {
            image.setTranslationX(point.x - marker.anchorU_ * icon.getIntrinsicWidth());
            image.setTranslationY(point.y - marker.anchorV_ * icon.getIntrinsicHeight());
        }
        image.setTag(marker);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMarkerClickListener_ != null) {
                    // The listener's result is ignored here; in the library, returning false also
                    // runs the default behaviour of centring the marker and opening its info
                    // window.
                    onMarkerClickListener_.onMarkerClick(marker);
                }
            }
        });
        view_.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }
}
