// Stand-in for Baidu's MapStatusUpdate (the real SDK can't be had here): a change for BaiduMap.setMapStatus, a new status and/or a zoom step.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;
    final float zoomBy;

    MapStatusUpdate(MapStatus status, float zoomBy) {
        this.status = status;
        this.zoomBy = zoomBy;
    }
}
