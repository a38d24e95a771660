// Stand-in for Baidu's MKOfflineMapListener (the real SDK can't be had here): told of offline map downloads, which the stand-in never makes.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    void onGetOfflineMapState(int type, int state);
}
