// Stand-in for Baidu's LocationClientOption (the real SDK can't be had here): the stand-in client reports the set position as given, so there is nothing to choose.
package com.baidu.location;

public class LocationClientOption {
    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }
}
