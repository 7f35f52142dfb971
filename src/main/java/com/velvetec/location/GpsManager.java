/*
 * Registers itself for gps updates on the handler's looper and schedules stop on the same handler
 * to unregister after the given time. Every fix that arrives meanwhile becomes its own message.
 */
package com.velvetec.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.velvetec.core.LocationData;

import java.util.HashMap;

/**
 * Listens to the gps provider for a while and sends each fix as what = 112 with a map holding it
 * under "gps".
 */
public class GpsManager implements LocationListener {

    private final LocationManager locationManager;
    private final Handler handler;
    /**
     * Unregisters this listener. It is posted with a delay to close the listening window.
     */
    private final Runnable stop = new Runnable() {
        @Override
        public void run() {
            locationManager.removeUpdates(GpsManager.this);
        }
    };

    public GpsManager(Context context, Handler handler) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.handler = handler;
    }

    /**
     * Listens for the given milliseconds; does nothing while gps is disabled.
     */
    public void runListener(int ms) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Unregisters and cancels the pending stop before re-registering, so a second call
            // restarts the window instead of stacking timers. For example, runListener(5000)
            // followed 2 s later by runListener(5000) listens until 7 s.
            stop.run();
            handler.removeCallbacks(stop);
            // With minTime 0 and minDistance 0, every fix the provider reports is delivered, on
            // the handler's looper thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, handler.getLooper());
            handler.postDelayed(stop, ms);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        HashMap<String, LocationData> map = new HashMap<String, LocationData>();
        map.put("gps", new LocationData(location));
        // A new map per fix, so each message owns its own object, and one message is sent per fix.
        handler.obtainMessage(112, map).sendToTarget();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
