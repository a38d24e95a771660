// Stand-in for Baidu's BitmapDescriptorFactory (the real SDK can't be had here): a marker drawn as the given view, which the MapView then shows.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(view);
    }
}
