// Stand-in for Baidu's MarkerOptions (the real SDK can't be had here): what BaiduMap.addOverlay makes a Marker from.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions {
    float anchorX;
    float anchorY;
    LatLng position;
    Bundle extraInfo;
    BitmapDescriptor icon;

    /**
     * Which point of the icon sits on the position: (0, 0) its top left, (1, 1) its bottom right.
     */
    public MarkerOptions anchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
