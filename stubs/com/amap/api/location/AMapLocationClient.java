// Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationClient (not served):
// the called members only, handing on to Android's LocationManager. startLocation answers at once
// with the newest last known fix of the enabled providers, else with the first update they send;
// none within the option's timeout, no enabled provider, or a refused permission answers an
// AMapLocation with a non-zero error code. Listeners are called on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapLocationClient {
    /** Error codes as the SDK documents them: permission missing; no fix could be had. */
    static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 13;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new CopyOnWriteArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final LocationListener updates = this::deliver;
    private final Runnable timeout = () -> fail(ERROR_CODE_FAILURE_NOENOUGHSATELLITES);

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Nothing leaves the device here, so the privacy consent calls have nothing to gate. */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        try {
            List<String> providers = locationManager.getProviders(true);
            Location newest = null;
            for (String provider : providers) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
            if (newest != null) {
                Location fix = newest;
                handler.post(() -> deliver(fix));
                if (option.onceLocation) {
                    return;
                }
            }
            if (providers.isEmpty()) {
                handler.post(() -> fail(ERROR_CODE_FAILURE_NOENOUGHSATELLITES));
                return;
            }
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, updates, Looper.getMainLooper());
            }
            if (newest == null) {
                handler.postDelayed(timeout, option.httpTimeOut);
            }
        } catch (SecurityException e) {
            handler.post(() -> fail(ERROR_CODE_FAILURE_LOCATION_PERMISSION));
        }
    }

    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(updates);
    }

    private void deliver(Location fix) {
        handler.removeCallbacks(timeout);
        if (option.onceLocation) {
            locationManager.removeUpdates(updates);
        }
        notifyListeners(new AMapLocation(fix));
    }

    private void fail(int errorCode) {
        stopLocation();
        notifyListeners(new AMapLocation(LocationManager.GPS_PROVIDER, errorCode));
    }

    private void notifyListeners(AMapLocation location) {
        for (AMapLocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }
}
