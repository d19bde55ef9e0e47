// Stand-in for Google Play services' fused location provider (Play services is not on this host):
// a Robolectric shadow of LocationServices whose client serves the fixes of the platform
// LocationManager's GPS provider, which a run feeds with shadowOf(locationManager).simulateLocation(...)
// and setLastKnownLocation(...).
package su.selralia.forestplaces.stubs;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new GpsFusedClient(context);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new GpsFusedClient(activity);
    }

    /** The fused client, answered from the GPS provider; the members the app does not call are left out. */
    static class GpsFusedClient implements FusedLocationProviderClient {
        private final Context mContext;
        private final LocationManager mLocationManager;
        private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

        GpsFusedClient(Context context) {
            mContext = context;
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        private void checkPermission() {
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
            }
        }

        @Override
        public Task<Location> getLastLocation() {
            checkPermission();
            // Only the GPS provider's last fix is returned. The real client also draws on other
            // sources, such as network fixes, so a fix it would report can give null here.
            return Tasks.forResult(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            checkPermission();
            // Here a null looper means the main looper, whereas the real client delivers callbacks
            // on the calling thread's looper.
            Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
            LocationListener listener = location -> callback.onLocationResult(
                    LocationResult.create(Collections.singletonList(location)));
            removeLocationUpdates(callback);
            mListeners.put(callback, listener);
            // Only the request's interval, fastest interval and minimum distance reach the
            // provider. Its priority, maximum update count, duration and batching delay are
            // ignored, where the real client honours them; for example, the real client stops
            // after the maximum number of updates.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    new android.location.LocationRequest.Builder(request.getIntervalMillis())
                            .setMinUpdateIntervalMillis(request.getMinUpdateIntervalMillis())
                            .setMinUpdateDistanceMeters(request.getMinUpdateDistanceMeters()).build(),
                    handler::post, listener);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            LocationListener listener = mListeners.remove(callback);
            if (listener != null) mLocationManager.removeUpdates(listener);
            return Tasks.forResult(null);
        }

        /**
         * Each member below throws UnsupportedOperationException, whereas the real client serves
         * each of them.
         */
        private static <T> T absent() {
            throw new UnsupportedOperationException("not in the location stand-in");
        }

        @Override public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { return absent(); }
        @Override public Task<Void> flushLocations() { return absent(); }
        @Override public Task<Location> getCurrentLocation(int priority, CancellationToken token) { return absent(); }
        @Override public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) { return absent(); }
        @Override public Task<Location> getLastLocation(LastLocationRequest request) { return absent(); }
        @Override public Task<LocationAvailability> getLocationAvailability() { return absent(); }
        @Override public Task<Void> removeLocationUpdates(PendingIntent intent) { return absent(); }
        @Override public Task<Void> removeLocationUpdates(com.google.android.gms.location.LocationListener listener) { return absent(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) { return absent(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest request, com.google.android.gms.location.LocationListener listener, Looper looper) { return absent(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) { return absent(); }
        @Override public Task<Void> requestLocationUpdates(LocationRequest request, Executor executor, com.google.android.gms.location.LocationListener listener) { return absent(); }
        @Override public Task<Void> setMockLocation(Location location) { return absent(); }
        @Override public Task<Void> setMockMode(boolean mockMode) { return absent(); }
    }
}
