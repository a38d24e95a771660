// Stand-in for Baidu's MapView (the real SDK can't be had here): draws no map, only the markers' views and the device position, placed around MapStatus.target; a tap off the markers reaches OnMapClickListener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint locationPaint = new Paint();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        locationPaint.setColor(Color.BLUE);
    }

    /**
     * No map tiles are drawn here, so there is no custom style to use.
     */
    public static void setMapCustomEnable(boolean enable) {
    }

    public static void setCustomMapStylePath(String path) {
    }

    /**
     * The stand-in map has no scale or zoom controls of its own.
     */
    public void showScaleControl(boolean show) {
    }

    public void showZoomControls(boolean show) {
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Nothing is drawn in the background, so there is nothing to pause or resume.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        map.markers.clear();
        removeAllViews();
    }

    void addMarkerView(View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The world (360 degrees) is 256 * 2^zoom dp wide, so one zoom level doubles the scale.
     */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.getMapStatus().zoom) / 360 * getResources().getDisplayMetrics().density;
    }

    private float screenX(LatLng position) {
        return (float) (getWidth() / 2f + (position.longitude - map.getMapStatus().target.longitude) * pixelsPerDegree());
    }

    private float screenY(LatLng position) {
        return (float) (getHeight() / 2f - (position.latitude - map.getMapStatus().target.latitude) * pixelsPerDegree());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (Marker marker : map.markers) {
            View view = marker.options.icon.view;
            int x = (int) (screenX(marker.options.position) - marker.options.anchorX * view.getMeasuredWidth());
            int y = (int) (screenY(marker.options.position) - marker.options.anchorY * view.getMeasuredHeight());
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (map.myLocationEnabled && map.myLocationData != null) {
            LatLng position = new LatLng(map.myLocationData.latitude, map.myLocationData.longitude);
            canvas.drawCircle(screenX(position), screenY(position), 8 * getResources().getDisplayMetrics().density, locationPaint);
        }
    }

    /**
     * A tap that no marker view took is a tap on the map at that position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map.onMapClickListener != null) {
            double latitude = map.getMapStatus().target.latitude - (event.getY() - getHeight() / 2f) / pixelsPerDegree();
            double longitude = map.getMapStatus().target.longitude + (event.getX() - getWidth() / 2f) / pixelsPerDegree();
            map.onMapClickListener.onMapClick(new LatLng(latitude, longitude));
        }
        return true;
    }
}
