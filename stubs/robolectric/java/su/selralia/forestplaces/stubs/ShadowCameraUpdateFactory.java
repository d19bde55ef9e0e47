// Part of the stand-in for the Google Maps renderer (see ShadowGoogleMap): a Robolectric shadow of
// the real play-services-maps CameraUpdateFactory. Each CameraUpdate carries the change it makes
// to the camera position, which ShadowGoogleMap applies.
package su.selralia.forestplaces.stubs;

import android.content.res.Resources;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.UnaryOperator;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {

    private static final float MAX_ZOOM = 21;

    @Implementation
    protected static CameraUpdate newCameraPosition(CameraPosition position) {
        return update(old -> position);
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(old -> new CameraPosition(target, zoom, old.tilt, old.bearing));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit into width x height pixels less
     * the padding on each side; the world is 256 dp wide at zoom 0 (Web Mercator).
     */
    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return update(old -> {
            float density = Resources.getSystem().getDisplayMetrics().density;
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) lngSpan += 360;
            double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
            double zoomX = log2((width - 2 * padding) / density / 256 * 360 / lngSpan);
            double zoomY = log2((height - 2 * padding) / density / 256 * 2 * Math.PI / ySpan);
            float zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
            return new CameraPosition(bounds.getCenter(), zoom, old.tilt, old.bearing);
        });
    }

    @SuppressWarnings("unchecked")
    static UnaryOperator<CameraPosition> operation(CameraUpdate update) {
        return (UnaryOperator<CameraPosition>) ObjectWrapper.unwrap(update.zza());
    }

    private static CameraUpdate update(UnaryOperator<CameraPosition> operation) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class,
                ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(operation)));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
