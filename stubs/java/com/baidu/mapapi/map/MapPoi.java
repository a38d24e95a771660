// Stand-in for Baidu's MapPoi (the real SDK can't be had here): a point of interest on the map; the stand-in map shows none.
package com.baidu.mapapi.map;

public class MapPoi {
}
