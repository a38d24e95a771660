// Stand-in for Baidu's BDAbstractLocationListener (the real SDK can't be had here): told each position fix of a LocationClient, on the main thread.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
