// Stand-in for Baidu's MKOLUpdateElement (the real SDK can't be had here): one city's offline map download.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public String cityName;
    public int ratio;
}
