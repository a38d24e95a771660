// Stand-in for Baidu's LocationClient (the real SDK can't be had here): the device position is the system property efb.location "lat,lng"; start() reports it once as a network fix, and without it reports nothing.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        String position = System.getProperty("efb.location");
        if (position == null) return;
        String[] latLng = position.split(",");
        final BDLocation location = new BDLocation(BDLocation.TypeNetWorkLocation,
                Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim()), 0);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BDAbstractLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    /**
     * A fix not yet delivered is dropped.
     */
    public void stop() {
        mainHandler.removeCallbacksAndMessages(null);
    }
}
