// Stand-in for Baidu's CoordType (the real SDK can't be had here): the coordinate system of map positions.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL
}
