/*
 * Serializable record of one airport: id, English and Chinese names, icon and map URLs,
 * coordinates, enabled flag.
 */
package com.ld.android.efb.adapter;

import java.io.Serializable;

public class AirportItem implements Serializable {

    public int airportid;
    public String iconurl;
    public String airportenname;
    public String airportcnname;
    public String mapurl;

    public double locationx;
    public double locationy;

    // 是否被启用
    public boolean enabled;
}
