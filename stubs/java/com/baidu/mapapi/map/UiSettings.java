// Stand-in for Baidu's UiSettings (the real SDK can't be had here): the stand-in map has no compass and no rotate or tilt gestures to switch.
package com.baidu.mapapi.map;

public class UiSettings {
    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
    }
}
