// Stand-in for Baidu's Overlay (the real SDK can't be had here): something drawn on the map that can be taken off again.
package com.baidu.mapapi.map;

public abstract class Overlay {
    public abstract void remove();
}
