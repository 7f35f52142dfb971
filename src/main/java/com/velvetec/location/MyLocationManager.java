/*
 * start records each enabled provider's last known fix and registers for updates only for
 * providers that have none. It also posts a timeout. Fixes, the disabling of an awaited provider,
 * or the timeout shrink the wait. finish unregisters and sends a copy of the fixes once nothing is
 * awaited.
 */
package com.velvetec.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.velvetec.core.LocationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Takes one fix from each enabled platform provider (network and gps): the last known one, else
 * the next one the provider reports. Sends what = 101 with the fixes keyed by provider once every
 * provider has answered or TIMEOUT has passed, or what = 105 when it has none.
 */
public class MyLocationManager implements LocationListener {

    /**
     * Checked in this order, so the network fix is collected before the gps one.
     */
    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
    /**
     * In milliseconds: 30 s.
     */
    private static final int TIMEOUT = 30000;

    private final LocationManager locationManager;
    private final Handler handler;
    /**
     * Fixes gathered in the current run, keyed by provider name.
     */
    private final HashMap<String, LocationData> fixes = new HashMap<String, LocationData>();
    /**
     * Providers that had no last known fix and are still awaited. finish is due when this becomes
     * empty.
     */
    private final List<String> waiting = new ArrayList<String>();
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public MyLocationManager(Context context, Handler handler) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.handler = handler;
    }

    public void start() {
        // Cancels any earlier run's timeout and listener first, so two start calls never leave two
        // runs active.
        stop();
        fixes.clear();
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    fixes.put(provider, new LocationData(last));
                } else {
                    waiting.add(provider);
                    locationManager.requestLocationUpdates(provider, 0, 0, this, handler.getLooper());
                }
            }
        }
        // Empty when every enabled provider had a last known fix, or when none was enabled. The
        // result is then sent right away, as 101 or 105 respectively.
        if (waiting.isEmpty()) {
            finish();
        } else {
            handler.postDelayed(timeout, TIMEOUT);
        }
    }

    public void stop() {
        handler.removeCallbacks(timeout);
        locationManager.removeUpdates(this);
        waiting.clear();
    }

    private void finish() {
        stop();
        // Sends a copy, so a later start clearing fixes cannot change a map that was already
        // delivered.
        handler.obtainMessage(fixes.isEmpty() ? 105 : 101, new HashMap<String, LocationData>(fixes)).sendToTarget();
    }

    @Override
    public void onLocationChanged(Location location) {
        // remove returns false for a provider that is not awaited, so a second fix or a fix after
        // finish is ignored.
        if (waiting.remove(location.getProvider())) {
            fixes.put(location.getProvider(), new LocationData(location));
            if (waiting.isEmpty()) {
                finish();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // A disabled provider is no longer awaited. If it was the last one, the result goes out
        // with whatever fixes were gathered.
        if (waiting.remove(provider) && waiting.isEmpty()) {
            finish();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
