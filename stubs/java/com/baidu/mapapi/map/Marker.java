// Stand-in for Baidu's Marker (the real SDK can't be had here): an icon view at a position on the MapView; tapping it tells the map's OnMarkerClickListener.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.View;

public class Marker extends Overlay {
    final BaiduMap map;
    final MarkerOptions options;

    Marker(final BaiduMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        options.icon.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map.onMarkerClickListener != null) map.onMarkerClickListener.onMarkerClick(Marker.this);
            }
        });
    }

    public Bundle getExtraInfo() {
        return options.extraInfo;
    }

    @Override
    public void remove() {
        map.markers.remove(this);
        map.mapView.removeView(options.icon.view);
    }
}
