// Stand-in for Baidu's BitmapDescriptor (the real SDK can't be had here): a marker's look, here the view itself.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
    final View view;

    BitmapDescriptor(View view) {
        this.view = view;
    }
}
