// Stand-in for Baidu's MKOfflineMap (the real SDK can't be had here): the offline city maps; the stand-in map has none.
package com.baidu.mapapi.map.offline;

public class MKOfflineMap {
    /**
     * No city map is downloaded here, so there is never an element to give.
     */
    public MKOLUpdateElement getUpdateInfo(int cityId) {
        return null;
    }
}
