// Stand-in for Baidu's SDKInitializer (the real SDK can't be had here): the stand-in map needs no setup, and keeps every position as given.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }

    public static void setCoordType(CoordType coordType) {
    }
}
