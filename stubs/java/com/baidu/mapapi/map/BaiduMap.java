// Stand-in for Baidu's BaiduMap (the real SDK can't be had here): keeps the map's status, markers, device position and listeners; its MapView shows them.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    final MapView mapView;
    final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    // 应用设置自己的缩放范围和中心之前的值
    private float maxZoom = 21, minZoom = 3;
    private MapStatus mapStatus = new MapStatus(new LatLng(0, 0), 12);
    boolean myLocationEnabled;
    MyLocationData myLocationData;
    OnMapClickListener onMapClickListener;
    OnMarkerClickListener onMarkerClickListener;
    private OnMapStatusChangeListener onMapStatusChangeListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus mapStatus);

        void onMapStatusChangeStart(MapStatus mapStatus, int reason);

        void onMapStatusChange(MapStatus mapStatus);

        void onMapStatusChangeFinish(MapStatus mapStatus);
    }

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMaxAndMinZoomLevel(float maxZoom, float minZoom) {
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
        mapStatus = new MapStatus(mapStatus.target, Math.max(minZoom, Math.min(mapStatus.zoom, maxZoom)));
    }

    /**
     * Applies the change at once (zoom kept within setMaxAndMinZoomLevel) and then reports the finished change.
     */
    public void setMapStatus(MapStatusUpdate update) {
        LatLng target = mapStatus.target;
        float zoom = mapStatus.zoom + update.zoomBy;
        if (update.status != null) {
            if (update.status.target != null) target = update.status.target;
            if (!Float.isNaN(update.status.zoom)) zoom = update.status.zoom;
        }
        mapStatus = new MapStatus(target, Math.max(minZoom, Math.min(zoom, maxZoom)));
        mapView.requestLayout();
        mapView.invalidate();
        if (onMapStatusChangeListener != null) onMapStatusChangeListener.onMapStatusChangeFinish(mapStatus);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The marker's icon view is shown on the MapView at its position.
     */
    public Marker addOverlay(MarkerOptions options) {
        // Takes only MarkerOptions and returns a Marker in this stub, whereas the Baidu SDK's
        // addOverlay takes any OverlayOptions and returns the general Overlay.
        Marker marker = new Marker(this, options);
        markers.add(marker);
        mapView.addMarkerView(options.icon.view);
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        mapView.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        mapView.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        onMapStatusChangeListener = listener;
    }
}
